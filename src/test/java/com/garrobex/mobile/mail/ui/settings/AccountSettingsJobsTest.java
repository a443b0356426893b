/*
 * Drives SettingsAccountActivity for the signed-in alice account. One test edits the name and
 * description and checks them locally, on the server and after a restart. The other walks from
 * MainActivity through SettingsActivity to removing the only account. Activities are built by
 * hand, and each result is passed back with receiveResult in back-stack order: from the account
 * screen to Settings, then from Settings to MainActivity. The sign-in in setUp gives every test
 * the account.
 */
package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.signin.AccountChooserActivity;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The account's own settings screen (SettingsAccountActivity), as the settings list opens it for
 * a signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {

    @Rule
    public final AppStandIn standIn = new AppStandIn();
    /**
     * Signed in before each test; its account id selects the screen and the settings row.
     */
    private Account alice;

    @Before
    public void setUp() throws Exception {
        alice = standIn.signIn("alice@example.com", "alice-pass");
    }

    /**
     * The screen finds its account through the id in this extra, so the key must match the one the
     * activity reads.
     */
    private ActivityController<SettingsAccountActivity> open(Account account) {
        Intent intent = new Intent(standIn.app, SettingsAccountActivity.class)
                .putExtra("com.garrobex.mobile.mail.ui.settings.account_id", account.getAccountId());
        return Robolectric.buildActivity(SettingsAccountActivity.class, intent).setup();
    }

    @Test
    public void aNewNameAndDescriptionAreKeptAndSentToTheServer() throws Exception {
        SettingsAccountActivity activity = open(alice).get();
        ((EditText) activity.findViewById(R.id.account_name_edit)).setText("Alice W.");
        ((EditText) activity.findViewById(R.id.account_desc_edit)).setText("Work");
        // Leaving by back saves the edits; the local account is checked right away, while the
        // server update is polled for.
        activity.onBackPressed();

        assertEquals("Alice W.", alice.getDisplayName());
        assertEquals("Work", alice.getDescription());
        // GetSettings is polled until the new display name shows; a failed call ends the test as
        // an assertion error.
        AppStandIn.await(() -> {
            try {
                return standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"GetSettings\"}")
                        .contains("\"FromDisplayName\":\"Alice W.\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // a restarted app reads them back from the provider
        Account again = TestApp.restart().getAccountManager().findAccountById(alice.getAccountId());
        assertEquals("Alice W.", again.getDisplayName());
        assertEquals("Work", again.getDescription());
        // The earlier poll has already seen the server updated, so the description is checked only
        // once.
        assertTrue(standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"GetSettings\"}")
                .contains("\"AccountDescription\":\"Work\""));
    }

    /**
     * From the main screen: the drawer's settings button, the only account's row, Remove account
     * and its confirmation. Back on the main screen the account is gone and the app starts over
     * at the account chooser.
     */
    @Test
    public void removingTheOnlyAccountStartsTheAppOverAtTheAccountChooser() {
        TestApp.restart(); // the app as started with the account on the device
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings_button).performClick();
        // The request is kept so that Settings' result can later be delivered back to MainActivity
        // under the same intent.
        IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings.intent).setup().get();
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.account_list_container);
        // Rows are tagged with the account id as an Integer, so only alice's row is clicked.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Integer.valueOf(alice.getAccountId()).equals(rows.getChildAt(i).getTag()))
                rows.getChildAt(i).performClick();
        // Runs the main looper's posted work for 200 ms so the row's click can start the account
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        IntentForResult toAccount = shadowOf(settings).getNextStartedActivityForResult();
        SettingsAccountActivity account = Robolectric.buildActivity(SettingsAccountActivity.class, toAccount.intent).setup().get();
        account.findViewById(R.id.account_settings_remove_account_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the removal's posted steps run before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Results travel back in stack order: first the account screen's code and data to
        // Settings, then Settings' code and data to MainActivity.
        shadowOf(settings).receiveResult(toAccount.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        shadowOf(main).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        // With no account left, MainActivity must finish, and the StartActivity it starts must go
        // on to the account chooser.
        assertEquals(0, AppGlobals.getSession().getAccountManager().getAccountCount());
        assertTrue(main.isFinishing());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(AccountChooserActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
