/*
 * Signs alice in, keeps one MainActivity, and opens SettingsActivity from it the way the drawer's
 * settings button does. addBob goes through Settings' add-account row, answers the chooser with a
 * result pointing at the sign-in page, and completes bob's sign-in in LoginActivity. The tests
 * then check that bob is stored, that the collection switch stays on repeat visits, that the
 * primary can be changed, and that leaving the collection works. Server state is read through
 * rights(), an RPC made as alice, and most changes are polled for because they reach the server
 * asynchronously.
 */
package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mailcore.account.Account;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Alice signed in with her accounts as a collection; Settings as the drawer's settings button
 * opens it: adding bob, the collection row, making bob the primary and leaving the collection.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();
    /**
     * Kept across helpers: each openSettings click and its started-for-result intent are read from
     * this activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ; // StartActivity's, already handled
    }

    private SettingsActivity openSettings() {
        main.findViewById(R.id.settings_button).performClick();
        // Reads the next started-for-result intent from main; setUp has emptied that queue
        // beforehand.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Settings' add-account row, the chooser's answer (the stand-in's provider) and bob's sign-in page. */
    private LoginActivity addBob() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.add_another_acct_layout).performClick();
        // Answers the chooser as if the provider had been picked: showLoginActivity is set and the
        // sign-in URL comes from the session's sync listener.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("showLoginActivity", true).putExtra("loginServiceUrl", standIn.session.getSyncListener().getSignInUrl(null)));
        IntentForResult toLogin = shadowOf(settings).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        // browse fills in bob's credentials on the login page; LoginActivity finishing marks the
        // sign-in as complete.
        assertTrue(AppStandIn.browse(login, "bob@example.com", "bob-pass"));
        AppStandIn.await(login::isFinishing);
        return login;
    }

    /** The collection's primary and members as alice's other client reads them. */
    private JSONObject rights() throws Exception {
        // The first entry of the list answer for type 1 holds the primary and the members' rights.
        return new JSONArray(standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"RightsAction\",\"rightsAction\":\"list\",\"type\":1}")).getJSONObject(0);
    }

    private static void settle() {
        // Polls until 1.5 s of wall-clock time has passed, so work queued meanwhile gets time to
        // finish.
        long until = System.currentTimeMillis() + 1500;
        AppStandIn.await(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void bobAddedWhileInACollectionIsStored() throws Exception {
        addBob();
        assertNotNull(standIn.session.getAccountManager().findAccountByKeyIgnoreCase("bob@example.com"));
        // A fresh session after a restart must also find bob, so the account was stored and not
        // only held in memory.
        assertNotNull(TestApp.restart().getAccountManager().findAccountByKeyIgnoreCase("bob@example.com"));
    }

    @Test
    public void theCollectionRowStaysOnTheSecondVisit() throws Exception {
        addBob();
        for (int visit = 0; visit < 2; visit++) {
            SettingsActivity settings = openSettings();
            assertEquals(View.VISIBLE, settings.findViewById(R.id.account_collection_sync_switch).getVisibility());
            // Waiting between visits lets the first visit's rights request come back before
            // Settings is opened again.
            settle(); // the collection's rights, asked for on each visit, come back
        }
    }

    /** The account's row in Settings tapped; what it starts for a result (null for none). */
    private static IntentForResult tap(SettingsActivity settings, Account account) {
        // Rows are found by the account id used as a tag; the 200 ms idle lets the click's posted
        // work start the next screen.
        settings.findViewById(R.id.account_list_container).findViewWithTag(account.getAccountId()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    @Test
    public void bobMadePrimaryFromHisSettingsReachesTheServerAndBothAccountsStayOk() throws Exception {
        addBob();
        SettingsActivity settings = openSettings();
        Account alice = standIn.session.getAccountManager().findAccountByKeyIgnoreCase("alice@example.com");
        Account bob = standIn.session.getAccountManager().findAccountByKeyIgnoreCase("bob@example.com");
        SettingsAccountActivity account = Robolectric.buildActivity(SettingsAccountActivity.class, tap(settings, bob).intent).setup().get();
        // The dialog is opened twice, cancelled first and confirmed second, so only the confirmed
        // one may change the primary.
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) { // cancelled once first
            account.findViewById(R.id.change_primary_text).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        }
        AppStandIn.await(() -> {
            try {
                return rights().getJSONObject("primary").getString("email").equals("bob@example.com");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        AppStandIn.await(() -> { // the swap done, his screen closes 500 ms later and Settings lists the accounts again
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return account.isFinishing();
        });
        // Hands the account screen's result back to Settings, which then lists the accounts again.
        AppStandIn.giveBack(account, settings);
        AppStandIn.await(() -> alice.isStatusOk() && bob.isStatusOk());
        // The intent started for alice's row must carry her own account id.
        IntentForResult aliceSettings = tap(settings, alice);
        assertNotNull("her row asks for sign-in again", aliceSettings);
        assertEquals(alice.getAccountId(), aliceSettings.intent.getIntExtra("com.garrobex.mobile.mail.ui.settings.account_id", -1));
    }

    @Test
    public void leavingTheCollectionFromSettingsReachesTheServer() throws Exception {
        addBob();
        assertEquals(2, rights().getJSONArray("rights").length()); // bob, added in Settings, is a member
        SettingsActivity settings = openSettings();
        ((CompoundButton) settings.findViewById(R.id.account_collection_sync_switch).findViewById(R.id.btn_toggle)).setChecked(false);
        AppStandIn.await(() -> {
            try {
                return rights().getJSONArray("rights").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        AppStandIn.await(settings::isFinishing);
    }
}
