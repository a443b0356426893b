package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The account's own settings screen (SettingsAccountActivity), as the settings list opens it for
 * a signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {

    private AppStandIn standIn;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        TestApp.session();
        standIn = new AppStandIn();
        standIn.signIn("alice@example.com", "alice-pass");
        alice = standIn.session.getAccountManager().getPrimaryAccount();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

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
        activity.onBackPressed();

        assertEquals("Alice W.", alice.getDisplayName());
        assertEquals("Work", alice.getDescription());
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
        assertTrue(standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"GetSettings\"}")
                .contains("\"AccountDescription\":\"Work\""));
    }
}
