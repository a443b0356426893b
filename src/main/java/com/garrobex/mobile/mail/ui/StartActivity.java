/*
 * Decides where an app start leads. If the app version is below the minimum it shows an upgrade
 * prompt, then it checks for a forced shutdown dialog and a once-a-day shutdown notice, and
 * finally opens the main or compose screen if the session is ready, or the account chooser if not.
 * The chooser, login, sync-wait and login-code screens are started for results with request codes
 * 1, 2, 3 and 4. onActivityResult routes each result to the next screen. The launchAccountChooser
 * and waitingForSync flags carry state between those steps. launchAccountChooser also survives
 * activity recreation through the saved instance state. When the main screen opens, share, mailto
 * and notification extras from the starting intent are forwarded to it.
 */
package com.garrobex.mobile.mail.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.MetricsActivity;
import com.garrobex.mobile.mail.ui.compose.ComposeMessageActivity;
import com.garrobex.mobile.mail.ui.signin.AccountChooserActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.ui.signin.SyncInProgressActivity;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoEolDialog;
import com.garrobex.mobile.mail.widget.AolCustomButton;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;

/**
 * The Android Activity used to show the initial login sequence.
 */
public class StartActivity extends MetricsActivity {

    /**
     * When false, continueStartup will not open the account chooser while the session is not
     * ready; it is saved and restored across recreation.
     */
    boolean launchAccountChooser = true;
    /**
     * Set while the sync-in-progress screen has been launched; if the chooser then returns no
     * data, onActivityResult goes back to the sync screen instead of exiting.
     */
    boolean waitingForSync = false;

    /**
     * Runs on a fresh create and on every new intent that carries no OAuth callback. The checks
     * run in a fixed order: version first, then forced shutdown, then the daily notice, and only
     * then normal startup.
     */
    private void doCreate2() {
        // Check if the session is ready
        Logger2.debug("StartActivity", "doCreate()");
        // Below the minimum version only the upgrade container is shown; startup does not go on.
        if (!AppGlobals.getSession().isVersionAtLeastMin()) {
            // The session is not ready, so display the upgrade prompt
            LinearLayout ll = (LinearLayout) findViewById(R.id.upgrade_app_container);
            // The null check keeps a layout without the upgrade container from crashing.
            if (ll != null) {
                ll.setVisibility(View.VISIBLE);
                AolCustomButton urlBtn = (AolCustomButton) findViewById(R.id.btn_appURL);
                if (urlBtn != null)
                    urlBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg) {
                            try {
                                // If no installed app can handle the view intent,
                                // ActivityNotFoundException is caught and a toast is shown, and
                                // this screen stays open.
                                String url = AppGlobals.getSession().getAppStoreUrl();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                // The screen is finished only once the store link has been opened.
                                finish();
                            } catch (ActivityNotFoundException ae) {
                                Toast.makeText(StartActivity.this, getString(R.string.error_download_app), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            }
        } else {
            if (isShutdownRequired()) {

                // The session is shut down before the dialog appears, and pressing OK only
                // finishes the activity, so continueStartup is never reached on this path.
                AppGlobals.getSession().shutdown();

                final AltoEolDialog dialog = new AltoEolDialog(this);
                dialog.setTitle(R.string.final_shutdown_title);
                dialog.setMessage(R.string.final_shutdown_message);

                dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartActivity.this.finish();
                    }
                });
                dialog.show();
            } else if (shouldShowShutdownNotice()) {
                long timeNow = System.currentTimeMillis();
                long lastNoticeTime = AppGlobals.getSession().getPreferences(AppGlobals.appContext).getShutdownNoticeTime();
                // Milliseconds since the notice was last shown; one day is 24 × 60 × 60 × 1000 =
                // 86,400,000. Example: a notice shown 20 hours ago gives 72,000,000, which is not
                // greater, so startup goes on with no dialog.
                long diff = timeNow - lastNoticeTime;
                long oneDay = 86400000L;

                // Show the shutdown notice at most once a day
                if (diff > oneDay) {

                    final AltoEolDialog dialog = new AltoEolDialog(this);
                    dialog.setTitle(R.string.final_shutdown_title);
                    dialog.setMessage(R.string.first_shutdown_notice_string);

                    // The time is stored when the dialog is shown, not when it is dismissed, so it
                    // counts toward the daily limit even if OK is never pressed.
                    AppGlobals.getSession().getPreferences(AppGlobals.appContext).setShutdownNoticeTime(System.currentTimeMillis());

                    dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Startup resumes only after the notice has been acknowledged.
                            continueStartup();
                        }
                    });
                    dialog.show();
                } else {
                    continueStartup();
                }
            } else {
                continueStartup();
            }
        }
    }

    private boolean isShutdownRequired() {
        return AppGlobals.getSession().getPreferences(AppGlobals.appContext).isShutdownApp();
    }

    private boolean shouldShowShutdownNotice() {
        return AppGlobals.getSession().getPreferences(AppGlobals.appContext).isShowFirstNotice();
    }

    /**
     * Opens the main screen when the session is ready; otherwise opens the chooser, unless
     * launchAccountChooser has been cleared.
     */
    private void continueStartup() {
        // If the email model is ready, then go into the main activity
        if (AppGlobals.getSession().isSessionReady()) {
            openMainActivity(false);
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
            // Cleared so that a later call does not open the chooser after the main screen has
            // been opened.
            launchAccountChooser = false;
        }
        // If the email model is not ready, then show the account chooser
        // unless it was turned off
        else if (launchAccountChooser) {
            // The preload flag is set on the session before the chooser opens.
            AppGlobals.getSession().setPreloadFlag(true);
            startAccountChooserActivity(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A warm activation session is timed only when no cold activation is already pending.
        if (!AppBenchmarker.getInstance().isColdActivatePending()) {
            AppBenchmarker.getInstance().startSession("warm_activate");
        }
        Intent intent = getIntent();
        int intentFlags = intent.getFlags();
        String iAction = intent.getAction();
        // Only a launcher (MAIN action) start counts here; other actions carry data that still
        // needs handling.
        boolean isAppLaunch = (!TextUtils.isEmpty(iAction) && iAction.equals(Intent.ACTION_MAIN));
        // When the system brings an existing task to the front from the launcher, this extra
        // instance finishes at once, so the running screens show instead.
        if (((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) && isAppLaunch) {
            finish();
            return;
        }
        // Hide the action bar
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Startup logic runs only on a fresh create. After recreation only the flag is restored,
        // and the results of child screens arrive through onActivityResult.
        if (savedInstanceState == null) {
            setContentView(R.layout.activity_alto);

            if (intent != null && intent.hasExtra("oauthCallbackUrl")) {
                // An OAuth callback URL goes straight to the login screen and skips the startup
                // checks.
                launchLoginActivity(intent.getExtras());
            } else {
                doCreate2();
                // Show the account picker with adding more accounts enabled
                if (getIntent() != null && getIntent().hasExtra("addMoreAccounts")) {
                    showAccountPicker(false);
                }
            }
        } else {
            // The key must match the one written in onSaveInstanceState.
            launchAccountChooser = savedInstanceState.getBoolean("startActivityContextSavedInstance.launchAccountChooserActivity");
        }

        // Runs on every create that gets past the early finish above.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("StartActivity:onSaveInstanceState()", Log.VERBOSE);
        outState.putBoolean("startActivityContextSavedInstance.launchAccountChooserActivity", launchAccountChooser);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.hasExtra("oauthCallbackUrl")) {
            launchLoginActivity(intent.getExtras());
        } else {
            // A new intent without an OAuth callback runs the startup checks again.
            doCreate2();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean finishme = false;

        // Request code 1 is the account chooser, as set in startAccountChooserActivity.
        if (requestCode == 1) {
            if (data != null) {
                Bundle intExtras = data.getExtras();
                if (intExtras != null) {
                    // if requested to show the login activity, then go there
                    if (intExtras.containsKey("showLoginActivity")) {
                        // true passes the same extras on to login; false ends the app.
                        boolean createNewAccountFromPrevious = intExtras.getBoolean("showLoginActivity");
                        if (createNewAccountFromPrevious) {
                            launchLoginActivity(intExtras);
                        } else {
                            finishme = true;
                        }
                    } else if (intExtras.containsKey("account_selection_canceled")) {
                        // if this flag is set and the user has cancelled,
                        // go back to the sync-in-progress activity
                        boolean accountSelectionCanceled = data.getBooleanExtra("account_selection_canceled", false);
                        // When the selection is cancelled, the sync-in-progress screen is shown
                        // again without animation; otherwise the app finishes.
                        if (accountSelectionCanceled) {
                            launchSyncWaitActivity(false);
                        } else {
                            // finish the app
                            finishme = true;
                        }
                    } else if (intExtras.containsKey("loginCodeActivity")) {

                        // The login-code screen is started with request code 4, whose result is
                        // handled further down.
                        Intent novoLoginIntent = new Intent(this, LoginCodeActivity.class);
                        startActivityForResult(novoLoginIntent, 4);
                    } else {
                        finishme = true;
                    }
                } else {
                    // bundle extra's null, finish the app
                    finishme = true;
                }
            } else if (waitingForSync) {
                // The data is null. If we were waiting for sync, go back to the
                // Sync-in-progress activity.
                launchSyncWaitActivity(false);
            } else {
                // The data is null, exit the app.
                finishme = true;
            }
        }

        else if (requestCode == 4) {

            // Request code 4 is the login-code screen. The flag is re-armed so that later startups
            // can show the chooser again.
            launchAccountChooser = true;
            // This bundle is only used when no data came back.
            Bundle extras = new Bundle();
            if (data != null) {
                launchLoginActivity(data.getExtras());
            } else {
                extras.putBoolean("show_account_picker", false);
                // With no data the chooser is reopened with its account picker hidden.
                startAccountChooserActivity(extras);
            }
        } else if (requestCode == 2) { // Login

            // Request code 2 is login. Any result other than RESULT_OK leaves this activity open
            // with nothing launched.
            if (resultCode == RESULT_OK) {

                // It defaults to true, so an OK result without a recognized success flag ends in
                // the chooser with the picker shown.
                launchAccountChooser = true;
                if (data != null) {

                    Bundle extras = data.getExtras();
                    if (extras != null) {

                        // login succeeded flow
                        if (extras.containsKey("loginSucceeded")) {
                            if (extras.getBoolean("loginSucceeded")) {
                                launchAccountChooser = false;
                                int accountListSize = 0;
                                AccountManager accManager = AppGlobals.getSession().getAccountManager();
                                if (accManager != null) {
                                    accountListSize = accManager.getAccountListSize();
                                }
                                // With one account or none, only the inbox is preloaded and the
                                // sync-wait screen opens with animation; with more accounts the
                                // main screen opens directly.
                                if (accountListSize <= 1) {
                                    // Choose to preload only the inbox
                                    preloadInbox();
                                    // then go into the sync wait activity
                                    launchSyncWaitActivity(true);
                                } else {
                                    waitingForSync = false;
                                    launchAccountChooser = false;
                                    openMainActivity(true);
                                }
                            }
                        }

                        // go to inbox flow
                        else if (extras.containsKey("loginSucceededGotoInbox")) {
                            // This flow skips the sync-wait screen and goes to the main screen
                            // after preloading the inbox.
                            if (extras.getBoolean("loginSucceededGotoInbox")) {

                                waitingForSync = false;
                                launchAccountChooser = false;
                                // Choose to preload only the inbox
                                preloadInbox();

                                openMainActivity(true);
                            }
                        }

                    }
                }

                // go to account chooser
                if (launchAccountChooser) {
                    // The picker is shown because no success branch cleared the flag.
                    Bundle extras = new Bundle();
                    extras.putBoolean("show_account_picker", true);
                    startAccountChooserActivity(extras);
                }
            }
        }

        else if (requestCode == 3) {
            // Request code 3 is the sync-wait screen. The flag is cleared first and set again only
            // when more accounts are being added.
            waitingForSync = false;
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.containsKey("addMoreAccounts")) {
                    // Set before the picker opens, so a chooser result with no data leads back to
                    // the sync screen.
                    waitingForSync = true;
                    showAccountPicker(true);
                } else if (extras != null && extras.containsKey("loginCancelled")) {
                    // Both a cancelled login and any other extras lead to the main screen.
                    openMainActivity(true);
                } else {
                    openMainActivity(true);
                }
            } else {
                openMainActivity(true);
            }
        } else {
            // Unknown request codes close this screen.
            finishme = true;
        }

        if (finishme) {
            // finishme is set only in the chooser branch and for unknown codes; the other branches
            // leave the next screen to close this one.
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * Preloads only the active account returned by getActiveAccount(true). A null account is
     * reported through logException, and nothing is preloaded.
     */
    void preloadInbox() {
        if (AppGlobals.getSession().getAccountManager() != null) {
            // Choose to preload only the inbox
            Account inboxAccount = AppGlobals.getSession().getActiveAccount(true);
            if (inboxAccount != null) {
                AppGlobals.getSession().preloadAccount(inboxAccount, true);
            } else {
                Utils.logException(new Exception("preloading Inbox with null account"));
            }
        }
    }

    /**
     * Launch the Login Activity for a result, passing on the login data found
     * in the given extras.
     */
    private void launchLoginActivity(Bundle extras) {
        // Extras must be non-null. Precedence: a login token wins, then an OAuth callback URL;
        // otherwise a service URL and the externalLogin flag are passed on.
        Intent intent = new Intent(this, LoginActivity.class);
        // Tells the login screen which request code it was started with.
        intent.putExtra("requestCode", 2);
        if (extras.containsKey("loginToken")) {
            intent.putExtra("loginCompleted", true);
            intent.putExtra("loginToken", extras.getString("loginToken"));
            intent.putExtra("loginEmailAddress", extras.getString("loginEmailAddress"));
        } else if (extras.containsKey("oauthCallbackUrl")) {
            intent.putExtra("loginCompleted", true);
            intent.putExtra("oauthCallbackUrl", extras.getString("oauthCallbackUrl"));
        } else {
            intent.putExtra("loginServiceUrl", extras.getString("loginServiceUrl"));
            intent.putExtra("externalLogin", extras.getBoolean("externalLogin"));
        }
        startActivityForResult(intent, 2);
        // Tablets get no slide-in; phones slide the login screen in from the right.
        if (AppGlobals.isTabletLayout()) {
            overridePendingTransition(R.anim.hold, R.anim.hold);
        } else {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
        }
    }

    // Shows the account picker; fromFTE marks that more accounts are added
    // from the sync-in-progress screen
    private void showAccountPicker(boolean fromFTE) {
        // Newly added accounts are not switched to, and the picker is always shown.
        Bundle extras = new Bundle();
        extras.putBoolean("switchToNewlyAddedAccount", false);
        extras.putBoolean("show_account_picker", true);
        if (fromFTE) {
            extras.putBoolean("add_more_accounts_from_fte", true);
        }
        startAccountChooserActivity(extras);
    }

    /**
     * Launch the activity that will wait for the initial email sync, for a
     * result.
     */
    private void launchSyncWaitActivity(boolean animate) {

        // Set before launching, so a later chooser result with no data returns to this screen.
        waitingForSync = true;

        Logger2.debug("StartActivity", "calling SyncWaitActivity");

        Intent intent = new Intent(this, SyncInProgressActivity.class);
        // Save the request code of this activity for a case when another
        // activity is started from within this activity
        intent.putExtra("requestCode", 3);
        startActivityForResult(intent, 3);
        if (animate) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
        }

    }

    /**
     * Copies a string extra only when it is non-empty and returns whether it did. Example: a "mid"
     * extra of "" returns false, so the notification extras below are skipped.
     */
    private static Boolean copyExtraIfPresent(final Bundle source, final Intent target, final String extra) {
        final String value = source.getString(extra);
        if (!TextUtils.isEmpty(value)) {
            target.putExtra(extra, value);
            return true;
        }
        return false;
    }

    private void openMainActivity(boolean firstLoad) {
        // Value 1 brings the compose screen forward, reusing an existing instance if there is one,
        // instead of opening the main screen.
        final int activityKey = AppGlobals.getSession().getAppState().getInt("topActivityKey");
        if (activityKey == 1) {
            // Create the intent for the compose activity
            final Intent composeIntent = new Intent(this, ComposeMessageActivity.class);
            composeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // Launch the compose activity
            startActivity(composeIntent);
        } else {
            final Intent startingIntent = getIntent();
            final Bundle extras = startingIntent.getExtras();
            final Intent intent = new Intent(this, MainActivity.class);
            final String action = startingIntent.getAction();
            // For share, send-to and view intents, the main screen gets the original extras,
            // action and mailto address, plus read access to any shared URIs.
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                String emailAddress = "";
                // only parse scheme if its required
                final Uri data = startingIntent.getData();
                if (data != null) {
                    final String scheme = data.getScheme();
                    if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase("mailto")) {
                        // Takes everything after "mailto:" as the address, still encoded: compose
                        // decodes each field.
                        emailAddress = data.getEncodedSchemeSpecificPart();
                    }
                }
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // A mailto (VIEW or SENDTO) passes its address and fields on as the email extra.
                if (!TextUtils.isEmpty(emailAddress)
                        && (Intent.ACTION_VIEW.equals(startingIntent.getAction()) || Intent.ACTION_SENDTO.equals(startingIntent.getAction()))) {
                    intent.putExtra("android.intent.extra.EMAIL", emailAddress);
                }
                intent.setAction(startingIntent.getAction());
                // The read grant lets the main screen open content URIs from the sharing app.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // A non-empty "mid" marks a notification intent; only then are the message fields
            // copied. count defaults to 1 when absent.
            if (extras != null && copyExtraIfPresent(extras, intent, "mid")) {
                // notification containing message extras
                copyExtraIfPresent(extras, intent, "senderName");
                copyExtraIfPresent(extras, intent, "subject");
                copyExtraIfPresent(extras, intent, "body");
                copyExtraIfPresent(extras, intent, "folder");
                copyExtraIfPresent(extras, intent, "sn");
                int count = extras.getInt("count", 1);
                intent.putExtra("count", count);

                // A voice reply is forwarded only on the notification path.
                copyVoiceReply(intent, startingIntent);
            }

            intent.putExtra("first_load", firstLoad);
            // added, so a share's read grant (above) goes on with it
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (SecurityException e) {
                Toast.makeText(this, getString(R.string.error_share_uri), Toast.LENGTH_SHORT).show();
            }
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * The extras are merged first, then requestCode is set to 1, overwriting any value they
     * carried; the result returns to the first branch of onActivityResult.
     */
    private void startAccountChooserActivity(Bundle additionalExtras) {

        Logger2.debug("StartActivity", "calling startAccountChooserActivity");

        Intent intent = new Intent(this, AccountChooserActivity.class);

        if (additionalExtras != null) {
            intent.putExtras(additionalExtras);
        }

        // Set extra to start the correct activity when the login activity
        // finishes
        intent.putExtra("requestCode", 1);

        // The result is handled in onActivityResult under request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // App-event activation here is paired with deactivation in onPause.
        com.facebook.appevents.AppEventsLogger.activateApp(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    /**
     * Works only when wearable notifications are enabled. The voice text is read from the
     * RemoteInput results of the source intent and forwarded under the same key only when it is
     * non-empty.
     */
    private void copyVoiceReply(final Intent intent, final Intent source) {
        if (AppGlobals.getSession().getPreferences(AppGlobals.appContext).isEnableWearableNotifications()) {
            CharSequence replyContent = null;
            final Bundle remoteReply = RemoteInput.getResultsFromIntent(source);
            if (remoteReply != null && remoteReply.getCharSequence("extra_voice_reply") != null) {
                replyContent = remoteReply.getCharSequence("extra_voice_reply");
            }

            String content = "";
            if (replyContent != null) {
                content = replyContent.toString();
            }

            if (!TextUtils.isEmpty(content)) {
                intent.putExtra("extra_voice_reply", content);
            }
        }

    }

}
