/*
 * Applies the server's reply to a queued folder request and clears the matching sync-up row. The
 * constructor maps the request name to an operation code. buildOperationsFromArray validates the
 * first reply object. For a successful create it queues an update that swaps the local internal
 * name for the server's "iName"; for a delete it queues removal of the folder row. The sync-up row
 * is deleted at once through the resolver, whereas folder changes are returned in the batch, so
 * the row is gone before the caller applies the batch.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class FolderOperationHandler extends BaseResponseHandler
{
    /**
     * Id of the sync-up row that queued this request; it is deleted once the reply is handled.
     */
    long rowId;

    int accountId;

    /**
     * Internal name the server assigned to a created folder; stays null until a create succeeds,
     * and getInternalName exposes it.
     */
    String internalName;

    /**
     * Local internal name of the folder the request concerns, used to select its row.
     */
    String folderInternalName;

    // 1 = create, 2 = delete, 3 = rename, 4 = empty
    int operation;

    public FolderOperationHandler(long rowId, Account currentAccount, String operation, String folderInternalName)
    {
        super(MailProviderContract.authority);
        this.rowId = rowId;
        this.accountId = currentAccount.getAccountId();
        this.folderInternalName = folderInternalName;
        // A name matching none of the four leaves operation at 0, which the switch ignores, though
        // the sync-up row is still deleted on a valid reply.
        if (operation.equals("create"))
            this.operation = 1;
        if (operation.equals("delete"))
            this.operation = 2;
        if (operation.equals("rename"))
            this.operation = 3;
        if (operation.equals("empty"))
            this.operation = 4;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray jsonArray, ContentResolver resolver)
    {

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        Logger2.debug("JSONHandler", jsonArray.toString());
        try
        {
            JSONObject resp = jsonArray.getJSONObject(0);
            if (resp != null)
            {
                if (validateResponse(resp))
                {

                    switch (operation)
                    {

                        case 1:
                            internalName = resp.getString("iName");
                            if (internalName != null)
                                renameFolder(resolver, accountId, folderInternalName, internalName, batch);
                            break;
                        case 2:
                            deleteFolder(resolver, accountId, folderInternalName, batch);
                            break;
                        case 3:
                            break;
                        case 4:
                            break;

                    }
                    resolver.delete(MailProviderContract.SyncUpColumns.contentUri,"_id=?",new String[]{""+rowId} );
                }
                else if (operation == 1)
                {// create operation failed, remove the pending sync-up row
                    // Only a failed create clears its sync-up row here; for a failed delete,
                    // rename or empty the row is left in place.
                    resolver.delete(MailProviderContract.SyncUpColumns.contentUri,"_id=?",new String[]{""+rowId} );
                }
            }
        }
        catch (ServerException se)
        {
            throw se;
        }
        catch (Exception e1)
        {
            throw new RuntimeException(e1);
        }
        return batch;
    }

    /**
     * Selects by old internal name and account id, so only that account's folder row changes its
     * internal_name.
     */
    private void renameFolder(ContentResolver resolver, int accountId, String folderInternalName, String newName,
            ArrayList<ContentProviderOperation> batch)
    {
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(MailProviderContract.FolderColumns.contentUri);
        try
        {
            cpo.withValue("internal_name", newName);
            cpo.withSelection("internal_name=? AND aid=?",
                    new String[] { folderInternalName, "" + accountId });
            batch.add(cpo.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void deleteFolder(ContentResolver resolver, int accountId, String folderInternalName,
            ArrayList<ContentProviderOperation> batch)
    {
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MailProviderContract.FolderColumns.contentUri);
        try
        {
            cpo.withSelection("internal_name=? AND aid=?",
                    new String[] { folderInternalName, "" + accountId });
            batch.add(cpo.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject jsonObject, ContentResolver resolver)
    {
        return new ArrayList<ContentProviderOperation>();
    }

    public String getInternalName()
    {
        return internalName;
    }

}
