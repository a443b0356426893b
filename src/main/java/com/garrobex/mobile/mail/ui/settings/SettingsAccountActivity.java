/*
 * Lets the user view and change one mail account's settings: display name, description, signature,
 * color, alias and sound entries, and the notification switches. It also lets the user hide,
 * unhide, remove or promote the account to primary. onCreate reads an account id or a
 * hidden-account email from the intent extras or saved state, then calls setupAccountEditor. That
 * method builds either the full editor for a visible account or a reduced view with only the email
 * and remove button for a hidden one. The fields account, accountEmail and rightsActionData hold
 * the mode: hideAccountLocally snapshots the account and clears it, and switchToAccount restores
 * it, each rebuilding the screen. Edits are written through the session when a field finishes
 * editing, loses focus or the screen stops. Removal, hiding and primary changes end the screen
 * with a result code for the caller.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.NavigationTabs;
import com.garrobex.mobile.mail.callbacks.SyncListener;
import com.garrobex.mobile.mail.event.AccountUpdateEvent;
import com.garrobex.mobile.mail.event.EmailDetailsEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.DefaultColorPickFragment;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class SettingsAccountActivity extends BaseActivity implements SyncListener {
    /**
     * Spoken suffix for a switch that is off. It is loaded in the full-editor branch of
     * setupAccountEditor and appended to row labels by the toggle listeners, so it is null until
     * that branch has run.
     */
    private String uncheckedDescription;

    /**
     * Spoken suffix for a switch that is on, loaded and used the same way as uncheckedDescription.
     */
    private String checkedDescription;

    /**
     * Editor-action handler for the signature field. It keeps the account and editor it was built
     * with, so a save goes to that account's preferences even if the activity's account field is
     * reassigned later.
     */
    class SignatureEditorListener implements TextView.OnEditorActionListener {

        Account account;
        EditText editText;

        public SignatureEditorListener(Account a, EditText et) {
            account = a;
            editText = et;
        }

        /**
         * Saves on the Done action, or on any key event that is a key-down or carries the Enter
         * key code, so each key press delivered here triggers a save. Returning false lets the
         * editor still run its default handling.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // save the signature on the done action or on a key event
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                // The value saved is what Utils.getHtmlFromEditText returns for this editor, the
                // same conversion used on focus loss and in saveAccountEdits.
                String signature = Utils.getHtmlFromEditText(editText);
                saveSignature(account, signature);
            }
            return false;
        }

    }

    /**
     * Serves both as the intent extra with a hidden account's email and as the saved-state key for
     * accountEmail, so onCreate can read the email from either source with one key.
     */
    private static final String EXTRA_IN_HIDDEN_STATE_EMAIL = "com.garrobex.mobile.mail.ui.settings.account_in_hidden_state_email";
    /**
     * Key for the Serializable AccountInfo snapshot of a hidden account. onCreate reads the extras
     * only when both this key and the email key are present, unless the screen is being recreated.
     */
    private static final String EXTRA_IN_HIDDEN_STATE_RIGHTSACTION_DATA =
            "com.garrobex.mobile.mail.ui.settings.account_in_hidden_state_rightsaction_data";

    /**
     * Boolean result extra written by removeAccountResult from its isForHiddenAccount argument:
     * true on the remove path of the collection flow, false on the hide and sign-out paths.
     */
    private static final String EXTRA_REMOVE_FROM_COLLECTION = "com.garrobex.mobile.mail.ui.settings.remove_from_collection";
    /**
     * Result extra added only when removeAccountResult is asked to sign out, which only the plain
     * confirmation dialog does.
     */
    private static final String EXTRA_SIGN_OUT_ON_REMOVE = "com.garrobex.mobile.mail.ui.settings.sign_out";
    /**
     * Result code used when the account manager counts at most one account at the moment of
     * removal.
     */
    private static final int RESULT_REMOVE = 101;

    /**
     * Result code for removing or hiding one of several accounts, and for removing a hidden
     * account identified only by email.
     */
    private static final int RESULT_REMOVE_FROM_THE_COLLECTION = 102;
    /**
     * Result code set by accountChangeListener once a primary-account change succeeds.
     */
    private static final int RESULT_SWITCH = 103;
    Button removeAccountButton;
    ProgressBar spinner;
    /**
     * The visible account being edited. It is null in hidden mode and is reassigned by
     * hideAccountLocally, switchToAccount and saveAccountEdits.
     */
    Account account;
    /**
     * Snapshot of a hidden account. Together with a non-empty accountEmail it selects hidden mode
     * in setupAccountEditor and in the header-switch listener.
     */
    AccountInfo rightsActionData;
    /**
     * Settings rows above and below the remove button. Both groups are hidden together in hidden
     * mode, so only the email and the remove button remain.
     */
    View abovePart;
    View belowPart;

    /**
     * Set to this in onCreate; listeners and delayed finish runnables use it to reach the screen.
     */
    Activity activity;

    View editAccountLayout;

    EditText accountNameEdit;
    EditText accountDescEdit;
    View hiddenStateText;
    /**
     * Switch in the accounts section header that hides or unhides the account. Code changes it
     * only through setAccountToggle, so its listener fires only on user action.
     */
    CompoundButton sectionToggle;
    TextView soundText;
    View accountsSectionTitle;
    View changePrimaryBlock;


    /**
     * The category rows, personal through social, are looked up only when rich notifications are
     * on. They stay null otherwise, and setNotificationToggles depends on that guard.
     */
    RelativeLayout generalNotificationLayout;
    RelativeLayout inboxNotificationLayout;
    RelativeLayout personalNotificationLayout;
    RelativeLayout shoppingNotificationLayout;
    RelativeLayout travelNotificationLayout;
    RelativeLayout financeNotificationLayout;
    RelativeLayout socialNotificationLayout;
    RelativeLayout snoozeNotificationLayout;
    RelativeLayout vibrateOptionLayout;
    RelativeLayout dashboardNotificationLayout;
    /**
     * Email of a hidden account; empty or null means a visible account is being edited. onResume,
     * onBackPressed and the up button use it to choose the title and to skip saving.
     */
    String accountEmail;

    /**
     * Holds -1 before onCreate reads the extras, and updateRingtoneTitle treats a negative id as
     * having no stored sound. After onCreate a missing id extra reads as 0.
     */
    int accountId = -1;

    /**
     * Set by any text change in the name, description or signature editors and kept across
     * recreation; saveChanges reports edits only when it is true.
     */
    boolean isDirty = false;

    /**
     * Set when reading the sound title throws a SecurityException.
     */
    boolean ringtoneAccessDenied = false;

    /**
     * Read from preferences in setupNotificationRows. It decides whether category rows are built
     * and whether setNotificationToggles touches them.
     */
    boolean richNotificationsEnabled = false;

    /**
     * Time in milliseconds of the last accepted header toggle. The value -1 means none yet, so the
     * first toggle is never treated as too quick.
     */
    private long lastToggleTime = -1;

    private Toolbar toolbar;

    private TextView toolbarTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        ThemeManager.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);

        showLoading("logic/AccountSettingsActivity/onCreate");

        activity = this;

        setContentView(R.layout.account_settings_layout);

        // Bind view and styles
        toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        // The toolbar's own title is blanked because the visible title is the separate
        // toolbarTitle view set through setTitleText.
        toolbar.setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar.setNavigationContentDescription(getString(R.string.back_acc));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);

        // The extras must carry an account id or a hidden-account email. Without either, the else
        // branch finishes the screen at once.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null
                && (bundle.containsKey("com.garrobex.mobile.mail.ui.settings.account_id") || bundle
                        .containsKey(EXTRA_IN_HIDDEN_STATE_EMAIL))) {
            accountNameEdit = (EditText) findViewById(R.id.account_name_edit);
            accountDescEdit = (EditText) findViewById(R.id.account_desc_edit);
            editAccountLayout = findViewById(R.id.edit_account_login_settings);

            abovePart = findViewById(R.id.part_above_delete_button);
            belowPart = findViewById(R.id.part_below_delete_button);
            hiddenStateText = findViewById(R.id.account_settings_acct_in_hidden_text);

            TextView accountSectionTitle =
                    (TextView) findViewById(R.id.accounts_section_title_part).findViewById(R.id.section_title_text);
            accountSectionTitle.setText(R.string.settings_acct_title);

            TextView notificationSectionTitle = (TextView)
                    (findViewById(R.id.notification_section_title_part)).findViewById(R.id.section_title_text);
            notificationSectionTitle.setText(R.string.notifications_header);

            TextView showNotificationSectionTitle = (TextView)
                    (findViewById(R.id.show_notification_for_section_title_part)).findViewById(R.id.section_title_text);
            showNotificationSectionTitle.setText(R.string.show_notification_for_header);

            accountsSectionTitle = findViewById(R.id.accounts_section_title_with_hide_option);
            sectionToggle = (CompoundButton) accountsSectionTitle.findViewById(R.id.btn_toggle);

            changePrimaryBlock = findViewById(R.id.change_primary_block);

            spinner = (ProgressBar) findViewById(R.id.account_setting_spinner);

            removeAccountButton = (Button) findViewById(R.id.account_settings_remove_account_bt);


            // getInt yields 0 when the id extra is missing, as for a hidden account opened by
            // email, so zero or less falls back to the id saved before recreation.
            accountId = bundle.getInt("com.garrobex.mobile.mail.ui.settings.account_id");

            if (savedInstanceState != null) {
                // Restores the unsaved-edit flag so a recreated screen still reports edits made
                // before recreation.
                isDirty = savedInstanceState.getBoolean("SettingsAccountActivity.isDirty");
            }

            if (accountId <= 0 && savedInstanceState != null) {
                accountId = savedInstanceState.getInt("SettingsAccountActivity.accountId");

            }

            // Only positive ids are looked up. Otherwise account stays null, which
            // setupAccountEditor treats as hidden mode, or as a reason to finish when no hidden
            // data exists.
            if (accountId > 0) {
                account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
            }

            boolean isPrimaryAccount = false;

            if (account != null) {
                isPrimaryAccount =
                        AppGlobals.getSession().getAccountManager().isPrimaryAccount(account);
            }

            // Setup remove button
            AccountManager accountMgr = AppGlobals.getSession().getAccountManager();
            boolean isAtLeastOneAccount = accountMgr.isInCollection();

            // If there were hidden accounts then count was increased
            int accountsCount = accountMgr.getAccountCount();
            // Hidden accounts are added to the count only in collection mode. Example: one visible
            // and two hidden accounts give a count of 3.
            if (isAtLeastOneAccount) {

                // Account is in hidden state
                ArrayList<String> accounts = accountMgr.getHiddenAccounts();

                if (accounts != null && accounts.size() > 0) {
                    accountsCount += accounts.size();
                }
            }

            // The button is removed only for the primary account of a collection that still has
            // other accounts. A primary with one other account (count 2) gets no button, while the
            // same primary alone (count 1) keeps it.
            if (!isAtLeastOneAccount || !isPrimaryAccount || accountsCount <= 1) {
                removeAccountButton.setOnClickListener(removeAccountClickListener);
            }
            else {
                removeAccountButton.setVisibility(View.GONE);
            }

            // Hidden-state data is read when both extras exist or when the screen is recreated.
            // The extras win, and saved state is used only if the extras give no email.
            if ((bundle.containsKey(EXTRA_IN_HIDDEN_STATE_EMAIL) && bundle
                    .containsKey(EXTRA_IN_HIDDEN_STATE_RIGHTSACTION_DATA))
                    || savedInstanceState != null) {

                accountEmail = bundle.getString(EXTRA_IN_HIDDEN_STATE_EMAIL);
                rightsActionData = (AccountInfo) bundle.getSerializable(EXTRA_IN_HIDDEN_STATE_RIGHTSACTION_DATA);

                if (TextUtils.isEmpty(accountEmail) && savedInstanceState != null) {

                    accountEmail = savedInstanceState.getString(EXTRA_IN_HIDDEN_STATE_EMAIL);
                    rightsActionData =
                            (AccountInfo) savedInstanceState.getSerializable(EXTRA_IN_HIDDEN_STATE_RIGHTSACTION_DATA);
                }
            }

            // Runs for both modes; setupAccountEditor chooses the layout from accountEmail,
            // rightsActionData and account.
            setupAccountEditor();

        }
        else {
            finish();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Utils.logIfEnabled("SettingsAccountActivity:onSaveInstanceState()", 2);

        // Each value is saved under the key onCreate reads it from, so a recreated screen returns
        // to the same account, mode and dirty state.
        outState.putInt("SettingsAccountActivity.accountId", accountId);

        outState.putString(EXTRA_IN_HIDDEN_STATE_EMAIL, accountEmail);
        outState.putSerializable(EXTRA_IN_HIDDEN_STATE_RIGHTSACTION_DATA, rightsActionData);
        outState.putBoolean("SettingsAccountActivity.isDirty", isDirty);

        super.onSaveInstanceState(outState);
    }

    /*
     * Shows the option to make this account the primary one
     */
    void setupChangePrimaryBlock() {

    	// The block is shown only for a visible, non-primary account in collection mode when the
    	// session allows primary changes. In every other case it is removed from the layout.
    	if (changePrimaryBlock != null) {
    		boolean isVisible = false;

    		// For Account collection the option to set a primary account is made available
            if (account != null && !account.isPrimary() && (TextUtils.isEmpty(accountEmail) || rightsActionData == null)) {
    			if (AppGlobals.getSession().getAccountManager().isInCollection() && AppGlobals.getSession().isPrimaryChangeAllowed()) {
    				isVisible = true;
    			}
    		}

            changePrimaryBlock.setVisibility(isVisible ? View.VISIBLE : View.GONE);

    		if (isVisible) {
    			View titleBtn = findViewById(R.id.change_primary_text);
    			View infoBtn = findViewById(R.id.change_primary_info);

                BackgroundDrawables.setBackgroundRes(titleBtn, R.color.mail_purple_color, true);
                // The title row starts the confirmation dialog for the account currently being
                // edited.
                titleBtn.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					confirmPrimaryChange(account);
    				}
    			});

	    		infoBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The help page opens in ViewerActivity with the URL from resources and
						// slides in from the left.
						Intent i = new Intent(SettingsAccountActivity.this, ViewerActivity.class);
						i.putExtra("urlToView", getResources().getString(R.string.account_collection_help_url));
						startActivity(i);
						overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
					}
				});
    		}
    	}
    }

    /**
     * Asks for confirmation before making the account primary. Nothing happens when the account is
     * null or already primary by id. The change completes asynchronously and is reported through
     * accountChangeListener, which hides the spinner started here.
     */
    public void confirmPrimaryChange(final Account account) {
        if (account != null && AppGlobals.getSession().getAccountManager().getPrimaryAccount().getAccountId() != account.getAccountId()) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this, Utils.getDialogStyle());

        	final String email = account.getEmail();

        	builder.setTitle(getResources().getString(R.string.change_main_account));
        	builder.setMessage(getResources().getString(R.string.you_select_main_account, email));
        	builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			// First check if online
        			if (AppGlobals.getSession().isOnline()) {
        				// The request is sent by email. The spinner stays visible until
        				// accountChangeListener receives the outcome.
        				AppGlobals.getSession().getAccountManager().changePrimaryFromCollection(email);
        				if (spinner != null)
        					spinner.setVisibility(View.VISIBLE);
        			}
        			else {
        				Utils.showToast(SettingsAccountActivity.this, R.string.offline_message_action);
        			}

        			dialog.dismiss();
        		}
        	});

        	builder.setNegativeButton(getResources().getString(R.string.cancel_button_cap), new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}
        	});

        	// A dialog is not shown while the activity is finishing, because its window is being
        	// torn down.
        	if (!isFinishing()) {
        		builder.show();
        	}
        }
    }

    /**
     * Builds the screen for the current mode and may run several times: from onCreate, after
     * hideAccountLocally and after switchToAccount restores an account. Hidden mode needs a
     * non-empty accountEmail and a non-null rightsActionData; otherwise a null account finishes
     * the screen.
     */
    void setupAccountEditor() {
        TextView sectionTitle = (TextView) accountsSectionTitle.findViewById(android.support.design.R.id.title);
        sectionTitle.setText(getString(R.string.settings_acct_title));

        // Hidden mode: the settings groups disappear and showAccountEmail shows only the address,
        // the switch (off) and the remove button.
        if (!TextUtils.isEmpty(accountEmail) && rightsActionData != null) {
            abovePart.setVisibility(View.GONE);
            belowPart.setVisibility(View.GONE);
            hiddenStateText.setVisibility(View.VISIBLE);
            showAccountEmail(accountEmail);
        }
        else {
            abovePart.setVisibility(View.VISIBLE);
            belowPart.setVisibility(View.VISIBLE);
            hiddenStateText.setVisibility(View.GONE);
            setupChangePrimaryBlock();
            hiddenStateText.setVisibility(View.GONE);

            if (account == null) {
                finish();
            }
            else {

                // The switch is checked because the account is visible. The listener is detached
                // while the switch is set.
                updateSectionVisibility(true);

                // Loaded here because the notification and dashboard listeners append them to
                // their labels.
                checkedDescription = getResources().getString(R.string.checked);
                uncheckedDescription = getResources().getString(R.string.unchecked);

                String accDisplayName = account.getDisplayName();
                String accEmail = account.getEmail();
                String accDesc = account.getDescription();

                TextView emailView = (TextView) findViewById(R.id.account_settings_acct_email);
                emailView.setText(accEmail);

                accountNameEdit.setText(accDisplayName);

                accountDescEdit.setText(accDesc);

                // Saves the display name on Done, on Go, or on a key-down delivered with IME_NULL,
                // as for a hardware Enter key. Returning true marks the action as handled.
                accountNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean returnValue = false;
                        if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                                || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                            KeyboardUtils.hideKeyboard(activity, v);
                            String displayName = accountNameEdit.getText().toString();
                            saveFromDisplayName(displayName, false);
                            returnValue = true;
                        }
                        return returnValue;
                    }
                });

                // The description saves on the same actions and also on focus loss, so leaving the
                // field by tapping elsewhere still stores it.
                accountDescEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean returnValue = false;
                        if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                                || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                            String descr = accountDescEdit.getText().toString();
                            saveDescription(descr, false);
                            KeyboardUtils.hideKeyboard(activity, v);
                            returnValue = true;
                        }
                        return returnValue;
                    }
                });

                accountDescEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String descr = accountDescEdit.getText().toString();
                            saveDescription(descr, false);
                            KeyboardUtils.hideKeyboard(activity, v);
                        }
                    }

                });

                // The default signature string is the fallback passed in for an account with no
                // stored signature.
                String signatureStr = getResources().getString(R.string.default_signature);
                EditText sigEditor = (EditText) findViewById(R.id.account_signature_text);
                MailPreferences mailPrefs = AppGlobals.getSession().getPreferences(this, account);
                String signature = mailPrefs.getAccountSignature(signatureStr);

                // The stored value goes through Utils.stripParagraphWrapper before it is loaded
                // into the editor, so the editor does not receive the wrapper.
                signature = Utils.stripParagraphWrapper(signature);
                Utils.setHtmlToEditText(sigEditor, signature);
                sigEditor.setOnEditorActionListener(new SignatureEditorListener(account, sigEditor));
                // Leaving the field saves the signature and clears the background. Entering it
                // shows the underline drawable while editing.
                sigEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String signature = Utils.getHtmlFromEditText((EditText) v);
                            saveSignature(account, signature);
                            v.setBackgroundColor(Color.TRANSPARENT);
                        }
                        else
                            v.setBackgroundResource(R.drawable.underline_bg);
                    }
                });

                // Watchers are attached after the initial setText calls, so loading the stored
                // values on the first build does not mark the screen dirty.
                attachDirtyWatcher(accountNameEdit);
                attachDirtyWatcher(accountDescEdit);
                attachDirtyWatcher(sigEditor);

                setupAccountColor();

                setupAliasOption();

                View soundOption = findViewById(R.id.sound_option);
                soundOption.setOnClickListener(signatureClickListener);

                BackgroundDrawables.setBackgroundRes(soundOption, R.color.mail_purple_color, true);

                // soundText must be bound before updateRingtoneTitle, which does nothing while it
                // is null.
                soundText = (TextView) findViewById(R.id.email_sound_text);

                updateRingtoneTitle();

                // Edit account directly if not a known provider
                if (Utils.isUnsupportedProvider(account)) {
                    // This row is shown only for accounts Utils.isUnsupportedProvider accepts;
                    // other accounts keep the layout's default visibility.
                    editAccountLayout.setVisibility(View.VISIBLE);
                    TextView editAccountTitle = (TextView) editAccountLayout.findViewById(R.id.settings_text_item_title);
                    editAccountTitle.setText(getString(R.string.setting_edit_account));
                    editAccountLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String email = account.getEmail();
                            String provider = account.getMailAuthority();

                            // LoginActivity receives the email, the mail authority, request code 2
                            // and edit mode, and this screen finishes right after starting it.
                            Intent loginIntent = new Intent(activity, LoginActivity.class);
                            loginIntent.putExtra("requestEmailAddress", email);
                            loginIntent.putExtra("requestEmailProvider", provider);
                            loginIntent.putExtra("requestCode", 2);
                            loginIntent.putExtra("LoginActivity.LOGIN_MODE", "edit");

                            startActivityForResult(loginIntent, 2);
                            activity.finish();
                        }
                    });
                }

                // The rows must be built first so the fields used by setNotificationToggles exist.
                // The sub-switches are then enabled only if general notifications are on.
                setupNotificationRows();
                setNotificationToggles(AppGlobals.getSession().isGeneralNotificationEnabled(account));
            }
        }
    }

	/**
	 * Sets the header switch without firing accountToggleListener by removing the listener first
	 * and attaching it again afterwards. It is used for the initial state, for reverting a
	 * too-quick toggle and for undoing an offline unhide.
	 */
	public void setAccountToggle(boolean isEnabled) {

		sectionToggle.setOnCheckedChangeListener(null);
		sectionToggle.setChecked(isEnabled);
        sectionToggle.setOnCheckedChangeListener(accountToggleListener);
	}

    /**
     * Hides the visible account, or unhides the hidden one, when the user flips the header switch.
     */
    CompoundButton.OnCheckedChangeListener accountToggleListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {

			// Example: a toggle accepted at 10,000 ms and another at 10,600 ms are 600 ms apart,
			// so the second is flipped back. lastToggleTime is not updated on a reverted toggle,
			// so the window counts from the last accepted one.
			if (lastToggleTime > 0 && (new Date().getTime() - lastToggleTime) < 1000) {
			    // toggled again too quickly, revert the switch
				setAccountToggle(!isOn);
			}
            // Toggle account collection mode
            else {
				lastToggleTime = new Date().getTime();
	            // In hidden mode the switch unhides; otherwise the visible account is hidden.
	            if (!TextUtils.isEmpty(accountEmail) && rightsActionData != null) {
	                switchToAccount(accountEmail, rightsActionData);
	            }
	            else if (account != null) {
	                hideAccountLocally();
	            }
			}
        }
    };

    /**
     * Hides the visible account and turns the screen into hidden mode. It first snapshots the
     * account into rightsActionData so switchToAccount can add it back from that data later. An
     * account with a null or empty email is left unchanged.
     */
    void hideAccountLocally() {
        String email = (account == null) ? null : account.getEmail();
        if (!TextUtils.isEmpty(email)) {

            accountEmail = account.getEmail();
            String address = account.getEmail();
            String aliases = "";

            // Populate aliases
            List<Attribute> list = account.getAliases();
            if (list != null) {
                JSONArray array = new JSONArray();
                // Each alias becomes a three-item array: an empty string, the alias value and
                // whether it is first. Example: aliases a@x and b@x give
                // [["","a@x",true],["","b@x",false]] and set address to a@x. With no alias list,
                // address stays the account email and aliases stays empty.
                for (int i = 0; i < list.size(); i++) {
                    Attribute alias = list.get(i);
                    if (i == 0) {
                        address = alias.getValue(); // Address is the first item
                    }

                    JSONArray item = new JSONArray();
                    item.put("");
                    item.put(alias.getValue());
                    item.put(i == 0);
                    array.put(item);
                }

                aliases = array.toString();
            }

            // The token state goes into the snapshot as 1 when the stored token is valid and 2
            // otherwise.
            int token = account.isTokenValid() ? 1 : 2;

            rightsActionData = new AccountInfo(
                    account.getEmail(),
                    address,
                    account.getAccessToken(),
                    account.getDisplayName(),
                    account.getType(),
                    account.getMailAuthority(),
                    list,
                    aliases,
                    token,
                    account.getDescription(),
                    account.getColor()
            );

            // The account is hidden through the session before the field is cleared. Clearing the
            // field is what makes setupAccountEditor choose hidden mode.
            AppGlobals.getSession().setAccountVisibility(account, false /* isVisible */);
            account = null;

            setupAccountEditor();
        }
    }

    /**
     * Unhides a hidden account, but only when signed in and in collection mode. Offline, it shows
     * a toast and turns the switch back off. If the manager does not know the email, the account
     * is added from the AccountInfo snapshot on a background thread and the screen then rebuilds
     * in full mode. If the manager knows it, only its token is updated from the snapshot.
     */
    public void switchToAccount(final String email, final AccountInfo info) {

        final AccountManager accountManager = AppGlobals.getSession().getAccountManager();
        if (AppGlobals.getSession().isSignedIn() && accountManager.isInCollection()) {
            if (!AppGlobals.getSession().isOnline()) {
                Utils.showToast(activity, R.string.offline_message_action);
                setAccountToggle(false /* isEnabled */);
            }
            else {
                Account account = accountManager.findAccountByKeyIgnoreCase(email);
                if (account == null) {
                    // Refreshing and adding run off the UI thread. Views are touched only inside
                    // runOnUiThread, and only while the screen is still open.
                    new Thread(() -> {
                        AppGlobals.getSession().refreshAccount(AppGlobals.getSession().getAccountManager().getAccountByAddress(email), true);
                        accountManager.addAccountFromServer(info);

                        runOnUiThread(() -> {
                            if (!isFinishing()) {
                                this.account = accountManager.findAccountByKeyIgnoreCase(email);
                                this.accountId = this.account.getAccountId();

                                // Clearing the hidden-state fields makes setupAccountEditor build
                                // the full editor for the restored account.
                                this.accountEmail = "";
                                this.rightsActionData = null;
                                this.setupAccountEditor();
                            }
                        });
                    }).start();
                }
                else {
                    String accessToken = info.token;
                    account.updateToken(activity, accessToken, -1);
                }
            }
        }
    }

    /**
     * Hidden-mode view: the header switch is shown off, and the remove button is bound again so a
     * hidden account can still be removed by its email.
     */
    void showAccountEmail(String emailAddress) {
        updateSectionVisibility(false /* isEnabled */);

        TextView emailView = (TextView) findViewById(R.id.account_settings_acct_email);
        emailView.setText(emailAddress);

        // account removal button
        removeAccountButton = (Button) findViewById(R.id.account_settings_remove_account_bt);
        removeAccountButton.setOnClickListener(removeAccountClickListener);

    }

    /**
     * Shows the hide/unhide header instead of the plain section title in collection mode when the
     * account is hidden (null) or not primary; the two are never shown together. isSwitchMode
     * becomes the switch state and is set without firing its listener.
     */
    void updateSectionVisibility(Boolean isSwitchMode) {
        AccountManager accountManager = AppGlobals.getSession().getAccountManager();
        boolean show = (accountManager.isInCollection() && (account == null || !account.isPrimary())) ? true : false;
        sectionToggle.setVisibility(show ? View.VISIBLE : View.GONE);

        View gap = findViewById(R.id.accounts_section_title_part);
        if (gap != null) gap.setVisibility(show ? View.GONE : View.VISIBLE);

        accountsSectionTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            setAccountToggle(isSwitchMode.booleanValue());
        }
    }

    /**
     * Chooses between the collection flow, where the user may remove or hide the account, and a
     * plain confirm-and-remove dialog with sign-out.
     */
    View.OnClickListener removeAccountClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The values are captured at click time, so the callbacks below act on the account
            // shown then even if the fields change before they run.
            final String email = accountEmail;
            final Account account = SettingsAccountActivity.this.account;
            final Activity activity = SettingsAccountActivity.this.activity;

            // The collection flow covers a visible non-primary account or a hidden account, and
            // only in collection mode. Everything else, including a primary account, gets the
            // plain dialog.
            if (((SettingsAccountActivity.this.account != null && !SettingsAccountActivity.this.account.isPrimary())
                    || (SettingsAccountActivity.this.account == null && !TextUtils.isEmpty(email)))
                    && AppGlobals.getSession().getAccountManager().isInCollection()) {

                final boolean isForHiddenAccount = (SettingsAccountActivity.this.account == null && !TextUtils.isEmpty(email));
                // The email passed on is the hidden email when one is set, otherwise the visible
                // account's email.
                final String accountEmail = (!TextUtils.isEmpty(email)) ? email : (account != null) ? account.getEmail() : "";

                Utils.removeOrHideAccount(activity, accountEmail, isForHiddenAccount, result -> {
                    // The user's choice is handled by posting to a Handler created in the callback
                    // rather than inline.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            switch (result) {
                            case 1:
                                // remove the account
                                if (Utils.ensureOnline(SettingsAccountActivity.this, R.string.setting_remove_account,
                                                       R.string.offline_cannt_remove_account_confirm)) {
                                    // Removal proceeds only when Utils.ensureOnline returns true.
                                    // A hidden account ends through finishWithRemovedAccount with
                                    // its email. A visible one passes true, which becomes
                                    // EXTRA_REMOVE_FROM_COLLECTION.
                                    if (!TextUtils.isEmpty(email)) {
                                        finishWithRemovedAccount(email);
                                    }
                                    else if (account != null) {
                                        removeAccountResult(account, activity, true, false);
                                    }
                                }
                                break;

                            case 2:
                                // hide the account
                                if (!TextUtils.isEmpty(email)) {
                                    // For a hidden account, hiding sets no result: the screen
                                    // closes 100 ms later with the slide-down animation.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.finish();
                                            activity.overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
                                        }
                                    }, 100);
                                }
                                else if (account != null) {
                                    // A visible account being hidden reports false for
                                    // EXTRA_REMOVE_FROM_COLLECTION.
                                    removeAccountResult(account, activity, false, false);
                                }
                                break;

                            default:
                                break;
                            }
                        }
                    });
                });
            }
            else {

                // Plain flow: the positive button removes the account with sign-out requested, and
                // the negative button cancels the dialog.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            removeAccountResult(account, activity, false, true);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;

                        default:
                            break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, Utils.getDialogStyle());

                builder.setTitle(R.string.setting_remove_account);
                builder.setMessage(getString(R.string.setting_remove_account_verification, account.getEmail()));
                builder.setPositiveButton(R.string.setting_remove_button, onClickListener);
                builder.setNegativeButton(R.string.cancel_button, onClickListener);
                builder.setCancelable(true);


                if (!isFinishing()) {
                    builder.show();
                }

            }
        }
    };

    /**
     * Returns RESULT_REMOVE_FROM_THE_COLLECTION with the hidden email instead of an account id,
     * and finishes at once.
     */
    void finishWithRemovedAccount(String email) {
        Intent removeResult = new Intent();
        removeResult.putExtra(SettingsAccountActivity.EXTRA_IN_HIDDEN_STATE_EMAIL, email);
        setResult(SettingsAccountActivity.RESULT_REMOVE_FROM_THE_COLLECTION, removeResult);

        activity.finish();
    }

    /**
     * Reports the removal to the caller and finishes 100 ms later. With at most one account
     * counted, RESULT_REMOVE carries only the collection flag and never reads account. With more
     * accounts, RESULT_REMOVE_FROM_THE_COLLECTION also carries the account id taken from account.
     */
    void removeAccountResult(final Account account, final Activity activity, boolean isForHiddenAccount, boolean isSignOut) {
        if (AppGlobals.getSession().getAccountManager().getAccountCount() <= 1) {
            // Only Single account
            Intent removeResult = new Intent();
            removeResult.putExtra(EXTRA_REMOVE_FROM_COLLECTION, isForHiddenAccount);
            setResult(RESULT_REMOVE, removeResult);
        }
        else {
            // Multiple account
            Intent removeResult = new Intent();
            removeResult.putExtra("com.garrobex.mobile.mail.ui.settings.account_id", account.getAccountId());
            removeResult.putExtra(EXTRA_REMOVE_FROM_COLLECTION, isForHiddenAccount);

            if (isSignOut) {
                removeResult.putExtra(EXTRA_SIGN_OUT_ON_REMOVE, isSignOut);
            }

            setResult(RESULT_REMOVE_FROM_THE_COLLECTION, removeResult);
        }

        // Finishing is posted 100 ms later rather than done inside the current callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 100);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The sound title is read again on every resume because the sound is chosen in a separate
        // activity.
        updateRingtoneTitle();

        // The title is the hidden email in hidden mode, otherwise the description if set, else the
        // email. Hidden mode also hides both settings groups again here.
        if (!TextUtils.isEmpty(accountEmail)) {
            setTitleText(accountEmail);
            abovePart.setVisibility(View.GONE);
            belowPart.setVisibility(View.GONE);
        }
        else if (account != null) {
            String title = (!TextUtils.isEmpty(account.getDescription())) ?
                    account.getDescription() : account.getEmail();
            setTitleText(title);
        }

        // The listener is added on each resume and removed in onDestroy.
        AppGlobals.getSession().getEventBus().addListener(accountChangeListener);
    }

    public void setTitleText(String title) {
        toolbarTitle.setText(title);
    }

    @Override
    protected void onStop() {
        // Edits are saved whenever the screen leaves view, even if the user never pressed back or
        // up.
        saveAccountEdits(false);
        super.onStop();
    }

    void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    /**
     * One shared watcher marks the screen dirty after any change in any of the three editors.
     */
    private TextWatcher dirtyTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            setDirty(true);
        }
    };

    private void attachDirtyWatcher(EditText editText) {
        // Removing before adding keeps a single copy of the watcher on each editor when
        // setupAccountEditor runs again.
        editText.removeTextChangedListener(dirtyTextWatcher);
        editText.addTextChangedListener(dirtyTextWatcher);
    }

    /**
     * Called from back and up in full mode. It saves the edits, then reports the account's current
     * description and display name as a change, but only if editor text changed.
     */
    void saveChanges() {
        if (account != null) {
            saveAccountEdits(false);
            if (isDirty) {

                // Report the edited fields
                HashMap<String, String> argumentMap = new HashMap<>();
                argumentMap.put("AccountDescription", account.getDescription());
                argumentMap.put("FromDisplayName", account.getDisplayName());
                AppGlobals.getSession().trackAccountChange(account, argumentMap);
            }
        }
    }

    /**
     * Saves the general switch under the account id, updates its spoken label, and enables or
     * disables the other notification switches to match.
     */
    CompoundButton.OnCheckedChangeListener generalNotificationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
            AppGlobals.getSession().setGeneralNotificationEnabled(accountId, isOn);
            String baseNotificationText = getResources().getString(R.string.notifications_header);
            String checkedText = getResources().getString(R.string.checked);
            String uncheckedText = getResources().getString(R.string.unchecked);
            if (isOn) {
                compoundButton.setContentDescription(baseNotificationText + " " + checkedText);
            }
            else {
                compoundButton.setContentDescription(baseNotificationText + " " + uncheckedText);
            }
            setNotificationToggles(isOn);
        }
    };

    /**
     * Enables or disables the inbox, category, dashboard and snooze switches without changing
     * whether they are checked; vibrate is not touched. Category rows are touched only with rich
     * notifications, because only then are their fields set.
     */
    void setNotificationToggles(boolean value) {

        inboxNotificationLayout.findViewById(R.id.btn_toggle).setEnabled(value);
        if (richNotificationsEnabled) {
            personalNotificationLayout.findViewById(R.id.btn_toggle).setEnabled(value);
            shoppingNotificationLayout.findViewById(R.id.btn_toggle).setEnabled(value);
            travelNotificationLayout.findViewById(R.id.btn_toggle).setEnabled(value);
            financeNotificationLayout.findViewById(R.id.btn_toggle).setEnabled(value);
            socialNotificationLayout.findViewById(R.id.btn_toggle).setEnabled(value);
        }
        dashboardNotificationLayout.findViewById(R.id.btn_toggle).setEnabled(value);
        snoozeNotificationLayout.findViewById(R.id.btn_toggle).setEnabled(value);
    }

    /**
     * Shared by the inbox and category switches, which are told apart by the Integer tag each row
     * gets at setup. Tag 0 is the inbox and is saved through setInboxNotificationEnabled. Any
     * other tag is a tab id saved through setCategoryNotificationEnabled. Example: turning on the
     * shopping row (tag 5) labels it with the shopping text plus the checked word and stores
     * category 5 as enabled.
     */
    CompoundButton.OnCheckedChangeListener notificationToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
            // The cast needs the tag already set. setupNotificationRows and
            // setupNotificationOptions set it before any user can flip the switch.
            int tab = (Integer) compoundButton.getTag();
            String switchText = "";
            switch (tab) {
            case 0:
                switchText = getResources().getString(R.string.inbox_notify_text);
                AppGlobals.getSession().setInboxNotificationEnabled(accountId, isOn);
                break;
            case 5:
                switchText = getResources().getString(R.string.shopping_notify_text);
                break;
            case 8:
                switchText = getResources().getString(R.string.travel_notify_text);
                break;
            case 9:
                switchText = getResources().getString(R.string.finance_notify_text);
                break;
            case 10:
                switchText = getResources().getString(R.string.personal_notify_text);
                break;
            case 11:
                switchText = getResources().getString(R.string.social_notify_text);
                break;
            default:
                break;
            }
            // An unknown tag leaves switchText empty, so the spoken label is only a space and the
            // state word.
            if (isOn) {
                compoundButton.setContentDescription(switchText + " " + checkedDescription);
            }
            else {
                compoundButton.setContentDescription(switchText + " " + uncheckedDescription);
            }
            if (tab != 0) {
                AppGlobals.getSession().setCategoryNotificationEnabled(accountId, tab, isOn);
            }
        }
    };


    /**
     * Only called when rich notifications are enabled. Every value in NavigationTabs.tabIds
     * needs a case here; a tab with no case leaves notifyOptionRow null, and the findViewById
     * below throws.
     */
    void setupNotificationOptions() {
        TextView categoryNotifyTitle;
        CompoundButton categoryNotifyToggle;
        // Only tab ids 5, 8, 9, 10 and 11 have rows here. Each case stores its row in a field so
        // setNotificationToggles can reach it later.
        for (int tab : NavigationTabs.tabIds) {
            RelativeLayout notifyOptionRow = null;
            String switchText = null;
            switch (tab) {
            case 5:
                shoppingNotificationLayout =
                        (RelativeLayout) findViewById(R.id.shopping_notifications_layout);
                notifyOptionRow = shoppingNotificationLayout;
                switchText = getResources().getString(R.string.shopping_notify_text);
                break;
            case 8:
                travelNotificationLayout =
                        (RelativeLayout) findViewById(R.id.travel_notifications_layout);
                notifyOptionRow = travelNotificationLayout;
                switchText = getResources().getString(R.string.travel_notify_text);
                break;
            case 9:
                financeNotificationLayout =
                        (RelativeLayout) findViewById(R.id.finance_notifications_layout);
                notifyOptionRow = financeNotificationLayout;
                switchText = getResources().getString(R.string.finance_notify_text);
                break;
            case 10:
                personalNotificationLayout =
                        (RelativeLayout) findViewById(R.id.personal_notifications_layout);
                notifyOptionRow = personalNotificationLayout;
                switchText = getResources().getString(R.string.personal_notify_text);
                break;
            case 11:
                socialNotificationLayout =
                        (RelativeLayout) findViewById(R.id.social_notifications_layout);
                notifyOptionRow = socialNotificationLayout;
                switchText = getResources().getString(R.string.social_notify_text);
                break;
            default:
                break;
            }
            // The switch is checked from the stored value before the listener is attached, so
            // loading does not write the value back.
            categoryNotifyTitle = (TextView) notifyOptionRow.findViewById(android.support.design.R.id.title);
            categoryNotifyToggle = (CompoundButton) notifyOptionRow.findViewById(R.id.btn_toggle);
            categoryNotifyTitle.setText(switchText);
            categoryNotifyToggle.setChecked(AppGlobals.getSession().isCategoryNotificationEnabled(
                    accountId, tab));
            categoryNotifyToggle.setContentDescription(switchText);
            categoryNotifyToggle.setOnCheckedChangeListener(notificationToggleListener);
            categoryNotifyToggle.setTag(tab);
        }
    }

    /**
     * Binds every notification row to its stored per-account value and sets each checked state
     * before attaching a listener, so loading never triggers a save. It must run before
     * setNotificationToggles, which uses the fields assigned here.
     */
    void setupNotificationRows() {
        generalNotificationLayout =
                (RelativeLayout) findViewById(R.id.general_notifications_layout);
        TextView title = (TextView) generalNotificationLayout.findViewById(android.support.design.R.id.title);
        String notifyText = getResources().getString(R.string.notifications_header);
        title.setText(notifyText);
        CompoundButton generalNotifyStatus =
                (CompoundButton) generalNotificationLayout.findViewById(R.id.btn_toggle);
        generalNotifyStatus.setChecked(AppGlobals.getSession().isGeneralNotificationEnabled(account));
        generalNotifyStatus.setContentDescription(notifyText);
        generalNotifyStatus.setOnCheckedChangeListener(generalNotificationListener);
        // Read before the inbox row is labelled, because both the inbox text and whether category
        // rows exist depend on it.
        richNotificationsEnabled = AppGlobals.getSession().getPreferences(getApplicationContext()).isFilterStackNotification();

        inboxNotificationLayout =
                (RelativeLayout) findViewById(R.id.inbox_notifications_layout);
        TextView inboxTitle = (TextView) inboxNotificationLayout.findViewById(android.support.design.R.id.title);
        CompoundButton inboxNotifyStatus =
                (CompoundButton) inboxNotificationLayout.findViewById(R.id.btn_toggle);
        String inboxNotifyText = richNotificationsEnabled ?
                getResources().getString(R.string.inbox_notify_text) : getResources().getString(R.string.inbox_original_notify_text);
        inboxTitle.setText(inboxNotifyText);
        inboxNotifyStatus.setChecked(AppGlobals.getSession().isInboxNotificationEnabled(accountId));
        inboxNotifyStatus.setContentDescription(inboxNotifyText);
        inboxNotifyStatus.setOnCheckedChangeListener(notificationToggleListener);
        // Tag 0 marks the inbox row for notificationToggleListener.
        inboxNotifyStatus.setTag(0);

        if (richNotificationsEnabled) {
            setupNotificationOptions();
        } else {
            // Without rich notifications the category rows and their subheader are removed from
            // the layout, and their fields stay null.
            findViewById(R.id.personal_notifications_layout).setVisibility(View.GONE);
            findViewById(R.id.shopping_notifications_layout).setVisibility(View.GONE);
            findViewById(R.id.travel_notifications_layout).setVisibility(View.GONE);
            findViewById(R.id.finance_notifications_layout).setVisibility(View.GONE);
            findViewById(R.id.social_notifications_layout).setVisibility(View.GONE);
            findViewById(R.id.stacks_subheader).setVisibility(View.GONE);
        }

        dashboardNotificationLayout =
                (RelativeLayout) findViewById(R.id.dashboard_notification_option_layout);
        TextView dashboardNotifyTitle =
                (TextView) dashboardNotificationLayout.findViewById(android.support.design.R.id.title);
        String dashboardNotifyText = getResources().getString(R.string.dashboard_notify_text);
        dashboardNotifyTitle.setText(dashboardNotifyText);
        CompoundButton dashboardNotifyStatus =
                (CompoundButton) dashboardNotificationLayout.findViewById(R.id.btn_toggle);
        dashboardNotifyStatus.setChecked(AppGlobals.getSession()
                .isDashboardNotificationEnabled(accountId));
        dashboardNotifyStatus.setContentDescription(dashboardNotifyText);
        dashboardNotifyStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setAccountFlag saves the dashboard flag and broadcasts an account update, but
                // only while an account is loaded.
                setAccountFlag(isChecked);
                if (isChecked) {
                    buttonView.setContentDescription(dashboardNotifyText + " " + checkedDescription);
                }
                else {
                    buttonView.setContentDescription(dashboardNotifyText + " " + uncheckedDescription);
                }
            }
        });
        vibrateOptionLayout =
                (RelativeLayout) findViewById(R.id.vibrate_option_layout);
        TextView vibrateTitle = (TextView) vibrateOptionLayout.findViewById(android.support.design.R.id.title);
        String vibrateText = getResources().getString(R.string.settings_vibrate);
        vibrateTitle.setText(vibrateText);
        CompoundButton vibrateStatus =
                (CompoundButton) vibrateOptionLayout.findViewById(R.id.btn_toggle);
        // Vibrate is loaded and saved by account id like the others, but the general switch never
        // disables it.
        vibrateStatus.setChecked(AppGlobals.getSession().isVibrateEnabled(accountId));
        vibrateStatus.setContentDescription(vibrateText);
        vibrateStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppGlobals.getSession().setVibrateEnabled(accountId, isChecked);
                if (isChecked) {
                    buttonView.setContentDescription(vibrateText + " " + checkedDescription);
                }
                else {
                    buttonView.setContentDescription(vibrateText + " " + uncheckedDescription);
                }
            }
        });

        // Snooze has its own listener and is still enabled and disabled along with the general
        // switch.
        snoozeNotificationLayout = (RelativeLayout) findViewById(R.id.snooze_notifications_layout);
        TextView snoozeNotifyTitle = (TextView) snoozeNotificationLayout.findViewById(android.support.design.R.id.title);
        String snoozeNotifyText = getResources().getString(R.string.snooze_notify_text);
        snoozeNotifyTitle.setText(snoozeNotifyText);

        CompoundButton snoozeNotifyStatus =
                (CompoundButton) snoozeNotificationLayout.findViewById(R.id.btn_toggle);
        snoozeNotifyStatus.setChecked(AppGlobals.getSession()
                .isSnoozeNotificationEnabled(accountId));
        snoozeNotifyStatus.setContentDescription(snoozeNotifyText);
        snoozeNotifyStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppGlobals.getSession().setSnoozeNotificationEnabled(accountId, isChecked);
                if (isChecked) {
                    buttonView.setContentDescription(snoozeNotifyText + " " + checkedDescription);
                } else {
                    buttonView.setContentDescription(snoozeNotifyText + " " + uncheckedDescription);
                }
            }
        });
    }

	/**
	 * Closes the preset picker found by the same tag colorPickClickListener uses to show it;
	 * nothing happens if it is not showing.
	 */
	void dismissPresetColorPicker() {
    	Fragment colorPicker = getSupportFragmentManager().findFragmentByTag("DefaultColorPickFragment");
    	if (colorPicker != null && colorPicker instanceof DefaultColorPickFragment) {
            ((DefaultColorPickFragment)colorPicker).dismiss();
    	}
	}

	@Override
	public void onPairSaved(String colorCode, String displayName) {
		dismissPresetColorPicker();
        if (account != null) {
            account.setColor(colorCode);
            int color = Color.parseColor(colorCode);
            AppGlobals.getSession().setAccountColor(account, colorCode);
            setColorDot(findViewById(R.id.color_code_dot), color);
            ((TextView) findViewById(R.id.color_code_dot_text)).setText(displayName);

            // persist changed account color
            AppGlobals.getSession().saveSettings();
        }
	}

	@Override
	public void onCustomColorRequested() {
		dismissPresetColorPicker();

		// open the custom color picker once the fragment is dismissed
		new Handler().post(new Runnable() {
            @Override
            public void run() {
	            showColorPicker();
            }
       });

	}

	@Override
	public void onFinish() {
		dismissPresetColorPicker();
	}




    /**
     * Opens the preset picker. Its outcomes come back through onPairSaved, onCustomColorRequested
     * and onFinish.
     */
    private View.OnClickListener colorPickClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            DefaultColorPickFragment colorPicker = DefaultColorPickFragment.newInstance();
            colorPicker.show(getSupportFragmentManager(), "DefaultColorPickFragment");

        }
    };

    /**
     * Custom color dialog: Set stores the picked color on the account and in the session and saves
     * the settings; Cancel only closes the dialog.
     */
    private void showColorPicker() {
        final afzkl.development.colorpickerview.view.ColorPickerDialog colorPicker = afzkl.development.colorpickerview.view.ColorPickerDialog.create(this);

        colorPicker.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.colorpicker_dialog_set_button),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                colorPicker.dismiss();

                if (account != null) {
                    int color = colorPicker.getColor();
                    // The mask drops the alpha byte, and the format pads the value to six hex
                    // digits. Example: 0xFF3366CC becomes "#3366CC", and 0xFF0000FF becomes
                    // "#0000FF".
                    String strColor = String.format("#%06X", 0xffffff & color);
                    Logger2.debug("+++ color picker color:" + color + ", strColor:" + strColor);

                    // The name label below is cleared because a custom color has no preset name.
                    account.setColor(strColor);
                    AppGlobals.getSession().setAccountColor(account, strColor);
                    View colorDot = findViewById(R.id.color_code_dot);
                    setColorDot(colorDot, color);
                    ((TextView) findViewById(R.id.color_code_dot_text)).setText("");

                    // persist changed account color
                    AppGlobals.getSession().saveSettings();
                }
            }
        });

        colorPicker.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.colorpicker_dialog_cancel_button),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                colorPicker.dismiss();
            }
        });

        if (!isFinishing()) {
            colorPicker.show();
        }

    }

    private View.OnClickListener signatureClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openSignatureSettings();
        }
    };

    /**
     * Shows the alias row only for an account Utils.isAccountAllowed accepts and only while
     * online. If offline, the row is removed and is checked again only when setupAccountEditor
     * runs.
     */
    void setupAliasOption() {
    	LinearLayout aliasOption = (LinearLayout) findViewById(R.id.alias_option);
        boolean show = (account != null ? Utils.isAccountAllowed(account) : false) && AppGlobals.getSession().isOnline();
        aliasOption.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
	        TextView aliasTitleView = (TextView) aliasOption.findViewById(R.id.settings_text_item_title);
	        aliasTitleView.setText(getString(R.string.alias_header));
            BackgroundDrawables.setBackgroundRes(aliasOption, R.color.mail_purple_color, true);
            aliasOption.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openAliasSettings();
				}
			});
        }
    }

    /**
     * Starts SettingsSubActivity with type 18 and the account id under the same ACCOUT_ID key the
     * signature and sound screens use.
     */
    private void openAliasSettings() {
        Intent aliasIntent = new Intent(this, SettingsSubActivity.class);
        aliasIntent.putExtra("ACTIVITY_TYPE", 18);
        aliasIntent.putExtra("ACCOUT_ID", accountId);
        startActivity(aliasIntent);
    }

    /**
     * Shows the color row when color coding is enabled, drawing the account's color and, when it
     * is a known preset, its name. A null, empty or malformed color makes Color.parseColor throw,
     * and the dot falls back to white with the failure logged.
     */
    void setupAccountColor() {
        View colorCode = findViewById(R.id.account_color_code_option);
        View colorDot = colorCode != null ? findViewById(R.id.color_code_dot) : null;
        if (account != null && colorCode != null && colorDot != null) {
        	if (AppGlobals.getSession().getPreferences(this).isColorCodingEnabled()) {
	        	colorCode.setVisibility(View.VISIBLE);
	        	String strColor = Utils.getAccountColor(account);
	        	int color;
	        	try {
						color = Color.parseColor(strColor);


					if (!TextUtils.isEmpty(strColor)) {
						// The color-name table is filled on first use if it is still empty, before
						// the lookup below.
						if (Utils.getColorNames().isEmpty()) {
							Utils.getColorEntries();
						}

						if (Utils.getColorNames().containsKey(strColor)) {
							String colName = Utils.getColorNames().get(strColor);
							((TextView) findViewById(R.id.color_code_dot_text)).setText(colName);
						}
					}

	        	} catch (Exception e) {
	        		color = Color.WHITE;
	        		Utils.logException(new Exception("setAccountColor(): strColor:" + strColor));
	        	}

	        	setColorDot(colorDot, color);
				colorCode.setOnClickListener(colorPickClickListener);

        	} else {
	        	colorCode.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * mutate gives this view its own drawable state, so setting the color does not change other
     * views built from the same shape resource. The zero-width transparent stroke removes any
     * outline.
     */
    void setColorDot(View colorDot , int color) {
	    if (colorDot != null) {
	        colorDot.setBackgroundResource(R.drawable.account_color_dot_shape);

	        ((GradientDrawable) colorDot.getBackground()).mutate();
	        ((GradientDrawable) colorDot.getBackground()).setColor(color);

	        ((GradientDrawable) colorDot.getBackground()).setStroke(0, Color.TRANSPARENT);
        }
    }

    /**
     * Applies a changed display name to the account and broadcasts an AccountUpdateEvent built
     * from the account id and 1. A null or unchanged name does nothing, so calls from the editor
     * action and from onStop broadcast only once per change. The change is tracked only when
     * trackChanges is true.
     */
    protected void saveFromDisplayName(String displayName, boolean trackChanges) {

        // Only save a non-null display name that differs from the account's current one
        if (account != null && displayName != null && !(TextUtils.equals(account.getDisplayName(), displayName))) {

            account.setDisplayName(displayName);

            if (trackChanges) {
                HashMap<String, String> argumentMap = new HashMap<>();
                argumentMap.put("FromDisplayName", account.getDisplayName());
                AppGlobals.getSession().trackAccountChange(account, argumentMap);
			}

			AccountUpdateEvent event = new AccountUpdateEvent(account.getAccountId(), 1);
	        AppGlobals.getSession().getEventBus().dispatchEvent(event);
        }
    }

    /**
     * Works like saveFromDisplayName for the description, but its event is built with 2.
     */
    protected void saveDescription(String description, boolean trackChanges) {

    	// Only save a non-null description that differs from the account's current one
    	if (account != null && description != null && !(TextUtils.equals(account.getDescription(), description))) {

    		account.setDescription(description);

    		if (trackChanges) {
    			HashMap<String, String> argumentMap = new HashMap<>();
    			argumentMap.put("AccountDescription", account.getDescription());
    			AppGlobals.getSession().trackAccountChange(account, argumentMap);
    		}

    		AccountUpdateEvent event = new AccountUpdateEvent(account.getAccountId(), 2);
    		AppGlobals.getSession().getEventBus().dispatchEvent(event);
        }
    }

    /**
     * Saves the dashboard flag under accountId and broadcasts the same kind of update event as
     * saveDescription. Nothing is saved while no account is loaded.
     */
    protected void setAccountFlag(boolean value) {
        if (account != null) {

            AppGlobals.getSession().setDashboardNotificationEnabled(accountId, value);

            AccountUpdateEvent event = new AccountUpdateEvent(account.getAccountId(), 2);
            AppGlobals.getSession().getEventBus().dispatchEvent(event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up behaves like back: it saves unless in hidden mode, then finishes with the slide-down
        // exit animation.
        switch (item.getItemId()) {
	        case android.R.id.home:
	            if (TextUtils.isEmpty(accountEmail)) {
	                saveChanges();
	            }
	            finish();
	            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
	            break;
	        default:
	            break;
        }

    	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Hidden mode has no editable account, so saving is skipped.
        if (TextUtils.isEmpty(accountEmail)) {
            saveChanges();
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    /**
     * Reads the account again by id first, so the field holds the manager's current object and an
     * account that no longer exists is not saved. The signature is always saved; the description
     * and name are saved only when they differ from the stored values.
     */
    void saveAccountEdits(boolean trackChanges) {
        account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
        if (account != null) {

            EditText signatureText = (EditText) findViewById(R.id.account_signature_text);
            String signatureVal = Utils.getHtmlFromEditText(signatureText);

            saveSignature(account, signatureVal);

            if (accountDescEdit != null) {
                String description = account.getDescription();
                String accDescEdit = accountDescEdit.getText().toString();
                // Saves when the editor text differs from the stored text or clears it. Example:
                // stored "Work" with editor "" saves ""; stored null with editor "" saves nothing.
                if ((!TextUtils.isEmpty(accDescEdit) && !accDescEdit.equals(description))
                        || (TextUtils.isEmpty(accDescEdit) && !TextUtils.isEmpty(description))) {
                    saveDescription(accDescEdit, trackChanges);
                }
            }

            if (accountNameEdit != null) {
                String displayName = account.getDisplayName();
                String accNameEdit = accountNameEdit.getText().toString();
                if ((!TextUtils.isEmpty(accNameEdit) && !accNameEdit.equals(displayName))
                        || (TextUtils.isEmpty(accNameEdit) && !TextUtils.isEmpty(displayName))) {
                    saveFromDisplayName(accNameEdit, trackChanges);
                }
            }

            // The dashboard flag is written back from its stored value, which also sends the
            // update event again.
            boolean accFlag =
                    AppGlobals.getSession().isDashboardNotificationEnabled(accountId);
            setAccountFlag(accFlag);
        }


    }

    /**
     * Writes the signature to the account's own preferences; does nothing when the session returns
     * none.
     */
    protected void saveSignature(Account account, String value) {

        MailPreferences prefs = AppGlobals.getSession().getPreferences(this, account);

        if (prefs != null) {
            prefs.setAccountSignature(value);
        }
    }

    private void openSignatureSettings() {
        Intent signatureIntent = new Intent(this, SettingsSubActivity.class);
        // Starts SettingsSubActivity with type 2 for this account.
        signatureIntent.putExtra("ACTIVITY_TYPE", 2);
        signatureIntent.putExtra("ACCOUT_ID", accountId);
        startActivity(signatureIntent);
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in onResume so events stop reaching a destroyed screen.
        AppGlobals.getSession().getEventBus().removeListener(accountChangeListener);

        super.onDestroy();
    }

    /**
     * Handles the result of a primary account change: finishes on success, shows an error otherwise.
     */
    EventListener<EmailDetailsEvent> accountChangeListener = new EventListener<EmailDetailsEvent>(EmailDetailsEvent.class) {

        // Receives the result of a primary account change. A valid event, or a sender value of
        // "200", finishes the screen with RESULT_SWITCH after 500 ms. Any other result shows an
        // error dialog titled with the new primary email. The more specific error text is used when
        // sender and date equal AppConfig.clientId and AppConfig.appId.
        @Override
        public boolean onEvent(EmailDetailsEvent evt) {

            if (!isFinishing()) {

                // The spinner from confirmPrimaryChange is hidden whatever the outcome. The event
                // fields are copied into finals for the UI-thread runnable.
                if (spinner != null) spinner.setVisibility(View.GONE);

                final boolean valid = evt.valid;
                final String title = evt.newPrimaryEmail;
                final String sender = evt.statusCode;
                final String date = evt.statusDetailCode;
                String body = evt.statusText;


                // Finishing and the error dialog both run on the UI thread, and both are skipped
                // if the screen is finishing by then.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            if (valid || sender.equals("200")) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent resultIntent = new Intent();
                                        setResult(RESULT_SWITCH, resultIntent);
                                        SettingsAccountActivity.this.activity.finish();
                                    }
                                }, 500);
                            }
                            else {

                                // Error to show
                                String errorMess = getResources().getString(R.string.cannt_switch_primary_account, title);
                                if (sender.equals(AppConfig.clientId) && date.equals(AppConfig.appId)) {
                                    errorMess = getResources().getString(R.string.cannt_switch_primary_account_error);
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAccountActivity.this, Utils.getDialogStyle());
                                builder.setTitle(title);
                                builder.setMessage(errorMess);

                                builder.setPositiveButton(getResources().getString(R.string.ok_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                if (!isFinishing()) {
                                    builder.show();
                                }
                            }
                        }
                    }
                });
            }

            return false;
        }
    };

    /**
     * Requests the storage permission, or copies the notification sound when it is already granted
     */
    private void requestStoragePermission() {

        if (!PermissionHelper
            .hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The answer to this request arrives in onRequestPermissionsResult.
            PermissionHelper.requestPermission(SettingsAccountActivity.this,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            exportAccountFiles();
        }

    }

    /**
     * Saving the pre loaded sound in the phone memory
     */
    private void exportAccountFiles() {
        // The sound is copied on its own thread so file work stays off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.copyNotificationSound(SettingsAccountActivity.this);
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 5 is handled. When the first result is a grant, the sound is copied
        // and the sound picker opened; a denial does nothing.
        switch (requestCode) {
        case 5:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // save and open sound
                exportAccountFiles();
                openRingtonePicker();
            }
            break;
        default:
            break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A null stored URI means the system default notification sound. The value "NONE_SOUND" means
     * no sound. A SecurityException while reading the title sets ringtoneAccessDenied and shows none.
     */
    private void updateRingtoneTitle() {
        if(soundText != null) {
            Ringtone ringtone = null;
            // Negative ids, such as the initial -1, read no stored sound, so the default
            // notification sound's title is shown.
            String ringtoneUriStr = (accountId >= 0) ? AppGlobals.getSession().getAccountSound(accountId) : null;

            if (ringtoneUriStr == null) {
                ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            else {
                if(ringtoneUriStr.equals("NONE_SOUND")) {
                    soundText.setText(getResources().getString(R.string.none));
                    return;
                }
                // Any other stored value is parsed as a URI. If no ringtone can be built from it,
                // the none text is shown.
                ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUriStr));
            }

            if (soundText != null) {
                if (ringtone != null) {
                    try {
                        soundText.setText(ringtone.getTitle(this));
                    }
                    catch (SecurityException e) {
                        ringtoneAccessDenied = true;
                        soundText.setText(getResources().getString(R.string.none));
                    }
                }
                else {
                    soundText.setText(getResources().getString(R.string.none));
                }
            }
        }
    }

    /**
     * Opens SettingsSecondaryActivity with type 5 for this account, sliding in from the bottom.
     * onResume refreshes the sound title when the user returns.
     */
    protected void openRingtonePicker() {
        Intent ringtoneIntent = new Intent(this, SettingsSecondaryActivity.class);
        ringtoneIntent.putExtra("ACTIVITY_TYPE", 5);
        ringtoneIntent.putExtra("ACCOUT_ID", accountId);
        startActivity(ringtoneIntent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
    }

}
