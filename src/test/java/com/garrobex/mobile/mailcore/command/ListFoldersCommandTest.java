/*
 * Runs ListFoldersCommand for a signed-in account through the host's command queue, then reads the
 * folder table back as a map from internal name to "unread/total". One case checks the counts the
 * reply writes for the seeded folders. The other swaps in a token the server refuses and checks
 * that the failed run leaves the rows from the earlier run as they were.
 */
package com.garrobex.mobile.mailcore.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.FolderColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** One command's request to the stand-in server and its handler's parsing of the reply into the provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListFoldersCommandTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private Account account;

    @Before
    public void setUp() throws Exception {
        account = standIn.signIn("alice@example.com", "alice-pass");
    }

    /** internal name → {unread, total} of the account's folder rows. */
    private Map<String, String> folders() {
        // Both counts are read as ints and joined as text, so 11 unread of 13 gives "11/13". If
        // two rows shared an internal name, only the last one read would stay in the map.
        Map<String, String> out = new HashMap<>();
        try (Cursor c = standIn.context.getContentResolver().query(FolderColumns.contentUri,
                new String[] { "internal_name", "unread_Count", "total_Count" }, "aid=?", new String[] { "" + account.getAccountId() }, null)) {
            while (c.moveToNext()) out.put(c.getString(0), c.getInt(1) + "/" + c.getInt(2));
        }
        return out;
    }

    /**
     * Returns the {success, status, error code} triple once the result has been delivered on the
     * main looper.
     */
    private Object[] listFolders() {
        ListFoldersCommand cmd = new ListFoldersCommand(standIn.host, account);
        assertEquals(0, standIn.host.getCommandQueue().execute(cmd, false));
        return standIn.result(cmd);
    }

    @Test
    public void theFolderListReplyFillsTheFolderTable() {
        assertTrue((Boolean) listFolders()[0]);

        Map<String, String> folders = folders();
        assertEquals("11/13", folders.get("Inbox"));
        assertEquals("0/1", folders.get("/Travel"));
        assertEquals("0/0", folders.get("/Receipts"));
        assertEquals("1/1", folders.get("Spam"));
        assertTrue(folders.containsKey("Sent"));
        assertTrue(folders.containsKey("Drafts"));
    }

    @Test
    public void aRefusedTokenReportsAnAuthFailureAndKeepsTheFolders() {
        // The first run fills the table so the failed run has rows it could disturb.
        listFolders();
        Map<String, String> before = folders();

        account.setAccessToken("no-longer-valid");
        Object[] result = listFolders();

        assertFalse((Boolean) result[0]);
        // Status 2 and error code "401" are what the host records when the server refuses the
        // token.
        assertEquals(2, result[1]);
        assertEquals("401", result[2]);
        assertEquals(before, folders());
    }
}
