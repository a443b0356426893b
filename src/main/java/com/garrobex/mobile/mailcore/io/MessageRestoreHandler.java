/*
 * Completes a restore request. When the first object of the server response is present and passes
 * validateResponse, the deleted flag is reset to 0 on the listed messages of the account and the
 * sync-up row for the request is deleted. If the object is missing or fails validation, nothing is
 * written and the sync-up row is left in place. Writes go directly through the ContentResolver, so
 * the returned operation list is always empty.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageRestoreHandler extends BaseResponseHandler {
    long rowId;
    String messageIds;
    int localFolderId;
    int conversationId;
    int accountId;
    boolean byConversation;

    public MessageRestoreHandler(long rowId, String messageIds,
                                 int localFolderId, Account account, int conversationId,
                                 boolean byConversation) {
        super(MailProviderContract.authority);
        this.conversationId = conversationId;
        this.localFolderId = localFolderId;
        this.messageIds = messageIds;
        this.rowId = rowId;
        // Only the id is kept, so account must be non-null at construction.
        this.accountId = account.getAccountId();
        this.byConversation = byConversation;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray array,
                                                                        ContentResolver resolver)  throws ServerException {
        try{
            JSONObject object = array.optJSONObject(0);
            boolean valid = validateResponse(object);

            if (object != null && valid) {
                ContentValues values = new ContentValues();
                // Applied by either branch below; in the else branch the local ids are spliced
                // into the SQL text, so they must be digits separated by commas, as in "12,15".
                values.put("deleted", 0);

                // messageIds is a comma-separated id list: local ids such as "12,15", or
                // conversation ids (text, "c1") that go in as parameters.
                if(byConversation) {
                    // Each id becomes a bound parameter: "c1,c4" gives "cid IN (?,?) AND aid=?"
                    // with args [c1, c4, accountId].
                    ArrayList<String> args = new ArrayList<String>(Arrays.asList(messageIds.split(",")));
                    String marks = TextUtils.join(",", Collections.nCopies(args.size(), "?"));
                    args.add(""+accountId);
                    resolver.update(MailProviderContract.MessageColumns.contentUri, values,
                            "cid IN (" + marks + ") AND aid=?", args.toArray(new String[0]));
                }
                else
                    resolver.update(MailProviderContract.MessageColumns.contentUri, values,
                            "lid IN ("+messageIds+") AND aid=?",
                            new String[]{""+accountId});

                // Reached only after the update returns; an exception from the update skips it,
                // and the sync-up row remains.
                resolver.delete(MailProviderContract.SyncUpColumns.contentUri,
                        "_id=?",
                        new String[] {""+rowId});
            }
        }
        catch(ServerException ex){
            throw ex;
        }
        catch(Exception ex) {
            // Any non-server failure, including one from the resolver, is rethrown unchecked
            // without logging.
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
