/*
 * Handles the server's reply to saving a draft. It reads the server-assigned uid, the unique id
 * and the attachment and inline lists from the first response. It then rewrites the stored draft
 * body so that it carries those ids, and updates the draft row in place, moving its lid from the
 * local draftId to the server uid. The getters return those values only after
 * buildOperationsFromArray has run on a valid response; before that they return 0 or null. All
 * writes go directly through the resolver, so the returned list is always empty.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.account.DraftManager;
import com.garrobex.mobile.mailcore.cache.MessageJsonWriter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class SaveDraftHandler extends BaseResponseHandler
{
    Account account;
    /**
     * When true, the row update also sets is_pending to 0.
     */
    boolean isPending;
    JSONArray attachments;
    JSONArray inlines;

    int savedMsgUid;
    /**
     * Falls back to savedMsgUid when the response has no uniqueId; savedMsgUID 501 with no
     * uniqueId stores 501 as both lid and gid.
     */
    int uniqueId;
    /**
     * The local lid used to find the row to update; 0 skips the update entirely.
     */
    int draftId;

    public SaveDraftHandler(Account account, int lid, boolean isCommingFromPendingQueue)
    {
        super(MailProviderContract.authority);
        draftId = lid;
        this.account = account;
        isPending = isCommingFromPendingQueue;
    }

    public int getSavedMsgUid()
    {
        return savedMsgUid;
    }

    public JSONArray getAttachments()
    {
        return attachments;
    }

    public JSONArray getInlines()
    {
        return inlines;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray serverResponses, ContentResolver resolver) throws ServerException
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try
        {
            // A null response returns the empty list and leaves the fields at their previous
            // values.
            if (serverResponses == null) return operations;

            // getJSONObject throws on an empty array, which the catch below wraps in a
            // RuntimeException.
            JSONObject serverResponse = serverResponses.getJSONObject(0);
            if (validateResponse(serverResponse))
            {
                // A missing savedMsgUID yields 0, and that 0 then becomes the row's lid.
                savedMsgUid = serverResponse.optInt("savedMsgUID", 0);
                uniqueId = serverResponse.optInt("uniqueId", savedMsgUid);
                attachments = serverResponse.optJSONArray("attachments");
                inlines = serverResponse.optJSONArray("inlines");

                ContentValues values = new ContentValues();
                // The body is looked up under the old draftId, before the update below moves the
                // row to the new lid.
                String body = QueryHelper.getMessageBody(resolver, account.getAccountId(), draftId);
                if (!TextUtils.isEmpty(body))
                {
                    List<Account> accounts = new ArrayList<>();
                    accounts.add(account);
                    MailMessage parsedMessage = MessageJsonWriter.parseComposeMessage(body, accounts, account.getAccountId());
                    parsedMessage.setDraftLid(savedMsgUid);
                    parsedMessage.setGid(uniqueId);
                    parsedMessage.setDraftMsgUid(Integer.toString(savedMsgUid));
                    parsedMessage.setOriginalDraftContext(account.getAccountId(), -1, -1);

                    // When hidden attachments were removed, the server list goes to
                    // updateAttachments; otherwise its ids go to mergeAttachmentIds.
                    int removed = parsedMessage.removeHiddenAttachments();
                    if (removed <= 0) parsedMessage.mergeAttachmentIds(attachments);
                    else parsedMessage.updateAttachments(attachments);

                    parsedMessage.parseInlineAttachments(inlines);

                    // rebuild the stored body from the updated message
                    body = DraftManager.toJsonString(parsedMessage, false);
                }
                // An empty body skips the rebuild but is still written, together with the new lid
                // and gid.
                values.put("lid", savedMsgUid);
                values.put("body", body);
                values.put("gid", uniqueId);
                // A replayed or save-only save clears the pending flag; a send's save leaves it to the send.
                if (isPending)
                    values.put("is_pending", 0);
                if (draftId != 0)
                {
                    // Matches on the old draftId; afterwards the row is keyed by savedMsgUid. A
                    // count of 0 is only logged and does not fail the call.
                    int count = resolver.update(MailProviderContract.MessageColumns.contentUri, values, "lid=? AND aid=?", new String[] { "" + draftId, "" + account.getAccountId() });
                    if (count <=0) Logger2.error("SaveDraftHandler", "parse(), no draft updated by lid:" + draftId +", acct:" + account.getEmail());
                }
            }
        }
        catch (ServerException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return operations;
    }

}
