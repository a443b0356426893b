package com.garrobex.mobile.mail.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.util.Pair;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.MainApplication;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mailcore.SessionManager;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The session comes up from the application class alone, and a message action through it reaches
 * the provider and, through the command queue, the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Test
    public void theApplicationClassBuildsTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        DataModel session = TestApp.session();
        assertNotNull(session);
        assertSame(app, AppGlobals.appContext);
        assertSame(app, session.getContext());
        assertNotNull(session.getAccountManager());
        assertSame(session, session.getMailProvider());
        // The private handler field is read by reflection to confirm the singleton forwards to
        // this session; the test depends on that field's name.
        Field handler = SessionManager.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertSame(session, handler.get(SessionManager.getInstance()));
    }

    /** {lid, gid, cid, seen, flagged} of the account's message with this subject. */
    private String[] message(Account account, String subject) {
        // The projection's column order fixes the indices of the returned array; when several rows
        // match, only the first is read.
        try (Cursor c = standIn.app.getContentResolver().query(MessageColumns.updateUri,
                new String[] { "lid", "gid", "cid", "seen", "flagged" }, "aid=? AND subject=?",
                new String[] { "" + account.getAccountId(), subject }, null)) {
            assertTrue(c.moveToFirst());
            return new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) };
        }
    }

    /** The subjects of alice's Inbox messages that the server finds for this query, asked as another client would. */
    private String serverFinds(String query) throws Exception {
        // The server's reply is an array whose first element holds the rows; each row is an array
        // with the subject at index 3.
        JSONArray rows = new JSONArray(standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\",\"filters\":[{\"query\":\"" + query + "\"}]}"))
                .getJSONObject(0).getJSONArray("rows");
        StringBuilder subjects = new StringBuilder();
        for (int i = 0; i < rows.length(); i++)
            subjects.append(rows.getJSONArray(i).getString(3)).append('\n');
        // Subjects are newline-joined and callers test them with contains, which also matches any
        // subject that includes the searched one.
        return subjects.toString();
    }

    @Test
    public void markReadAndUnstarThroughTheSessionReachTheProviderAndTheServer() throws Exception {
        // signed in, with the inbox the sign-in's preload brings
        Account account = standIn.signIn("alice@example.com", "alice-pass");
        DataModel session = standIn.session;

        String[] q3 = message(account, "Q3 report");
        assertEquals("0", q3[3]);
        assertTrue(!serverFinds("is:read").contains("Q3 report"));

        // read, as the notification's action does it
        session.markMessageRead(account.getAccountId(), Integer.parseInt(q3[0]), q3[2], "Inbox", true);
        // The provider row is read back with no wait, so the session must update it before
        // markMessageRead returns; only the server side needs polling.
        assertEquals("1", message(account, "Q3 report")[3]);
        // The poll wraps checked exceptions in AssertionError because a BooleanSupplier cannot
        // throw them.
        AppStandIn.await(() -> {
            try {
                return serverFinds("is:read").contains("Q3 report");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // the seeded star taken off, as the list's star does it
        assertEquals("1", q3[4]);
        assertTrue(serverFinds("is:flagged").contains("Q3 report"));
        // The selection is keyed by the message's lid and account id.
        HashMap<Pair<Integer, Integer>, SelectedMessage> selected = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
        selected.put(new Pair<Integer, Integer>(Integer.parseInt(q3[0]), account.getAccountId()),
                new SelectedMessage(Integer.parseInt(q3[0]), Integer.parseInt(q3[1]), account.getAccountId(), "Inbox", true, q3[2], false, false));
        // A one-element array lets the callback lambda set a flag the test can poll.
        boolean[] done = new boolean[1];
        session.starMessages(selected, false, false, false, 1, 0, () -> done[0] = true, account.getEmail(), null, null, null);
        AppStandIn.await(() -> done[0]);
        assertEquals("0", message(account, "Q3 report")[4]);
        // The server is queried without polling, so the test expects the unstar to have reached it
        // by the time the callback ran.
        assertTrue(!serverFinds("is:flagged").contains("Q3 report"));
    }
}
