package com.garrobex.mobile.mail.ui.nav;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.settings.SettingsActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.ui.signin.SyncInProgressActivity;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** bob, added after alice (from the first sync's intro, or from Settings), opens his inbox from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AddedAccountDrawerTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /** The chooser that the activity started, answered with the stand-in's provider, and bob's sign-in page posted. */
    private LoginActivity addBob(Activity from) throws Exception {
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("showLoginActivity", true).putExtra("loginServiceUrl", standIn.session.getSyncListener().getSignInUrl(null)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(AppStandIn.browse(login, "bob@example.com", "bob-pass"));
        AppStandIn.await(login::isFinishing);
        return login;
    }

    /** alice signs in from StartActivity, not as a collection; the first sync's intro that follows. */
    private SyncInProgressActivity signInAlice(StartActivity start) throws Exception {
        AppStandIn.giveBack(standIn.signIn(start, "alice@example.com", "alice-pass", false), start);
        return Robolectric.buildActivity(SyncInProgressActivity.class, shadowOf(start).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * bob's row in the drawer's account list tapped, once the folders the app asked for as it
     * listed him are in (a user looks a moment before tapping); then the list shows his inbox, not alice's.
     */
    private void openBob(MainActivity main) {
        Account bob = standIn.session.getAccountManager().findAccountByKeyIgnoreCase("bob@example.com");
        AppStandIn.await(() -> bob.getPrimaryFolder() != null);
        MailStandIn.chooseAccount(main, "bob@example.com");
        ListView list = main.findViewById(android.R.id.list);
        AppStandIn.await(() -> row(list, "Q3 report") >= 0 && row(list, "Photos from the hike") < 0);
    }

    @Test
    public void bobAddedFromTheIntroOpensFromTheDrawer() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        SyncInProgressActivity intro = signInAlice(start);
        intro.findViewById(R.id.fte_add_accounts_button).performClick(); // on the intro's last page
        AppStandIn.giveBack(intro, start);
        AppStandIn.giveBack(addBob(start), start);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        openBob(Robolectric.buildActivity(MainActivity.class, opened).setup().get());
    }

    @Test
    public void bobAddedFromSettingsOpensFromTheDrawer() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        SyncInProgressActivity intro = signInAlice(start);
        intro.findViewById(R.id.skip_button).performClick();
        AppStandIn.giveBack(intro, start);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        main.get().findViewById(R.id.settings_button).performClick();
        main.pause().stop(); // Settings covers the main screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.add_another_acct_layout).performClick();
        AppStandIn.giveBack(addBob(settings), settings);
        AppStandIn.giveBack(settings, main.get());
        main.restart().resume();
        openBob(main.get());
    }
}
