package com.garrobex.mobile.mail;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.choose;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.open;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.attachment.AttachmentManager;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mail.ui.settings.SettingsActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * With alice's access token expired, the next action in the reader has the sign-in service refresh
 * it first and then reaches the server, and a mail she opens downloads its photos once it is
 * renewed; a refused refresh, or a token the server refuses, asks her to sign in again. Her inbox
 * keeps its mail throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();
    private MainActivity main;
    private String hike;

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        hike = standIn.column("Photos from the hike", "lid");
    }

    /** Alice's token stored as the app stores one, with ten minutes left: the app takes it as expired. */
    private void expire() {
        standIn.account.updateToken(standIn.app, standIn.account.getAccessToken(), 600);
    }

    private int inboxRows() {
        try (Cursor c = standIn.app.getContentResolver().query(MessageColumns.updateUri, new String[] { "lid" },
                "aid=? AND folder_name='Inbox'", new String[] { "" + standIn.account.getAccountId() }, null)) {
            return c.getCount();
        }
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheActionReachesTheServer() {
        MessageContainerFragment reader = open(main, "Photos from the hike");
        int rows = inboxRows();
        String token = standIn.account.getAccessToken();
        expire();
        choose(reader, R.id.action_star);
        standIn.awaitServer(hike, 13, "1");
        assertNotEquals(token, standIn.account.getAccessToken()); // the sign-in service's new token, stored
        assertTrue(standIn.account.isTokenValid());
        assertEquals(rows, inboxRows());
    }

    @Test
    public void anExpiredTokenIsRenewedForTheAttachmentsOfAMailAndTheInboxStays() {
        int rows = inboxRows();
        String token = standIn.account.getAccessToken();
        expire();
        open(main, "Photos from the hike"); // its two photos download as it opens
        File hike = new File(AttachmentManager.getCacheDir(), "hike.png"), lake = new File(AttachmentManager.getCacheDir(), "lake.png");
        MailStandIn.await(() -> hike.length() > 0 && lake.length() > 0);
        assertNotEquals(token, standIn.account.getAccessToken());
        assertEquals(rows, inboxRows());
    }

    @Test
    public void aRefusedRefreshAsksForSignInAgain() {
        MessageContainerFragment reader = open(main, "Photos from the hike");
        standIn.account.setRefreshToken("revoked"); // one the sign-in service no longer takes
        expire();
        choose(reader, R.id.action_star);
        MailStandIn.await(() -> !standIn.account.isStatusOk());
        main.onBackPressed();
        assertSignInAsked();
        assertEquals("0", standIn.server(hike, 13));
    }

    /** A touch on a row of her inbox, as ResignDialogTest does, brings up the re-sign-in dialog. */
    private void assertSignInAsked() {
        TestApp.settle();
        ListView list = main.findViewById(android.R.id.list);
        list.getChildAt(row(list, "Q3 report")).findViewById(R.id.message_item_star)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestApp.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("resignin"));
    }

    /** Her sessions ended on the server; bob's pushed mail has the app sync her inbox, the server refuses her token. */
    private void endHerSessions() {
        AppStandIn.registerForPush(standIn.account); // the app registers her account on its push channel by itself
        standIn.server.endSessions("alice@example.com"); // as a password change elsewhere ends them
        AppStandIn.push(standIn.account, "9001", "Are you in?");
        MailStandIn.await(() -> !standIn.account.isStatusOk());
    }

    @Test
    public void aTokenTheServerRefusesAsksForSignInAgainAndHerMailStays() {
        int rows = inboxRows();
        endHerSessions();
        assertSignInAsked();
        assertEquals(rows, inboxRows());
    }

    /** Settings from the drawer's settings button, her row tapped there, and the re-sign-in dialog's sign-in: the page it opens. */
    private LoginActivity signInAgainFromSettings(int rows) {
        main.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(rows, inboxRows()); // opening Settings keeps her mail
        settings.findViewById(R.id.account_list_container).findViewWithTag(standIn.account.getAccountId()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the row acts 100 ms later
        ((android.app.AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("resignin")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent login = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("relogin", login.getStringExtra("LoginActivity.LOGIN_MODE"));
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        MailStandIn.await(() -> shadowOf((WebView) page.findViewById(R.id.signin_webview)).getLastLoadedUrl() != null);
        return page;
    }

    @Test
    public void signedInAgainFromSettingsHerMailStaysAndNewMailArrives() throws Exception {
        int rows = inboxRows();
        endHerSessions();
        LoginActivity login = signInAgainFromSettings(rows);
        AppStandIn.browse(login, "alice@example.com", "wrong"); // refused: the page says so and closes
        TestApp.settle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) refused.findViewById(android.R.id.message)).getText().toString().endsWith("\nWrong user name or password"));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertTrue(login.isFinishing());
        assertTrue(AppStandIn.browse(login = signInAgainFromSettings(rows), "alice@example.com", "alice-pass"));
        MailStandIn.await(login::isFinishing);
        MailStandIn.await(standIn.account::isStatusOk);
        assertEquals(rows, inboxRows());
        // bob's next mail, pushed, shows in her inbox
        standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\"Back at my desk\",\"PlainBody\":\"Hi.\"}");
        JSONArray inbox = standIn.rpc("{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}").getJSONArray("rows");
        for (int i = 0; i < inbox.length(); i++)
            if ("Back at my desk".equals(inbox.getJSONArray(i).getString(3)))
                AppStandIn.push(standIn.account, inbox.getJSONArray(i).getString(0), "Back at my desk");
        ListView list = main.findViewById(android.R.id.list);
        MailStandIn.await(() -> row(list, "Back at my desk") >= 0);
    }
}
