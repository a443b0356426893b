/*
 * Builds the settings screen and keeps it in step with the session: onCreateView inflates the
 * layout, binds each toggle to a session or preference value, and fills a local account list and a
 * list of accounts known only to the collection. Plain rows share one click listener that waits
 * 100 ms and then dispatches by view id to a sub-activity, a dialog or the host activity's
 * SettingsCallbacks. The account-collection switch drives a multi-step flow:
 * turnOnAccountCollection picks a primary account, onDialogResult joins with that account's
 * secret, and the response leads either to a merge-or-replace dialog or straight to onMerge, while
 * turnOffAccountCollection leaves the collection. The fields syncSwitch, overlaySpinner,
 * joinDialog and mergeDialog are shared by these steps, and setSyncSwitchChecked moves the switch
 * without firing its own listener.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AltoAppLockPreferenceActivity;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.applock.PasscodeManagePasswordActivity;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.LoginScanActivity;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.ActionCallback;
import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.cache.DetailCallback;
import com.garrobex.mobile.mailcore.cache.ResultCallback2;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements JoinAccountCollectionDialog.ResultCallback, MergeOrReplaceAccountCollectionDialog.MergeResultListener
{
    /**
     * Holds the host activity as SettingsCallbacks without keeping it alive. It is null before
     * onAttach, when the cast there fails, and after onDestroy, so every caller goes through
     * getListener and checks for null.
     */
    private WeakReference<SettingsCallbacks> listenerRef;
    /**
     * The sorted visible accounts from the last populateAccounts. onResume may replace it with a
     * fresh, unsorted list when it compares counts, and refreshAccountName searches whatever list
     * is held at that moment.
     */
    private List<Account> accountList;
    /**
     * Number of local account rows at the last populate. onResume compares it with a fresh count
     * and rebuilds the lists when the two differ; while it is 0 that check is skipped.
     */
    private int accountCount = 0;

    private Button authorizeDeviceButton;
    /**
     * The account-collection toggle. It is assigned only in setupAccountCollectionSwitch, so it
     * stays null when the collection feature is off, and setSyncSwitchChecked must not be reached
     * in that case.
     */
    CompoundButton syncSwitch;

    private View addAccountLayout;
    private View mailSectionLayout;
    private LinearLayout accountListContainer;
    private LinearLayout nonLocalAccountListContainer;
    private TextView darkThemeSummary;

    private TextView defaultTextServiceName;

    private LinearLayout passcodeOptions;
    private TextView passcodeOptionsSubtitle;

    /**
     * Accessibility suffixes appended to a toggle's description after each change. They are loaded
     * in onCreateView before any toggle listener can fire.
     */
    private String checkedLabel;
    private String uncheckedLabel;

    /**
     * Dialogs of the collection flow. onResume looks them up again by tag after recreation and
     * points their callbacks at this instance.
     */
    JoinAccountCollectionDialog joinDialog;
    MergeOrReplaceAccountCollectionDialog mergeDialog;
    /**
     * Progress overlay shown while a collection request is pending. It stays null unless the
     * collection switch was set up, which is why setOverlayVisible checks it.
     */
    View overlaySpinner;

    private Toolbar toolbar;
    private TextView toolbarTitle;

    public SettingsFragment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        // If the activity does not implement SettingsCallbacks, the cast throws and is only
        // logged. listenerRef then keeps its earlier value (null on a first attach), so all later
        // listener calls are skipped.
        super.onAttach(activity);
        try
        {
            listenerRef = new WeakReference<SettingsCallbacks>((SettingsCallbacks) activity);
        }
        catch (ClassCastException e)
        {
            Logger2.error("AolMail - SettingsFragment", activity.toString() + " must implement listeners!", e.toString());
            Utils.logException(e);
        }
    }

    SettingsCallbacks getListener()
    {
        // Null when the fragment was never attached, was destroyed, or the activity has been
        // collected.
        return listenerRef != null ? listenerRef.get() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the parent
        // itself.
        View v = inflater.inflate(R.layout.settings_layout, parent, false);

        // The toolbar id comes from a library's R class, not the app's own.
        toolbar = (Toolbar) v.findViewById(com.google.android.gms.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        toolbarTitle = (TextView) v.findViewById(R.id.toolbar_title);
        setToolbarTitle(getString(R.string.settings_title));
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closing with the hold and slide-down animations matches the home case in
                // onOptionsItemSelected, so both back paths look the same.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
            }

        });

        toolbar.setNavigationContentDescription(getString(R.string.back_acc));
        // Both labels must be loaded before the toggles below are set up, because their change
        // listeners build descriptions from them.
        checkedLabel = getActivity().getResources().getString(R.string.checked);
        uncheckedLabel = getActivity().getResources().getString(R.string.unchecked);

        Button signOutButton = (Button) v.findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(optionsClickListener);
        addAccountLayout = v.findViewById(R.id.add_another_acct_layout);
        BackgroundDrawables.setBackgroundRes(addAccountLayout, R.color.mail_purple_color, true);
        mailSectionLayout = v.findViewById(R.id.mail_section_item_layout);
        BackgroundDrawables.setBackgroundRes(mailSectionLayout, R.color.mail_purple_color, true);
        mailSectionLayout.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The host may already be gone when the tap is handled, so the callback runs only
                // while the fragment is still added.
                if(isAdded())
                {
                    SettingsCallbacks listener = getListener();
                    if (listener != null)
                        listener.onDone();
                }
            }
        });
        authorizeDeviceButton = (Button) v.findViewById(R.id.authorize_another_device_button);
        // Camera access is checked at tap time. When it is missing, the request goes through this
        // fragment so that onRequestPermissionsResult receives the grant and starts the scan;
        // otherwise the scan starts at once.
        if (AppGlobals.getSession().isLoginScanEnabled()) {

            authorizeDeviceButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!PermissionHelper.hasPermission(getActivity(), Manifest.permission.CAMERA))
                        PermissionHelper.requestPermissionWithFragment(getActivity(), SettingsFragment.this, Manifest.permission.CAMERA);
                    else
                        startLoginScan();

                }

            });
        } else {
            authorizeDeviceButton.setVisibility(View.GONE);
        }

        LinearLayout accountCollectionSwitch = (LinearLayout) v.findViewById(R.id.account_collection_sync_switch);

        // The collection switch is wired only when the session enables the feature. When it is
        // off, syncSwitch and overlaySpinner stay null.
        if (AppGlobals.getSession().isAccountCollectionEnabled())
        {
            accountCollectionSwitch.setVisibility(View.VISIBLE);
            setupAccountCollectionSwitch(v);
        }
        else
        {
            accountCollectionSwitch.setVisibility(View.GONE);
        }

        setupBadgeCountToggle(v);

        // These five rows get their title and the shared optionsClickListener through
        // setupSettingsItem. The dark theme, calendar, passcode and sign-out views below attach
        // the same listener directly, without a title.
        LinearLayout aboutOptions = (LinearLayout) v.findViewById(R.id.about_option);
        setupSettingsItem(aboutOptions, getString(R.string.about_header));
        BackgroundDrawables.setBackgroundRes(aboutOptions, R.color.mail_purple_color, true);
        LinearLayout helpOptions = (LinearLayout) v.findViewById(R.id.help_option);
        setupSettingsItem(helpOptions, getString(R.string.help_header));
        BackgroundDrawables.setBackgroundRes(helpOptions, R.color.mail_purple_color, true);
        LinearLayout moreAppOptions = (LinearLayout) v.findViewById(R.id.more_app_option);
        setupSettingsItem(moreAppOptions, getString(R.string.more_apps_text));
        BackgroundDrawables.setBackgroundRes(moreAppOptions, R.color.mail_purple_color, true);
        LinearLayout inviteOptions = (LinearLayout) v.findViewById(R.id.invite_option);
        setupSettingsItem(inviteOptions, getString(R.string.invite_title));
        BackgroundDrawables.setBackgroundRes(inviteOptions, R.color.mail_purple_color, true);
        LinearLayout experimentalOptions = (LinearLayout) v.findViewById(R.id.experimental_feature_container);
        setupSettingsItem(experimentalOptions, getString(R.string.experimental_feature));
        BackgroundDrawables.setBackgroundRes(experimentalOptions, R.color.mail_purple_color, true);
        LinearLayout darkThemeOptions = (LinearLayout) v.findViewById(R.id.dark_theme_options);
        darkThemeOptions.setOnClickListener(optionsClickListener);
        BackgroundDrawables.setBackgroundRes(darkThemeOptions, R.color.mail_purple_color, true);
        darkThemeSummary = (TextView) v.findViewById(R.id.dark_theme_options_summary);
        // Set here for the first draw and again in onResume, so the text changes after the
        // dark-theme sub-activity returns.
        updateDarkThemeSummary();

        LinearLayout calendarOptions = (LinearLayout) v.findViewById(R.id.calendar_options);
        calendarOptions.setOnClickListener(optionsClickListener);
        BackgroundDrawables.setBackgroundRes(calendarOptions, R.color.mail_purple_color, true);

        passcodeOptions = (LinearLayout) v.findViewById(R.id.passcode_options);
        // The passcode row may be absent from the layout. In that case passcodeOptionsSubtitle
        // stays null and updatePasscodeSubtitle does nothing.
        if(passcodeOptions != null)
        {
            passcodeOptionsSubtitle = (TextView)v.findViewById(R.id.passcode_options_subtitle);
            updatePasscodeSubtitle();
            passcodeOptions.setVisibility(View.VISIBLE);
            passcodeOptions.setOnClickListener(optionsClickListener);
            BackgroundDrawables.setBackgroundRes(passcodeOptions, R.color.mail_purple_color, true);
        }

        setupDetailedErrorToggle(v);
        setupTabletModeToggle(v);

        View taxiOption = v.findViewById(R.id.taxi_option);
        defaultTextServiceName = (TextView) v.findViewById(R.id.default_text_service_name);
        taxiOption.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View view)
            {
                showTaxiServiceDialog();
            }

        });
        BackgroundDrawables.setBackgroundRes(taxiOption, R.color.mail_purple_color, true);
        // Must run after defaultTextServiceName is assigned above, because updateTaxiService
        // writes into it.
        updateTaxiService();
        accountListContainer = (LinearLayout) v.findViewById(R.id.account_list_container);
        nonLocalAccountListContainer = (LinearLayout) v.findViewById(R.id.non_local_account_list_container);

        TextView aolAcctTitle = ((TextView) v.findViewById(R.id.accounts_section_title_part).findViewById(R.id.section_title_text));
        aolAcctTitle.setText(R.string.accounts_settings_title);
        TextView otherTitle = ((TextView) v.findViewById(R.id.other_section_title_part).findViewById(R.id.section_title_text));
        otherTitle.setText(R.string.settings_other_item);

        TextView aolMailTitle = ((TextView) v.findViewById(R.id.aol_mail_section_title_part).findViewById(R.id.section_title_text));
        aolMailTitle.setText(R.string.aol_mail);

        // Both flags are true only on a first creation. After recreation from saved state, for
        // example on rotation, the bundle is non-null and refreshAccounts(false, false) rebuilds
        // the rows without enabling accounts or sending a join request, and the non-local rows
        // become clickable instead.
        refreshAccounts(bundle == null, bundle == null);

        setToolbarTitle(getString(R.string.settings_title));

        return v;
    }

    /**
     * Depends on onCreateView having assigned toolbarTitle; calling it earlier dereferences null.
     */
    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the activity the same way the toolbar arrow does. The item still goes to
        // super, and super's return value is passed back.
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Toggle for showing detailed error messages.
    private void setupDetailedErrorToggle(View v)
    {
        // The toggle row layout supplies a title view and a btn_toggle; the same row layout is
        // reused by the tablet-mode setting below.
        RelativeLayout detErrorLayout = (RelativeLayout) v.findViewById(R.id.detailed_error_option_layout);
        TextView textDescription = (TextView) detErrorLayout.findViewById(android.support.design.R.id.title);
        CompoundButton btnToggle = (CompoundButton) detErrorLayout.findViewById(R.id.btn_toggle);

        final String description =
                getActivity().getResources().getString(R.string.setting_detailed_error_description);
        textDescription.setText(description);
        // The stored flag is read with false as its default, so a fresh install shows the toggle
        // off.
        btnToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isDetailedErrorEnabled(false));
        btnToggle.setContentDescription(description);
        btnToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each change is written to preferences at once; there is no save step when the
                // screen closes.
                AppGlobals.getSession().getPreferences(getActivity()).setDetailedErrorEnabled(isChecked);
                if(isChecked){
                    buttonView.setContentDescription(description + " " + checkedLabel);
                } else {
                    buttonView.setContentDescription(description + " " + uncheckedLabel);
                }
            }
        });
    }

    private void setupTabletModeToggle(View v)
    {
        // The row exists on every device but is shown and wired only on tablets. On phones it is
        // hidden and its toggle gets no listener.
        RelativeLayout tabletModeLayout = (RelativeLayout) v.findViewById(R.id.tablet_mode_layout);

        if (AppGlobals.isTabletDevice())
        {
            tabletModeLayout.setVisibility(View.VISIBLE);

            TextView textDescription = (TextView) tabletModeLayout.findViewById(android.support.design.R.id.title);
            CompoundButton btnToggle = (CompoundButton) tabletModeLayout.findViewById(R.id.btn_toggle);

            final String description =
                    getActivity().getResources().getString(R.string.tablet_mode_setting);
            textDescription.setText(description);
            btnToggle.setChecked(AppGlobals.getSession().isTabletMode());
            btnToggle.setContentDescription(description);
            btnToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The new mode is stored in the session immediately on each change.
                    AppGlobals.getSession().setTabletModeEnabled(isChecked);
                    if(isChecked){
                        buttonView.setContentDescription(description + " " + checkedLabel);
                    } else {
                        buttonView.setContentDescription(description + " " + uncheckedLabel);
                    }
                }
            });
        }
        else
        {
            tabletModeLayout.setVisibility(View.GONE);
        }
    }

    private void updateTaxiService()
    {
        // Index 1 selects one service name resource, and every other value, including 0 and any
        // value out of range, selects the other. The index is the position chosen in
        // taxi_options_array by showTaxiServiceDialog.
        int index = AppGlobals.getSession().getTaxiService();

        if (index == 1)
            defaultTextServiceName.setText(R.string.uber);
        else
            defaultTextServiceName.setText(R.string.lyft);
    }

    /**
     * Requires the row to contain settings_text_item_title. The row's id later picks its branch in
     * optionsClickListener.
     */
    private void setupSettingsItem(View row, String label)
    {
        TextView textView = (TextView) row.findViewById(R.id.settings_text_item_title);
        textView.setText(label);

        row.setOnClickListener(optionsClickListener);
    }


    /**
     * Shared by every plain settings row. Each tap is posted to the view with a 100 ms delay, and
     * by then the fragment may have been detached, so the deferred code rechecks isAdded before it
     * dispatches on the view id.
     */
    private View.OnClickListener optionsClickListener = new View.OnClickListener()
    {
        public void onClick(final View view)
        {
            view.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isAdded())
                    {
                        switch (view.getId())
                        {
                            case R.id.about_option:
                                // The numbers given to startSubActivity are ACTIVITY_TYPE values
                                // that SettingsSubActivity reads to choose its content.
                                startSubActivity(3);
                                break;
                            case R.id.help_option:
                                startSubActivity(7);
                                break;
                            case R.id.more_app_option:
                                SettingsCallbacks listener = getListener();
                                if (listener != null)
                                    listener.onMoreAppsSelected();
                                break;
                            case R.id.invite_option:
                                showInviteDialog();
                                break;
                            case R.id.dark_theme_options:
                                startSubActivity(16);
                                break;
                            case R.id.passcode_options:
                                onPasscodeClicked();
                                break;
                            case R.id.calendar_options:
                                // The calendar manager is asked to check for a refresh before its
                                // settings screen opens.
                                AppGlobals.getSession().getCalendarManager().checkRefresh();
                                startSubActivity(17);
                                break;
                            case R.id.experimental_feature_container:
                                startSubActivity(11);
                                break;

                            case R.id.sign_out_button:
                                showSignOutConfirm();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }, 100);
        }

    };

    /**
     * Passes actId as the ACTIVITY_TYPE extra and slides the new screen up over a held background,
     * which mirrors the slide-down used when this screen closes.
     */
    protected void startSubActivity(int actId)
    {
        Intent mainIntent = new Intent(getActivity(), SettingsSubActivity.class);
        mainIntent.putExtra("ACTIVITY_TYPE", actId);
        startActivity(mainIntent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
    }


    /**
     * Local accounts are listed first, then the non-local ones. The second call may send a network
     * join request when its flag is true.
     */
    protected void refreshAccounts(boolean autoEnableAccounts, boolean connectToNonLocalAccounts)
    {
        populateAccounts(autoEnableAccounts);
        populateNonLocalAccounts(connectToNonLocalAccounts);
    }

    protected void populateAccounts(boolean autoEnableAccounts)
    {
        // a list of its own (sorted below), without the All Inboxes aggregate
        accountList = AppGlobals.getSession().getAccountManager().getVisibleAccounts();
        // Ordering puts a primary account first and sorts the rest by email with a case-sensitive
        // String.compareTo. For example, two non-primary accounts b@x and a@x end up as a@x, b@x.
        Collections.sort(accountList, new Comparator()
        {

            public int compare(Object lhs, Object rhs)
            {
                return compareAccounts((Account)lhs, (Account)rhs);
            }

            private int compareAccounts(Account account1, Account account2)
            {
                if (account1.isPrimary())
                    return -1;
                if (account2.isPrimary())
                    return 1;
                else
                    return account1.getEmail().compareTo(account2.getEmail());
            }

        });
        // Recorded so onResume can tell whether accounts were added or removed while this screen
        // was covered.
        accountCount = accountList.size();
        // Clearing first means a repopulate replaces the rows instead of adding duplicates.
        accountListContainer.removeAllViews();
        for (int i = 0; i < accountList.size(); i++)
        {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.settings_account_item, null);
            Account account = accountList.get(i);
            // The account id is stored as an Integer tag. The click and long-click handlers read
            // it back, and refreshAccountName finds the row with findViewWithTag using an equal
            // Integer.
            v.setTag(Integer.valueOf(account.getAccountId()));
            TextView nameView = (TextView) v.findViewById(R.id.account_name);
            String name = accountList.get(i).getDisplayName();
            String emailId = accountList.get(i).getEmail();
            // An empty display name falls back to the email, and then the email line is hidden
            // because the two match. For example, name "Ann" with email ann@x shows both lines,
            // while an empty name shows only ann@x once.
            if (TextUtils.isEmpty(name))
                name = emailId;

            nameView.setText(name);

            TextView emailView = (TextView) v.findViewById(R.id.account_email);
            if(name.equalsIgnoreCase(emailId))
                emailView.setVisibility(View.GONE);
            else {
                emailView.setVisibility(View.VISIBLE);
                emailView.setText(emailId);
            }
            BackgroundDrawables.setBackgroundRes(v, R.color.mail_purple_color, true);
            accountListContainer.addView(v);
            v.setOnClickListener(new android.view.View.OnClickListener()
            {

                public void onClick(final View view)
                {

                    // Like the option rows, the selection is deferred 100 ms. The host receives
                    // the tagged account id, and nothing happens if no listener is left.
                    view.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SettingsCallbacks listener = getListener();
                            if (listener != null)
                            {
                                listener.onOptionSelected(((Integer) view.getTag()).intValue());
                            }
                        }
                    }, 100);
                }

            });
            v.setOnLongClickListener(new android.view.View.OnLongClickListener()
            {
                public boolean onLongClick(View view)
                {
                    // The account is looked up again by id at press time. showAccountResyncDialog
                    // ignores null, so a deleted account shows no dialog, and returning true
                    // consumes the long press so no click follows.
                    Account account = AppGlobals.getSession().getAccountManager().getAccountById(((Integer) view.getTag()).intValue());
                    showAccountResyncDialog(account);
                    return true;
                }

            });

            // Accounts are auto-enabled only on the first populate, only when authenticated and not
            // marked for sign-in, and only with a network connection. Otherwise they are listed
            // without being enabled.
            if(autoEnableAccounts && account != null && account.isTokenValid() && account.isStatusOk()) {
                if (AppGlobals.getSession().isOnline())
                    AppGlobals.getSession().enableAccount(account);
            }

            final TextView mainAccountInfoButton = (TextView)v.findViewById(R.id.account_name);

            // Only inside an account collection does the primary account get its info link and a
            // bold name; other accounts keep the normal style.
            if(AppGlobals.getSession().getAccountManager().isInCollection())
            {
                if (account.isPrimary())
                {
                    TextView primaryAcctText = (TextView)v.findViewById(R.id.account_primary_info);
                    primaryAcctText.setVisibility(View.VISIBLE);

                    primaryAcctText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // "Learn more" opens the account collection help page
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            Intent intent = new Intent(getActivity(), ViewerActivity.class);
                                            intent.putExtra("urlToView", SettingsFragment.this.getResources().getString(R.string.account_collection_help_url));
                                            startActivity(intent);
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            };

                            // OK uses no listener and just closes the dialog. Learn more opens the
                            // help URL in ViewerActivity, and the listener dismisses the dialog
                            // after either button.
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
                            alert.setMessage(getString(R.string.primary_account_info));
                            alert.setPositiveButton(R.string.ok_button, null);
                            alert.setNegativeButton(R.string.learn_more, listener);
                            alert.setCancelable(true);
                            // The dialog is shown only while the fragment is alive, because
                            // showing it after the state is lost would fail.
                            if (!isStateLost())
                                alert.show();
                        }
                    });
                    mainAccountInfoButton.setTypeface(null, Typeface.BOLD);
                    Utils.getThemeColor(getActivity(), R.attr.settingsHeaderText, 0);
                }
                else
                {
                    Utils.getThemeColor(getActivity(), R.attr.settingsHeaderText, 0);
                }
            }
        }

        Account curParentAccount = AppGlobals.getSession().getAccountManager().getPrimaryAccount();
        // True when in a collection whose primary account is missing or lacks a valid token.
        boolean iShowAddAccount = (AppGlobals.getSession().getAccountManager().isInCollection() && (curParentAccount == null || !curParentAccount.isTokenValid()));

        // The add-account row is hidden once there are ten or more accounts, or when
        // iShowAddAccount is true. For example, with three accounts in a collection whose primary
        // token is invalid it is hidden, while nine accounts outside a collection still show it.
        if (accountCount >= 10 || iShowAddAccount)
            addAccountLayout.setVisibility(View.GONE);
        else
        {
            addAccountLayout.setVisibility(View.VISIBLE);
            addAccountLayout.setOnClickListener(new android.view.View.OnClickListener()
            {

                public void onClick(View view)
                {
                    onAddAccountClicked();
                }

            });

        }
    }

    /**
     * Lists the names of collection accounts that are not on this device. This happens only inside
     * a collection, and the names are drawn in the editFieldText theme color, falling back to
     * 0xc5c5cc. Rows become clickable only when bEnable is false. When it is true they are
     * placeholders, a join request is sent, and onJoinResponse rebuilds them from the server's
     * answer.
     */
    void populateNonLocalAccounts(boolean bEnable)
    {
        nonLocalAccountListContainer.removeAllViews();
        AccountManager accountManager = AppGlobals.getSession().getAccountManager();
        // The manager is null-checked before use, and outside a collection the container is simply
        // left empty.
        if(accountManager != null && accountManager.isInCollection()) {
            ArrayList<String> nonLocalAccounts = AppGlobals.getSession().getNonLocalAccounts();
            if (nonLocalAccounts != null && !nonLocalAccounts.isEmpty()) {
                for (String iAccountName : nonLocalAccounts) {
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.settings_account_item, null);
                    TextView nameView = (TextView) v.findViewById(R.id.account_name);
                    int iTextColor =  Utils.getThemeColor(getActivity(), R.attr.editFieldText, 0xc5c5cc);
                    nameView.setTextColor(iTextColor);

                    nameView.setText(iAccountName);

                    nonLocalAccountListContainer.addView(v);

                    if (!bEnable) {
                        nameView.setText(iAccountName);
                        BackgroundDrawables.setBackgroundRes(v, R.color.mail_purple_color, true);
                        // Each row gets an AccountInfo that uses the name for both of its name
                        // fields. It is captured for the click handler and passed to the host with
                        // the displayed name.
                        final AccountInfo accountInfo = new AccountInfo(iAccountName, iAccountName, 1);
                        v.setOnClickListener(new android.view.View.OnClickListener() {
                            public void onClick(View view) {
                                if (isAdded() && listenerRef != null) {
                                    SettingsCallbacks listener = getListener();
                                    if (listener != null)
                                        listener.onAccountChanged(accountInfo.displayName, accountInfo);
                                }
                            }
                        });
                    }
                }

            }

            // The join is sent again for the current primary account and collection id only when
            // the collection already has accounts, so the non-local list can be refreshed from the
            // server.
            if (bEnable && accountManager != null && accountManager.getCollectionAccountCount() > 0) {


                final Account iPrimaryAccount = accountManager.getPrimaryAccount();
                String sCollectionId = accountManager.getCollectionId();
                ActionCallback callback = new ActionCallback()
                {

                    @Override
                    public void onComplete(final BaseCommand action, final boolean bSuccess, final int iErrorCode, final String sDetailedDescription, final String sGeneralDescription)
                    {
                        // The result is handled on a posted runnable that checks isAdded again,
                        // since the fragment may have been detached before the request finished.
                        new Handler().post(new Runnable()
                        {
                            public void run()
                            {
                                if (isAdded() )
                                {
                                    if (!bSuccess)
                                    {
                                        new MailError(3, iErrorCode, sGeneralDescription, sDetailedDescription, action.getName());
                                    }
                                    else
                                    {
                                        // Only successful responses are parsed here, and the
                                        // boolean that onJoinResponse returns is not used by this
                                        // path.
                                        onJoinResponse(action, bSuccess, iErrorCode, sDetailedDescription, sGeneralDescription);
                                    }
                                }
                            }
                        });
                    }
                };

                AppGlobals.getSession().joinAccountCollection(iPrimaryAccount, sCollectionId, callback, true);
            }
        }
    }

    /**
     * Returns true only when the request succeeded and the body's first array element has
     * isSuccess set. For a RightsActionCommand it also reconciles collection state. A changed
     * collection id or newly added local accounts turn collection mode off and clear the non-local
     * rows. Otherwise it stores the id, rebuilds the non-local rows from the rights map minus
     * accounts already on the device, and may repopulate local accounts.
     */
    boolean onJoinResponse(final BaseCommand action, final boolean bSuccess, final int iErrorCode, final String sDetailedDescription, final String sGeneralDescription)
    {
        AccountManager accountManager = AppGlobals.getSession().getAccountManager();
        boolean bSuccess2 = bSuccess;

        if (isAdded() && bSuccess && accountManager != null)
        {
            bSuccess2 = false;

            // The response body is read from getErrorMessage even when the request succeeded, and
            // it is parsed as a JSON array.
            final String jsonString = action.getErrorMessage();

            try
            {
                JSONArray jarray = new JSONArray(jsonString);
                if (jarray != null)
                {
                    JSONObject json = jarray.optJSONObject(0);
                    // getBoolean throws JSONException when isSuccess is missing or not a boolean;
                    // the catch below turns that into false.
                    bSuccess2 = json != null && json.getBoolean("isSuccess");

                    if (bSuccess2 && action instanceof RightsActionCommand)
                    {

                        // Without a primary account the collection data cannot be applied, so the
                        // method reports failure and changes nothing.
                        if(AppGlobals.getSession().getAccountManager().getPrimaryAccount() == null)
                        {
                            bSuccess2 = false;
                            return bSuccess2;
                        }
                        String currentCollectionId = AppGlobals.getSession().getAccountManager().getCollectionId();

                        String iNewCollectionId = ((RightsActionCommand)action).getCollectionId();

                        boolean bAccountsAdded = accountManager.addCollectionAccounts((RightsActionCommand)action);
                        HashMap<String, AccountInfo> accountMap = ((RightsActionCommand)action).getRightsMap();

                        // Collection mode is reset when a stored collection id differs from the
                        // returned one, or when addCollectionAccounts reports accounts added. For
                        // example, stored "A" and returned "B" resets it, while an empty stored id
                        // leaves only bAccountsAdded to decide.
                        if((!TextUtils.isEmpty(currentCollectionId) && !currentCollectionId.equals(iNewCollectionId)) || bAccountsAdded)
                        {

                            AppGlobals.getSession().clearNonLocalAccounts();

                            nonLocalAccountListContainer.removeAllViews();

                            // After this reset, the method returns false so the caller does not
                            // treat the join as applied.
                            AppGlobals.getSession().setAccountCollection(false);
                            return false;
                        }

                        // An empty returned id keeps the id already stored.
                        if (!TextUtils.isEmpty(iNewCollectionId))
                            AppGlobals.getSession().getAccountManager().setCollectionId(iNewCollectionId);

                        bSuccess2 = true;

                        if (bSuccess2)
                        {
                            // updateNonLocalAccounts receives a separate map with every entry,
                            // because accountMap itself loses entries in the loop below. A null
                            // rights map gives it an empty map.
                            HashMap<String, AccountInfo> iHashMap = new HashMap<>();
                            if (accountMap != null)
                                iHashMap.putAll(accountMap);

                            boolean updateAccounts = AppGlobals.getSession().updateNonLocalAccounts(iHashMap);

                            List<Account> localAccounts = accountManager.getAccounts();
                            Iterator<Account> iterator = localAccounts.iterator();

                            while(iterator.hasNext())
                            {
                                Account iAccount = iterator.next();
                                // Entries that belong to local, undeleted accounts outside the
                                // collection are removed from accountMap under the key
                                // findAliasKey returns for the account's email, so those accounts
                                // are not listed again as non-local.
                                if(!accountManager.isCollectionAccount(iAccount) && !iAccount.isDeleted())
                                {
                                    String sName = accountManager.findAliasKey(iAccount.getEmail(), accountMap);
                                    if(!TextUtils.isEmpty(sName))
                                        accountMap.remove(sName);
                                }
                            }

                            // The placeholder rows from populateNonLocalAccounts are cleared and
                            // replaced by clickable rows built from the pruned rights map.
                            nonLocalAccountListContainer.removeAllViews();

                            if(accountMap != null && !accountMap.isEmpty()) {
                                Set<Map.Entry<String, AccountInfo>> set = accountMap.entrySet();
                                for (Map.Entry<String, AccountInfo> entry : set) {
                                    final String entryName = entry.getKey();
                                    final AccountInfo entryInfo = entry.getValue();
                                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.settings_account_item, null);
                                    TextView nameView = (TextView) v.findViewById(R.id.account_name);
                                    int iTextColor =  Utils.getThemeColor(getActivity(), R.attr.editFieldText, 0xc5c5cc);
                                    nameView.setTextColor(iTextColor);

                                    nameView.setText(entryName);
                                    BackgroundDrawables.setBackgroundRes(v, R.color.mail_purple_color, true);
                                    nonLocalAccountListContainer.addView(v);
                                    v.setOnClickListener(new android.view.View.OnClickListener()
                                    {
                                        public void onClick(View view)
                                        {
                                            if (isAdded() && listenerRef != null)
                                            {
                                                SettingsCallbacks listener = getListener();
                                                if (listener != null)
                                                    listener.onAccountChanged(entryName, entryInfo);
                                            }
                                        }
                                    });
                                }
                            }
                            // When the session reports that the non-local set changed, local
                            // accounts are repopulated with auto-enable on a later message, after
                            // this method returns, and only if the fragment is still added.
                            if(updateAccounts)
                                new Handler().post(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (isAdded() )
                                            populateAccounts(true);
                                    }
                                });
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                // A malformed body reports failure; no views have been changed at that point
                // unless the exception came after them.
                bSuccess2 = false;
                e.printStackTrace();
            }
        }

        return bSuccess2;
    }

    /**
     * Nothing happens for a null account. The message is the account_re_sync format filled with
     * the account's email, and only the positive button asks the sync manager to refresh that
     * account.
     */
    public void showAccountResyncDialog(Account account)
    {
        if (account != null)
        {
            final Account account2 = account;
            android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            AppGlobals.getSession().getSyncManager().refreshAccount(account2);
                            break;
                    }

                    // Every button path dismisses the dialog after handling it.
                    dialog.dismiss();
                }

            };
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
            alert.setTitle("Sync");
            alert.setMessage(String.format(getString(R.string.account_re_sync), new Object[] { account.getEmail() }));
            alert.setPositiveButton(R.string.ok_button, listener);
            alert.setNegativeButton(R.string.cancel_button, listener);
            alert.setCancelable(true);
            if (!isStateLost())
                alert.show();
        }
    }

    /**
     * Searches accountList for the id, finds the row with findViewWithTag, and sets the name with
     * the same empty-to-email fallback used in populateAccounts. Only the name text changes; the
     * email line keeps the visibility chosen when the row was built.
     */
    public void refreshAccountName(int accountId)
    {
        for (int i = 0; i < accountList.size(); i++)
        {
            Account account = accountList.get(i);
            if (account.getAccountId() != accountId)
            {
                continue;
            }
            View v = accountListContainer.findViewWithTag(Integer.valueOf(account.getAccountId()));
            if (v != null)
            {
                TextView nameView = (TextView) v.findViewById(R.id.account_name);
                String name = accountList.get(i).getDisplayName();
                nameView.setText(TextUtils.isEmpty(name) ? account.getEmail() : name);
            }
        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Clearing the reference makes getListener return null, so callbacks that arrive after
        // destruction do not reach the host.
        listenerRef = null;
        super.onDestroy();
    }

    /**
     * Adding an account is left to the host activity; nothing happens if no listener is attached.
     */
    private void onAddAccountClicked()
    {
        SettingsCallbacks listener = getListener();
        if (listener != null)
            listener.onAddAccount();
    }

    /**
     * -1 (BUTTON_POSITIVE) hands sign-out to the host's onCleared callback. -2 (BUTTON_NEGATIVE)
     * cancels the dialog.
     */
    private void showSignOutConfirm()
    {
        Activity context = getActivity();
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        SettingsCallbacks listener = getListener();
                        if (listener != null)
                        {
                            listener.onCleared();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        // Because the dialog is cancelable, back or an outside tap closes it without calling the
        // listener, so sign-out happens only through the positive button.
        AlertDialog.Builder alert = new AlertDialog.Builder(context, Utils.getDialogStyle());
        alert.setTitle(R.string.sign_out_button_text);
        alert.setMessage(R.string.sign_out_confirm_text);
        alert.setPositiveButton(R.string.sign_out_confirm_ok, listener);
        alert.setNegativeButton(R.string.sign_out_confirm_cancel, listener);
        alert.setCancelable(true);

        if (!isStateLost()) alert.show();
    }

    protected void showTaxiServiceDialog()
    {
        // The stored index preselects the matching entry of taxi_options_array.
        int selectedIndex = AppGlobals.getSession().getTaxiService();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
        alert.setTitle(R.string.select_text_service);
        alert.setNegativeButton(R.string.cancel_button, null);
        alert.setSingleChoiceItems(R.array.taxi_options_array, selectedIndex, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                // A choice is saved and applied at once, with no confirm button; Cancel has no
                // listener and only closes the dialog.
                AppGlobals.getSession().setTaxiService(which);
                updateTaxiService();
                dialog.dismiss();
            }

        });
        alert.setCancelable(true);

        Utils.logBreadcrumb("SettingsFragment::showTaxiServiceSelectionDialog(), open AlertDialog");
        if (!isStateLost()) alert.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Dialogs kept by the fragment manager across recreation still point at the old fragment,
        // so they are found by tag here and their callbacks are set to this instance.
        joinDialog = (JoinAccountCollectionDialog)getActivity().getSupportFragmentManager().findFragmentByTag("join_account_collection_dlg_tag");
        if(joinDialog != null)
        {
            joinDialog.setResultListener(this);
        }

        mergeDialog= (MergeOrReplaceAccountCollectionDialog)getActivity().getSupportFragmentManager().findFragmentByTag("merge_account_collection_dlg_tag");
        if(mergeDialog != null)
        {
            mergeDialog.setListener(this);
        }

        // The lists are rebuilt only when the visible account count changed. For example, two
        // accounts at the last populate and three now gives refreshAccounts(true, true).
        // accountList is replaced even when the counts match.
        if(accountCount > 0)
        {
            accountList = AppGlobals.getSession().getAccountManager().getVisibleAccounts();
            if(accountList.size() != accountCount)
                refreshAccounts(true, true);
        }
        // Both summaries are refreshed on every resume, which covers changes made in the
        // dark-theme and passcode screens.
        updateDarkThemeSummary();
        updatePasscodeSubtitle();
    }

    private void showInviteDialog()
    {
        // Offline, a toast is shown instead of the dialog. Online, the show is posted and skipped
        // if the fragment's state is lost by then; the tag is a string resource.
        if (AppGlobals.getSession().isOnline())
        {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            final InviteDialog dialog = new InviteDialog();

            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isStateLost())
                    {
                        dialog.show(fm, getActivity().getResources().getString(R.string.invite_dialog));
                    }
                }
            });
        }
        else
        {
            Utils.showToast(getActivity(), R.string.invite_offline_error);
        }
    }

    private void startLoginScan()
    {
        getActivity().startActivity(new Intent(getActivity(), LoginScanActivity.class));
    }

    /**
     * Only request code 3 is acted on; when the first result is a grant, the login scan starts,
     * and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startLoginScan();
                }
                break;
            default:
                break;
        }
    }

    private void setupAccountCollectionSwitch(View v)
    {
        // Looks up the same row that onCreateView has just made visible, then wires its help link,
        // spinner and toggle.
        LinearLayout syncSwitchLayout = (LinearLayout) v.findViewById(R.id.account_collection_sync_switch);
        TextView infoView = (TextView) syncSwitchLayout.findViewById(R.id.sync_switch_info);
        infoView.setVisibility(View.VISIBLE);
        infoView.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                intent.putExtra("urlToView", SettingsFragment.this.getResources().getString(R.string.account_collection_help_url));
                startActivity(intent);
            }
        });

        overlaySpinner = v.findViewById(R.id.overlay_spinner);
        // Starts hidden; it is shown only around pending collection requests.
        overlaySpinner.setVisibility(View.GONE);

        syncSwitch = (CompoundButton)syncSwitchLayout.findViewById(R.id.btn_toggle);
        String description = getActivity().getResources().getString(R.string.settings_sync_switch);
        // Sets the initial state through setSyncSwitchChecked so the listener is attached without
        // firing turnOn or turnOff for this first value.
        setSyncSwitchChecked(AppGlobals.getSession().getAccountManager().isInCollection(), true);
        syncSwitch.setContentDescription(description + " " + (AppGlobals.getSession().getAccountManager().isInCollection() ? checkedLabel : uncheckedLabel));

    }

    /**
     * Moves the switch in code: the listener is removed, the state is set, then the listener is
     * attached again, so these changes never start the on or off flow. When bSetListener is true,
     * the overlay is also hidden. Requires syncSwitch to be set.
     */
    void setSyncSwitchChecked(boolean bChecked, boolean bSetListener)
    {
        if(bSetListener)
            setOverlayVisible(false);
        syncSwitch.setOnCheckedChangeListener(null);
        syncSwitch.setChecked(bChecked);
        syncSwitch.setOnCheckedChangeListener(syncSwitchListener);
    }

    /**
     * Fires only for changes made by the user, because every change made in code goes through
     * setSyncSwitchChecked. It records a metric, updates the spoken description, and starts
     * joining or leaving.
     */
    CompoundButton.OnCheckedChangeListener syncSwitchListener = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            String description = getActivity().getResources().getString(R.string.settings_sync_switch);
            if (isChecked)
            {
                Metrics.trackAction("Settings - account collection ON", AppGlobals.getSession().getAccountManager().getPrimaryAccount());
                buttonView.setContentDescription(description + " " + checkedLabel);
                turnOnAccountCollection();
            }
            else
            {
                Metrics.trackAction("Settings - account collection OFF", AppGlobals.getSession().getAccountManager().getPrimaryAccount());
                buttonView.setContentDescription(description + " " + uncheckedLabel);
                turnOffAccountCollection();
            }
        }

    };

    void turnOnAccountCollection()
    {
        Logger2.debug("+++ turnOnAccountCollection");
        // The flow needs a live fragment to show dialogs, so it does nothing when detached or when
        // state is lost.
        if(isAdded() && !isStateLost())
        {
            if (joinDialog != null)
            {
                try
                {
                    // A dialog left from an earlier attempt is dismissed first; any exception from
                    // dismiss is only logged.
                    joinDialog.dismiss();
                }
                catch (Exception e)
                {
                    Utils.logException(e);
                }
            }
            joinDialog = null;

            AccountManager accountManager = AppGlobals.getSession().getAccountManager();
            // Turning the switch on while already in a collection, or while offline, flips it back
            // off and shows the same error dialog.
            if(accountManager.isInCollection() || !AppGlobals.getSession().isOnline())
            {
                setSyncSwitchChecked(false, true);
                if(!isStateLost())
                    Utils.showErrorDialog(getActivity(), getResources().getString(R.string.select_main_account), getResources().getString(R.string.offline_action_error));
                return;
            }

            Account acct = null;
            // The manager picks a primary account first; if none can be picked or the device went
            // offline, the switch is reset as above.
            accountManager.selectPrimaryAccount();
            if(accountManager != null)
                acct = accountManager.getPrimaryAccount();
            if(accountManager == null || acct == null || !AppGlobals.getSession().isOnline())
            {
                setSyncSwitchChecked(false, true);
                if(!isStateLost())
                    Utils.showErrorDialog(getActivity(), getResources().getString(R.string.select_main_account), getResources().getString(R.string.offline_action_error));
                return;
            }

            List<Account> localAccounts = accountManager.getAccounts();
            // With a single local account there is nothing to choose, so the join starts at once
            // as if the dialog returned 0 for that account. false keeps the overlay that
            // onDialogResult showed before its request, and the switch shows the current
            // membership until the request completes.
            if(localAccounts != null && localAccounts.size() == 1) {
                onDialogResult(0, acct.getAccountId());
                setSyncSwitchChecked(AppGlobals.getSession().getAccountManager().isInCollection(), false);
            }
            else{
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // With several accounts the user picks the primary in JoinAccountCollectionDialog,
                // and its result arrives in onDialogResult. Meanwhile the switch is set back to
                // the current membership, which is off at this point, and the overlay is hidden.
                joinDialog = JoinAccountCollectionDialog.newInstance(this);
                if(!isStateLost())
                    joinDialog.show(fm, "join_account_collection_dlg_tag");
                setSyncSwitchChecked(AppGlobals.getSession().getAccountManager().isInCollection(), true);
            }
        }
    }

    /**
     * Safe to call when the collection switch was never set up; then it does nothing.
     */
    void setOverlayVisible(boolean bVisible)
    {
        if(overlaySpinner != null)
            overlaySpinner.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    void turnOffAccountCollection()
    {
        Logger2.info("+++ turnOffAccountCollection");
        // The overlay is hidden before the isAdded check, so it is cleared even if the fragment is
        // gone. On success the activity closes. On failure the switch goes back on and an error is
        // shown, with a specific message when the detailed description equals the primary-account
        // error key.
        final DetailCallback callback = new DetailCallback()
        {
            @Override
            public void onResultWithDetails(final BaseCommand baseCommand, final HashMap<String, String> hashMap, boolean bSucceeded, int status, String sDetailedDescription, String sGeneralDescription)
            {
                setOverlayVisible(false);

                Logger2.info("+++ turnOffAccountCollection: onCommandComplete, succeeded:" + bSucceeded);
                if(!isAdded())
                    return;
                if(bSucceeded)
                    getActivity().finish();

                else
                {
                    setSyncSwitchChecked(true, true);

                    String sError = getResources().getString(R.string.host_error_general);
                    if("accountManager.leaveAccountCollection.primaryAccountError".equals(sDetailedDescription))
                        sError = getResources().getString(R.string.primary_account_error);

                    if(!isStateLost())
                        Utils.showErrorDialog(getActivity(), getResources().getString(R.string.settings_sync_switch), sError);
                }
            }
        };

        AccountManager accountManager = AppGlobals.getSession().getAccountManager();

        // Leaving needs a connection and current membership; otherwise the switch goes back on and
        // the offline error is shown.
        if(!AppGlobals.getSession().isOnline() || !accountManager.isInCollection())
        {
            setSyncSwitchChecked(true, true);

            if(!isStateLost())
                Utils.showErrorDialog(getActivity(), getResources().getString(R.string.settings_sync_switch), getResources().getString(R.string.offline_action_error));
            return;
        }
        try
        {
            // The overlay is shown before the request. If starting it throws anything, the overlay
            // is hidden again and the switch is restored to on.
            setOverlayVisible(true);
            accountManager.leaveAccountCollection(callback);
        }
        catch (Throwable throwable)
        {
            setOverlayVisible(false);
            setSyncSwitchChecked(true, true);

            if(!isStateLost())
                Utils.showErrorDialog(getActivity(), getResources().getString(R.string.settings_sync_switch), getResources().getString(R.string.host_error_general));
        }
    }

    /**
     * Safe when no merge dialog exists. The field is cleared either way, so a later call does
     * nothing.
     */
    void dismissMergeDialog() {
        if(mergeDialog != null )
            mergeDialog.dismiss();
        mergeDialog = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // JoinAccountCollectionDialog.ResultCallback
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDialogResult(int which, int acctId)
    {
        Logger2.debug("+++ onSatrtJoinAccountCollection(), result:" + which + ", acctId:" + acctId);

        if(which == 0)
        {
            final AccountManager accountManager = AppGlobals.getSession().getAccountManager();
            final Account account = (accountManager != null) ? accountManager.getAccountById(acctId) : null;

            if(account == null || !account.isTokenValid())
            {
                if(!isStateLost())
                    Utils.showErrorDialog(getActivity(), getResources().getString(R.string.auth_needed), getResources().getString(R.string.need_to_be_in_valid_state_error));
                setSyncSwitchChecked(accountManager.isInCollection(), true);
                return;
            }

            final String collectionId = account.getSecret();
            if(TextUtils.isEmpty(collectionId) ){
                setSyncSwitchChecked(accountManager.isInCollection(), true);
                return;
            }
            final Account primAccount = account;

            ActionCallback callback = new ActionCallback()
            {
                @Override
                public void onComplete(final BaseCommand action, final boolean bSuccess, final int iErrorCode, final String sDetailedDescription, final String sGeneralDescription)
                {
                    // The overlay is hidden as soon as the request completes, before the result is
                    // handled on a posted runnable that checks isAdded.
                    setOverlayVisible(false);

                    new Handler().post(new Runnable()
                    {
                        public void run()
                        {
                            if (isAdded() )
                            {
                                boolean bSuccess2 = bSuccess;
                                if (!bSuccess)
                                {
                                    new MailError(3, iErrorCode, sGeneralDescription, sDetailedDescription, action.getName());
                                }
                                else
                                {
                                    String jsonString = action.getErrorMessage();

                                    try
                                    {
                                        JSONArray jarray = new JSONArray(jsonString);
                                        if (jarray != null && action instanceof RightsActionCommand)
                                        {
                                            JSONObject json = jarray.optJSONObject(0);

                                            // A non-empty collection id from the response means
                                            // the server has a collection to join. The user then
                                            // chooses merge or replace in a new dialog, after any
                                            // earlier merge dialog is closed.
                                            String iNewCollectionId = ((RightsActionCommand)action).getCollectionId();

                                            if (!TextUtils.isEmpty(iNewCollectionId))
                                            {

                                                dismissMergeDialog();

                                                HashMap<String, AccountInfo> iHashMap = ((RightsActionCommand)action).getRightsMap();

                                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                                mergeDialog = MergeOrReplaceAccountCollectionDialog.newInstance(primAccount, iNewCollectionId, iHashMap, SettingsFragment.this);
                                                if(!isStateLost())
                                                    mergeDialog.show(fm, "merge_account_collection_dlg_tag");

                                            }
                                            else
                                            {
                                                // With no collection id, the other local accounts
                                                // are merged directly with an empty collection id.
                                                // For example, primary p@x with a@x and b@x on the
                                                // device gives the map {a@x: secret of a, b@x:
                                                // secret of b}. Accounts with an empty email are
                                                // skipped, and the primary is matched ignoring case.
                                                HashMap<String, String> iHashMap = new HashMap<String, String>();
                                                List<Account> localAccounts = accountManager.getAccounts();
                                                Iterator<Account> iterator = localAccounts.iterator();

                                                while(iterator.hasNext())
                                                {
                                                    Account iAccount = iterator.next();
                                                    String sEmail = iAccount.getEmail();
                                                    if(!TextUtils.isEmpty(sEmail) && !sEmail.equalsIgnoreCase(primAccount.getEmail()))
                                                        iHashMap.put(sEmail, iAccount.getSecret());
                                                }

                                                onMerge(primAccount, "", iHashMap);
                                            }
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        bSuccess2 = false;
                                        e.printStackTrace();
                                    }
                                }

                                // A failed request or an unparseable body resets the switch to the
                                // current membership and shows a general error. A successful body
                                // that is not a RightsActionCommand leaves the switch as it is.
                                if(!bSuccess2 && !isStateLost())
                                {
                                    setSyncSwitchChecked(accountManager.isInCollection(), true);
                                    Utils.showErrorDialog(getActivity(), getResources().getString(R.string.select_main_account), getResources().getString(R.string.host_error_general));
                                }
                            }
                        }
                    });
                }
            };

            // Offline is checked only after the callback is built and before the overlay is shown,
            // so no request is made and the switch is reset.
            if(!AppGlobals.getSession().isOnline())
            {
                setSyncSwitchChecked(accountManager.isInCollection(), true);

                if(!isStateLost())
                    Utils.showErrorDialog(getActivity(), getResources().getString(R.string.select_main_account), getResources().getString(R.string.offline_action_error));
                return;
            }

            setOverlayVisible(true);
            // The overlay stays up until the callback above hides it.
            AppGlobals.getSession().joinAccountCollection(account, collectionId, callback, true);
        }
        else // not a success result, so reset the switch
        {
            setSyncSwitchChecked(AppGlobals.getSession().getAccountManager().isInCollection(), true);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Merge collection dialog callbacks
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReplace(Account newSelectedPrimaryAccount, String collectionId, HashMap<String, AccountInfo> accounts)
    {
        // Replacing completes the join through the account manager with the rights map and no
        // callback, then closes the activity on a posted runnable if the fragment is still added.
        Logger2.debug("+++ onReplaceAccountCollection(), newSelectedPrimaryAccount:" + newSelectedPrimaryAccount.getEmail() +
                ", collectionId:" + collectionId);
        AccountManager accountManager = AppGlobals.getSession().getAccountManager();
        accountManager.finishJoinCollection(newSelectedPrimaryAccount, collectionId, accounts, false, null);


        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if(isAdded())
                    getActivity().finish();
            }
        });
    }

    @Override
    public void onMerge(final Account newSelectedPrimaryAccount, String collectionId, HashMap<String, String> accounts)
    {
        // Merges local accounts into the collection. accounts maps each email to that account's
        // secret. Offline, the switch is set on and an error is shown without a request.
        Logger2.debug("+++ onMergeAccountCollection(), newSelectedPrimaryAccount:" + newSelectedPrimaryAccount.getEmail() +
                ", collectionId:" + collectionId);

        if(!AppGlobals.getSession().isOnline())
        {
            setSyncSwitchChecked(true, true);

            if(!isStateLost())
                Utils.showErrorDialog(getActivity(), getResources().getString(R.string.settings_sync_switch),
                        getResources().getString(R.string.offline_action_error));
            return;
        }

        // Success closes the activity and flags the calendar for refresh. Failure shows a general
        // error, and the overlay is hidden in both cases.
        ResultCallback2 callback = new ResultCallback2()
        {
            @Override
            public void onResult(BaseCommand action, boolean bSucceeded, int status, String sDetailedDescription, String sGeneralDescription)
            {
                Logger2.info("+++ onMergeAccountCollection: onCommandComplete, succeeded:" + bSucceeded);
                setOverlayVisible(false);
                if(!isAdded())
                    return;
                if(bSucceeded)
                {
                    getActivity().finish();
                    AppGlobals.getSession().getCalendarManager().setRefreshNeeded(true);
                }

                else
                {
                    if(!isStateLost())
                        Utils.showErrorDialog(getActivity(), getResources().getString(R.string.settings_sync_switch), getResources().getString(R.string.host_error_general));
                }
            }
        };

        try
        {
            // A false return means no request was started, so the overlay is not shown; only an
            // error dialog appears.
            boolean bSuccess = AppGlobals.getSession().mergeAccountCollection(newSelectedPrimaryAccount, collectionId, accounts, callback);

            if(bSuccess) {
                setOverlayVisible(true);
            }
            else
            {
                if(!isStateLost())
                    Utils.showErrorDialog(getActivity(), getResources().getString(R.string.settings_sync_switch), getResources().getString(R.string.host_error_general));
            }
        }
        catch (Throwable throwable)
        {
            setOverlayVisible(false);
            setSyncSwitchChecked(true, true);

            if(!isStateLost())
                Utils.showErrorDialog(getActivity(), getResources().getString(R.string.settings_sync_switch), getResources().getString(R.string.host_error_general));
        }
    }

    /**
     * True when Utils reports the fragment as no longer alive. Every dialog show and error dialog
     * in this class is guarded by it.
     */
    public boolean isStateLost()
    {
        return !Utils.isFragmentAlive(this);
    }

    private void setupBadgeCountToggle(View v)
    {
        // This local syncSwitch is the badge-count toggle and hides the collection switch field of
        // the same name within this method.
        CompoundButton syncSwitch = (CompoundButton) v.findViewById(R.id.badge_count_toggle);
        final String description = getString(R.string.badge_count_text);

        syncSwitch.setChecked(AppGlobals.getSession().isBadgeCountEnabled());
        syncSwitch.setContentDescription(description);
        syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The session setting is updated on each change, and the description is updated
                // for accessibility as with the other toggles.
                AppGlobals.getSession().setBadgeCountEnabled(isChecked);
                if(isChecked){
                    buttonView.setContentDescription(description + " " + checkedLabel);
                } else {
                    buttonView.setContentDescription(description + " " + uncheckedLabel);
                }
            }
        });
    }

    /**
     * Converts minutes after midnight to a time of day on today's date and formats it with the
     * card time format. For example, 1290 gives hours 21 and minutes 30, so it shows 21:30 in that
     * format.
     */
    private String formatMinutes(long minutes){
        Calendar cal = Calendar.getInstance();
        int hours = (int) minutes/60;
        int  min  = ((int) minutes%60);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, min);
        return DateTimeUtils.getCardTimeFormat().format(cal.getTime());
    }

    private void updateDarkThemeSummary() {
        if(darkThemeSummary != null) {
            // Off shows the off label, and on shows the on label unless a schedule is set. A
            // schedule replaces it with both times, for example start 1290 and end 420 give 21:30
            // and 07:00 in dark_theme_summary_text.
            boolean darkTheme = AppGlobals.getSession().isDarkThemeEnabled();
            boolean scheduled = AppGlobals.getSession().isDarkThemeScheduled();
            String label = getString(R.string.setting_switch_off_text);

            if(darkTheme) {
                label = getString(R.string.setting_switch_on_text);
                if( scheduled) {
                    long startMin = AppGlobals.getSession().getDarkThemeStartTime();
                    long endMin = AppGlobals.getSession().getDarkThemeEndTime();
                    label = getString(R.string.dark_theme_summary_text, formatMinutes(startMin), formatMinutes(endMin));
                }
            }

            darkThemeSummary.setText(label);
        }
    }

    private void updatePasscodeSubtitle()
    {

        if(passcodeOptionsSubtitle !=null)
        {
            int inputType = AppLockManager.getInstance().getInputType();
            int subTitleResId = R.string.passcode_input_type_none;
            // Pin and pattern map to their own subtitles. An unknown input type is logged as an
            // exception and falls back to the none subtitle.
            if(inputType == AppLockManager.getPinIndex())
                subTitleResId = R.string.passcode_input_type_pin;
            else if(inputType == AppLockManager.getPatternIndex())
                subTitleResId = R.string.passcode_input_type_pattern;
            else if(inputType != AppLockManager.getNoneIndex())
                com.garrobex.mobile.mail.utils.Utils.logException(new Exception("wrong applock input type: " + inputType));
            passcodeOptionsSubtitle.setText(getResources().getString(subTitleResId));
        }
    }

    private boolean onPasscodeClicked()
    {
        // With a passcode set, the lock manager's callbacks are unregistered and the old passcode
        // must be entered first (action type 3, request code 3); onActivityResult restores the
        // callbacks. Without a passcode, the preference screen opens directly. The method always
        // returns true.
        if(AppLockManager.getInstance().isPasscodeSet())
        {
            AppLockManager.getInstance().unregisterCallbacks();
            Intent intent = new Intent(getActivity(), PasscodeManagePasswordActivity.class);
            intent.putExtra("applocSettingActionType", 3);
            intent.putExtra("message", getString(R.string.passcode_enter_old_passcode));
            startActivityForResult(intent, 3);
        }
        else
        {
            Intent intent = new Intent(getActivity(), AltoAppLockPreferenceActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The lock timer restarts for every result, whatever the request code, before the passcode
        // case is checked.
        AppLockManager.getInstance().startLockTimer(2000);

        if(requestCode == 3)
        {
            // Lock callbacks are restored whatever the result. The preference screen opens only
            // when the old passcode was confirmed with RESULT_OK.
            AppLockManager.getInstance().refreshCallbacks();
            if(resultCode == Activity.RESULT_OK)
            {
                Intent intent = new Intent(getActivity(), AltoAppLockPreferenceActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
            }
        }
    }

}
