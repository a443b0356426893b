/*
 * After the server answers a draft request, deletes the local draft row and marks the original
 * message as answered or forwarded, but only when the first response validates. Both writes go
 * straight through the ContentResolver, so the returned operation list is always empty. A
 * ServerException passes through unchanged, and any other failure is wrapped in a
 * RuntimeException.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;

import com.garrobex.mobile.mailcore.calendar.ViewMode;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class DraftStateHandler extends BaseResponseHandler
{
    /**
     * The local lid of the draft row; 0 means there is no row to delete.
     */
    int draftId;
    int accountId;
    /**
     * May be null; only its kind and originalLid are read, and an originalLid of 0 skips the
     * marking.
     */
    ViewMode replyInfo;

    public DraftStateHandler(int lid, int aid, ViewMode viewMode)
    {
        super(MailProviderContract.authority);
        draftId = lid;
        accountId = aid;
        replyInfo = viewMode;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray serverResponses, ContentResolver resolver) throws ServerException
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try
        {
            // Validated once, so the delete and the marking both depend on the same result; an
            // invalid response leaves every row untouched.
            boolean valid = validateResponse(serverResponses.optJSONObject(0));
            if (draftId != 0 && valid)
            {
                // The selection arguments are built by concatenation, so draftId 12 and accountId
                // 3 give {"12", "3"}.
                resolver.delete(MailProviderContract.MessageColumns.updateUri, "lid=? AND aid=?", new String[] { "" + draftId, "" + accountId });
            }

            // mark the original message as answered or forwarded
            if (valid && replyInfo != null && replyInfo.originalLid !=0)
            {
                // Any kind other than reply or forward updates nothing.
                if (replyInfo.kind == ViewMode.KIND_REPLY)
                {
                    ContentValues values = new ContentValues();
                    values.put("answered", 1);
                    resolver.update(MailProviderContract.MessageColumns.contentUri, values, "lid=? AND aid=?", new String[] { String.valueOf(replyInfo.originalLid), String.valueOf(accountId) });
                }
                else if (replyInfo.kind == ViewMode.KIND_FORWARD)
                {
                    ContentValues values = new ContentValues();
                    values.put("forwarded", 1);
                    resolver.update(MailProviderContract.MessageColumns.contentUri, values, "lid=? AND aid=?", new String[] { String.valueOf(replyInfo.originalLid), String.valueOf(accountId) });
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
