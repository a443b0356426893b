/*
 * Tests sign-out from Settings end to end on Robolectric. It registers the signed-in app for push,
 * opens Settings through MainActivity's settings button and confirms the sign-out dialog. It then
 * checks that the account manager is empty, that the server's push tag for the device has changed,
 * and that the app falls back through StartActivity to AccountChooserActivity. The tagFor helper
 * reads the server's current tag by registering the same device again through the rule's RPC call.
 */
package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.signin.AccountChooserActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Sign out from Settings, as the drawer's settings button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    /**
     * The SignedInApp rule provides the session, the signed-in account, the RPC helper in standIn,
     * and launch(), which starts MainActivity.
     */
    @Rule
    public final SignedInApp app = new SignedInApp();

    /** The push tag the server gives the device when alice's other client registers it: the one it holds, else a new one. */
    private String tagFor(String device) {
        // The RPC reply is a JSON array, and the tag is read from its first element; any failure
        // of the call or the parse becomes an AssertionError, so the test fails at this point.
        try {
            return new JSONArray(app.standIn.rpcAs("alice@example.com", "alice-pass",
                    "{\"action\":\"RegisterDevice\",\"id\":\"" + device + "\"}")).getJSONObject(0).getString("tag");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void signOutAsksThenClearsTheAccountsUnregistersTheDeviceAndShowsTheWelcomeScreen() throws Exception {
        // The push registration comes first, so the channel id and the account's stored tag exist
        // as a baseline; the equality check below proves the server holds that same tag before
        // sign-out.
        app.registerForPush();
        String device = app.session.getPushManager().getChannelId(), tag = app.account.getPushTag();
        assertEquals(tag, tagFor(device));
        MainActivity main = app.launch();

        main.findViewById(R.id.settings_button).performClick();
        // The settings button starts Settings for a result, so the test builds that activity
        // itself from the captured intent.
        IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings.intent).setup().get();
        settings.findViewById(R.id.sign_out_button).performClick();
        // Advancing the main looper by 200 ms runs work posted within that delay, so the
        // confirmation dialog is up before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, so the sign-out has started before the
        // result goes back to main.
        shadowOf(Looper.getMainLooper()).idle();
        // Settings was built outside main, so its finish is handed to main explicitly before
        // main's state is checked.
        AppStandIn.giveBack(settings, main);

        assertEquals(0, app.session.getAccountManager().getAccountCount());
        // Unregistration finishes asynchronously, so the test polls until a fresh registration
        // returns a different tag, which shows the old one was dropped.
        AppStandIn.await(() -> !tag.equals(tagFor(device)));
        assertTrue(main.isFinishing());
        // main's next started activity is StartActivity; with no accounts left, it must send the
        // user on to AccountChooserActivity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(AccountChooserActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
