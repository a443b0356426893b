/*
 * Finishes a move request once the server has answered. The first object of the response array is
 * validated, then the deleted flag is reset to 0 on the affected local message rows, and finally
 * the pending sync-up row for the request is removed. The rows are chosen by one of three
 * selections: fromTrash is checked first, then byConversation. All writes go straight through the
 * ContentResolver, so the returned operation list is always empty. A ServerException passes
 * through unchanged; any other failure is logged and rethrown as a RuntimeException.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageMoveHandler extends BaseResponseHandler {
    /**
     * _id of the SyncUpColumns row for this request; it is deleted only after the message update
     * succeeds.
     */
    long rowId;
    String messageIds;
    boolean byConversation;
    Account account;
    boolean fromTrash;

    public MessageMoveHandler(long rowId, Account account, String messageIds, boolean byConversation, boolean fromTrash) {
        super(MailProviderContract.authority);
        this.messageIds = messageIds;
        this.account = account;
        this.rowId = rowId;
        this.byConversation = byConversation;
        this.fromTrash = fromTrash;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray array,
                                                                        ContentResolver resolver)  throws ServerException {
        try{
            JSONObject object = array.optJSONObject(0);
            // Only a thrown ServerException stops the writes here; the method's return value is
            // not used.
            validateResponse(object);

            ContentValues values = new ContentValues();
            values.put("deleted", 0);

            // fromTrash takes precedence: the id list is ignored and every row of the account with
            // deleted=1 is reset.
            if(fromTrash) {
                resolver.update(MailProviderContract.MessageColumns.contentUri, values,
                        "deleted=1  AND aid=?",
                        new String[]{""+account.getAccountId()});
            }
            else if(byConversation) {
                // With byConversation, messageIds holds conversation ids matched on cid. Otherwise
                // it holds local ids matched on lid. Conversation ids are text ("c1"): parameters.
                ArrayList<String> args = new ArrayList<String>(Arrays.asList(messageIds.split(",")));
                // For messageIds "c1,c7" and account 3, marks is "?,?" and args becomes [c1, c7,
                // 3], matching the two cid placeholders plus aid.
                String marks = TextUtils.join(",", Collections.nCopies(args.size(), "?"));
                args.add("" + account.getAccountId());
                resolver.update(MailProviderContract.MessageColumns.contentUri, values,
                        "cid IN (" + marks + ") AND aid=?", args.toArray(new String[0]));
                Logger2.verbose("MessageMoveHandler", "cid IN ("+messageIds+")");
            }
            else {
                // Here the ids go into the SQL text as written, so "12,15" gives "lid IN (12,15)
                // AND aid=?"; messageIds must be a comma-separated numeric list.
                resolver.update(MailProviderContract.MessageColumns.contentUri, values,
                        "lid IN ("+messageIds+") AND aid=?",
                        new String[]{""+account.getAccountId()});
                Logger2.verbose("MessageMoveHandler", "lid IN ("+messageIds+")");
            }

            // Runs after the update, so if the update throws, the sync-up row stays queued.
            resolver.delete(MailProviderContract.SyncUpColumns.contentUri,
                    "_id=?",
                    new String[] {""+rowId});

        }
        catch(ServerException ex){
            throw ex;
        }
        catch(Exception ex) {
            Logger2.debug("MessageMoveHandler", "Message move failed "+ex.toString());
            throw new RuntimeException(ex);
        }

        return new ArrayList<ContentProviderOperation>();
    }

    @Override
    public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject object,
                                                                ContentResolver resolver) {
        // Writes nothing; all of this handler's work is done in buildOperationsFromArray.
        return new ArrayList<ContentProviderOperation>();
    }
}
