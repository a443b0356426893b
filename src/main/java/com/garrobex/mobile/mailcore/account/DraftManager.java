/*
 * Moves compose drafts between a MailMessage, a local message row whose is_pending column tracks
 * its progress, and core's storeDraft calls. sendDraft, queueDraft and saveDraft write or refresh
 * that row through saveDraftWithState and saveDraftLocally. sendDraftMessage then serializes the
 * message with toRequestString and hands it to core. sendPendingDrafts and sendDraftsForAccount
 * replay rows left pending, reading the JSON back from the body column or from an overflow file.
 * saveDraftBody and markDraftSaved update a row after a request finishes, and PendingIds is static
 * state shared by every instance.
 */
package com.garrobex.mobile.mailcore.account;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.MailListener;
import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.cache.MessageJsonWriter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.io.MailMessageHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Drives drafts through the "is_pending" column of message rows, which are keyed by "aid" and
 * "lid". MailMessage carries the account id in getDraftAccountId(), the lid in getDraftLid() and the
 * gid in getGid().
 */
public class DraftManager {
    public static String TAG = "DraftHandler";

    /**
     * Values written to is_pending: sendPendingDrafts sets DONE (-1) just before dispatching a
     * row, QUEUED (1) waits for sendPendingDrafts, then FAILED (2), SENDING (3), CLEARED (4) and
     * SAVING (5); INVALID (-1000) is one of the statuses isDraftSendable rejects.
     */
    public static int STATE_INVALID = -1000;
    public static int STATE_DONE = -1;
    public static int STATE_IDLE = 0;
    public static int STATE_QUEUED = 1;
    public static int STATE_FAILED = 2;
    public static int STATE_SENDING = 3;
    /**
     * Copied from STATE_SENDING when the class initializes; both fields are non-final, so
     * reassigning STATE_SENDING later leaves this at 3.
     */
    public static int PENDING_QUERY_STATE = STATE_SENDING;
    public static int STATE_CLEARED = 4;
    public static int STATE_SAVING = 5;

    public static int DRAFT_FOLDER_ID = 100001;

    /**
     * Provider used for account lookup, draft caching, storeDraft calls, id allocation and error
     * reporting.
     */
    MailProvider core;

    public DraftManager(MailProvider core) {
        this.core = core;
    }

    // ------------------------------------------------------------------------------------------------------------------
    // drafts methods
    // ------------------------------------------------------------------------------------------------------------------

    public boolean sendDraft(Context context, MailMessage message) {
        // Writes the local row as STATE_CLEARED and keeps the returned lid on the message so later
        // calls target the same row, then returns whatever sendDraftMessage reports; a null
        // message returns false without touching anything.
        boolean ok = false;

        if (message != null) {

            int uniqueId = saveDraftWithState(context, message, STATE_CLEARED);
            message.setDraftLid(uniqueId);

            boolean noAttachments = false;

            // && binds tighter than ||. The flag is true when answerUid is non-empty, or forwardOf is 0
            // or more, or the sender is non-empty and does not start with "-". It ends up as the
            // last argument of storeDraft.
            if (!TextUtils.isEmpty(message.getAnswerUid()) || message.getForwardOf() >= 0
                    || !TextUtils.isEmpty(message.getSender()) && !message.getSender().startsWith("-")) {
                noAttachments = true;
            }


            // toSend is true, so the payload is serialized as SaveMessage and storeDraft receives
            // false as its fourth argument.
            ok = sendDraftMessage(message, uniqueId, true, noAttachments);

        }

        return ok;
    }

    /**
     * Only records the draft locally as STATE_QUEUED and returns true; nothing goes to core here,
     * and sendPendingDrafts later rewrites QUEUED rows as CLEARED before it reads pending rows.
     */
    public boolean queueDraft(Context context, MailMessage message) {
        boolean ok = false;

        if (message != null) {
            int uniqueId = 0;

            uniqueId = saveDraftWithState(context, message, STATE_QUEUED);
            message.setDraftLid(uniqueId);

            ok = true;
        }

        return ok;
    }

    /**
     * Caches the draft in core first. With sending true it writes a STATE_SAVING row and adopts
     * its lid; with sending false it reuses the lid already on the message. The payload is always
     * handed on with toSend false.
     */
    public boolean saveDraft(Context context, MailMessage message, boolean sending) {
        boolean ok = false;
        if (message != null) {

            int uniqueId = message.getDraftLid();
            core.cacheDraft(message);

            if (sending) {
                uniqueId = saveDraftWithState(context, message, STATE_SAVING);

                message.setDraftLid(uniqueId);

            }

            ok = sendDraftMessage(message, uniqueId, false, false);

        }

        return ok;
    }

    /**
     * Returns the first non-empty value among the message type, the from account's email and the
     * account's email. Returns "" if none exist.
     */
    String getDraftBody(MailMessage message, int accountId) {

        // Checks getFromAddress first, then the from account's email, then looks the account up by
        // id; with no from address, no from account and an unknown account id the result stays "".
        String body = "";

        if (!TextUtils.isEmpty(message.getFromAddress())) {
            body = message.getFromAddress();
        } else if (message.getFromAccount() != null) {
            body = message.getFromAccount().getEmail();
        } else {
            Account account = core.getAccountManager2().findAccountById(accountId);

            if (account != null) {
                body = account.getEmail();
            }
        }
        return body;
    }

    public void saveDraftBody(Context context, int localId, int accountId, boolean filled, int result, String description, String clientId) {
        // Handles the outcome of an addPart request for the draft at (accountId, localId): 0 is
        // success and any other value is an error code.
        if (result == 0) {

            // Re-reads the draft JSON stored for this row through QueryHelper instead of taking it
            // as a parameter.
            String draft = QueryHelper.getMessageBody(context.getContentResolver(), accountId, localId);

            if (!TextUtils.isEmpty(draft)) {
                if (filled) {
                    // With filled true the JSON is parsed and rewritten with pending false, so it
                    // goes out as SendMessage together with the sender text from getDraftBody.
                    MailMessage message = MessageJsonWriter.parseComposeMessage(draft, core.getAccountManager2().getAccounts(), accountId);
                    draft = DraftManager.toJsonString(message, !filled);

                    String body = getDraftBody(message, accountId);

                    core.storeDraft(draft, accountId, localId, body);
                } else {
                    // Unfilled drafts are stored unchanged, passing filled (false), then true and
                    // false as the remaining flags.
                    core.storeDraft(draft, accountId, localId, filled, true, false);
                }
            } else {
                // An empty stored body is only reported with the account summary and ids; the row
                // state is left unchanged.
                String currentAccountIds = core.getAccountManager2().getAccountsSummary();
                ErrorReporter.getInstance().logException(new Exception("saveDraft(),  QueryHelper.getMessageBody return null, currentAccountIds:" + currentAccountIds + ", accountId:" + accountId + ", lid:" + localId));
            }
        } else {
            // Every non-zero result is reported to core before the row is updated.
            MailError error = new MailError(3, result, description, clientId, "addPart");
            core.reportError(error);

            ContentValues values = new ContentValues();
            // 401 to 403 go to handleAddPartError without changing is_pending; 13004 is only
            // reported; any other code, for example 500, marks the row STATE_FAILED and calls
            // onAddPartFailed.
            if (result >= 401 && result <= 403) {
                core.handleAddPartError(localId, accountId, result, filled);
            } else if (result != 13004) {
                values.put("is_pending", STATE_FAILED);
                context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri, values,
                        "aid=? AND lid=?", new String[]{accountId + "", localId + ""});

                core.onAddPartFailed(accountId, localId, clientId, description);
            }

        }
    }

    /**
     * Whatever result is passed, writes STATE_FAILED (2) to the row's is_pending before forwarding
     * result, description and clientId to core's notifyDraftState.
     */
    public void markDraftSaved(Context context, int localId, int accountId, int result, String description, String clientId) {
        ContentValues values = new ContentValues();
        values.put("is_pending", STATE_FAILED);
        context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri, values,
                "aid=? AND lid=?", new String[]{accountId + "", localId + ""});

        core.notifyDraftState(accountId, localId, result, description, clientId);
    }

    /**
     * Turns every row left at STATE_DONE back into STATE_CLEARED; the selection is built by
     * concatenation as is_pending=-1, with no arguments.
     */
    public static void resetPendingDrafts(Context context) {
        ContentValues values = new ContentValues();
        values.put("is_pending", STATE_CLEARED);
        String selection = "is_pending=" + STATE_DONE;
        context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri, values, selection, null);
    }

    //set pending state for a message.
    public static void setPendingState(Context context, int accountId, int localId, int state) {

        // Matches on both aid and lid, so the same lid in another account is untouched; the update
        // count is ignored.
        ContentValues values = new ContentValues();
        values.put("is_pending", state);

        context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri,
                values,
                "aid=? AND lid=?",
                new String[]{accountId + "", localId + ""});

    }

    //Set the upload part state for a draft
    public static void setDraftUploadState(Context context, int accountId, int localId, int state) {

        // Writes draft_upload_state, a column separate from is_pending, so upload progress and
        // send state are stored independently.
        ContentValues values1 = new ContentValues();
        values1.put("draft_upload_state", state);

        context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri,
                values1,
                "aid= ?  AND lid =? ",
                new String[]{accountId + "", localId + ""});

    }

    MailMessage readDraftFromCursor(Context context, int accountId, Cursor cursor) {
        // Reads body and lid from the cursor's current row without moving it; returns null when
        // the cursor is null or no draft text can be found.
        MailMessage message = null;

        if (cursor != null) {
            String draft = cursor.getString(cursor.getColumnIndex("body"));
            int localId = cursor.getInt(cursor.getColumnIndex("lid"));

            // saveDraftLocally spills drafts over 200000 characters to a file named from aid and
            // lid, e.g. 3_42_draft.html. The file is deleted right after a successful read, so a
            // second read of the same row finds nothing. If the read throws, the delete is skipped
            // and the file stays.
            if (TextUtils.isEmpty(draft)) {
                //local draft parsed from the file
                String filename = accountId + "_" + localId + "_draft.html";
                try {
                    draft = Utils.readAccountFile(context, accountId, filename);
                    Utils.deleteAccountFile(context, accountId, filename);

                } catch (IOException e) {
                    Logger2.error(TAG, "Problem reading local draft from a file " + filename);
                }
            }
            if (!TextUtils.isEmpty(draft)) {
                message = MessageJsonWriter.parseComposeMessage(draft, core.getAccountManager2().getAccounts(), accountId);
            }

        }
        return message;
    }

    /**
     * Instance-synchronized, so concurrent calls on one DraftManager run one after another.
     */
    public synchronized void sendPendingDrafts(Context context) {

        //change state of queued drafts to clear
        ContentValues values = new ContentValues();
        values.put("is_pending", STATE_CLEARED);

        // Runs before the query, so drafts left by queueDraft are already CLEARED when the pending
        // rows are read.
        String filterSelection = "is_pending=" + STATE_QUEUED;
        context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri, values, filterSelection, null);

        // A null list disables the account check and every row is treated as belonging to a known
        // account.
        List<Integer> accountIds = core.getAccountManager2().getAccountIds();

        Cursor cursor = QueryHelper.getPendingMessages(context, PENDING_QUERY_STATE);

        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                do {
                    int accountId = cursor.getInt(cursor.getColumnIndex("aid"));
                    //verify that the account is valid. If not, mark message as failed
                    if ((accountIds != null) && (!accountIds.contains(accountId))) {
                        int localId = cursor.getInt(cursor.getColumnIndex("lid"));
                        markDraftFailed(core.getContext(), accountId, localId);
                    } else {
                        // Rows whose _id is registered in PendingIds are skipped entirely, with no
                        // state change.
                        if (!PendingIds.contains(cursor.getInt(cursor.getColumnIndex("_id")))) {
                            MailMessage message = readDraftFromCursor(context, accountId, cursor);
                            // A row with no readable draft text keeps its current state.
                            if (message != null) {
                                // The state is read before the row is overwritten with STATE_DONE
                                // below, because it decides between the save and send paths.
                                int state = cursor.getInt(cursor.getColumnIndex("is_pending"));

                                // Must come before the update below, whose where-clause takes the
                                // lid from getDraftLid().
                                message.setDraftLid(cursor.getInt(cursor.getColumnIndex("lid")));


                                // values still holds is_pending from the first update; put
                                // replaces it with STATE_DONE (-1), which resetPendingDrafts would
                                // turn back into CLEARED.
                                values.put("is_pending", STATE_DONE);
                                // The where-clause uses the account id parsed from the draft JSON,
                                // not the cursor's aid column.
                                context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri,
                                        values,
                                        "aid=? AND lid=?",
                                        new String[]{message.getDraftAccountId() + "", message.getDraftLid() + ""});

                                //whether to send the draft or simply save it
                                if (state == STATE_SAVING) {
                                    // Passing false stops saveDraft from writing another local
                                    // row for a draft that already has one.
                                    saveDraft(context, message, false);
                                } else {
                                    // Any other state, e.g. CLEARED (4), goes through sendDraft,
                                    // which passes the lid set above to saveDraftWithState, so no
                                    // new lid is allocated.
                                    sendDraft(context, message);
                                }

                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Closed only after the loop, so every dispatch above runs while the cursor is still
            // open.
            cursor.close();
        }
    }

    /**
     * Replays drafts of one account that sit exactly at STATE_SENDING; rows of other accounts are
     * read and ignored. Unlike sendPendingDrafts, each matching row goes through saveDraft, never
     * sendDraft, with no PendingIds or account check.
     */
    public void sendDraftsForAccount(Context context, int accountId) {

        Cursor cursor = QueryHelper.getPendingMessagesExact(context, this.STATE_SENDING);
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                do {
                    int cursorAccountId = cursor.getInt(cursor.getColumnIndex("aid"));
                    if (cursorAccountId == accountId) {

                        ContentValues values = new ContentValues();
                        values.put("is_pending", STATE_DONE);

                        MailMessage message = readDraftFromCursor(context, cursorAccountId, cursor);
                        if (message != null) {
                            // The row is marked STATE_DONE before saveDraft(false), which then
                            // keeps this lid instead of writing a new row.
                            message.setDraftLid(cursor.getInt(cursor.getColumnIndex("lid")));
                            context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri,
                                    values,
                                    "aid=? AND lid=?",
                                    new String[]{message.getDraftAccountId() + "", message.getDraftLid() + ""});


                            saveDraft(context, message, false);

                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * STATE_SENDING is the state that failSendingDrafts and sendDraftsForAccount select on.
     */
    public void markDraftSending(Context context, int accountId, int localId) {

        ContentValues values = new ContentValues();
        values.put("is_pending", STATE_SENDING);
        context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri, values, "aid= ?  AND lid =? ", new String[]{accountId + "", localId + ""});

    }

    public boolean isDraftSendable(Context context, int accountId, int localId) {
        // Offline always yields false. Online, the stored status must not be IDLE, FAILED,
        // SENDING, QUEUED or INVALID, so CLEARED (4), SAVING (5), DONE (-1) or any other value
        // returns true.
        if (core.isOnline()) {

            int status = QueryHelper.getPendingStatus(context, accountId, localId);
            if (status != STATE_IDLE && status != STATE_FAILED && status != STATE_SENDING && status != STATE_QUEUED && status != STATE_INVALID)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * sendPendingDrafts calls this for rows whose account is no longer listed.
     */
    public void markDraftFailed(Context context, int accountId, int localId) {
        ContentValues values = new ContentValues();
        values.put("is_pending", STATE_FAILED);
        context.getContentResolver().update(MailProviderContract.MessageColumns.updateUri, values, "aid=? AND lid=?", new String[]{accountId + "", localId + ""});
    }

    /**
     * Goes through contentUri rather than updateUri and turns every STATE_SENDING row of the
     * account into STATE_FAILED.
     */
    public static void failSendingDrafts(Context context, int accountId) {
        ContentValues values = new ContentValues();
        values.put("is_pending", STATE_FAILED);
        context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, values, "aid=? AND is_pending=?", new String[]{accountId + "", STATE_SENDING + ""});
    }

    /**
     * Serializes the message and picks one of three storeDraft calls; first only reaches the
     * six-argument calls. Returns false for a null message or when serialization yields null or
     * empty text.
     */
    private boolean sendDraftMessage(MailMessage message, int uniqueId, boolean toSend, boolean first) {
        if (message != null) {
            // true when no local attachment is still waiting for upload
            boolean noLocalAttachments = removeInvalidRecipients(message, true) <= 0;

            // The call above has already stripped attachments without a usable part id from the
            // message. useFile holds only when saving (toSend false) while at least one non-remote
            // local attachment still lacked a part id.
            boolean useFile = !toSend && !noLocalAttachments;


            // The request is a SaveMessage whenever toSend or useFile holds; only a save with
            // nothing left to upload goes out as SendMessage.
            String draft = toRequestString(message, useFile || toSend);
            if (!TextUtils.isEmpty(draft)) {
                if (toSend) {
                    core.storeDraft(draft, message.getDraftAccountId(), uniqueId, false, noLocalAttachments, first);
                } else {
                    // A save with nothing left to upload uses the four-argument storeDraft with
                    // the sender text; otherwise filled is passed as true.
                    if (noLocalAttachments) {
                        String body = getDraftBody(message, message.getDraftAccountId());

                        core.storeDraft(draft, message.getDraftAccountId(), uniqueId, body);
                    } else {
                        core.storeDraft(draft, message.getDraftAccountId(), uniqueId, true, noLocalAttachments, first);
                    }
                }
                return true;
            }
        }

        return false;
    }

    //stores the draft json as a message in the local db, returns lid of the draft
    int saveDraftLocally(Context context, String draft, int accountId, int lid, int gid, int state) {

        // A lid of 0 asks core for a fresh id; that id is returned even when no account or drafts
        // folder is found and nothing is written.
        if (lid == 0) {
            lid = core.nextMessageId();
        }

        Account account = core.getAccountManager2().findAccountById(accountId);
        // The summary is parsed from the same JSON; if parsing fails, an empty message is filled
        // in instead.
        com.garrobex.mobile.mailcore.calendar.MailMessage message = MessageJsonWriter.parseMessageSummary(draft);
        if (message == null) {
            message = new com.garrobex.mobile.mailcore.calendar.MailMessage();
        }

        if (account != null) {
            MailFolder draftFolder = account.getDraftsFolder();
            // Falls back to looking the folder up by the internal DRAFTS name for the account's
            // mail authority.
            if (draftFolder == null) {
                draftFolder = QueryHelper.getFolderByInternalName(context, accountId,
                        MailFolder.getFolderName("DRAFTS", account.getMailAuthority()));
            }

            if (draftFolder != null) {
                String folder = draftFolder.getInternalName();

                message.setLocalId(lid);
                message.setUniqueId(gid);
                message.setAccountIndex(account.getAccountId());
                // Conversation ids carry a leading minus: lid 42 gives "-42", while a negative lid
                // such as -7 is used as is, "-7".
                message.setConversationId(lid > 0 ? "-" + lid : lid + "");
                message.setReceivedTime(System.currentTimeMillis());

                // The full draft JSON is kept through setAccountId and read back with getAccountId
                // below, where its length is checked.
                message.setAccountId(draft);
                message.getFlags().reset();
                message.setFolder(folder);

                MailMessageHandler messageHandler = new MailMessageHandler();

                // Over 200000 characters the text is written to <accountId>_<lid>_draft.html and
                // the field is nulled; readDraftFromCursor reads that file when a row's body
                // column is empty. If the write fails, the text stays in the field.
                if (message.getAccountId().length() > 200000) {
                    //a draft this big is written to a file instead of the database
                    String filename = account.getAccountId() + "_" + lid + "_draft.html";
                    try {
                        Utils.writeAccountFile(context, account.getAccountId(), filename, message.getAccountId());
                        message.setAccountId(null);
                    } catch (IOException e) {
                        Logger2.error(TAG, " Problem saving draft locally, ioe:" + e.toString());
                    }

                }
                // The draft counter only grows when insertMessage reports success.
                if (messageHandler.insertMessage(context.getContentResolver(), message, folder, state)) {
                    ActionHelper.incrementDraftCount(context, account);
                }

                // Any stored body row for this gid is deleted after the insert, whether or not the
                // insert succeeded.
                deleteDraftBody(context, accountId, gid);
            } else {
                // Without a drafts folder nothing is inserted, and the problem is only reported
                // through the callbacks, if any are set.
                MailListener callbacks = core.getCallbacks();
                if (callbacks != null) {
                    callbacks.onException(new Exception("saveDraftLocally(),  account.getDraftFolder() return null, draft lid:" + lid));
                }
            }
        }
        return lid;
    }

    /**
     * Deletes body rows by gid and aid concatenated into the selection; a failing delete is logged
     * and swallowed.
     */
    public static void deleteDraftBody(Context context, int accountId, int gid) {
        try {
            context.getContentResolver().delete(MailProviderContract.MessageBodyColumns.contentUri, "gid=" + gid + " and aid=" + accountId, null);
        } catch (Exception ex) {
            Logger2.error(TAG, "!!! exception in deleteDraftInMessageBodyTable, " + ex.toString());
        }
    }

    /**
     * Process-wide set of message _id values, kept as HashMap keys mapped to true;
     * sendPendingDrafts skips rows whose _id is present. Every access goes through static
     * synchronized methods, which lock on the class.
     */
    @SuppressLint("UseSparseArrays")
    public static class PendingIds {
        static HashMap<Integer, Object> pending = new HashMap<Integer, Object>();

        public static synchronized boolean contains(int id) {
            return pending.get(id) != null;
        }

        public static synchronized void add(int id) {
            pending.put(id, true);
        }

        public static synchronized void remove(int id) {
            pending.remove(id);
        }
    }

    public static void deleteDraftRows(Context context, int accountId, int localId, int state) {
        // Deletes every message row with this lid in any account; accountId and state play no part
        // in the selection.
        context.getContentResolver().delete(MailProviderContract.MessageColumns.updateUri, "lid=" + localId, null);
    }

    /**
     * The JSON is written with pending false ("SendMessage"). A lid of 0 from getDraftLid() makes
     * saveDraftLocally allocate one. Returns 0 for null.
     */
    public int saveDraftWithState(Context context, MailMessage message, int pendingState) {
        if (message != null) {
            return saveDraftLocally(context, toJsonString(message, false), message.getDraftAccountId(), message.getDraftLid(), message.getGid(), pendingState);
        } else
            return 0;
    }

    /**
     * Works on a copy of the attachment list and stores the copy back. A candidate has a part id
     * that is empty or "0", or is a remote LocalAttachment. With attachments true, remote
     * LocalAttachments are kept and other candidates removed; with false, all candidates are
     * removed. Returns the number of non-remote LocalAttachment candidates; null message or list
     * returns 0.
     */
    static int removeInvalidRecipients(MailMessage message, boolean attachments) {
        int numAttachments = 0;
        if ((message == null) || (message.getAttachments() == null)) {

        } else {
            ArrayList<AttachmentLink> attachments2 = new ArrayList<AttachmentLink>(message.getAttachments());

            // Example with attachments true: a non-remote LocalAttachment with part id "", a
            // remote one with part id "5" and a plain attachment with part id "7" leave the last
            // two and return 1.
            for (int i = 0; i < attachments2.size(); i++) {
                AttachmentLink attachment = attachments2.get(i);
                if (TextUtils.isEmpty(attachment.getPartId()) || attachment.getPartId().equalsIgnoreCase("0") || (attachment instanceof LocalAttachment && ((LocalAttachment) attachment).isRemote())) {
                    // i-- after a removal keeps the following element from being skipped.
                    if (!attachments || (attachments && !(attachment instanceof LocalAttachment && ((LocalAttachment) attachment).isRemote())))
                        attachments2.remove(i--);
                    if ((attachment instanceof LocalAttachment) && !((LocalAttachment) attachment).isRemote())
                        numAttachments++;
                }
            }

            message.setAttachments(attachments2);
        }
        return numAttachments;
    }

    /**
     * Uses the spaced writer with false as its last argument; pending picks SaveMessage over
     * SendMessage. Returns null for a null message or any writer exception, and the finally block
     * still runs after the return.
     */
    public static String toJsonString(MailMessage message, boolean pending) {

        if (message != null) {

            StringWriter writer = new StringWriter();

            try {

                MessageJsonWriter.writeMessageSpaced(writer, message, pending ? "SaveMessage" : "SendMessage", false);

                return writer.toString();

            } catch (Exception ex) {
                Logger2.errorWithCause(TAG, "Exception while creating message json", ex);
            } finally {
                try {
                    writer.close();
                } catch (Exception ex) {
                    Logger2.errorWithCause(TAG, "Exception while creating message json", ex);
                }
            }
        }

        return null;
    }

    /**
     * Same as toJsonString but with the tabbed writer and true as the last argument; exceptions
     * from close are ignored silently.
     */
    public static String toRequestString(MailMessage message, boolean pending) {

        if (message != null) {

            StringWriter writer = new StringWriter();

            try {

                MessageJsonWriter.writeMessageTabbed(writer, message, pending ? "SaveMessage" : "SendMessage", true);

                return writer.toString();

            } catch (Exception ex) {
                Logger2.errorWithCause(TAG, "Exception while creating message json", ex);
            } finally {
                try {
                    writer.close();
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    //moves a draft record to another account and lid, and removes its stored message body
    public synchronized boolean updateDraftRecord(Context context, int sentLid, int accountIndex, Account currentAccount, String currentAccountEmail, int newDraftLid) {

        // Finds the first row with lid sentLid in account accountIndex, rewrites its account, lid,
        // gid and sender fields, then deletes the old body row. Returns true only when the row
        // update changed at least one row. currentAccount must be non-null whenever a row is
        // found.
        boolean isSuccess = false;

        int msgId = -1;
        int lid = -1;

        String[] args = {sentLid + "",
                accountIndex + ""};

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(MailProviderContract.MessageColumns.updateUri,
                    MailProviderContract.MessageColumns.folderProjection
                    , "lid=? AND aid=?",
                    args, null);

            if (cursor != null && cursor.moveToFirst()) {
                msgId = cursor.getInt(cursor.getColumnIndex("_id"));
                // lid holds the row's gid here, falling back to sentLid when gid is 0 or less;
                // e.g. sentLid 12 with gid 0 looks up the body row by gid 12.
                lid = cursor.getInt(cursor.getColumnIndex("gid"));

                if (lid <= 0) {
                    lid = sentLid;
                }
            }
        } catch (Exception e) {
            // A failing query is only printed and is treated like no matching row.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // An _id of 0 or less, including the -1 default, skips every update.
        if (msgId > 0) {
            String[] msgIdParams = {msgId + ""};
            ContentValues contentValues = new ContentValues();

            contentValues.put("aid", currentAccount.getAccountId());
            contentValues.put("lid", newDraftLid);
            contentValues.put("gid", newDraftLid);
            contentValues.put("from_email", currentAccountEmail);
            contentValues.put("from_name", currentAccount.getDisplayName());

            int numUpdate = context.getContentResolver().update(
                    MailProviderContract.MessageColumns.contentUri,
                    contentValues,
                    "_id=? ",
                    msgIdParams);

            /**
             * Remove the old message body row as well
             **/
            if (numUpdate > 0) {
                // The body row is found by the old gid and old account index, since the message
                // row now carries newDraftLid.
                String[] bodyArgs = {lid + "", accountIndex + ""};

                Cursor messageBodyCursor = null;
                int bodyId = -1;
                try {
                    messageBodyCursor = context.getContentResolver().query(MailProviderContract.MessageBodyColumns.contentUri,
                            new String[]{"_id"}, "gid=? AND aid=?",
                            bodyArgs, null);
                    if (messageBodyCursor != null && messageBodyCursor.moveToFirst()) {
                        bodyId = messageBodyCursor.getInt(messageBodyCursor.getColumnIndex("_id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (messageBodyCursor != null) {
                        messageBodyCursor.close();
                        messageBodyCursor = null;
                    }
                }

                // Only the first matching body row is deleted.
                if (bodyId > 0) {
                    String[] bodyIdParam = {bodyId + ""};
                    context.getContentResolver().delete(MailProviderContract.MessageBodyColumns.contentUri, "_id=?", bodyIdParam);
                }

            }
            isSuccess = numUpdate > 0;
        }


        return isSuccess;
    }
}
