package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.nav.AccountsNavigationFragment;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An account in error, tapped in the settings list: the re-sign-in dialog signs it in again or,
 * with more than one account, removes it. The main screen's drawer and inbox rows offer the same sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ResignDialogTest {

    /**
     * A new AppStandIn per test method, so accounts added in one test are not seen by the next.
     */
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /** An account stored as LoginActivity.completeLogin stores one, outside a collection. */
    private Account add(String user, String password) throws Exception {
        Uri redirect = Uri.parse(standIn.postSignIn(user, password));
        ClientConfig config = new ClientConfig(redirect.getQueryParameter("token"), -1, null);
        config.setUser(user);
        config.setDisplayName(user);
        config.setEmail(user);
        // Adding through the account manager stores the account without a collection, which is how
        // removeTakesTheSecondAccountOffTheDeviceForGood gets two separate accounts.
        return standIn.session.getAccountManager().addAccount(standIn.app, config);
    }

    /**
     * Settings, with a tap on the account's row once the account is in error (after the screen's
     * own rights refresh has had its answer).
     */
    private SettingsActivity tapInSettings(Account account) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        long start = System.currentTimeMillis();
        // Waits more than 1000 ms of wall-clock time, polled through AppStandIn.await, before the
        // status is changed. This gives the screen's rights refresh time to be answered first, as
        // the Javadoc requires.
        AppStandIn.await(() -> System.currentTimeMillis() > start + 1000);
        account.setStatus(1);
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.account_list_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows carry the account id as an Integer tag, so the int is boxed before equals.
            // Every row with a matching tag is clicked, not just the first.
            if (Integer.valueOf(account.getAccountId()).equals(rows.getChildAt(i).getTag())) {
                rows.getChildAt(i).performClick();
            }
        }
        // Idles 200 ms so the work the row click posts has run and its dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return settings;
    }

    /** Dialog buttons report their clicks through the main looper. */
    private void click(Dialog dialog, int button) {
        // The screens may show either a framework or a support AlertDialog, and each type has its
        // own getButton. Any other dialog type fails the cast.
        Button b = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private Dialog shownDialog() {
        // Returns the most recently shown dialog. It throws if no dialog has been shown in this
        // test.
        return ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
    }

    @Test
    public void signInAgainOpensTheSignInPageForThatAccount() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");

        SettingsActivity settings = tapInSettings(alice);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);

        // Settings must have asked for LoginActivity with the relogin mode and the account's
        // address as extras, and must be finishing itself.
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("relogin", login.getStringExtra("LoginActivity.LOGIN_MODE"));
        assertEquals("alice@example.com", login.getStringExtra("requestEmailAddress"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void removeTakesTheSecondAccountOffTheDeviceForGood() throws Exception {
        add("alice@example.com", "alice-pass");
        Account bob = add("bob@example.com", "bob-pass");

        tapInSettings(bob);
        // Neutral opens the removal confirmation, which becomes the newest dialog, and its
        // positive button confirms it.
        click(shownDialog(), DialogInterface.BUTTON_NEUTRAL);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);

        assertNull(standIn.session.getAccountManager().getAccountByKey("bob@example.com"));
        assertEquals(1, standIn.session.getAccountManager().getAccountCount());
        // and it stays removed when the app starts again
        assertEquals(1, TestApp.restart().getAccountManager().getAccountCount());
    }

    @Test
    public void theDrawersAttentionIconOfTheAccountOffersTheSameSignIn() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        alice.setStatus(1); // in error
        // the handler of the icon on the account's row in the drawer
        ((AccountsNavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer)).onAccountActionRequested(alice, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("relogin", login.getStringExtra("LoginActivity.LOGIN_MODE"));
        assertEquals("alice@example.com", login.getStringExtra("requestEmailAddress"));
    }

    @Test
    public void aTouchOnAnInboxRowOfTheAccountInErrorOffersTheSignIn() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        // Rows must exist for the star to be touched, so the inbox is preloaded and the test waits
        // for more than one row view.
        standIn.preloadInbox(alice);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        AppStandIn.await(() -> list.getChildCount() > 1);
        alice.setStatus(1); // in error
        View star = null;
        // Takes the first row view that contains a star view. If no row has one, star stays null
        // and the touch fails.
        for (int i = 0; star == null && i < list.getChildCount(); i++)
            star = list.getChildAt(i).findViewById(R.id.message_item_star);
        // A bare ACTION_UP at (0, 0) is dispatched straight to the star. It is enough for the row
        // to show the fragment tagged "resignin".
        star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("resignin"));
    }

    @Test
    public void allAccountsInTheDrawerAsksNoFreshlySignedInAccountToSignInAgain() throws Exception {
        add("alice@example.com", "alice-pass");
        add("bob@example.com", "bob-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With two freshly added accounts, the drawer header reads "All accounts", and the
        // attention icon must be gone because neither account is in error.
        View drawer = main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView();
        assertEquals("All accounts", ((TextView) drawer.findViewById(R.id.account_header_description)).getText().toString());
        assertEquals(View.GONE, drawer.findViewById(R.id.nav_attention_icon).getVisibility());
    }
}
