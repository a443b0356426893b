/*
 * Checks the host's command queue on its offline path. A mark-read queued while the host reports
 * offline becomes a row in the sync-up table, and loadRequests replays it once the host is online
 * again. Each test signs in and loads the Inbox first, so the target message's lid and cid come
 * from the provider. The count of stored rows taken before the action is the baseline both tests
 * compare against. Replay results are found in the host's map by command id, not by the object the
 * test queued.
 */
package com.garrobex.mobile.mailcore.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;

import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.GetMessageListCommand;
import com.garrobex.mobile.mailcore.command.MarkMessageAsCommand;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SyncUpColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The offline command queue: an action taken offline is stored, and replayed once online. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestManagerTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private Account account;
    private RequestManager queue;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        account = standIn.signIn("alice@example.com", "alice-pass");
        queue = standIn.host.getCommandQueue();
        resolver = standIn.context.getContentResolver();
    }

    /**
     * Fails the test unless execute returns 0 and the command later reports success through the
     * host.
     */
    private void loadInbox() {
        GetMessageListCommand list = new GetMessageListCommand(standIn.host, "Inbox", account, 0L, 50, false, false, true, 0, null, null);
        assertEquals(0, queue.execute(list, false));
        assertTrue((Boolean) standIn.result(list)[0]);
    }

    /** {lid, seen, cid} of the account's message with this subject. */
    private String[] message(String subject) {
        // Every column is read as text, so seen comes back as "0" or "1". A subject with no row
        // fails the moveToFirst assert.
        try (Cursor c = resolver.query(MessageColumns.updateUri, new String[] { "lid", "seen", "cid" }, "aid=? AND subject=?",
                new String[] { "" + account.getAccountId(), subject }, null)) {
            assertTrue(c.moveToFirst());
            return new String[] { c.getString(0), c.getString(1), c.getString(2) };
        }
    }

    /**
     * Counts every row in the sync-up table for all accounts, which is why the tests compare with
     * a count taken earlier and not with zero.
     */
    private int storedActions() {
        try (Cursor c = resolver.query(SyncUpColumns.contentUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The result of the replayed command with this id, null until it has reported. */
    private Object[] replayed(int commandId) {
        // Scans every recorded result and returns the first one whose command has this id, in the
        // map's iteration order.
        for (BaseCommand c : standIn.host.results.keySet()) if (c.getCommandId() == commandId) return standIn.host.results.get(c);
        return null;
    }

    private void markReadOffline(String[] message) {
        // The host is switched offline before execute so the command is stored and not sent. It
        // stays offline until a test sets the flag back.
        standIn.host.online = false;
        // The selected message is built from the provider's lid, parsed to an int, and its cid.
        MarkMessageAsCommand read = new MarkMessageAsCommand(standIn.host, Collections.singletonList(
                new SelectedMessage(Integer.parseInt(message[0]), account.getAccountId(), "Inbox", false, message[2], false, false)),
                true, "Inbox", account, false);
        // execute still returns 0 when the command is only stored.
        assertEquals(0, queue.execute(read, false));
    }

    @Test
    public void aMarkReadTakenOfflineIsStoredAndReplayedOnceOnline() {
        loadInbox();
        String[] q3 = message("Q3 report");
        assertEquals("0", q3[1]);
        int before = storedActions();

        markReadOffline(q3);
        assertEquals(before + 1, storedActions());

        standIn.host.online = true;
        // loadRequests reads the stored rows back and queues them. A successful result under id 10
        // shows the replay ran, and the count falling back to the baseline shows its row was
        // removed.
        queue.loadRequests(standIn.context);
        StandIn.await(() -> replayed(10) != null);
        assertTrue((Boolean) replayed(10)[0]);
        assertEquals(before, storedActions());

        // Reloading the Inbox brings the server's seen flag back into the provider as "1".
        loadInbox();
        assertEquals("1", message("Q3 report")[1]);
    }

    @Test
    public void aReplayRefusedForItsTokenStaysStored() {
        loadInbox();
        String[] q3 = message("Q3 report");
        int before = storedActions();
        markReadOffline(q3);

        // The token is changed after the action was stored, so the replay carries a token the
        // server refuses. The result shows error code "401" and the row stays, leaving the count
        // at baseline plus one.
        account.setAccessToken("no-longer-valid");
        standIn.host.online = true;
        queue.loadRequests(standIn.context);
        StandIn.await(() -> replayed(10) != null);

        assertEquals("401", replayed(10)[2]);
        assertEquals(before + 1, storedActions());
    }
}
