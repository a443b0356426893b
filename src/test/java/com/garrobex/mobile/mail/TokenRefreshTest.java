package com.garrobex.mobile.mail;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.choose;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.open;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.MotionEvent;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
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

/**
 * With alice's access token expired, the next action in the reader has the sign-in service refresh
 * it first and then reaches the server; a refused refresh asks her to sign in again.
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
    public void aRefusedRefreshAsksForSignInAgain() {
        MessageContainerFragment reader = open(main, "Photos from the hike");
        standIn.account.setRefreshToken("revoked"); // one the sign-in service no longer takes
        expire();
        choose(reader, R.id.action_star);
        MailStandIn.await(() -> !standIn.account.isStatusOk());
        main.onBackPressed();
        TestApp.settle();
        // a touch on a row of her inbox, as ResignDialogTest does, brings up the re-sign-in dialog
        ListView list = main.findViewById(android.R.id.list);
        list.getChildAt(row(list, "Q3 report")).findViewById(R.id.message_item_star)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestApp.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("resignin"));
        assertEquals("0", standIn.server(hike, 13));
    }
}
