/*
 * Builds the mail settings screen. onCreateView inflates the layout and hands each row to a setup
 * helper, which reads the current value from the session or its preferences and fills in the row's
 * label or toggle. Toggle rows write the new value back as soon as they change, and most also
 * record a Metrics action. Selection rows open a single-choice AlertDialog; its click handler
 * saves the choice, refreshes the row label and dismisses, and three of these handlers also
 * dispatch an event on the session's event bus. The label fields are assigned during view creation
 * and used by the update helpers and dialog handlers, so those helpers can only run once the view
 * exists. onResume shows the snooze row again if needed and refreshes the default sender label.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AliasAccountAdapter;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.event.IndexEvent;
import com.garrobex.mobile.mail.event.SwitchEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings fragment that keeps references to the value labels the update helpers rewrite, and to
 * the accessibility suffixes appended to toggle descriptions.
 */
public class SettingsFragment2 extends BaseFragment {
    /**
     * Value labels for the selection rows. Each is assigned in onCreateView or in its setup helper
     * and written by the matching update helper, so that helper must not run before the view is
     * created.
     */
    private TextView defaultAcctText, defaultActionText, threadedModeText, defaultStackFilterText;
    private Toolbar toolbar;
    /**
     * Localized words appended after a toggle's title to form its content description, loaded once
     * in onCreateView.
     */
    private String checkedText, uncheckedText;
    /**
     * Held weakly so the fragment does not keep the host activity alive. It is set in onAttach
     * only when the cast succeeds and is cleared in onDestroy.
     */
    private WeakReference<SettingsCallbacks> listener;
    private TextView toolbarTitle;
    /**
     * Kept as a field so that showSnoozeOptions can reach the row again from onResume.
     */
    private LinearLayout snoozeOptionsLayout;
    /**
     * Shared click handler for the rows that open a sub-activity or the default sender dialog. It
     * chooses the action from the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The action is posted to run 100 ms later, so isAdded is checked inside the runnable.
            // The fragment may have been detached by then, and getActivity would return null.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // An id with no matching case does nothing.
                        switch(view.getId()) {

                            case R.id.snooze_options:
                                // Each sub-activity case passes its own integer, which
                                // startSettingsSubActivity sends as the ACTIVITY_TYPE extra.
                                startSettingsSubActivity(14);
                                break;
                            case R.id.acct_colors_clickable:
                                startSettingsSubActivity(19);
                                break;
                            case R.id.swipe_settings:
                                startSettingsSubActivity(15);
                                break;
                            case R.id.default_acct_clickable:
                                // The default sender row opens a dialog in place instead of
                                // starting a sub-activity.
                                showDefaultAccountDialog();
                                break;
                        }
                    }
                }
            }, 100);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the host activity does not implement SettingsCallbacks, the cast failure is logged
        // and reported instead of crashing, and listener stays null.
        try {
            listener = new WeakReference<>((SettingsCallbacks) activity);
        } catch (ClassCastException ex) {
            Logger2.errorFormatted("AolMail - SettingsFragment", activity.toString() + " must implement listeners!", ex.toString());
            Utils.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework itself adds the returned view to the
        // container.
        View settingsView = inflater.inflate(R.layout.settings_mail_section_layout, container, false);

        toolbar = settingsView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);

        toolbarTitle = settingsView.findViewById(R.id.toolbar_title);
        // toolbarTitle has to be found before this call, because setToolbarTitle writes to it
        // directly.
        setToolbarTitle(getString(R.string.settings_mail_section_title));

        // The navigation arrow uses the activity's back handling, the same path as the home item
        // in onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.setNavigationContentDescription(getString(R.string.back_acc));
        
        // These are loaded before the setup helpers run, because the toggle listeners those
        // helpers attach append these strings.
        checkedText = getActivity().getResources().getString(R.string.checked);
        uncheckedText = getActivity().getResources().getString(R.string.unchecked);

        defaultAcctText = settingsView.findViewById(R.id.default_acct_text);

        LinearLayout accountColorsLayout = settingsView.findViewById(R.id.acct_colors_clickable);
        accountColorsLayout.setOnClickListener(clickListener);
        // Each clickable row in this screen gets the same purple background resource in the same
        // way.
        BackgroundDrawables.setBackgroundRes(accountColorsLayout, R.color.mail_purple_color, true);
        
        //swipe settings
        LinearLayout swipeLayout = settingsView.findViewById(R.id.swipe_settings);
        swipeLayout.setOnClickListener(clickListener);
        BackgroundDrawables.setBackgroundRes(swipeLayout, R.color.mail_purple_color, true);

        setupHideImagesOption(settingsView);

        setupThreadedMode(settingsView);

        setupDefaultAction(settingsView);

        //show contact image in inbox
        setupShowAvatar(settingsView);

        // The snooze row starts hidden, and showSnoozeOptions then makes it visible and attaches
        // its click listener. The visibility check inside that helper stops onResume from
        // repeating the setup.
        snoozeOptionsLayout = settingsView.findViewById(R.id.snooze_options);
        snoozeOptionsLayout.setVisibility(View.GONE);
        showSnoozeOptions();

        setupDefaultStackFilter(settingsView);

        setupCardsOption(settingsView);

        setupCloseOnDelete(settingsView);

        // Fills in the default sender label. If the session has no default sender, the label keeps
        // the text from the layout.
        updateDefaultAccountText();

        View defaultAcctClickableBtn = settingsView.findViewById(R.id.default_acct_clickable);
        defaultAcctClickableBtn.setOnClickListener(clickListener);
        BackgroundDrawables.setBackgroundRes(defaultAcctClickableBtn, R.color.mail_purple_color, true);

        //set section title text
        View titleViewPart = settingsView.findViewById(R.id.mail_settings_section_title_part);
        ((TextView)titleViewPart.findViewById(R.id.section_title_text)).setText(R.string.app_settings_section_title);
        // Each section header part contains a child with the same section_title_text id. The
        // lookup therefore starts from the header view; searching from settingsView would only
        // find the first match.
        titleViewPart = settingsView.findViewById(R.id.reading_section_title_part);
        ((TextView)titleViewPart.findViewById(R.id.section_title_text)).setText(R.string.reading_settings_section_title);

        return settingsView;
    }

    /**
     * Public so callers can change the title. It may only be called after onCreateView has
     * assigned toolbarTitle.
     */
    public void setToolbarTitle(String toolbarTitleText) {
        toolbarTitle.setText(toolbarTitleText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home item behaves like the toolbar arrow. The method still calls the
        // superclass, so the return value comes from there.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //---------------------------------
    //  hide unknown images option
    //---------------------------------
    private void setupHideImagesOption(View inflatedView) {
        // Each toggle row is an included layout whose children share the same ids (title and
        // btn_toggle), so the lookups are scoped to the row container.
        RelativeLayout hideImagesLayout = inflatedView.findViewById(R.id.hide_images_option_layout);
        TextView hideUnknownLabel = hideImagesLayout.findViewById(android.support.design.R.id.title);
        final String hideTitleText = getActivity().getResources().getString(R.string.hide_unknown);
        hideUnknownLabel.setText(hideTitleText);

        CompoundButton hideUnknownToggle = hideImagesLayout.findViewById(R.id.btn_toggle);
        // setChecked runs before the listener is attached. Setting the initial state therefore
        // neither writes the preference back nor logs a Metrics action.
        hideUnknownToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isHideImageFromUnknownSender());
        // At first the description is the title alone. The checked or unchecked suffix is added
        // only after the user toggles the switch.
        hideUnknownToggle.setContentDescription(hideTitleText);

        hideUnknownToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                                     {
                                                         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                         {
                                                             // Every change is saved immediately. For example,
                                                             // switching it on stores true, logs the ON action
                                                             // and sets the description to the title, a space,
                                                             // then the checked text.
                                                             AppGlobals.getSession().getPreferences(getActivity()).setHideImageFromUnknownSender(isChecked);

                                                             if (isChecked) {
                                                                 Metrics.trackAction("Settings - Block images from unknown sender ON", AppGlobals.getSession().getActiveAccount(true));
                                                                 buttonView.setContentDescription(hideTitleText + " " + checkedText);
                                                             } else {
                                                                 Metrics.trackAction("Settings - Block images from unknown sender OFF", AppGlobals.getSession().getActiveAccount(true));
                                                                 buttonView.setContentDescription(hideTitleText + " " + uncheckedText);
                                                             }
                                                         }
                                                     }
        );
    }

    //----------------------------------
    //  setup cards in inbox option
    //----------------------------------
    private void setupCardsOption(View inflatedView) {
        RelativeLayout cardsOptionLayout = inflatedView.findViewById(R.id.cards_option_layout);
        TextView cardsLabel = cardsOptionLayout.findViewById(android.support.design.R.id.title);
        CompoundButton cardsToggle = cardsOptionLayout.findViewById(R.id.btn_toggle);

        final String cardsText = getActivity().getResources().getString(R.string.display_cards_in_message_list);
        cardsLabel.setText(cardsText);

        // Unlike the hide-images option, this value is read from and written to the session
        // object, not the preferences store.
        cardsToggle.setChecked(AppGlobals.getSession().isCardsInListEnabled());
        cardsToggle.setContentDescription(cardsText);

        cardsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                               {
                                                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                   {
                                                       // On each change the session value is saved, then
                                                       // the Metrics action and the content description are
                                                       // chosen from the new state.
                                                       AppGlobals.getSession().setCardsInListEnabled(isChecked);
                                                       
                                                       if(isChecked) {
                                                           Metrics.trackAction("Settings - Cards in List ON", AppGlobals.getSession().getActiveAccount(true));
                                                           buttonView.setContentDescription(cardsText + " " + checkedText);
                                                       } else {
                                                           Metrics.trackAction("Settings - Cards in List OFF", AppGlobals.getSession().getActiveAccount(true));
                                                           buttonView.setContentDescription(cardsText + " " + uncheckedText);
                                                       }
                                                   }
                                               }
        );
    }

    //--------------------------------------------
    //  setup default stack filter option
    //--------------------------------------------
    private void setupDefaultStackFilter(View inflatedView) {
        final LinearLayout defaultStackLayout = inflatedView.findViewById(R.id.default_stack_filter_layout);
        defaultStackFilterText = defaultStackLayout.findViewById(R.id.default_stack_filter);
        BackgroundDrawables.setBackgroundRes(defaultStackLayout, R.color.mail_purple_color, true);

        // Must run after defaultStackFilterText is assigned, because updateDefaultFilterText
        // writes to it.
        updateDefaultFilterText();

        // A tap opens the filter dialog. That dialog's handler refreshes this row's label after
        // saving.
        defaultStackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDefaultFilterDialog();
            }
        });
    }

    //--------------------------------------
    //  setup threaded mode option
    //--------------------------------------
    private void setupThreadedMode(View inflatedView) {
        final LinearLayout threadedModeLayout = inflatedView.findViewById(R.id.threaded_mode_layout);

        threadedModeText = threadedModeLayout.findViewById(R.id.threaded_mode_selection);
        BackgroundDrawables.setBackgroundRes(threadedModeLayout, R.color.mail_purple_color, true);

        // Must run after threadedModeText is assigned, because updateThreadModeText writes to it.
        updateThreadModeText();

        threadedModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreadModeDialog();
            }
        });
    }

    //---------------------------------
    //  setup close on delete option
    //---------------------------------
    private void setupCloseOnDelete(View inflatedView) {
        RelativeLayout closeOnDeleteLayout = inflatedView.findViewById(R.id.close_on_delete_option_layout);
        TextView closeOnDeleteLabel = closeOnDeleteLayout.findViewById(android.support.design.R.id.title);

        final String titleText = getActivity().getResources().getString(R.string.close_on_delete_text);
        closeOnDeleteLabel.setText(titleText);
        CompoundButton closeOnDeleteToggle = closeOnDeleteLayout.findViewById(R.id.btn_toggle);
        closeOnDeleteToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isCloseOnDelete(false));
        closeOnDeleteToggle.setContentDescription(titleText);
        // This toggle updates its preference and description but logs no Metrics action, unlike
        // the other toggles.
        closeOnDeleteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppGlobals.getSession().getPreferences(getActivity()).setCloseOnDelete(isChecked);

                if(isChecked) {
                    buttonView.setContentDescription(titleText + " " + checkedText);
                } else {
                    buttonView.setContentDescription(titleText + " " + uncheckedText);
                }
            }
        });
    }

    /**
     * Maps the stored stack filter value to a label: 0 is all, 1 is archive and 2 is inbox. This
     * matches the option order in showDefaultFilterDialog, so a dialog position and a stored value
     * mean the same thing. Any other value leaves the label unchanged.
     */
    private void updateDefaultFilterText() {
        switch(AppGlobals.getSession().getPreferences(getActivity()).getShowArchivedInStacks(0)) {
            case 0:
                defaultStackFilterText.setText(getString(R.string.filter_option_all));
                break;
            case 1:
                defaultStackFilterText.setText(getString(R.string.filter_option_archive));
                break;
            case 2:
                defaultStackFilterText.setText(getString(R.string.filter_option_inbox));
                break;
        }
    }

    /**
     * Maps the stored thread mode to a label: 0 is full, 1 is simple and 2 is none. Any other
     * value leaves the previous text in place.
     */
    private void updateThreadModeText() {
        switch(AppGlobals.getSession().getPreferences(getActivity()).getThreadedMode(0)) {
            case 0:
                threadedModeText.setText(getString(R.string.threaded_mode_full));
                break;
            case 1:
                threadedModeText.setText(getString(R.string.threaded_mode_simple));
                break;
            case 2:
                threadedModeText.setText(getString(R.string.threaded_mode_none));
                break;
        }
    }

    /**
     * Opens SettingsSubActivity with the given type as the ACTIVITY_TYPE extra. It then replaces
     * the transition so the new screen slides in from the bottom while this one holds.
     */
    protected void startSettingsSubActivity(int activityType) {
        Intent intent = new Intent(getActivity(), SettingsSubActivity.class);
        intent.putExtra("ACTIVITY_TYPE", activityType);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
    }

    /**
     * Shows the default sender's display name. If there is no sender, the label is left as it was.
     */
    private void updateDefaultAccountText() {
        SenderKey currentSender = AppGlobals.getSession().getDefaultSender(getActivity());

        if(currentSender != null) {
            currentSender.getAccount().getEmail();
            String name = currentSender.getName();

            defaultAcctText.setText(name);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dropping the weak reference here means nothing later can reach the activity through it.
        listener =  null;

        super.onDestroy();
    }

    //--------------------------------------------------------
    // Helper to show dialog with a list of connected accounts
    //---------------------------------------------------------
    protected void showDefaultAccountDialog() {
        // Builds a list of SenderKeys: for each account with a non-empty email, first the account
        // itself, then each alias whose address differs from the account's. It also records the
        // position of the current default sender so the dialog opens with that row selected.
        // currentIndex stays -1 when nothing matches, and the dialog then shows no selection.
        SenderKey currentSender = AppGlobals.getSession().getDefaultSender(getActivity());
        final List<SenderKey> keys = new ArrayList<>();
        int currentIndex = -1;

        // Accounts with an empty email are reported and skipped, so list positions do not
        // correspond one-to-one to accounts.
        for(Account curAccount : AppGlobals.getSession().getAccountManager().getAccounts()) {
            String accountEmail = curAccount.getEmail();
            if(!TextUtils.isEmpty(accountEmail)) {
                SenderKey accountKey = new SenderKey(curAccount, accountEmail);
                // The tag is the text shown in the dialog. For the account's own entry it is just
                // the email.
                accountKey.setTag(accountEmail);
                keys.add(accountKey);

                //add aliases
                List<Attribute> aliases = curAccount.getAliases();
                if(aliases != null) {
                    if(aliases.size() > 0) {
                        for(Attribute attr : aliases) {
                            String aliasEmail = attr.getValue();
                            // An alias equal to the account address, ignoring case, would
                            // duplicate the account's own entry, so it is dropped.
                            if(!accountEmail.equalsIgnoreCase(aliasEmail)) {
                                SenderKey aliasKey = new SenderKey(curAccount, aliasEmail);
                                // Alias rows show the alias, a newline, then the owning account's
                                // email in parentheses. For an account E with aliases [E, A], only
                                // A is added, with the tag A followed by (E) on the next line.
                                aliasKey.setTag(aliasEmail + "\n(" + curAccount.getEmail() + ")");
                                keys.add(aliasKey);

                                //check current sender
                                if(currentIndex == -1 && aliasKey.equals(currentSender))
                                    currentIndex = keys.size() - 1;
                            }
                        }
                    }
                }

                // The account entry is checked after its aliases, so a matching alias claims the
                // index first. indexOf relies on SenderKey.equals and returns the first equal
                // entry in the list.
                if(currentIndex == -1 && accountKey.equals(currentSender)) {
                    currentIndex = keys.indexOf(accountKey);
                }
            } else {
                Utils.logException(new Exception("SettingsFragment::showDefaultAccountSelectDialog(), acct.getEmail() return null"));
            }
        }

        CharSequence emails[] = new CharSequence[keys.size()];
        int i = 0;
        for(SenderKey curKey : keys) {
            emails[i++] = curKey.getTag();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());

        builder.setTitle(R.string.mail_sender);
        builder.setNegativeButton(R.string.cancel_button, null);
        // The adapter and setSingleChoiceItems both receive currentIndex for the preselected row.
        // which in the click handler is a position in keys, so the adapter must list the keys in
        // this same order.
        builder.setSingleChoiceItems(new AliasAccountAdapter(this.getActivity(), R.layout.settings_default_account_layout, R.id.account_alias_email, currentIndex, keys), currentIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the chosen sender, refreshes the row label and closes the dialog.
                        // Unlike the other dialogs, this one dispatches no event.
                        AppGlobals.getSession().setDefaultSender(getActivity(), keys.get(which));

                        updateDefaultAccountText();

                        dialog.dismiss();
                    }
                }
        );

        builder.setCancelable(true);

        Utils.logBreadcrumb("SettingsFragment::showDefaultAccountSelectDialog(), open AlertDialog");
        // Each dialog helper ends the same way: if isDialogBlocked reports the fragment is not
        // alive, the built dialog is dropped without being shown.
        if(!isDialogBlocked())
            builder.show();
    }

    protected void showDefaultFilterDialog() {
        // Option positions 0, 1 and 2 are the values the preference stores, so the stored value is
        // used directly as the preselected index. For example, a stored 2 preselects the inbox
        // option.
        CharSequence options[] = new CharSequence[]{getString(R.string.filter_option_all), getString(R.string.filter_option_archive), getString(R.string.filter_option_inbox)};
        final int currentValue = AppGlobals.getSession().getPreferences(getActivity()).getShowArchivedInStacks(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());

        builder.setTitle(R.string.default_filter_header);
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.setSingleChoiceItems(options, currentValue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the chosen position, logs the matching Metrics action, and then
                        // broadcasts an IndexEvent carrying the same position on the session's
                        // event bus.
                        AppGlobals.getSession().getPreferences(getActivity()).setShowArchivedInStacks(which);
                        
                        switch(which) {
                            case 0:
                                Metrics.trackAction("Settings - Message Stacks filter NONE", AppGlobals.getSession().getActiveAccount(true));
                                break;
                            case 1: 
                                Metrics.trackAction("Settings - Message Stacks filter EXCLUDE ARCHIVE", AppGlobals.getSession().getActiveAccount(true));
                                break;
                            case 2:
                                Metrics.trackAction("Settings - Message Stacks filter INBOX ONLY", AppGlobals.getSession().getActiveAccount(true));
                                break;
                        }
                        
                        IndexEvent event = new IndexEvent(which);
                        AppGlobals.getSession().getEventBus().dispatchEvent(event);
                        // The label is refreshed after saving, so it shows the value just stored.
                        updateDefaultFilterText();
                        dialog.dismiss();
                    }
                }
        );

        Utils.logBreadcrumb("SettingsFragment::showDefaultFilterSelectDialog(), open AlertDialog");
        if(!isDialogBlocked())
            builder.show();
    }

    protected void showThreadModeDialog() {
        List<String> mData = new ArrayList<>(2);
        mData.add(getString(R.string.threaded_mode_full));
        mData.add(getString(R.string.threaded_mode_simple));
        mData.add(getString(R.string.threaded_mode_none));
        // The stored mode is used directly as the preselected position in the thread_mode_options
        // array.
        final int currentMode = AppGlobals.getSession().getPreferences(getActivity()).getThreadedMode(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());

        builder.setTitle(R.string.default_tm_header);
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.setSingleChoiceItems(R.array.thread_mode_options, currentMode,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The mode is saved through the session, while updateThreadModeText reads
                        // it back from the preferences object. An IndexEvent with the chosen
                        // position follows, the same event type the filter dialog sends.
                        AppGlobals.getSession().setThreadMode(which);
                        switch(which) {
                            case 0:
                                Metrics.trackAction("Group by Conversation - ON", AppGlobals.getSession().getActiveAccount(true));
                                break;
                            case 1: 
                                Metrics.trackAction("Group by Conversation - SIMPLE MODE", AppGlobals.getSession().getActiveAccount(true));
                                break;
                            case 2:
                                Metrics.trackAction("Group by Conversation - OFF", AppGlobals.getSession().getActiveAccount(true));
                                break;
                        }
                        IndexEvent event = new IndexEvent(which);
                        AppGlobals.getSession().getEventBus().dispatchEvent(event);
                        updateThreadModeText();
                        dialog.dismiss();
                    }
                }
        );

        builder.setCancelable(true);

        Utils.logBreadcrumb("SettingsFragment::showThreadeModeSelectDialog(), open AlertDialog");
        if(!isDialogBlocked())
            builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the fragment resumes, for example after a sub-activity closes, so the
        // default sender label picks up any change. showSnoozeOptions does nothing once the row is
        // visible.
        showSnoozeOptions();
        updateDefaultAccountText();
    }

    private void showSnoozeOptions() {
        // The null check covers calls made before the view exists. The visibility check limits the
        // listener and background setup to the call that first reveals the row.
        if (snoozeOptionsLayout != null && snoozeOptionsLayout.getVisibility() != View.VISIBLE) {
            snoozeOptionsLayout.setVisibility(View.VISIBLE);
            snoozeOptionsLayout.setOnClickListener(clickListener);
            BackgroundDrawables.setBackgroundRes(snoozeOptionsLayout, R.color.mail_purple_color, true);
        }
    }

    /**
     * The label has two states: archive when swipe-to-archive is on, otherwise delete.
     */
    private void updateDefaultActionText() {
        if(AppGlobals.getSession().getPreferences(getActivity()).isUseArchiveOnSwipe(false)) {
            defaultActionText.setText(getString(R.string.actionbar_option_archive));
        } else {
            defaultActionText.setText(getString(R.string.actionbar_option_delete));
        }
    }

    private void setupDefaultAction(View inflatedView) {
        final LinearLayout defaultActionLayout = inflatedView.findViewById(R.id.default_action_clickable);

        defaultActionText = defaultActionLayout.findViewById(R.id.default_action);
        BackgroundDrawables.setBackgroundRes(defaultActionLayout, R.color.mail_purple_color, true);

        updateDefaultActionText();

        defaultActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDefaultActionDialog();
            }
        });
    }

    protected void showDefaultActionDialog() {
        CharSequence options[] = new CharSequence[]{getString(R.string.actionbar_option_archive), getString(R.string.actionbar_option_delete)};
        // Position 0 is archive and position 1 is delete, so a stored true maps to 0. The click
        // handler converts back with which == 0.
        final int currentValue = AppGlobals.getSession().getPreferences(getActivity()).isUseArchiveOnSwipe(false) ? 0 : 1;

        // The dialog style is picked here from the current theme, while the other dialogs get
        // theirs from Utils.getDialogStyle.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeManager.isDarkTheme() ? R.style.DarkAltoAlertDialogStyle : R.style.AltoAlertDialogStyle);

        builder.setTitle(R.string.default_action);
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.setSingleChoiceItems(options, currentValue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean newValue;
                        if(which == 0) {
                            newValue = true;
                        } else {
                            newValue = false;
                        }
                        AppGlobals.getSession().getPreferences(getActivity()).setUseArchiveOnSwipe(newValue);
                        if(newValue) {
                            Metrics.trackAction("Settings - Quarter-swipe to archive ON", AppGlobals.getSession().getActiveAccount(true));
                        } else {
                            Metrics.trackAction("Settings - Quarter-swipe to archive OFF", AppGlobals.getSession().getActiveAccount(true));
                        }
                        // The new boolean is broadcast as a SwitchEvent on the session bus, and
                        // then the row label is refreshed.
                        SwitchEvent event = new SwitchEvent(newValue);
                        AppGlobals.getSession().getEventBus().dispatchEvent(event);
                        updateDefaultActionText();
                        dialog.dismiss();
                    }
                }
        );

        Utils.logBreadcrumb("SettingsFragment::showDefaultActionSelectDialog(), open AlertDialog");
        if (!isDialogBlocked())
            builder.show();
    }

    /**
     * Used by every dialog helper before calling show. Returns true when Utils.isFragmentAlive
     * reports that this fragment is not alive.
     */
    public boolean isDialogBlocked() {
        return !Utils.isFragmentAlive(this);
    }

    private void setupShowAvatar(View settingsFragmentView) {
        // Asks for permission to read contacts whenever the screen is built without it. The avatar
        // toggle is set up afterwards no matter what the user answers.
        if(!PermissionHelper.hasPermission(getContext(), "android.permission.READ_CONTACTS")) {
            PermissionHelper.requestPermission(getActivity(), "android.permission.READ_CONTACTS");
        }
        View hideImageOptionLayout;
        hideImageOptionLayout = settingsFragmentView.findViewById(R.id.show_avatar_option_layout);
        TextView titleView = (TextView)hideImageOptionLayout.findViewById(android.support.design.R.id.title);
        String fontTitle = getActivity().getResources().getString(R.string.show_avatar_in_inbox);
        titleView.setText(fontTitle);
        CompoundButton toggle;
        toggle = (CompoundButton) hideImageOptionLayout.findViewById(R.id.btn_toggle);
        toggle.setChecked(AppGlobals.getSession().isShowAvatar());
        toggle.setContentDescription(fontTitle);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other toggle listeners, changes are ignored once the fragment is no
                // longer added. The content description is never updated here, so it stays as the
                // bare title.
                if (isAdded()) {
                    AppGlobals.getSession().setShowAvatar(isChecked);
                    if (isChecked) {
                        Metrics.trackAction("Settings - Show Avatar on message list ON", AppGlobals.getSession().getActiveAccount(true));
                    } else {
                        Metrics.trackAction("Settings - Show Avatar on message list OFF", AppGlobals.getSession().getActiveAccount(true));
                    }
                }
            }
        });
    }
}
