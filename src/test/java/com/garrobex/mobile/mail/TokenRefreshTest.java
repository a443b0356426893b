package com.garrobex.mobile.mail;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.choose;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.open;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.attachment.AttachmentManager;
import com.garrobex.mobile.mail.notifications.UAReceiver;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void aTokenTheServerRefusesAsksForSignInAgainAndHerMailStays() {
        int rows = inboxRows();
        // the app registers her account on its push channel by itself, as SignedInApp.registerForPush waits for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        MailStandIn.await(() -> !TextUtils.isEmpty(standIn.account.getGuid()));
        standIn.server.endSessions("alice@example.com"); // as a password change elsewhere ends them
        // bob's mail is pushed; the app syncs her inbox, and the server refuses her token
        standIn.app.sendBroadcast(new Intent("com.urbanairship.push.RECEIVED").setClass(standIn.app, UAReceiver.class)
                .putExtra("mid", "9001").putExtra("senderName", "Bob Baker").putExtra("subject", "Are you in?")
                .putExtra("body", "Lunch at 12:30").putExtra("folder", "Inbox").putExtra("sn", standIn.account.getGuid()));
        MailStandIn.await(() -> !standIn.account.isStatusOk());
        assertSignInAsked();
        assertEquals(rows, inboxRows());
    }
}
