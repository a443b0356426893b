/*
 * Builds a developer options panel inside the main activity's end-side drawer, made of tap rows
 * and on/off switches whose states are read from and written straight back to the session or the
 * mail preferences. Tap rows share one click listener that dispatches on view id. Depending on the
 * row, it opens the trace or error simulator screens, shows the rating dialog, crashes the app,
 * posts sample notifications, logs card rows from the content provider, or swaps in server
 * selection. A mock location picker shows only while its switch is on and pushes saved coordinates
 * to a MockLocationSetter, which exists only after a RetryEvent reaches the listener this fragment
 * keeps on the session event bus between onCreateView and onDestroyView.
 */
package com.garrobex.mobile.mail.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MainApplication;
import com.garrobex.mobile.mail.cards2.CardNotification;
import com.garrobex.mobile.mail.event.RetryEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.notifications.LocalNotificationUtils;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardQueryTask;
import com.garrobex.mobile.mail.ui.settings.ErrorSimulatorActivity;
import com.garrobex.mobile.mail.ui.settings.SettingsDebugTraceActivity;
import com.garrobex.mobile.mail.ui.signin.ServerSelectionFragment;
import com.garrobex.mobile.mail.utils.AppRater;
import com.garrobex.mobile.mail.utils.DayRangeUtils;
import com.garrobex.mobile.mail.utils.MockLocationSetter;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Must be hosted by MainActivity: the drawer close calls, the dump and simulator actions, and the
 * googleApiClient lookups all cast getActivity() to it, and would throw ClassCastException under
 * any other host.
 */
public class SettingsDeveloperFragment extends BaseFragment
{
   /**
    * Set in onCreateView, where its navigation button is wired to close the end drawer instead of
    * popping this fragment.
    */
   Toolbar toolbar;

   /**
    * One listener shared by every row passed to setupTextOption; it branches on the clicked row's
    * view id, so a new text row needs both a setupTextOption call and a matching case here, or
    * tapping it does nothing.
    */
   private View.OnClickListener optionClickListener = new View.OnClickListener()
   {
      @SuppressWarnings("ConstantConditions") @Override public void onClick(View v)
      {
         switch (v.getId())
         {
            case R.id.traces_option:
               Intent intent = new Intent(getActivity(), SettingsDebugTraceActivity.class);
               startActivity(intent);
               // overridePendingTransition has to follow startActivity to replace the default
               // transition for this launch.
               getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
               break;

            case R.id.feedback_test_option:
               AppRater.forceShowDialog(getActivity());
               break;

            case R.id.crash_master_option:
               // Dereferencing the null string throws an uncaught NullPointerException on the UI
               // thread, so the break below is never reached and the process ends.
               String str = null;
               str.toLowerCase();
               break;

            case R.id.generate_test_notifications:
               showNotificationDialog();
               break;

            case R.id.dump_cards_data:
            {
               // Sends raw SQL through the provider's rawQueryUri with the statement passed as the
               // selection argument, so every row of the cards table reaches dumpCursor, which
               // logs and closes the cursor before the end drawer is closed.
               Cursor cursor = getActivity().getContentResolver().query(MailProviderContract.CardColumns.rawQueryUri, null, "SELECT * FROM cards", null, null);
               dumpCursor(cursor, "**** All cards ****");
               ((MainActivity) getActivity()).closeDrawer(GravityCompat.END);
               break;
            }

            case R.id.dump_future_cards_data:
            {
               // The selection is built by DashboardCardQueryTask.buildQuery rather than written
               // here, starting from the week start DayRangeUtils returns for the current time;
               // the -1L and true arguments are passed through as they stand.
               Cursor cursor = getActivity().getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, DashboardCardQueryTask.buildQuery(DayRangeUtils.weekStartAfter(System.currentTimeMillis()), -1L, true), null, null);
               dumpCursor(cursor, "**** Future cards ****");
               ((MainActivity) getActivity()).closeDrawer(GravityCompat.END);
               break;
            }

            case R.id.error_simulator_option:
               Intent simIntent = new Intent(getActivity(), ErrorSimulatorActivity.class);
               startActivity(simIntent);
               getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
               ((MainActivity) getActivity()).closeDrawer(GravityCompat.END);
               break;

            case R.id.server_selection_option:
               // The sign-in server selection opens in this drawer; back returns to the options.
               getFragmentManager().beginTransaction().replace(R.id.right_drawer, new ServerSelectionFragment()).addToBackStack(null).commit();
               break;
         }
      }
   };

   /**
    * Builds the whole panel in one pass; every id looked up here must exist in
    * settings_developer_options_layout, since each result is cast and used with no null check.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      View rootView = inflater.inflate(R.layout.settings_developer_options_layout, container, false);

      toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
      toolbar.setNavigationIcon(R.drawable.arrow_back_white);
      ((TextView) rootView.findViewById(R.id.toolbar_title)).setText("Developer Options");

      // The navigation arrow closes the end drawer instead of popping a back stack entry, so it
      // leaves the panel entirely.
      toolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
         @Override public void onClick(View v)
         {
            ((MainActivity) getActivity()).closeDrawer(GravityCompat.END);
         }
      });

      // Each text row is a LinearLayout holding settings_text_item_title; setupTextOption labels
      // it and hooks it to optionClickListener.
      setupTextOption((LinearLayout) rootView.findViewById(R.id.crash_master_option), "Crash this app!");
      setupTextOption((LinearLayout) rootView.findViewById(R.id.generate_test_notifications), "Generate test notification");
      setupTextOption((LinearLayout) rootView.findViewById(R.id.dump_cards_data), "Dump cards data");
      setupTextOption((LinearLayout) rootView.findViewById(R.id.dump_future_cards_data), "Dump future cards data");
      setupTextOption((LinearLayout) rootView.findViewById(R.id.traces_option), "Traces");
      setupTextOption((LinearLayout) rootView.findViewById(R.id.feedback_test_option), "Test feedback");

      // The switch rows share one pattern: label the row, give the toggle the same text as its
      // content description, set it from stored state, then attach the listener, so setChecked
      // does not fire the listener and the initial value is not written back.
      setupExtractedDataOption(rootView);

      setupDealCardOption(rootView);
      setupCardLifecycleOption(rootView);
      setupFakeCardOption(rootView);

      setupBingOption(rootView);
      setupCardActionsOption(rootView);
      setupFakeCardStatesOption(rootView);
      setupWebViewDebugOption(rootView);

      setupAListOption(rootView);

      setupMockLocationOption(rootView);
      setupAutoSignInOption(rootView);
      setupLeakCanaryOption(rootView);

      // Both Sonoma rows stay in the layout but are hidden on every build of the view.
      hideSonomaCards(rootView);

      hideAllSonomaCards(rootView);

      // Unlike the other switches, this one sits directly in the layout by id rather than inside a
      // title and toggle row, so only its state and listener are set.
      final CompoundButton cleanInboxSwitch = (CompoundButton) rootView.findViewById(R.id.clean_inbox_switch);
      cleanInboxSwitch.setChecked(AppGlobals.getSession().isCleanInboxEnabled());
      cleanInboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().setCleanInboxEnabled(isChecked);
         }
      });

      // Wired after the switches, but handled by the same optionClickListener as the rows above.
      setupTextOption((LinearLayout) rootView.findViewById(R.id.error_simulator_option), "Error Simulator");
      setupTextOption((LinearLayout) rootView.findViewById(R.id.server_selection_option), "Server selection");

      // The mock location helper is created once the listener receives its event
      AppGlobals.getSession().getEventBus().addListener(settingsEventListener);

      // Read later in onActivityCreated, which runs after onCreateView, so the field is set before
      // the sizing code uses it.
      fakeStatusBar = rootView.findViewById(R.id.fake_status_bar);
      return rootView;
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();

      // Pairs with the addListener call in onCreateView; without it the bus would keep this
      // fragment reachable after its view is gone, and a later RetryEvent would still rebuild the
      // helper.
      AppGlobals.getSession().getEventBus().removeListener(settingsEventListener);
   }


   /**
    * Backed by the session; the toggle is read once here, so a change made elsewhere while the
    * view exists is not shown until the view is rebuilt.
    */
   private void setupExtractedDataOption(View rootView)
   {
      final RelativeLayout extractedDataOption = (RelativeLayout) rootView.findViewById(R.id.extracted_data_option);

      TextView uiTitle = (TextView) extractedDataOption.findViewById(R.id.title);
      uiTitle.setText("Show extracted data option");

      CompoundButton uiToggle = (CompoundButton) extractedDataOption.findViewById(R.id.btn_toggle);
      uiToggle.setChecked(AppGlobals.getSession().isShowExtractedDataOption());
      uiToggle.setContentDescription("Show extracted data option");

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().setShowExtractedDataOption(isChecked);
         }
      });

   }

   /**
    * Another session-backed switch, following the same read-then-listen order.
    */
   private void setupDealCardOption(View rootView)
   {
      final RelativeLayout dealCardOption = (RelativeLayout) rootView.findViewById(R.id.show_deal_card_option);

      TextView uiTitle = (TextView) dealCardOption.findViewById(R.id.title);
      uiTitle.setText("Show Deal Cards");

      CompoundButton uiToggle = (CompoundButton) dealCardOption.findViewById(R.id.btn_toggle);
      uiToggle.setChecked(AppGlobals.getSession().isShowDealCards());
      uiToggle.setContentDescription("Show Deal Cards");

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().setShowDealCards(isChecked);
         }
      });
   }

   /**
    * The title comes from a string resource through getString, which needs the fragment attached;
    * the same text becomes the content description.
    */
   private void setupCardLifecycleOption(View rootView)
   {
      final RelativeLayout cardLifeCycleOption = (RelativeLayout) rootView.findViewById(R.id.card_life_cycle_option);

      TextView uiTitle = (TextView) cardLifeCycleOption.findViewById(R.id.title);
      String title = getString(R.string.show_card_lifecycle);
      uiTitle.setText(title);

      CompoundButton uiToggle = (CompoundButton) cardLifeCycleOption.findViewById(R.id.btn_toggle);
      uiToggle.setChecked(AppGlobals.getSession().isShowCardLifecycle());
      uiToggle.setContentDescription(title);

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().setShowCardLifecycle(isChecked);
         }
      });
   }

   /**
    * Backed by MailPreferences for the current activity; the listener fetches the preferences
    * again on each change, using whatever getActivity() returns at that moment.
    */
   private void setupFakeCardOption(View rootView)
   {
      final RelativeLayout fakeDataForCardsOption = (RelativeLayout) rootView.findViewById(R.id.fake_card_option);

      TextView uiTitle = (TextView) fakeDataForCardsOption.findViewById(R.id.title);
      uiTitle.setText("Fake data for cards");

      CompoundButton uiToggle = (CompoundButton) fakeDataForCardsOption.findViewById(R.id.btn_toggle);
      // The getter is called with false, as are the other preference reads on this screen.
      uiToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isUseFakeCards(false));
      uiToggle.setContentDescription("Fake data for cards");

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().getPreferences(getActivity()).setUseFakeCards(isChecked);
         }
      });
   }

   /**
    * Same preference-backed pattern as the fake data row, for the Bing flag.
    */
   private void setupBingOption(View rootView)
   {
      final RelativeLayout bingOption = (RelativeLayout) rootView.findViewById(R.id.enable_bing_integration);

      TextView uiTitle = (TextView) bingOption.findViewById(R.id.title);
      uiTitle.setText("Bing integration");

      CompoundButton uiToggle = (CompoundButton) bingOption.findViewById(R.id.btn_toggle);
      uiToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isEnableBing(false));
      uiToggle.setContentDescription("Bing integration");

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().getPreferences(getActivity()).setEnableBing(isChecked);
         }
      });
   }

   /**
    * Same preference-backed pattern, for the card actions flag.
    */
   private void setupCardActionsOption(View rootView)
   {
      final RelativeLayout cardActionsOption = (RelativeLayout) rootView.findViewById(R.id.enable_card_actions);

      TextView uiTitle = (TextView) cardActionsOption.findViewById(R.id.title);
      uiTitle.setText("Card actions");

      CompoundButton uiToggle = (CompoundButton) cardActionsOption.findViewById(R.id.btn_toggle);
      uiToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isEnableCardActions(false));
      uiToggle.setContentDescription("Card actions");

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().getPreferences(getActivity()).setEnableCardActions(isChecked);
         }
      });
   }

   /**
    * Same preference-backed pattern, for the fake card states flag.
    */
   private void setupFakeCardStatesOption(View rootView)
   {
      final RelativeLayout fakeCardsStatesOption = (RelativeLayout) rootView.findViewById(R.id.fake_card_states_option);

      TextView uiTitle = (TextView) fakeCardsStatesOption.findViewById(R.id.title);
      uiTitle.setText("Fake card states");

      CompoundButton uiToggle = (CompoundButton) fakeCardsStatesOption.findViewById(R.id.btn_toggle);
      uiToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isUseFakeCardStates(false));
      uiToggle.setContentDescription("Fake card states");

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().getPreferences(getActivity()).setUseFakeCardStates(isChecked);
         }
      });
   }

   private void setupWebViewDebugOption(final View rootView)
   {
      final RelativeLayout webViewDebugOption = (RelativeLayout) rootView.findViewById(R.id.enable_web_view_debugging);
      // Below KitKat (API 19) the whole row is hidden and no listener is attached, so this
      // preference cannot be changed from the panel there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
         TextView uiTitle = (TextView) webViewDebugOption.findViewById(R.id.title);
         CompoundButton uiToggle = (CompoundButton) webViewDebugOption.findViewById(R.id.btn_toggle);

         String webViewDebugging = AppGlobals.getString2(R.string.enable_web_view_debugging);
         uiTitle.setText(webViewDebugging);
         uiToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isEnableWebViewDebugging(false));
         uiToggle.setContentDescription(webViewDebugging);
         uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               AppGlobals.getSession().getPreferences(getActivity()).setEnableWebViewDebugging(isChecked);
            }
         });
      }
      else
      {
         webViewDebugOption.setVisibility(View.GONE);
      }
   }

   /**
    * Session-backed switch for the A-List flag.
    */
   private void setupAListOption(View rootView)
   {
      final RelativeLayout aListOption = (RelativeLayout) rootView.findViewById(R.id.alist_option);

      TextView uiTitle = (TextView) aListOption.findViewById(R.id.title);
      uiTitle.setText("Enable A-List");

      CompoundButton uiToggle = (CompoundButton) aListOption.findViewById(R.id.btn_toggle);
      uiToggle.setChecked(AppGlobals.getSession().isAListEnabled());
      uiToggle.setContentDescription("Enable A-List");

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().setAListEnabled(isChecked);
         }
      });
   }


   /**
    * The stored value both checks the switch and, through the explicit call at the end, decides
    * whether the picker row starts visible; setChecked alone would not show it because the
    * listener is attached afterwards.
    */
   private void setupMockLocationOption(final View rootView)
   {
      final RelativeLayout mockLocationOption = (RelativeLayout) rootView.findViewById(R.id.mock_mode);
      TextView uiTitle = (TextView) mockLocationOption.findViewById(R.id.title);
      CompoundButton uiToggle = (CompoundButton) mockLocationOption.findViewById(R.id.btn_toggle);

      String mockLocation = AppGlobals.getString2(R.string.enable_mock_location);
      uiTitle.setText(mockLocation);

      boolean isEnableMockLocation = AppGlobals.getSession().getPreferences(getActivity()).isEnableMockLocation(false);
      uiToggle.setChecked(isEnableMockLocation);
      uiToggle.setContentDescription(mockLocation);

      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().getPreferences(getActivity()).setEnableMockLocation(isChecked);
            // Each flip shows or hides the picker; turning it on also re-registers the picker's
            // click listener and, when the helper exists, pushes the saved coordinates to it.
            toggleMockLocationPicker(rootView, isChecked);
         }
      });
      toggleMockLocationPicker(rootView, isEnableMockLocation);
   }

   private void setupAutoSignInOption(final View rootView)
   {
      final RelativeLayout autoSingInOption = (RelativeLayout) rootView.findViewById(R.id.enable_auto_sign_in);
      TextView uiTitle = (TextView) autoSingInOption.findViewById(R.id.title);
      CompoundButton uiToggle = (CompoundButton) autoSingInOption.findViewById(R.id.btn_toggle);

      String enableAutoSignIn = AppGlobals.getString2(R.string.enable_auto_sign_in);
      uiTitle.setText(enableAutoSignIn);
      uiToggle.setChecked(AppGlobals.getSession().isAutoSignInEnabled());
      uiToggle.setContentDescription(enableAutoSignIn);
      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().setAutoSignInEnabled(isChecked);
            // Re-runs the picker with the stored mock location setting, not the auto sign-in
            // value, so while mock location is on a ready helper receives the saved coordinates
            // again whenever auto sign-in is flipped.
            toggleMockLocationPicker(rootView, AppGlobals.getSession().getPreferences(getActivity()).isEnableMockLocation(false));
         }
      });
   }

   private void setupLeakCanaryOption(final View rootView)
   {
      final RelativeLayout leakCanaryOption = (RelativeLayout) rootView.findViewById(R.id.enable_leak_canary);
      TextView uiTitle = (TextView) leakCanaryOption.findViewById(R.id.title);
      CompoundButton uiToggle = (CompoundButton) leakCanaryOption.findViewById(R.id.btn_toggle);

      String leakCanary = AppGlobals.getString2(R.string.enable_leak_canary);
      uiTitle.setText(leakCanary);
      uiToggle.setChecked(AppGlobals.getSession().isLeakCanaryEnabled());
      uiToggle.setContentDescription(leakCanary);
      uiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            AppGlobals.getSession().setLeakCanaryEnabled(isChecked);
            // After storing the flag, the setting is applied at once through MainApplication with
            // the current activity.
            MainApplication.applyLeakCanarySetting(getActivity());
         }
      });
   }

   /**
    * Hides the Sonoma cards row; it is never shown by this fragment.
    */
   private void hideSonomaCards(View rootView)
   {
      final RelativeLayout sonomaCardOption = (RelativeLayout) rootView.findViewById(R.id.enable_sonoma_cards);
      sonomaCardOption.setVisibility(View.GONE);
   }

   private void hideAllSonomaCards(View rootView)
   {
      final RelativeLayout showAllSonomaCardsOption = (RelativeLayout) rootView.findViewById(R.id.enable_all_sonoma_cards);
      showAllSonomaCardsOption.setVisibility(View.GONE);
   }


   /**
    * Called once during setup and on every mock location or auto sign-in change; with isChecked
    * false it only hides the row, and a click listener set earlier stays attached but cannot be
    * reached while the row is hidden.
    */
   private void toggleMockLocationPicker(final View rootView, boolean isChecked)
   {
      final MailPreferences mailPreferences = AppGlobals.getSession().getPreferences(getActivity());

      final LinearLayout mockLocationOption = (LinearLayout) rootView.findViewById(R.id.set_mock_location);
      if (isChecked)
      {
         mockLocationOption.setVisibility(View.VISIBLE);
         final TextView uiTitle = (TextView) mockLocationOption.findViewById(R.id.title);
         final TextView uiValue = (TextView) mockLocationOption.findViewById(R.id.value);

         uiTitle.setText(AppGlobals.getString2(R.string.set_mock_location));
         // Shows the stored latitude and longitude joined by a comma and a space.
         uiValue.setText(mailPreferences.getMockLocationLatitude() + ", " + mailPreferences.getMockLocationLongitude());
         mockLocationOption.setOnClickListener(new View.OnClickListener()
         {
            @Override public void onClick(View v)
            {
               LayoutInflater inflater = LayoutInflater.from(getActivity());
               // A null parent is used because the view becomes the dialog's content through
               // setView rather than being attached to a layout here.
               View locationPickerView = inflater.inflate(R.layout.location_picker_layout, null);
               AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

               // The dialog is created before the save listener is set so that listener can
               // capture it and dismiss it after saving.
               final AlertDialog alertDialog = builder.setView(locationPickerView).create();
               final EditText editLatitudeText = (EditText) locationPickerView.findViewById(R.id.location_latitude_value);
               editLatitudeText.setText(mailPreferences.getMockLocationLatitude());

               final EditText editLongitudeText = (EditText) locationPickerView.findViewById(R.id.location_longitude_value);
               editLongitudeText.setText(mailPreferences.getMockLocationLongitude());

               Button saveLocation = (Button) locationPickerView.findViewById(R.id.save_location);
               saveLocation.setOnClickListener(new View.OnClickListener()
               {
                  @Override public void onClick(View v)
                  {
                     // The entered text is stored as typed, with no parsing or range check in this
                     // code, and the helper receives the same strings.
                     String latitude = editLatitudeText.getText().toString();
                     String longitude = editLongitudeText.getText().toString();
                     mailPreferences.setMockLocationLatitude(latitude);
                     mailPreferences.setMockLocationLongitude(longitude);
                     uiValue.setText(latitude + "," + longitude);
                     // The helper stays null until a RetryEvent arrives; before then the
                     // coordinates are only saved and shown.
                     if (mockLocationHelper != null)
                     {
                        mockLocationHelper.setMockLocation(latitude, longitude);
                     }
                     alertDialog.dismiss();
                  }
               });

               // Shown only while Utils.isFragmentAlive reports this fragment alive; otherwise the
               // tap builds the dialog and discards it.
               if (Utils.isFragmentAlive(SettingsDeveloperFragment.this))
               {
                  alertDialog.show();
               }
            }
         });

         // Pushes the saved coordinates each time the picker is turned on, not only when the user
         // saves from the dialog.
         if (mockLocationHelper != null)
         {
            mockLocationHelper.setMockLocation(mailPreferences.getMockLocationLatitude(), mailPreferences.getMockLocationLongitude());
         }
      }
      else
      {
         mockLocationOption.setVisibility(View.GONE);
      }
   }

   /**
    * optionView must contain settings_text_item_title, or findViewById returns null and setText
    * throws.
    */
   private void setupTextOption(final View optionView, final String text)
   {
      TextView titleView = (TextView) optionView.findViewById(R.id.settings_text_item_title);
      titleView.setText(text);

      optionView.setOnClickListener(optionClickListener);
   }

   /**
    * List positions map to switch cases 0 to 8 in array order, so reordering cardTypes without
    * reordering the cases posts the wrong notification.
    */
   private void showNotificationDialog()
   {
      // Two labels differ from the titles posted: 'Shipment' sends a card titled 'Shopping', and
      // 'Restaurant' sends one titled 'Reservation'.
      final CharSequence[] cardTypes = {"Flight", "Car Rental", "Hotel", "Shipment", "Ticketed Event", "Restaurant", "Train", "Snooze", "Calendar"};

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle("Select the type of notification to generate:")
             .setItems(cardTypes, new DialogInterface.OnClickListener()
             {
                @Override public void onClick(DialogInterface dialog, int which)
                {
                   // Cases 0 to 6 post a CardNotification for the active account, each with its
                   // own integer; tapping 'Train', position 6, sends the title 'Train' with 2.
                   // Position 7 posts a message-style notification with fixed sample sender and
                   // text, and position 8 a calendar event notification with fixed ids.
                   switch (which)
                   {
                      case 0:
                         LocalNotificationUtils.triggerNotification2(new CardNotification("Flight", "Something cool about your flight", null), AppGlobals.getSession().getActiveAccount(true).getAccountId(), 0, "", "", 1, getContext());
                         break;

                      case 1:
                         LocalNotificationUtils.triggerNotification2(new CardNotification("Car Rental", "Something cool about your car rental", null), AppGlobals.getSession().getActiveAccount(true).getAccountId(), 0, "", "", 3, getContext());
                         break;

                      case 2:
                         LocalNotificationUtils.triggerNotification2(new CardNotification("Hotel", "Something cool about your hotel reservation", null), AppGlobals.getSession().getActiveAccount(true).getAccountId(), 0, "", "", 4, getContext());
                         break;

                      case 3:
                         LocalNotificationUtils.triggerNotification2(new CardNotification("Shopping", "Something cool about your shopping", null), AppGlobals.getSession().getActiveAccount(true).getAccountId(), 0, "", "", 5, getContext());
                         break;

                      case 4:
                         LocalNotificationUtils.triggerNotification2(new CardNotification("Ticketed Event", "Something cool about your event", null), AppGlobals.getSession().getActiveAccount(true).getAccountId(), 0, "", "", 7, getContext());
                         break;

                      case 5:
                         LocalNotificationUtils.triggerNotification2(new CardNotification("Reservation", "Something cool about your reservation", null), AppGlobals.getSession().getActiveAccount(true).getAccountId(), 0, "", "", 8, getContext());
                         break;

                      case 6:
                         LocalNotificationUtils.triggerNotification2(new CardNotification("Train", "Something cool about your train", null), AppGlobals.getSession().getActiveAccount(true).getAccountId(), 0, "", "", 2, getContext());
                         break;

                      case 7:
                         LocalNotificationUtils.postNotificationBundle(0, 0, AppGlobals.getSession().getActiveAccount(true), "", "Tester", "test.user@mail.example", "Test Snooze notification", "Did Pied piper take off? or was it a unicorn?", "Inbox", false, false);
                         break;

                      case 8:
                         LocalNotificationUtils.showCalendarEventNotification(getContext(), "Test calendar title", "Test Calendar description", AppGlobals.getSession().getActiveAccount(true), "123", "12345");
                         break;
                   }
                }
             });

      // Guarded like the mock location dialog, so a call after the fragment is gone builds the
      // dialog but never shows it.
      if (Utils.isFragmentAlive(this))
      {
         AlertDialog dialog = builder.create();
         dialog.show();
      }
   }

   /**
    * Logs at error level under a fixed tag, first the label and then one line per row. A null
    * cursor is skipped entirely, an empty one logs only the label, and the cursor is closed here,
    * so callers must not reuse it.
    */
   private void dumpCursor(Cursor cursor, String label)
   {
      if (cursor != null)
      {
         Logger2.error("DeveloperSettingsFragment", label);
         if (cursor.getCount() > 0)
         {
            if (cursor.moveToFirst())
            {
               // The do-while logs the current row before advancing, so a cursor with three rows
               // logs exactly three lines after the label.
               do
               {
                  Logger2.error("DeveloperSettingsFragment", DatabaseUtils.dumpCurrentRowToString(cursor));
               }
               while (cursor.moveToNext());
            }
         }

         cursor.close();
      }
   }

   /**
    * Uses the Activity overload of onAttach; once a RetryEvent has been seen, the helper is
    * rebuilt right away without waiting for another event.
    */
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      refreshMockLocationHelper(activity);
   }


   //--------------------------------------------------------------------------------------
   // Mock location helper
   //--------------------------------------------------------------------------------------
   MockLocationSetter mockLocationHelper;
   /**
    * Padding view given the status bar height on Lollipop and later, and zero minimum height below
    * that.
    */
   private View fakeStatusBar;
   /**
    * Set by the first RetryEvent and never cleared in this fragment, so later attachments of the
    * same instance build the helper straight away in refreshMockLocationHelper.
    */
   private boolean helperReady;

   /**
    * activity must be a MainActivity for its googleApiClient; getActivity() is already set here
    * because onAttach calls this after super.onAttach.
    */
   private void refreshMockLocationHelper(Activity activity)
   {
      // Initialize Mock Location when it's available
      if (helperReady)
      {
         mockLocationHelper = new MockLocationSetter(getActivity(), ((MainActivity) activity).googleApiClient);
      }
   }

   /**
    * Each RetryEvent marks the helper ready and, if the fragment is attached, replaces
    * mockLocationHelper with a new MockLocationSetter built from MainActivity's googleApiClient;
    * the bus gets false back on every event.
    */
   EventListener<RetryEvent> settingsEventListener = new EventListener<RetryEvent>(RetryEvent.class)
   {
      @Override public boolean onEvent(RetryEvent event)
      {
         helperReady = true;
         if (getActivity() != null)
         {
            mockLocationHelper = new MockLocationSetter(getActivity(), ((MainActivity) getActivity()).googleApiClient);
         }
         return false;
      }
   };

   /**
    * Runs after onCreateView, so fakeStatusBar is already assigned when read here.
    */
   @Override
   public void onActivityCreated(@Nullable Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // On Lollipop (API 21) and later the height is applied in a posted runnable; on older
      // versions the view is collapsed to zero minimum height at once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         // Size the fake status bar to the status bar height

         fakeStatusBar.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Check if the fragment has been detached, or activity is closing.
               Activity activity = getActivity();
               if (activity == null || isDetached() || activity.isFinishing())
               {
                  return;
               }
               // The height is read from ToolbarColors for the live activity when the posted
               // runnable runs, not when onActivityCreated returns.
               int statusHeight = ToolbarColors.getStatusBarHeight(activity);
               fakeStatusBar.setMinimumHeight(statusHeight);
            }
         });

      }
      else
      {
         fakeStatusBar.setMinimumHeight(0);
      }
   }
}
