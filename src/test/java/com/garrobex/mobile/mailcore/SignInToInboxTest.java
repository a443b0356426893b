/*
 * Checks sign-in, the inbox preload and later syncs against the local server that the StandIn rule
 * starts, by reading the provider's message table and comparing the set of Inbox subjects. Every
 * test signs in first, and each sync case preloads before it changes anything on the server, so
 * its expectation is the seeded set plus or minus that one change. Changes on the server go
 * through StandIn.rpcAs as another client would send them. The helpers block by running the main
 * looper until a callback result or a changed sync tag shows the work is done.
 */
package com.garrobex.mobile.mailcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.LazyLoaderHelper;
import com.garrobex.mobile.mailcore.account.SyncManager;
import com.garrobex.mobile.mailcore.credentials.LoginCallback;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AccountColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Sign-in against the stand-in server, then RightsAction, GetMessageList and SyncMessages fill the
 * provider with the account's seeded inbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInToInboxTest {
    /**
     * The subjects the preload should store for the signed-in account's Inbox. There are 13
     * entries, which matches the Inbox total of 13 that ListFoldersCommandTest reads from the
     * folder list.
     */
    private static final Set<String> SEEDED_INBOX = new HashSet<>(Arrays.asList("Lunch on Friday?", "Re: Lunch on Friday?",
            "Q3 report", "Photos from the hike", "Invitation: Project sync", "Weekly deals: 20% off hiking boots",
            "Reservation confirmed: Harborview Hotel Porto", "Your table at Casa Azul is booked",
            "Your tickets: Harbor Lights Orchestra, Summer Gala", "30% off rain jackets with code RAIN30",
            "Buy one latte, get one free: code LATTE2030", "Invitation: Quarterly planning", "Invitation: Design review"));

    /**
     * A new rule runs for each test. Its constructor resets the command queue, registers the
     * provider and starts the server on a free port, and after() stops the server.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Reads the subjects of the account's Inbox rows through the messageupdate path, which takes a
     * plain selection. The result is a set, so row order does not count and two rows with the same
     * subject count once.
     */
    private Set<String> inbox(Account account) {
        Set<String> subjects = new HashSet<>();
        try (Cursor c = standIn.context.getContentResolver().query(MessageColumns.updateUri, new String[] { "subject" },
                "aid=? AND folder_name='Inbox'", new String[] { "" + account.getAccountId() }, null)) {
            while (c.moveToNext()) subjects.add(c.getString(0));
        }
        return subjects;
    }

    /** SyncMessages as the sync manager queues it; returns once the account's sync tag has moved on. */
    private void sync(Account account) {
        // The tag is read before the sync starts so the wait can tell a finished sync from the
        // state before it. If the tag never changes, await throws after 60 seconds.
        String tag = account.getStoredTag();
        account.loadFolders(standIn.context); // as the message list screen does
        // The sync runs off the test thread and reports through the main looper, which await keeps
        // running.
        new SyncManager(standIn.host).startSync(account, true, false, false);
        StandIn.await(() -> !tag.equals(account.getStoredTag()));
    }

    /** GetMessageList, as the inbox preload sends it. */
    private void preloadInbox(Account account) {
        // A one-slot array lets the lambda record the outcome. A null slot means no callback has
        // come yet, and the wait below polls for that.
        Boolean[] listed = new Boolean[1];
        // The listener keeps only the ok flag of the reported result and ignores the code, tag and
        // value.
        new LazyLoaderHelper(standIn.host, (req, ok, code, tag, value) -> listed[0] = ok).preloadInbox(account, false);
        StandIn.await(() -> listed[0] != null);
        // A false ok fails here, before any provider content is compared.
        assertTrue(listed[0]);
    }

    @Test
    public void theSignedInAccountGetsItsSeededInboxIntoTheProvider() throws Exception {
        // signIn returns null if the callback gives no token or RightsAction reports failure, so
        // the asserts below check what a successful sign-in left behind.
        Account account = standIn.signIn("alice@example.com", "alice-pass");

        // the account made from the callback, stored, and given its mailbox token by RightsAction
        assertTrue((Boolean) standIn.host.results.get(standIn.rights)[0]);
        // The account's access token must equal the token in the rights-map entry for this
        // address, the same map that enterCollectionMode received.
        assertEquals(standIn.rights.getRightsMap().get("alice@example.com").token, account.getAccessToken());
        assertTrue(account.isStatusOk());
        // Reads the stored account row straight from the provider: there must be exactly one row,
        // holding the signed-in address with status 0.
        try (Cursor c = standIn.context.getContentResolver().query(AccountColumns.contentUri, new String[] { "email", "status" }, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("alice@example.com", c.getString(0));
            assertEquals(0, c.getInt(1));
        }

        preloadInbox(account);
        // The preload alone must bring in the whole seeded Inbox and nothing else.
        assertEquals(SEEDED_INBOX, inbox(account));

        // a message arrives, and SyncMessages brings it in
        standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\"Are you in?\",\"PlainBody\":\"hi\"}");
        // sync returns only after the stored tag has changed, so the read below sees what the sync
        // wrote.
        sync(account);
        // The expected set is the 13 seeded subjects plus the one just sent, 14 in all.
        Set<String> expected = new HashSet<>(SEEDED_INBOX);
        expected.add("Are you in?");
        assertEquals(expected, inbox(account));
    }

    @Test
    public void aMessagePurgedOnTheServerLeavesTheProviderAtTheNextSync() throws Exception {
        Account account = standIn.signIn("alice@example.com", "alice-pass");
        preloadInbox(account);
        String lid;
        // The lid is taken from the provider so the delete sent below names the same message the
        // client stored.
        try (Cursor c = standIn.context.getContentResolver().query(MessageColumns.updateUri, new String[] { "lid" },
                "subject='Photos from the hike'", null, null)) {
            assertTrue(c.moveToFirst());
            lid = c.getString(0);
        }

        // deleted twice on another device: to the Deleted folder, then for good
        standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"MessageAction\",\"messageAction\":\"delete\",\"uids\":[" + lid + "]}");
        // The lid is placed into the JSON uids array unquoted, so it must be the numeric text the
        // provider returned.
        standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"MessageAction\",\"messageAction\":\"delete\",\"uids\":[" + lid + "]}");
        sync(account);

        assertFalse(inbox(account).contains("Photos from the hike"));
        // The size check shows that only the one message went: 13 seeded minus 1 leaves 12.
        assertEquals(SEEDED_INBOX.size() - 1, inbox(account).size());
    }

    @Test
    public void aMessageOlderThanTheLoadedInboxIsLeftForItsPage() throws Exception {
        Account account = standIn.signIn("alice@example.com", "alice-pass");
        preloadInbox(account);

        // a month-old message moved into the Inbox on another device
        standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"MessageAction\",\"messageAction\":\"move\",\"destFolder\":\"Inbox\",\"folder\":\"Archive\",\"isAllSelected\":true}");
        // The move selects every message in Archive. The Inbox set afterwards is still exactly the
        // seeded one, so the sync added none of the moved messages.
        sync(account);

        assertEquals(SEEDED_INBOX, inbox(account));
    }

    @Test
    public void aWrongPasswordEndsInTheFailureCallback() throws Exception {
        // These arrays let the anonymous callback record which branch ran. The test needs failed
        // set to true and the token slot still null.
        boolean[] failed = new boolean[1];
        String[] token = new String[1];
        // The redirect after the wrong password goes straight to processCallbackUrl, and no
        // RightsAction follows as it does in signIn.
        standIn.credentials.processCallbackUrl(standIn.postSignIn("alice@example.com", "wrong"), new LoginCallback() {
            public void onLoginFailure(String errorCode, String errorMessage) {
                failed[0] = true;
            }

            public void onLoginSuccess(String t, String userName) {
                token[0] = t;
            }
        });
        assertTrue(failed[0]);
        assertNull(token[0]);
    }
}
