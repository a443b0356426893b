/*
 * Tests the mail ContentProvider directly through the app's ContentResolver, with no server or
 * command queue involved. Each test registers the provider under the authority from resources and
 * writes rows built by the message and folder helpers. The cases cover insert, query, update and
 * delete on both tables. They also check that inserting the same lid again in one account replaces
 * the row while another account's row with that lid stays. The last case checks that a batch
 * ending on an unknown path undoes the delete and insert that came before it.
 */
package com.garrobex.mobile.mailcore.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.mobile.mailcore.R;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.FolderColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The mail ContentProvider with DatabaseHelper's schema, reached through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProviderTest {
    private ContentResolver resolver;
    private String authority;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The authority comes from the string resource, so the provider is registered under the
        // same name its content URIs carry. The authority asserts below depend on this.
        authority = app.getString(R.string.mail_content_authority);
        // Android creates the manifest's providers when the process starts
        Robolectric.setupContentProvider(Provider.class, authority);
        resolver = app.getContentResolver();
    }

    /**
     * Builds an unseen Inbox row for one account. lid and aid together pick out the row, as the
     * replace case shows.
     */
    private static ContentValues message(int lid, int aid, String subject) {
        ContentValues v = new ContentValues();
        v.put("lid", lid);
        v.put("aid", aid);
        v.put("subject", subject);
        v.put("folder_name", "Inbox");
        v.put("seen", 0);
        return v;
    }

    /**
     * The internal and display names get the same text, and no total count is set.
     */
    private static ContentValues folder(int aid, String name, int unread) {
        ContentValues v = new ContentValues();
        v.put("aid", aid);
        v.put("internal_name", name);
        v.put("name", name);
        v.put("unread_Count", unread);
        return v;
    }

    /**
     * Selects all columns. A null selection counts the whole table.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertQueryUpdateAndDeleteMessagesAndFolders() {
        Uri folderUri = resolver.insert(FolderColumns.contentUri, folder(1, "Inbox", 1));
        Uri messageUri = resolver.insert(MessageColumns.contentUri, message(101, 1, "Hello"));
        // The returned URIs carry the registered authority, which shows both inserts went through
        // this provider.
        assertEquals(authority, messageUri.getAuthority());
        assertEquals(authority, folderUri.getAuthority());

        // the message path takes a whole statement; messageupdate and folder take a selection
        try (Cursor c = resolver.query(MessageColumns.contentUri, null,
                "SELECT m.subject, f.unread_Count FROM messages m JOIN folders f ON f.aid=m.aid AND f.internal_name=m.folder_name WHERE m.lid=?",
                new String[] { "101" }, null)) {
            // The join matches the folder on aid and folder name, so lid 101 in account 1 meets
            // the Inbox folder with 1 unread.
            assertTrue(c.moveToFirst());
            assertEquals("Hello", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        assertEquals(1, count(MessageColumns.updateUri, "lid=? AND aid=?", "101", "1"));

        ContentValues seen = new ContentValues();
        seen.put("seen", 1);
        // An update on the message content path takes a selection, even though a query on that
        // path takes a whole statement. Exactly one row matches lid 101 in account 1.
        assertEquals(1, resolver.update(MessageColumns.contentUri, seen, "lid=? AND aid=?", new String[] { "101", "1" }));
        ContentValues read = new ContentValues();
        read.put("unread_Count", 0);
        assertEquals(1, resolver.update(FolderColumns.contentUri, read, "aid=? AND internal_name=?", new String[] { "1", "Inbox" }));
        try (Cursor c = resolver.query(MessageColumns.updateUri, new String[] { "seen" }, "lid=?", new String[] { "101" }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        // Only the one folder's unread count was set to 0, so exactly one folder row matches.
        assertEquals(1, count(FolderColumns.contentUri, "unread_Count=0"));

        assertEquals(1, resolver.delete(MessageColumns.contentUri, "lid=? AND aid=?", new String[] { "101", "1" }));
        assertEquals(1, resolver.delete(FolderColumns.contentUri, "aid=?", new String[] { "1" }));
        // With both rows deleted, a null selection counts 0 on each table.
        assertEquals(0, count(MessageColumns.updateUri, null));
        assertEquals(0, count(FolderColumns.contentUri, null));
    }

    @Test
    public void storingAMessageAgainReplacesItsRowOnlyInTheSameAccount() {
        resolver.insert(MessageColumns.contentUri, message(101, 1, "first"));
        resolver.insert(MessageColumns.contentUri, message(101, 2, "other account"));
        resolver.insert(MessageColumns.contentUri, message(101, 1, "second"));

        // Three inserts leave two rows. lid 101 in account 2 stays, and the second insert for
        // account 1 replaces the first, so account 1's subject reads "second".
        assertEquals(2, count(MessageColumns.updateUri, "lid=101"));
        try (Cursor c = resolver.query(MessageColumns.updateUri, new String[] { "subject" }, "aid=1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("second", c.getString(0));
        }
    }

    @Test
    public void aBatchThatFailsPartWayChangesNothing() throws Exception {
        // The start state is one Inbox folder with 3 unread. The batch then deletes it, inserts
        // Sent, and finally names a path the provider does not serve.
        resolver.insert(FolderColumns.contentUri, folder(1, "Inbox", 3));
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newDelete(FolderColumns.contentUri).withSelection("aid=?", new String[] { "1" }).build());
        ops.add(ContentProviderOperation.newInsert(FolderColumns.contentUri).withValues(folder(1, "Sent", 0)).build());
        ops.add(ContentProviderOperation.newInsert(Uri.parse("content://" + authority + "/nosuchtable")).withValues(folder(1, "x", 0)).build());
        try {
            // The third operation makes applyBatch throw, and only UnsupportedOperationException
            // is caught.
            resolver.applyBatch(authority, ops);
            fail("an unknown path is refused");
        } catch (UnsupportedOperationException expected) {
            // the provider's answer for a path it doesn't serve
        }
        // Inbox is still present and Sent is absent, so the delete and insert were undone together
        // with the failing step.
        assertEquals(1, count(FolderColumns.contentUri, "internal_name='Inbox'"));
        assertFalse(count(FolderColumns.contentUri, "internal_name='Sent'") > 0);
    }
}
