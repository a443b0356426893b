/*
 * Static helpers that read and write the mail cache through the Android ContentResolver, using
 * MailProviderContract URIs for messages, folders, addresses, assets, cards, low-watermark filters
 * and accounts. Most reads open a Cursor, copy rows into value objects (EmailAddress,
 * SelectedMessage, Capabilities, MailFolder, Account) or scalars, and close it before returning;
 * the two pending-message getters instead hand the open cursor to the caller. Writes either go
 * straight through insert, update or delete, or are collected as ContentProviderOperation lists
 * and sent in one applyBatch call on MailProviderContract.authority. Several methods widen a
 * selection to every message that shares a gid (group) or cid (conversation) within one account
 * (aid). The class keeps no state between calls, and only the three primary-account methods are
 * synchronized on the class.
 */
package com.garrobex.mobile.mailcore.cache;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.DraftManager;
import com.garrobex.mobile.mailcore.account.ErrorReporter;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Has no fields and only static methods, so callers never create an instance; each method opens
 * its own cursors or operations and leaves no shared state.
 */
public class QueryHelper {

    /**
     * get recent Recipients ( sorted by date DESC)
     *
     * @param ctx
     *        Context
     * @param max_number
     *        Int
     * @param ignoreDuplicates
     *        boolean
     * @return List of Recipient
     */
    public static List<EmailAddress> getRecentRecipients(Context ctx, int max_number, boolean ignoreDuplicates) {
        // The result keeps the query order, newest date first; with ignoreDuplicates the newest
        // occurrence of each address wins, because older rows with the same address arrive later
        // and are rejected.
        List<EmailAddress> returnedlist = new ArrayList<EmailAddress>();
        HashMap<String, EmailAddress> compareList = new HashMap<String, EmailAddress>();
        // The LIMIT is appended to the sort-order string, so max_number caps the rows read before
        // duplicates are dropped: with max_number 10 and three repeated addresses among those
        // rows, at most 7 entries come back.
        Cursor cursor = ctx.getContentResolver().query(MailProviderContract.AddressColumns.contentUri, MailProviderContract.AddressColumns.projection, null, null, "date DESC LIMIT " + max_number);
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                do {
                    String display_name = cursor.getString(cursor.getColumnIndex("to_name"));
                    String to = cursor.getString(cursor.getColumnIndex("to_email"));
                    // Rows with a null or empty to_email are skipped; an address passes when
                    // duplicates are allowed or when its lower-cased form has not been recorded
                    // yet.
                    if (!TextUtils.isEmpty(to) && (!ignoreDuplicates || (ignoreDuplicates && (compareList.get(to.toLowerCase()) == null)))) {
                        EmailAddress r = new EmailAddress(display_name, to);
                        returnedlist.add(r);
                        if (ignoreDuplicates) {
                            // Recording happens only in de-duplicating mode, so the map stays
                            // empty otherwise.
                            compareList.put(to.toLowerCase(), r);
                        }
                    }
                } while (cursor.moveToNext());
            }

            // A null cursor leaves the list empty; a non-null one is closed whether or not it had
            // rows.
            cursor.close();
        }
        compareList.clear();
        return returnedlist;
    }

    /*
     *
     * get all messages having same CID
     */
    public static void appendMessagesByCid(Context ctx, List<SelectedMessage> selected, List<SelectedMessage> returned) {
        // One statement serves every iteration; the first placeholder takes the selected message's
        // cid and the second, Messages.aid, is bound to the value of getGroupId(), with rows
        // newest first.
        String selectionStatement =
            "SELECT " + MailProviderContract.MessageColumns.folderJoinSelect + " FROM messages where messages.cid=? AND Messages.aid=? order by messages.date desc";

        // Each input message runs its own query and appends to returned, so an input whose
        // conversation has N rows contributes N entries; two inputs with the same cid therefore
        // add the same rows twice.
        for (SelectedMessage selectedMessage : selected) {
            Logger2.debug("DATAMODEL-QueryHelper", "getMessageListByCid " + selectedMessage.getCid());
            Cursor curs =
                ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, MailProviderContract.MessageColumns.bodyUpdateProjection, selectionStatement,
                    new String[] { selectedMessage.getCid(), "" + selectedMessage.getGroupId() }, null);
            if (curs != null && (curs.getCount() > 0) && curs.moveToFirst()) {

                do {
                    int lid = curs.getInt(curs.getColumnIndex("lid"));
                    int aid = curs.getInt(curs.getColumnIndex("aid"));
                    int gid = curs.getInt(curs.getColumnIndex("gid"));
                    String folderName = curs.getString(curs.getColumnIndex("folder_name"));
                    boolean seen = (curs.getInt(curs.getColumnIndex("seen"))) > 0;
                    boolean isFromMe = (curs.getInt(curs.getColumnIndex("from_me"))) > 0;
                    boolean isDraft = (curs.getInt(curs.getColumnIndex("draft"))) > 0;
                    // The new entry carries the caller's cid rather than reading it from the row,
                    // so every expanded message reports the conversation it was looked up by.
                    SelectedMessage m = new SelectedMessage(lid, aid, gid, folderName, seen, selectedMessage.getCid(), isFromMe, isDraft);
                    returned.add(m);
                } while (curs.moveToNext());
            } else {
                // When the query finds no row or the cursor is null, the input message itself is
                // passed through, so no selected message disappears from the output.
                returned.add(selectedMessage);
            }

            // Closed once per input, after its rows are copied, so only one cursor is open at a
            // time.
            if (curs != null) {
                curs.close();
            }
        }

    }

    /**
     * get all messages by CID within specific folder
     *
     * @param ctx
     *        Context
     * @param thread
     *        List. filter messages in a sub-text
     * @param folder
     * @param returned
     *        List. return list of messages
     */
    public static void appendMessagesByCidInFolder(Context ctx, List<SelectedMessage> thread, String folder, List<SelectedMessage> returned) {

        // Same as the cid expansion above with an added folder_name filter; the third placeholder
        // is bound to the folder argument on every iteration, so only the thread's messages in
        // that folder are returned.
        String selectionStatement =
            "SELECT " + MailProviderContract.MessageColumns.folderJoinSelect
                + " FROM messages where messages.cid=? AND Messages.aid=? and Messages.folder_name=? order by messages.date desc";

        // Each thread entry is queried separately and its rows are appended in date-descending
        // order to the caller's list.
        for (SelectedMessage selectedMessage : thread) {
            Cursor curs =
                ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, MailProviderContract.MessageColumns.bodyUpdateProjection, selectionStatement,
                    new String[] { selectedMessage.getCid(), "" + selectedMessage.getGroupId(), folder }, null);
            if (curs != null && (curs.getCount() > 0) && curs.moveToFirst()) {

                do {
                    int lid = curs.getInt(curs.getColumnIndex("lid"));
                    int aid = curs.getInt(curs.getColumnIndex("aid"));
                    int gid = curs.getInt(curs.getColumnIndex("gid"));
                    String folderName = curs.getString(curs.getColumnIndex("folder_name"));
                    boolean seen = (curs.getInt(curs.getColumnIndex("seen"))) > 0;
                    boolean isFromMe = (curs.getInt(curs.getColumnIndex("from_me"))) > 0;
                    boolean isDraft = (curs.getInt(curs.getColumnIndex("draft"))) > 0;
                    SelectedMessage m = new SelectedMessage(lid, aid, gid, folderName, seen, selectedMessage.getCid(), isFromMe, isDraft);
                    returned.add(m);
                } while (curs.moveToNext());
            } else {
                // An entry with no match in the folder is kept as given, so the output is never
                // shorter than the input thread.
                returned.add(selectedMessage);
            }

            if (curs != null) {
                curs.close();
            }
        }

    }

    /*
     *
     * append visible messages by Cid
     */
    public static void appendVisibleMessagesByCid(Context ctx, List<SelectedMessage> selected, List<SelectedMessage> returned) {

        // A null or empty selection adds nothing to returned and runs no query.
        if (selected != null && selected.size() > 0) {

            String selectionStatement =
                "SELECT " + MailProviderContract.MessageColumns.folderJoinSelect + " FROM messages where Messages.cid=? AND Messages.aid=? order by messages.date desc";

            // Each input takes one of three paths: empty cid and cid starting with '-' pass
            // through unchanged, any other cid is expanded from the database.
            for (SelectedMessage selectedMessage : selected) {

                // 1. No CID - no thread
                if (!TextUtils.isEmpty(selectedMessage.getCid())) {

                    // 2. - Search result message
                    if (selectedMessage.getCid().charAt(0) != '-') {

                        // Rows come back newest first for the conversation, bound the same way as
                        // in appendMessagesByCid.
                        Cursor cursor =
                            ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, MailProviderContract.MessageColumns.bodyUpdateProjection,
                                selectionStatement, new String[] { selectedMessage.getCid(), "" + selectedMessage.getGroupId() }, null);
                        if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {

                            do {
                                int lid = cursor.getInt(cursor.getColumnIndex("lid"));
                                int aid = cursor.getInt(cursor.getColumnIndex("aid"));
                                int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                                String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                                boolean isFromMe = (cursor.getInt(cursor.getColumnIndex("from_me"))) > 0;
                                boolean isDraft = (cursor.getInt(cursor.getColumnIndex("draft"))) > 0;
                                // Exact, case-sensitive match on the folder name "Sent": a from_me
                                // row in "Sent" is dropped, a from_me row in "Inbox" is kept, and
                                // a draft is dropped from any folder.
                                boolean isElementInSpecialFolder = folderName.equals("Sent");
                                // Unlike the other append methods there is no fallback here, so a
                                // conversation whose rows are all sent or draft contributes
                                // nothing, not even the input message.
                                if (!(isFromMe && isElementInSpecialFolder) && !isDraft) {
                                    // seen is read only for rows that survive the filter, since
                                    // skipped rows never build a SelectedMessage.
                                    boolean seen = (cursor.getInt(cursor.getColumnIndex("seen"))) > 0;
                                    SelectedMessage m = new SelectedMessage(lid, aid, gid, folderName, seen, selectedMessage.getCid(), isFromMe, isDraft);
                                    returned.add(m);
                                }

                            } while (cursor.moveToNext());
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        // cids beginning with '-' are not looked up; the selected message is
                        // forwarded unchanged.
                        returned.add(selectedMessage);
                    }
                } else {
                    // Messages with no cid have nothing to expand and are forwarded unchanged.
                    returned.add(selectedMessage);
                }
            }
        }

    }

    /**
     * Get pending draft messages with a pending status greater than the given one
     *
     * @param ctx
     *        Context
     */
    public static Cursor getPendingMessages(Context ctx, int minPending) {
        // Returns the open cursor, or null from the resolver, without moving it; the caller must
        // move to the first row and close it.
        Cursor cursor = null;
        // The join keeps only messages linked to FolderMessages.lid 0, and the test is strictly
        // greater: minPending 1 returns rows whose is_pending is 2 or more, newest first.
        String cursorqueryStatement =
            "SELECT body,is_pending,messages.aid,messages.lid,messages._id FROM messages inner join FolderMessages on messages._id=FolderMessages.mid where FolderMessages.lid=0 AND messages.is_pending > "
                + minPending + " order by messages.date desc";
        // A complete SELECT is passed in the selection slot, with bodyProjection alongside it; the
        // selected columns are body, is_pending, aid, lid and _id.
        cursor = ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, MailProviderContract.MessageColumns.bodyProjection, cursorqueryStatement, null, null);

        return cursor;
    }

    /**
     * get Pending messages with the exact pending status
     *
     * @param ctx
     *        Context
     */
    public static Cursor getPendingMessagesExact(Context ctx, int requestedPendingStatus) {
        // Returns the cursor unread and unclosed; closing it is the caller's job.
        Cursor cursor = null;
        // Equality on is_pending instead of greater-than, and _id is not among the selected
        // columns, so callers of this variant cannot read the row id from the cursor.
        String cursorqueryStatement =
            "SELECT body,is_pending,messages.aid,messages.lid FROM messages inner join FolderMessages on messages._id=FolderMessages.mid where FolderMessages.lid=0 AND messages.is_pending = "
                + requestedPendingStatus + " order by messages.date desc";
        cursor = ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, MailProviderContract.MessageColumns.bodyProjection, cursorqueryStatement, null, null);

        return cursor;
    }

    /**
     * Get pending status
     *
     * @param ctx
     *        Context
     * @param accountId
     *        int
     * @param lid
     *        int
     * @return The pending status
     */
    public static int getPendingStatus(Context ctx, int accountId, int lid) {
        Cursor cursor = null;
        // Stays at DraftManager.STATE_INVALID when no row matches or the cursor is null, so
        // callers can tell a missing message from a real status.
        int pending = DraftManager.STATE_INVALID;
        try {

            String selectStatement = "aid=? AND lid=?";

            // Plain where clause on updateUri, account first then lid; if several rows match, only
            // the first is read.
            cursor =
                ctx.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, MailProviderContract.MessageColumns.pendingProjection, selectStatement,
                    new String[] { "" + accountId, "" + lid }, null);
            if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                pending = cursor.getInt(cursor.getColumnIndex("is_pending"));
            } else {
                // Not finding the message is only logged; the invalid state is still returned.
                Logger2.warn("DATAMODEL-QueryHelper", "getPendingStatus: Message not found = " + lid);
            }

        } finally {
            // The finally block closes the cursor even when a read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return pending;
    }

    /**
     * Get upload status
     *
     * @param ctx
     *        Context
     * @param accountId
     *        int
     * @param lid
     *        int
     * @return The upload state, -1 if the message is not found
     */
    public static int getUploadState(Context ctx, int accountId, int lid) {
        Cursor cursor = null;
        // -1 marks a message that was not found or a null cursor.
        int status = -1;
        try {

            String selectStatement = "aid=? AND lid=?";

            // Reads draft_upload_state through draftUploadProjection with the same aid-and-lid
            // match as getPendingStatus.
            cursor =
                ctx.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, MailProviderContract.MessageColumns.draftUploadProjection, selectStatement,
                    new String[] { "" + accountId, "" + lid }, null);
            if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex("draft_upload_state"));
            } else {
                Logger2.warn("DATAMODEL-QueryHelper", "getUploadState: Message not found = " + lid);
            }

        } finally {
            // Closed in finally so an exception while reading does not leave the cursor open.
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * get Message body by LID
     *
     * @param resolver
     *        ContentResolver
     * @param accountId
     *        int
     * @param lid
     *        int
     * @return body
     */
    public static String getMessageBody(ContentResolver resolver, int accountId, int lid) {
        // Starts as an empty string, which is what comes back when the cursor is null or no row
        // matches.
        String body = "";

        // Matches on aid and lid through updateUri; only the first matching row's body column is
        // read.
        Cursor cursor =
            resolver.query(MailProviderContract.MessageColumns.updateUri, MailProviderContract.MessageColumns.bodyProjection, "aid=? AND lid=?", new String[] { accountId + "", lid + "" },
                null);
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                body = cursor.getString(cursor.getColumnIndex("body"));
            }

            cursor.close();
        }

        return body;
    }

    /**
     * Get Flags from DB
     *
     * @param ctx
     *        Context
     * @param msgid
     *        int. the unique lid
     * @param accountId
     *        int
     *
     */
    public static Capabilities getMessageFlags(Context ctx, int msgid, int accountId) {
        // Returned unchanged from its constructor when no row matches, so every flag then keeps
        // its default.
        Capabilities capabilities = new Capabilities();
        // The arguments are ordered lid then aid here, matching the selection text "lid=? AND
        // aid=?".
        Cursor curs =
            ctx.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, MailProviderContract.MessageColumns.bodyUpdateProjection, "lid=? AND aid=?",
                new String[] { String.valueOf(msgid), String.valueOf(accountId) }, null);
        // moveToFirst alone guards the read; it returns false for an empty cursor, so no getCount
        // check is needed.
        if (curs != null && curs.moveToFirst()) {

            // Each flag is stored as an integer and any value above zero counts as set, so 1 and 2
            // both give true.
            capabilities.seen = curs.getInt(curs.getColumnIndex("seen")) > 0;
            capabilities.draft = curs.getInt(curs.getColumnIndex("draft")) > 0;
            capabilities.answered = curs.getInt(curs.getColumnIndex("answered")) > 0;
            capabilities.deleted = curs.getInt(curs.getColumnIndex("deleted")) > 0;
            capabilities.flagged = curs.getInt(curs.getColumnIndex("flagged")) > 0;
            capabilities.goodMail = curs.getInt(curs.getColumnIndex("goodmail")) > 0;
            capabilities.showImages = curs.getInt(curs.getColumnIndex("show_images")) > 0;
            capabilities.enableLinks = curs.getInt(curs.getColumnIndex("enable_links")) > 0;
            capabilities.hasEmbeddedImages = curs.getInt(curs.getColumnIndex("hasEmbededImages")) > 0;
            capabilities.fromMe = curs.getInt(curs.getColumnIndex("from_me")) > 0;
        }

        if (curs != null) {
            curs.close();
        }
        return capabilities;
    }

    /**
     * Get the RowID of the message in the message DB
     *
     * @param ctx
     *        Context
     * @param lid
     *        int
     * @param aid
     *        int
     * @return the Row if
     */
    public static int getMessageRowId(Context ctx, int lid, int aid) {
        // -1 signals that the message is not cached or the cursor is null.
        int returned = -1;
        String selectStatement = "aid=? and lid=?";
        Cursor cursor =
            ctx.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, MailProviderContract.MessageColumns.idLidProjection, selectStatement,
                new String[] { "" + aid, "" + lid }, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Reads the provider's _id column, the key other tables use to point at this
                    // message, such as FolderMessages.mid in the joins above.
                    returned = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returned;

    }

    /**
     * Check if the given message saved in DB
     *
     * @param ctx
     *        Context
     * @param lid
     *        int
     * @param aid
     *        int
     *
     * @return boolean
     */
    public static boolean hasMessage(Context ctx, int lid, int aid) {
        // Only the row count is used; no column is read.
        boolean returned = false;
        String selectStatement = "aid=? and lid=?";
        Cursor cursor =
            ctx.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, MailProviderContract.MessageColumns.idLidProjection, selectStatement,
                new String[] { "" + aid, "" + lid }, null);
        try {
            if (cursor != null) {
                returned = cursor.getCount() > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returned;
    }

    /**
     * Count none-search messages only
     *
     * @param context
     *        Context
     * @param aid
     *        int
     *
     * @return returned
     */
    public static int countNonSearchMessages(Context context, int aid) {
        // aid is concatenated into the selection and is_search_msg=0 leaves out rows marked as
        // search results.
        String selectStatement = "aid=" + aid + " AND is_search_msg=0";
        Cursor cursor =
            context.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, new String[] { "count(*)" }, selectStatement, null, null);
        // Stays 0 when the cursor is null or has no row.
        int returned = 0;
        if (cursor != null && cursor.moveToFirst()) {
            returned = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return returned;
    }

    /**
     * Limit the max number of messages in DB ( FIFO )
     *
     * @param aid
     *        int
     * @param COUNT_MSGS_TO_CLEAN
     *        int
     * @param folderName
     *        String
     * @param resolver
     *        ContentResolver
     * @return Returned messages
     */
    public static int deleteOldMessages(int aid, int COUNT_MSGS_TO_CLEAN, String folderName, ContentResolver resolver) {
        // Oldest-first eviction: rows are ordered by DATE ASC and capped by COUNT_MSGS_TO_CLEAN,
        // so 50 removes the 50 oldest non-search rows of the account.
        String sql = null;
        int count = 0;
        if (folderName != null) {
            // With a folder the candidates are limited to it; sqlEscapeString wraps the name in
            // single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'.
            sql =
                "SELECT _ID, LID, FOLDER_NAME, DATE from MESSAGES WHERE AID=" + aid + " AND folder_name=" + DatabaseUtils.sqlEscapeString(folderName)
                    + " AND is_search_msg=0 order by DATE ASC LIMIT " + COUNT_MSGS_TO_CLEAN;
        } else {
            // Without a folder the oldest messages across every folder of the account are
            // candidates.
            sql = "SELECT _ID, LID, FOLDER_NAME, DATE from MESSAGES WHERE AID=" + aid + " AND is_search_msg=0 order by DATE ASC LIMIT " + COUNT_MSGS_TO_CLEAN;

        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The full SELECT is passed as the selection with no projection; every delete and
        // watermark update is gathered first and sent in one batch.
        Cursor cursorCount = resolver.query(MailProviderContract.MessageColumns.contentUri, null, sql, null, null);
        // Maps each folder to the date of its last selected row; rows arrive in ascending date, so
        // the final value is the newest deleted date, e.g. Inbox rows dated 100 and 200 and a Sent
        // row at 150 give {Inbox=200, Sent=150}.
        HashMap<String, Long> filters = new HashMap<String, Long>();
        if (cursorCount != null && (cursorCount.getCount() > 0) && cursorCount.moveToFirst()) {

            do {
                String dbRowId = cursorCount.getString(cursorCount.getColumnIndex("_id"));
                cursorCount.getString(cursorCount.getColumnIndex("lid"));
                String folder_name = cursorCount.getString(cursorCount.getColumnIndex("folder_name"));
                long date_this = cursorCount.getLong(cursorCount.getColumnIndex("date"));
                // Overwriting on each row is what leaves the newest date per folder in the map.
                filters.put(folder_name, date_this);
                count++;
                // clean row
                String[] whereArgs = { dbRowId };
                // One delete per row, keyed by _id, so a row whose _id is shared by no other
                // message removes exactly that message.
                ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newDelete(MailProviderContract.MessageColumns.contentUri).withSelection("_id=?", whereArgs);
                operations.add(builder.build());
            } while (cursorCount.moveToNext());
        }
        if (cursorCount != null) {
            cursorCount.close();
        }

        // Update FIlter
        for (String folderInternalName : filters.keySet()) {
            // Each folder that lost messages gets its watermarks raised to the newest removed
            // date, appended to the same list so deletes and updates apply together.
            Long dateFilter = filters.get(folderInternalName);
            if (dateFilter != null) {
                // addFilterUpdateOps only queries the watermark table and appends operations;
                // nothing is written until applyBatch below.
                addFilterUpdateOps(resolver, operations, folderInternalName, aid, dateFilter);
            }
        }

        // Send all
        if (operations.size() > 0) {
            try {
                // Runs only when at least one operation was collected, so an account with no
                // candidates makes no provider call.
                resolver.applyBatch(MailProviderContract.authority, operations);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed batch is logged and swallowed; the method does not rethrow.
                Logger2.error("DATAMODEL-QueryHelper", "Error cleaning DB " + e.toString());
            }
        }
        // Reports how many rows were selected for deletion, whether or not the batch succeeded.
        return count;
    }

    /**
     * Create senders operations
     *
     * @param account
     *        Account
     * @param message
     *        MailMessage
     * @param resolver
     *        ContentResolver
     * @return List of ContentProviderOperation
     */
    public static ArrayList<ContentProviderOperation> createSenderOperations(Account account, final com.garrobex.mobile.mailcore.calendar.MailMessage message, ContentResolver resolver) {
        // Only the message's single recipient is added, and only when it is non-null; an empty
        // list yields no operations.
        ArrayList<EmailAddress> senders = new ArrayList<EmailAddress>();
        if (message.getRecipient() != null) {
            senders.add(message.getRecipient());
        }
        // The received time becomes the address row's date, and the operations are returned
        // unapplied, so the caller must add them to a batch.
        return QueryHelper.buildSenderInsertOps(account, senders, message.getReceivedTime(), resolver);
    }

    /**
     * Save send message recipients ( in recipients table )
     *
     * @param account
     *        Account
     * @param message
     *        Message
     * @param resolver
     *        ContentResolver
     */
    public static void saveSenders(Account account, MailMessage message, ContentResolver resolver) {
        // To, Cc and Bcc are merged into one list in that order; each null list is skipped.
        ArrayList<EmailAddress> senders = new ArrayList<EmailAddress>();
        if (message.getToList() != null) {
            senders.addAll(message.getToList());
        }

        if (message.getCcRecipients() != null) {
            senders.addAll(message.getCcRecipients());
        }

        if (message.getBccRecipients() != null) {
            senders.addAll(message.getBccRecipients());
        }

        // Stamped with the current wall-clock time, so these addresses sort first in
        // getRecentRecipients; every entry of the merged list becomes its own insert.
        ArrayList<ContentProviderOperation> operations = buildSenderInsertOps(account, senders, System.currentTimeMillis(), resolver);
        // Save all
        if (operations.size() > 0) {
            try {
                // Applied immediately as one batch; failures are logged and dropped rather than
                // thrown to the caller.
                resolver.applyBatch(MailProviderContract.authority, operations);
            } catch (Exception e) {
                Logger2.error("DATAMODEL-QueryHelper", "Error saving senders " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Build sender insert operations
     *
     * @param senders
     *        List of Sender
     * @param time_stamp
     *        long
     * @param resolver
     *        ContentResolver
     *
     * @param account
     *        Account
     */
    private static ArrayList<ContentProviderOperation> buildSenderInsertOps(Account account, List<EmailAddress> senders, long time_stamp, ContentResolver resolver) {
        // Entries with a null or empty address produce no operation, so the list can be shorter
        // than senders.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (EmailAddress emailAddress : senders) {
            if (emailAddress.getAddress() != null && (!emailAddress.getAddress().isEmpty())) {
                ContentProviderOperation.Builder cb = ContentProviderOperation.newInsert(MailProviderContract.AddressColumns.contentUri);
                cb.withValue("aid", account.getAccountId());
                cb.withValue("to_email", emailAddress.getAddress());
                cb.withValue("to_name", emailAddress.getName());
                String nonDomainFormat = emailAddress.getAddress();
                if ((nonDomainFormat != null) && (nonDomainFormat.indexOf('@') > 0)) {
                    nonDomainFormat = nonDomainFormat.substring(0, nonDomainFormat.indexOf('@'));
                }
                cb.withValue("email_nd", nonDomainFormat);
                // All rows from one call share the same date, so their relative order in the
                // recent-recipients query is left to the provider.
                cb.withValue("date", time_stamp);
                operations.add(cb.build());
            }
        }
        return operations;
    }

    /**
     * Insert new Folder
     *
     * @param ctx
     *        Context
     * @param item
     *        MailFolder
     */
    public static void insertFolder(Context ctx, MailFolder item) {
        // Any exception while building or inserting is printed and swallowed; the caller gets no
        // signal that the folder was not stored.
        ContentValues values = new ContentValues();
        try {

            values.put("internal_name", item.getInternalName());
            // Columns are filled from getters whose names differ from the columns: aid from
            // getCount(), provider_name from getServerName(), import_state from getSortOrder() and
            // more from isReady(); updateFolderName matches rows with the same getCount() value.
            values.put("aid", item.getCount());
            values.put("name", item.getName2());
            values.put("parent_name", item.getParentName());
            values.put("depth", item.getDepth());
            // is_permanent, can_be_moved and more are written as 1 or 0, while is_deleted,
            // is_system and is_hidden are passed as booleans to ContentValues.
            values.put("is_permanent", (item.isPermanent() ? 1 : 0));
            values.put("unread_Count", item.getUnreadCount());
            values.put("total_Count", item.getTotalCount());
            values.put("folder_type", item.getFolderType());
            values.put("can_be_moved", (item.canBeMoved() ? 1 : 0));
            values.put("provider_name", item.getServerName());
            values.put("import_state", item.getSortOrder());
            values.put("is_deleted", item.isDeleted());
            values.put("is_system", item.isSystem());
            values.put("is_hidden", item.isHidden());
            values.put("more", item.isReady() ? 1 : 0);
            values.put("updated", item.getUpdatedTime());
            ctx.getContentResolver().insert(MailProviderContract.FolderColumns.contentUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Update folder name
     *
     * @param ctx
     *        Context
     * @param item
     *        MailFolder
     */
    public static void updateFolderName(Context ctx, MailFolder item) {
        // Only the name column changes; the row is found by internal_name plus the getCount()
        // value in the aid slot.
        ContentValues values = new ContentValues();
        try {
            values.put("name", item.getName2());
            // Errors are printed and swallowed, and the number of updated rows is not checked, so
            // an unmatched folder changes nothing silently.
            ctx.getContentResolver().update(MailProviderContract.FolderColumns.contentUri, values, "internal_name=? AND aid=?",
                new String[] { item.getInternalName(), +item.getCount() + "" });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Get message LID by its unique _id
     *
     * @param ctx
     *        Context
     * @param messageId
     *        int
     * @return The LID of the message
     */
    public static int getLidByRowId(Context ctx, int messageId) {
        // Returns 0, not -1, both for a non-positive messageId and for a row that is not found, so
        // callers test for 0.
        int lid = 0;
        // Non-positive ids are rejected before any query is made.
        if (messageId > 0) {
            String selectStatement = "_id=?";
            Cursor cursor =
                ctx.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, MailProviderContract.MessageColumns.idLidProjection, selectStatement,
                    new String[] { messageId + "" }, null);
            if (cursor != null) {
                if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                    lid = cursor.getInt(cursor.getColumnIndex("lid"));
                }
                cursor.close();
            }
        }
        return lid;
    }

    /**
     * Sums unread_count over every folder of the given type in all accounts, since no aid filter
     * is applied.
     */
    public static int getUnreadCountByType(Context context, String foldertype) {
        // Both sides are upper-cased, so "inbox" matches a stored "INBOX"; foldertype must be
        // non-null because toUpperCase is called on it.
        String query = "select sum(unread_count) from folders where upper(folder_type)=" + DatabaseUtils.sqlEscapeString(foldertype.toUpperCase());
        // The folders query is sent through the messages URI in the selection slot.
        Cursor cursor = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, query, null, null);
        int returned = 0;
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                // Reads the single aggregate column by position; stays 0 when no row comes back.
                returned = cursor.getInt(0);
            }
            cursor.close();
        }

        return returned;
    }

    /**
     * Same shape as getUnreadCountByType but sums total_count.
     */
    public static int getTotalCountByType(Context context, String foldertype) {
        // Case-insensitive type match, with sqlEscapeString quoting the upper-cased value.
        String query = "select sum(total_count) from folders where upper(folder_type)=" + DatabaseUtils.sqlEscapeString(foldertype.toUpperCase());
        Cursor cursor = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, query, null, null);
        int returned = 0;
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                returned = cursor.getInt(0);
            }
            cursor.close();
        }

        return returned;
    }

    /**
     * Load all messages by LIDs
     *
     * @param ctx
     *        Context
     * @param AccountId
     *        int
     * @param ids
     *        List of Integer
     * @param messages
     *        Output parameter
     */

    public static void loadMessagesByLids(Context ctx, int AccountId, List<Integer> ids, List<SelectedMessage> messages) {
        // Builds a parenthesised list from ids, e.g. [4, 7, 9] becomes "(4,7,9)";
        // getMessagesInSameGroup only calls this with a non-empty list.
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < ids.size(); i++) {
            sb.append(ids.get(i).toString());
            if (i < (ids.size() - 1)) {
                sb.append(",");
            }
        }
        sb.append(")");

        // There is no ORDER BY, so messages come back in the provider's order rather than by date.
        String selectionStatement =
            "SELECT " + MailProviderContract.MessageColumns.folderJoinSelect + " FROM messages where messages.lid in " + sb.toString() + " AND Messages.aid=? ";

        Cursor cursor =
            ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, MailProviderContract.MessageColumns.bodyUpdateProjection, selectionStatement,
                new String[] { "" + AccountId }, null);
        if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {

            do {
                int lid = cursor.getInt(cursor.getColumnIndex("lid"));
                int aid = cursor.getInt(cursor.getColumnIndex("aid"));
                int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                // Unlike the append methods, cid is read from each row, so every result carries
                // its own conversation id.
                String cid = cursor.getString(cursor.getColumnIndex("cid"));
                String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                boolean seen = (cursor.getInt(cursor.getColumnIndex("seen"))) > 0;
                boolean isFromMe = (cursor.getInt(cursor.getColumnIndex("from_me"))) > 0;
                boolean isDraft = (cursor.getInt(cursor.getColumnIndex("draft"))) > 0;
                SelectedMessage m = new SelectedMessage(lid, aid, gid, folderName, seen, cid, isFromMe, isDraft);

                // Rows are appended to the caller's list; nothing is cleared first.
                messages.add(m);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * get messages in same group
     *
     * @param ctx
     *        Context
     * @param accountId
     *        int
     * @param selectedMessages
     *        List of SelectedMessage
     * @return List of SelectedMessage
     */
    public static List<SelectedMessage> getMessagesInSameGroup(Context ctx, int accountId, List<SelectedMessage> selectedMessages) {
        // Two steps: find every lid sharing a gid with the selection, then load those lids as
        // SelectedMessage objects; e.g. lid 5 in group 12, which also holds lid 6, yields entries
        // for 5 and 6.
        List<SelectedMessage> groupedMessages = new ArrayList<SelectedMessage>();

        List<Integer> lids = new ArrayList<Integer>();

        // Null or empty input returns an empty list without querying.
        if (selectedMessages != null && selectedMessages.size() > 0) {

            if ((selectedMessages != null) && (selectedMessages.size() > 0)) {
                for (int i = 0; i < selectedMessages.size(); i++) {
                    lids.add(selectedMessages.get(i).getMessageId());
                }
            }

            // The selected lids are joined with commas by Utils.joinList and placed literally in
            // the subquery.
            String strlid = Utils.joinList(lids, ",");

            // The list is replaced so it can collect the expanded lids from the query below.
            lids = new ArrayList<Integer>();

            // Both placeholders take accountId, keeping the subquery and the outer query inside
            // one account; distinct stops a lid from appearing twice.
            String statement =
                "select distinct lid from messages where aid=? and gid in (select gid from messages where aid=? and lid in (" + strlid + "))";
            Cursor cursor = ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, statement, new String[] { "" + accountId, "" + accountId }, null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        // The single selected column is read by position.
                        lids.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Skips loading when no group member was found, which also keeps an empty list out of
            // loadMessagesByLids.
            if (lids != null && lids.size() > 0) {
                QueryHelper.loadMessagesByLids(ctx, accountId, lids, groupedMessages);
            }
        }
        return groupedMessages;

    }

    /**
     * Writes sync_status on the accounts row whose _id equals aid; errors are printed and
     * swallowed.
     */
    public static void updateSyncStatus(Context context, int aid, int status) {
        ContentValues values = new ContentValues();
        try {
            values.put("sync_status", status);
            context.getContentResolver().update(MailProviderContract.AccountColumns.contentUri, values, "_id=?", new String[] { "" + aid });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most one entry: only the first matching row is read, keyed by its filter number
     * as a string.
     */
    public static HashMap<String, Long> getFilterTimestamps(ContentResolver contentResolver, String folderInternalName, int aid) {
        HashMap<String, Long> lowWaterMarks = new HashMap<String, Long>();
        // Column names are used as the table spells them, acccount_id included.
        String statement = "folder_internal_name=? AND acccount_id=?";
        Cursor cursor =
            contentResolver.query(MailProviderContract.LowWatermarkColumns.contentUri, MailProviderContract.LowWatermarkColumns.projection, statement, new String[] {
                folderInternalName, "" + aid }, null);
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                // The filter is stored as an int and turned into its decimal string, so filter 3
                // becomes key "3".
                String filter = String.valueOf(cursor.getInt(cursor.getColumnIndex("filter")));

                lowWaterMarks.put(filter, timeStamp);
            }
            cursor.close();
        }
        return lowWaterMarks;
    }

    /**
     * Builds folder internal name -> (filter string -> timestamp) for one account, over every row
     * including search rows.
     */
    public static HashMap<String, HashMap<String, Long>> getAllFilterTimestamps(ContentResolver contentResolver, int aid) {
        HashMap<String, HashMap<String, Long>> lowWaterMarks = new HashMap<String, HashMap<String, Long>>();
        String statement = "acccount_id=?";
        Cursor cursor = contentResolver.query(MailProviderContract.LowWatermarkColumns.contentUri, MailProviderContract.LowWatermarkColumns.projection, statement, new String[] { "" + aid },
            null);
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                do {
                    String folderInternalName = cursor.getString(cursor.getColumnIndex("folder_internal_name"));
                    // Creates the inner map the first time a folder is seen so later rows can add
                    // to it.
                    if (!lowWaterMarks.containsKey(folderInternalName)) {
                        lowWaterMarks.put(folderInternalName, new HashMap<String, Long>());
                    }

                    long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    String filter = String.valueOf(cursor.getInt(cursor.getColumnIndex("filter")));
                    // A second row with the same folder and filter overwrites the first, so the
                    // last row read wins.
                    lowWaterMarks.get(folderInternalName).put(filter, timeStamp);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return lowWaterMarks;
    }

    /**
     * Appends update operations for the folder's non-search watermark rows and applies nothing
     * itself; deleteOldMessages sends them in its batch.
     */
    private static void addFilterUpdateOps(ContentResolver contentResolver, ArrayList<ContentProviderOperation> operations, String folderInternalname, int aid, long dateFilter) {

        String statement = "folder_internal_name=? AND acccount_id=? AND is_search =0";
        Cursor cursor =
            contentResolver.query(MailProviderContract.LowWatermarkColumns.contentUri, MailProviderContract.LowWatermarkColumns.projection, statement, new String[] {
                folderInternalname, "" + aid }, null);
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {

                do {
                    // The timestamp is read by position 2, so this depends on the column order of
                    // LowWatermarkColumns.projection.
                    long timeStamp = cursor.getLong(2);
                    // Watermarks only move forward: a stored 150 with dateFilter 200 becomes 200,
                    // while a stored 250 is left as it is.
                    if (timeStamp < dateFilter) {
                        ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(MailProviderContract.LowWatermarkColumns.contentUri);
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String filter = cursor.getString(cursor.getColumnIndex("filter"));
                        cpo.withSelection("_id=?", new String[] { "" + _id });
                        // The update rewrites filter, folder, account and is_search with the
                        // values the row already matched on, alongside the new timestamp.
                        cpo.withValue("filter", filter);
                        cpo.withValue("timestamp", dateFilter);
                        cpo.withValue("folder_internal_name", folderInternalname);
                        cpo.withValue("acccount_id", aid);
                        cpo.withValue("is_search", 0);
                        operations.add(cpo.build());
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Returns null when no row matches folder, filter, account and search flag; otherwise a
     * ContentValues holding _id and timestamp.
     */
    public static ContentValues findFilterTimestamp(ContentResolver contentResolver, String folderInternalname, int aid, int filter, boolean isSearch) {

        ContentValues filterRow = null;

        Cursor cursor =
            contentResolver.query(MailProviderContract.LowWatermarkColumns.contentUri, MailProviderContract.LowWatermarkColumns.projection,
                "folder_internal_name=? AND filter=? AND acccount_id=? AND is_search =?", new String[] { folderInternalname, filter + "", aid + "", isSearch ? "1" : "0" }, null);

        try {

            if (cursor.moveToFirst()) {
                filterRow = new ContentValues();
                // Columns are read by position, 0 for _id and 2 for timestamp, following
                // LowWatermarkColumns.projection.
                filterRow.put("_id", cursor.getInt(0));
                filterRow.put("timestamp", cursor.getLong(2));

            }
        } finally {
            cursor.close();
        }
        return filterRow;
    }

    public static void moveMessagesToFolder(Context context, List<Integer> toList, int aid, String folder) {

        // In order to support moving as conversation
        // get All Messages in Same Group
        String strlid = Utils.joinList(toList, ",");

        // Collects every lid that shares a gid with the given lids, so a whole conversation group
        // moves together.
        List<Integer> lids = new ArrayList<Integer>();

        // Both placeholders take aid so the gid lookup and the result stay within one account.
        String statement =
            "select distinct lid from messages where aid=? and gid in (select gid from messages where aid=? and lid in (" + strlid + "))";
        Cursor cursor = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, statement, new String[] { "" + aid, "" + aid }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int lid = cursor.getInt(cursor.getColumnIndex("lid"));
                    lids.add(lid);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // The expanded lids are joined with commas for the IN list of the update below.
        String ids = Utils.joinList(lids, ",");

        // Update the assets of those messages to the new folder
        ContentValues values = new ContentValues();
        // Only rows behind AssetColumns.contentUri are changed here; folder gets the target name
        // and undo_state is reset to 0.
        values.put("folder", folder);
        values.put("undo_state", 0);
        // lids are literal text in the IN clause while aid is bound as a placeholder.
        context.getContentResolver().update(MailProviderContract.AssetColumns.contentUri, values, "lid IN (" + ids + ") AND aid=?", new String[] { "" + aid });

    }

    /**
     * Add clear card operations for the group of the given message
     *
     * @param operations
     *        List of ContentProviderOperation
     * @param aid
     *        int
     * @param lid
     *        int
     */
    public static void addClearCardOps(ArrayList<ContentProviderOperation> operations, int aid, int lid) {
        // Update Messages DB to remove Card
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(MailProviderContract.MessageColumns.contentUri);
        // Every operation targets the whole group of the given lid through the same gid subquery
        // on messages; the first only clears card_info and card_type, so the messages rows remain
        // for the two later subqueries.
        cpo.withSelection(" AID = " + aid + " AND GID IN (SELECT gid FROM messages WHERE lid=" + lid + " AND AID=" + aid + ")", null);
        cpo.withValue("card_info", "");
        cpo.withValue("card_type", 0);
        // Operations are only appended to the caller's list; nothing runs until the caller applies
        // the batch.
        operations.add(cpo.build());

        ContentProviderOperation.Builder cardDeleteBuilder = ContentProviderOperation.newDelete(MailProviderContract.CardColumns.contentUri);
        // Deletes the card rows of that group, selected with the same aid and gid subquery.
        cardDeleteBuilder.withSelection(" AID = " + aid + " AND GID IN (SELECT gid FROM messages WHERE lid=" + lid + " AND AID=" + aid + ")", null);
        operations.add(cardDeleteBuilder.build());

        ContentProviderOperation.Builder assetDeleteBuilder = ContentProviderOperation.newDelete(MailProviderContract.AssetColumns.contentUri);
        // Deletes the asset rows of the group; these three operations are kept in this order in
        // the list.
        assetDeleteBuilder.withSelection(" AID = " + aid + " AND GID IN (SELECT gid FROM messages WHERE lid=" + lid + " AND AID=" + aid + ")", null);
        operations.add(assetDeleteBuilder.build());
    }

    /**
     * set Asset hidden by Ids ( in batches of 100)
     *
     * @param context
     *        Context
     * @param ids
     *        List of String
     * @param aid
     *        int
     * @param hidden
     *        boolean
     */
    public static void setAssetsHiddenByIds(Context context, ArrayList<String> ids, int aid, boolean hidden) {

        // Splits ids into groups of at most 100 and issues one update per group: 250 ids give
        // updates of 100, 100 and 50.
        ArrayList<String> assetIdsBatch = new ArrayList<>();
        // A null or empty list issues no update.
        if (ids != null && !ids.isEmpty()) {

            int mbatch = 100;
            int mcount = 0;
            for (String assetId : ids) {
                // mcount counts the current batch; the 101st id flushes the full batch and starts
                // a new one containing that id.
                if (mcount < mbatch) {
                    assetIdsBatch.add(assetId);
                    mcount++;
                } else {
                    // update batch
                    updateHiddenByAssetIds(context, assetIdsBatch, aid, hidden);

                    // The list can be cleared and reused because updateHiddenByAssetIds copies it
                    // into an array before running the update.
                    assetIdsBatch.clear();
                    assetIdsBatch.add(assetId);
                    // Set to 1, not 0, because the id that triggered the flush is already in the
                    // new batch.
                    mcount = 1;
                }
            }

            // Sends the last partial batch, which the loop never flushes itself.
            if (!assetIdsBatch.isEmpty()) {
                updateHiddenByAssetIds(context, assetIdsBatch, aid, hidden);
            }
        }
    }

    private static void updateHiddenByAssetIds(Context context, ArrayList<String> idsBatch, int aid, boolean hidden) {
        // The ids become the selection arguments, one per "?" placeholder, so their count always
        // matches the placeholders.
        String[] args1 = idsBatch.toArray(new String[idsBatch.size()]);

        String[] params = new String[idsBatch.size()];
        Arrays.fill(params, "?");

        ContentValues values = new ContentValues();
        values.put("hide", hidden ? 1 : 0);
        // For three ids and aid 7 the selection reads "asset_id IN (?,?,?) AND aid=7"; hide is
        // written as 1 or 0.
        context.getContentResolver().update(MailProviderContract.AssetColumns.contentUri, values, "asset_id IN (" + TextUtils.join(",", params) + ")" + " AND aid=" + aid, args1);
    }

    /**
     * Set Asset hidden by Hash ( In batches of 100)
     *
     * @param context
     *        Context
     * @param hashes
     *        List of String
     * @param hidden
     *        boolean
     */
    public static void setAssetsHiddenByHash(Context context, ArrayList<String> hashes, boolean hidden) {

        // Same 100-per-batch splitting as setAssetsHiddenByIds, but with no account filter, so a
        // hash matches assets in every account.
        ArrayList<String> hashBatch = new ArrayList<>();
        if (hashes != null && !hashes.isEmpty()) {

            int mbatch = 100;
            int mcount = 0;
            for (String hash : hashes) {
                // On the 101st hash the full batch is written, then a fresh batch starts with that
                // hash and mcount 1.
                if (mcount < mbatch) {
                    hashBatch.add(hash);
                    mcount++;
                } else {
                    // update batch
                    updateHiddenByHash(context, hashBatch, hidden);

                    hashBatch.clear();
                    hashBatch.add(hash);
                    mcount = 1;
                }
            }

            // The remainder after the loop, up to 100 hashes, is written here.
            if (!hashBatch.isEmpty()) {
                updateHiddenByHash(context, hashBatch, hidden);
            }
        }

    }

    /**
     * update hidden assets by hash
     *
     * @param context
     *        Context
     * @param hashes
     *        List. Assets hashes
     * @param hidden
     *        boolean
     */
    public static void updateHiddenByHash(Context context, ArrayList<String> hashes, boolean hidden) {
        // Hashes are bound as arguments, one "?" each, and the whole list goes into one statement
        // with no batching of its own.
        String[] strhashes = hashes.toArray(new String[hashes.size()]);

        String[] params = new String[hashes.size()];
        Arrays.fill(params, "?");
        ContentValues values = new ContentValues();
        values.put("hide", hidden ? 1 : 0);
        // Any asset row whose hash is in the list is updated, regardless of account.
        context.getContentResolver().update(MailProviderContract.AssetColumns.contentUri, values, "hash IN (" + TextUtils.join(",", params) + ")", strhashes);

    }

    /**
     * Sets the hidden flag of the assets of the given conversations (thread ids).
     */
    public static void markConversationsDeleted(Context context, ArrayList<String> cids, boolean deleted) {
        // The cids are matched against the asset rows' thread_id column, all in one statement with
        // one placeholder per cid.
        String[] strcids = cids.toArray(new String[cids.size()]);

        String[] params = new String[cids.size()];
        Arrays.fill(params, "?");
        ContentValues values = new ContentValues();
        // deleted maps to the hide column as 1 or 0; no other column changes.
        values.put("hide", deleted ? 1 : 0);
        context.getContentResolver().update(MailProviderContract.AssetColumns.contentUri, values, "thread_id IN (" + TextUtils.join(",", params) + ")", strcids);
    }

    /**
     * set asset hidden
     *
     * @param ctx
     *        Context
     * @param assets
     * @param hide
     *        boolean
     *
     */
    public static void setAssetsHidden(Context ctx, List<String> assets, boolean hide) {

        // An empty list returns before building a statement.
        if (assets.size() == 0) {
            return;
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < assets.size(); i++) {
            if (i > 0) {
                buffer.append(",");
            }
            // Each id is quoted with sqlEscapeString and inlined, e.g. ids a1 and b'2 give
            // 'a1','b''2'.
            buffer.append(DatabaseUtils.sqlEscapeString(String.valueOf(assets.get(i))));
        }

        Logger2.debug("DATAMODEL-QueryHelper", " updating where asset_id IN (" + buffer.toString() + ")");
        ContentValues values = new ContentValues();
        values.put("hide", hide ? 1 : 0);
        // The update goes to CardColumns.contentUri, matching card rows on asset_id, and applies
        // no account filter.
        ctx.getContentResolver().update(MailProviderContract.CardColumns.contentUri, values, "asset_id IN (" + buffer.toString() + ")", null);

    }

    /**
     * set Assets Hidden Until
     *
     * @param ctx
     *        Context
     * @param assets
     *        List
     * @param hide
     *        boolean
     */
    public static void setAssetsHiddenUntil(Context ctx, List<String> assets, boolean hide) {
        // Builds the same quoted IN list as setAssetsHidden but has no early return for an empty
        // list.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < assets.size(); i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(DatabaseUtils.sqlEscapeString(String.valueOf(assets.get(i))));
        }

        Logger2.debug("DATAMODEL-QueryHelper", " updating where asset_id IN (" + buffer.toString() + ")");
        ContentValues values = new ContentValues();
        // Writes hide_until as 1 or 0 on card rows whose asset_id is listed.
        values.put("hide_until", hide ? 1 : 0);
        ctx.getContentResolver().update(MailProviderContract.CardColumns.contentUri, values, "asset_id IN (" + buffer.toString() + ")", null);
    }

    /**
     * Returns each distinct asset_id whose hash is in the list, limited to account aid; an empty
     * result comes back when nothing matches or the cursor is null.
     */
    public static ArrayList<String> getAssetIdsByHash(Context context, ArrayList<String> hashes, int aid) {
        ArrayList<String> ids = new ArrayList<String>();
        String[] strhashes = hashes.toArray(new String[hashes.size()]);

        String[] params = new String[hashes.size()];
        Arrays.fill(params, "?");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < hashes.size(); i++) {
            if (i > 0) {
                buffer.append(",");
            }
            // Hashes are quoted with sqlEscapeString and inlined into the selection, which is why
            // the query passes null arguments.
            buffer.append(DatabaseUtils.sqlEscapeString(String.valueOf(hashes.get(i))));
        }

        Cursor cursor =
            context.getContentResolver().query(MailProviderContract.AssetColumns.contentUri, new String[] { "DISTINCT asset_id" }, "hash IN (" + buffer.toString() + ") AND aid=" + aid,
                null, null);
        // getCount is checked before moveToFirst, so the do-while only starts on a cursor with a
        // first row.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
                ids.add(assetId);
            } while (cursor.moveToNext());

        }
        if (cursor != null) {
            cursor.close();
        }
        return ids;
    }

    /**
     * Delete the body files and rows of bodies whose messages are gone
     *
     * @param context
     *        Context
     * @param aid
     *        int
     */
    public static void deleteOrphanedMessageFiles(Context context, int aid) {

        // Both placeholders take the same aid: one for the body rows, one for the subquery listing
        // gids that still have messages.
        String[] selectionArgs = new String[] { String.valueOf(aid), String.valueOf(aid) };

        StringBuffer buffer = new StringBuffer();

        Cursor cursor =
            context.getContentResolver().query(MailProviderContract.MessageBodyColumns.contentUri, MailProviderContract.MessageBodyColumns.fileProjection,
                " aid=? and gid not in  (select distinct gid from messages where aid=? )", selectionArgs, null);
        // Context.getDir opens, creating it when absent, the app-private folder named after the
        // account, e.g. account_3 for aid 3.
        File dir = context.getDir("account_" + String.valueOf(aid), Context.MODE_PRIVATE);

        if (cursor != null && cursor.getCount() > 0) {
            boolean first = true;
            boolean success = false;
            cursor.moveToFirst();
            do {

                // rows without a file name, or whose files were removed, get deleted
                success = true;

                // Each body row names a file base; the body lives in <filename>.txt and
                // <filename>.html inside that folder.
                String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                if (!TextUtils.isEmpty(fileName)) {

                    File fileTxt = new File(dir, fileName + ".txt");
                    File fileHtml = new File(dir, fileName + ".html");

                    // A missing file counts as deleted, so only a failed delete of an existing
                    // file blocks the row.
                    boolean txtDeleted = true;
                    boolean htmlDeleted = true;

                    if (fileTxt.exists()) {
                        txtDeleted = fileTxt.delete();
                    }

                    if (fileHtml.exists()) {
                        htmlDeleted = fileHtml.delete();
                    }
                    // Both files must be gone for the row to qualify; a row with a failed delete
                    // keeps its gid out of the list and is selected again on a later run.
                    success = txtDeleted && htmlDeleted;
                }

                if (success) {
                    // Builds a comma-separated gid list without a leading comma, e.g. "12,15".
                    if (!first) {
                        buffer.append(",");
                    }
                    buffer.append(gid);
                    first = false;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        String transactionsOfBodiesToDelete = buffer.toString();
        try {
            // An empty list means nothing qualified, and no delete is issued.
            if (transactionsOfBodiesToDelete.length() > 0) {
                // Removes body rows by gid within the account; any failure is logged and passed to
                // ErrorReporter instead of being thrown.
                context.getContentResolver().delete(MailProviderContract.MessageBodyColumns.contentUri, "gid in (" +
                    transactionsOfBodiesToDelete + ") AND aid=?  ", new String[] { String.valueOf(aid) });
            }
        } catch (Exception e) {
            Logger2.error("DATAMODEL-QueryHelper", " Exception while cleaning odl data " + e.toString());
            ErrorReporter.getInstance().logException(e);
        }
    }

    /**
     * Appends one address insert only when both name and email are non-empty, stricter than
     * buildSenderInsertOps, which accepts an empty name.
     */
    public static void addSenderInsertOp(ArrayList<ContentProviderOperation> operations, Account account, String name, String email, long callDate, ContentResolver resolver) {

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(email)) {

            ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(MailProviderContract.AddressColumns.contentUri);
            cpo.withValue("aid", account.getAccountId());
            cpo.withValue("to_email", email);
            cpo.withValue("to_name", name);
            String emailNonDomain = email;
            if ((emailNonDomain != null) && (emailNonDomain.indexOf('@') > 0)) {
                emailNonDomain = email.substring(0, email.indexOf('@'));
            }
            cpo.withValue("email_nd", emailNonDomain);
            // callDate becomes the row's date, which orders the address in getRecentRecipients.
            cpo.withValue("date", callDate);
            operations.add(cpo.build());

        }
    }

    /**
     * Get List of Messages folder names
     *
     * @param context
     *        Context
     * @param aid
     *        id
     * @param lids
     *        List of Integer
     *
     */
    public static List<Pair<Integer, String>> getFolderNamesByLids(Context context, int aid, List<Integer> lids) {
        // The projection is passed alongside a full SELECT in the selection; the statement itself
        // defines the columns lid and folder_name.
        String[] projection = new String[] { "lid", "folder_name" };
        // lids are joined with commas and aid is concatenated, so all values appear literally in
        // the statement.
        String statement = "SELECT lid, folder_name from messages where aid = " + aid + " and lid in (" + Utils.joinList(lids, ",") + ")";

        Cursor cursor = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, projection, statement, null, null);
        /* Note: messages can be in different folders */
        List<Pair<Integer, String>> returned = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String folder = cursor.getString(cursor.getColumnIndex("folder_name"));
                    int lid = cursor.getInt(cursor.getColumnIndex("lid"));
                    // One (lid, folder) pair per returned row, so a lid linked to two folders
                    // yields two pairs.
                    Pair<Integer, String> pair = new Pair<>(lid, folder);
                    returned.add(pair);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return returned;
    }

    public static synchronized void reassignPrimaryAccount(Context context) {
        ContentValues values = new ContentValues();
        int result = 0;
        try {
            // Raw UPDATE through rawQueryUri in the selection slot: only the smallest _id gets
            // is_primary 1, e.g. accounts 2, 5 and 9 leave 2 as primary and the rest 0.
            result =
                context.getContentResolver().update(MailProviderContract.AccountColumns.rawQueryUri, null,
                    "UPDATE accounts SET is_primary= CASE WHEN _id=(select min(_id) from accounts) THEN 1 ELSE 0 END", null);
            // The provider's return value is only logged; the method returns nothing and swallows
            // errors.
            Logger2.info("+++ queryHelp.reAssignPrimary(), set one primary, return:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class together with the other two primary-account methods, so a read
     * cannot run between the two steps of another primary change made through this class.
     */
    public static synchronized Account getPrimaryAccount(Context context, MailProvider mailProvider) {
        Account account = null;
        Cursor cursor = null;

        try {
            // Picks the first account row with is_primary 1; null comes back when none exists or
            // any exception is thrown.
            cursor = context.getContentResolver().query(MailProviderContract.AccountColumns.contentUri, MailProviderContract.AccountColumns.projection, "is_primary=? ", new String[] { "1" }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Account.fromCursor reads the row the cursor is positioned on, which is why
                    // moveToFirst runs first.
                    account = Account.fromCursor(mailProvider, cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return account;
    }

    public static synchronized boolean setPrimaryAccount(Context context, int accountId) {
        int result = 0;
        boolean isSuccess = true;
        try {
            // Sets is_primary 1 on the given account and 0 on every other row in one statement;
            // accountId is concatenated into the SQL.
            String sql = "UPDATE accounts SET is_primary= CASE WHEN _id=" + accountId + " THEN 1 ELSE 0 END";
            result = context.getContentResolver().update(MailProviderContract.AccountColumns.rawQueryUri, null, sql, null);
            Logger2.info("+++ queryHelp.setPrimaryByAccountId(), set one primary, return:" + result);
            // A result below 1 from the provider's update is treated as failure, as is any
            // exception.
            if (result < 1) {
                isSuccess = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * @param context
     * @param aid
     * @param id
     *        message id or group id
     * @param isGroup
     */
    public static void deleteMessagesByGroup(Context context, int aid, int id, boolean isGroup) {

        // isGroup decides how id is read: true treats it as a gid and deletes that group's
        // messages and bodies directly.
        if (isGroup) {
            context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri, "AID =? AND gid=?", new String[] { "" + aid, "" + id });

            // Bodies are deleted by the same account and gid pair as the messages.
            context.getContentResolver().delete(MailProviderContract.MessageBodyColumns.contentUri, "AID =? AND gid=?", new String[] { "" + aid, "" + id });
        } else {
            // false treats id as a lid; the subquery finds that message's gid and every message in
            // the group is deleted.
            context.getContentResolver().delete(
                MailProviderContract.MessageColumns.contentUri,
                " AID = " + aid + " AND GID IN (SELECT gid FROM messages WHERE lid=" + id + " AND AID=" + aid + ")", null);

            context.getContentResolver()
                .delete(
                    MailProviderContract.MessageBodyColumns.contentUri,
                    " AID = " + aid + " AND GID IN (SELECT gid FROM messages WHERE lid=" + id + " AND AID=" + aid + ")",
                    null);
        }
    }

    public static void deleteMessagesByConversation(Context context, int aid, String cid) {
        // The cid is quoted with sqlEscapeString before being concatenated into both statements.
        String escapedCid = cid != null ? DatabaseUtils.sqlEscapeString(cid) : null;
        // Deletes every message of the conversation in the account.
        context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri, " AID = " + aid + " AND cid=" + escapedCid, null);

        // Body rows are chosen by the gids of messages that carry the cid within the account.
        context.getContentResolver()
            .delete(
                MailProviderContract.MessageBodyColumns.contentUri,
                " AID = " + aid + " AND GID IN (SELECT gid FROM messages WHERE cid=" + escapedCid + " AND AID=" + aid + ")",
                null);
    }

    public static boolean isSingleMessageConversation(Context context, int aid, String cid) {
        boolean isSingleMessageConversation = false;

        // An empty or null cid returns false without querying.
        if (!TextUtils.isEmpty(cid)) {
            // A cid starting with '-' counts as a single-message conversation without a lookup.
            if (cid.startsWith("-")) {
                isSingleMessageConversation = true;
            } else {
                String statement = "select count(distinct gid) FROM messages  WHERE messages.cid=" + DatabaseUtils.sqlEscapeString(cid) + " and aid=" + aid;
                Cursor cursor = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, statement, null, null);
                // Stays -1 when the cursor is null or empty, and -1 < 2 then reports a
                // single-message conversation.
                int count = -1;
                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);

                    }
                    cursor.close();
                }
                // Counts distinct groups, not rows: gids {12, 12, 15} give 2 and the result is
                // false.
                isSingleMessageConversation = count < 2;
            }
        }
        return isSingleMessageConversation;
    }

    /***
     * params : groupIds
     *
     * @return read gids
     *
     */
    public static List<Integer> getSeenGroupIds(ContentResolver contentResolver, List<Integer> gids, int aid) {

        // Returns the subset of gids that have at least one seen message in the account: for [3,
        // 4] where only group 4 has a seen message, [4].
        List<Integer> ids = new ArrayList<Integer>();
        // gids are joined with commas and inlined; distinct returns each qualifying group once.
        String statement =
            "select distinct gid from messages where gid in (" + Utils.joinList(gids, ",") + ") AND aid=" + aid + " AND seen=1";
        Cursor cursor = contentResolver.query(MailProviderContract.MessageColumns.contentUri, null, statement, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return ids;
    }

    /**
     * Get classification ID by name
     *
     * @param ctx
     *        Context
     * @param aid
     *        AccountId
     * @param name
     *        String
     */
    public static int getClassificationId(Context ctx, int aid, String name) {
        // -1 means an empty name or no matching classification.
        int id = -1;
        if (!TextUtils.isEmpty(name)) {
            // Queries the classifications table through the messages URI with the name quoted by
            // sqlEscapeString.
            String statement = "select tid, name from classifications where name=" + DatabaseUtils.sqlEscapeString(name) + " and aid= " + aid;
            Cursor cursor = ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, statement, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // If several rows match, the loop ends with the last row's tid.
                        id = cursor.getInt(0);
                    } while (cursor.moveToNext());
                } else {
                    id = -1;
                }
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Get list of messages not in the thread of selected messages
     *
     * @param ctx
     *        Context
     * @param aid
     *        AccountId
     * @param folder
     *        String
     * @param classification
     *        String
     * @param isSingleMessageConversation
     *        boolean
     * @param thread
     *        List of SelectedMessage ( input)
     * @param messages
     *        List of SelectedMessage ( output)
     */

    public static void appendMessagesOutsideThread(Context ctx, int aid, String folder, String classification, boolean isSingleMessageConversation, List<SelectedMessage> thread,
        List<SelectedMessage> messages) {

        // The joined values are used as cids when isSingleMessageConversation is true and as lids
        // otherwise, in the subqueries below.
        String ids = BaseCommand.joinRequestValues(thread, isSingleMessageConversation);
        int classificationId = getClassificationId(ctx, aid, classification);
        // The folder name is looked up in classifications as well, so a folder becomes a
        // foldermessages link id just like a classification.
        int folderId = getClassificationId(ctx, aid, folder);

        List<SelectedMessage> messagesInConversationFolderFields = new ArrayList<SelectedMessage>();

        String statement = null;
        // When the folder is not found, every message in the thread's groups is listed; otherwise
        // only messages linked to that folder id through foldermessages.
        if (folderId == -1) {
            statement =
                isSingleMessageConversation ? "select messages.lid, from_email from messages where aid=" + aid
                    + " and messages.gid in (select distinct gid from messages where aid=" + aid + " and cid in (" + ids + ")) " : "select messages.lid, from_email  from messages where aid="
                    + aid + " and messages.gid in (select distinct gid from messages where aid=" + aid + " and lid in (" + ids + ")) ";
        } else {
            statement =
                isSingleMessageConversation ? "select messages.lid, from_email from messages join foldermessages on messages._id=foldermessages.mid where foldermessages.lid=" + folderId
                    + " and messages.gid in (select distinct gid from messages where aid=" + aid + " and cid in (" + ids + ")) " : "select messages.lid, from_email  from messages join foldermessages on messages._id=foldermessages.mid where foldermessages.lid="
                    + folderId + " and messages.gid in (select distinct gid from messages where aid=" + aid + " and lid in (" + ids + ")) ";
        }

        // PART I : Get All messages in folder Fields plus the union of selected
        Cursor cursor = ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, statement, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    int mlid = cursor.getInt(0);
                    String email = cursor.getString(1);
                    // Each row becomes a SelectedMessage holding the account, the lid and the
                    // sender address read by position.
                    messagesInConversationFolderFields.add(new SelectedMessage(aid, mlid, "", email));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // PART II : Get All Messages in Classification Fields
        List<SelectedMessage> messagesInConversationClassificationFields = new ArrayList<SelectedMessage>();
        // With no classification found this list stays empty, so in part III every folder message
        // is kept.
        if (classificationId != -1) {
            // Same group expansion as part I, but restricted to messages linked to the
            // classification id.
            statement =
                isSingleMessageConversation ? "select messages.lid, from_email from messages join foldermessages on messages._id=foldermessages.mid where foldermessages.lid=" + classificationId
                    + " and messages.gid in (select distinct gid from messages where aid=" + aid + " and cid in (" + ids + ")) " : "select messages.lid, from_email  from messages join foldermessages on messages._id=foldermessages.mid where foldermessages.lid="
                    + classificationId + " and messages.gid in (select distinct gid from messages where aid=" + aid + " and lid in (" + ids + ")) ";

            cursor = ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, statement, null, null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        int mlid = cursor.getInt(0);
                        String email = cursor.getString(1);
                        messagesInConversationClassificationFields.add(new SelectedMessage(aid, mlid, "", email));
                    } while (cursor.moveToNext());

                }
                cursor.close();
            }
        }

        // PART III: Included messages that are in Folder but not in Classification ( = EXCLUDE ones that are in both)
        for (SelectedMessage folderMsg : messagesInConversationFolderFields) {
            // Nested scan comparing message ids: folder messages {5, 6, 7} against classification
            // messages {6} add 5 and 7.
            boolean isInBoth = false;
            for (SelectedMessage classificationMsg : messagesInConversationClassificationFields) {

                if (classificationMsg.getMessageId() == folderMsg.getMessageId()) {
                    isInBoth = true;
                    break;
                }
            }

            if (!isInBoth) {
                messages.add(folderMsg);
            }
        }

    }

    public static com.garrobex.mobile.mailcore.calendar.MailFolder getFolderByInternalName(Context ctx, int aid, String internalname) {
        // Returns null when no folder has this internal name in the account.
        MailFolder folder = null;
        Cursor cursor =
            ctx.getContentResolver().query(MailProviderContract.FolderColumns.contentUri, MailProviderContract.FolderColumns.projection, "internal_name = ? AND aid=?",
                new String[] { internalname, "" + aid }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // MailFolder is built from the current cursor row, with null as its second
                // argument.
                folder = new MailFolder(cursor, null);
            }
            cursor.close();
        }

        return folder;
    }

    public static long getMessageDate(Context ctx, int gid, int aid) {
        // Returns 0 when ctx is null or no message of the group is found.
        long date = 0;
        if (ctx != null) {
            // There is no ORDER BY, so the date comes from whichever message of the group the
            // provider returns first.
            String selectStatement = "SELECT date FROM messages where messages.gid=? AND Messages.aid=? ";
            Cursor cursor = ctx.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, selectStatement, new String[] { "" + gid, "" + aid }, null);
            if (cursor != null) {
                if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                    date = cursor.getLong(cursor.getColumnIndex("date"));
                }
                cursor.close();
            }
        }
        return date;
    }
}
