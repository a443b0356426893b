/*
 * Applies one asset sync response for a single account and asset type. It reads the context token
 * and the sync tag, builds attachments from assetList and loads their stored states in one batch.
 * It then has AssetSyncHandler append an operation for each attachment, and turns deletedAssetList
 * entries into delete operations. Unlike the draft handlers, it returns the changes as operations
 * for the caller to apply. An invalid response carrying error code 138 or 23 sets needsReset
 * instead. The getters report the results of the last call.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.AssetState;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class SyncAssetsHandler extends BaseResponseHandler
{
    Account account;
    int assetType;
    /**
     * Taken from "atag"; null when the key is absent.
     */
    String syncTag;
    /**
     * Set to true only when contctx is non-empty and never set back to false here, so a reused
     * instance keeps true.
     */
    boolean hasContext;
    String contextToken;
    /**
     * Like hasContext, this flag is only ever set to true.
     */
    boolean needsReset = false;
    /**
     * Size of assetList in the last response that had one; it is left unchanged when the list is
     * absent.
     */
    int assetCount;

    public SyncAssetsHandler(Account account, int assetType)
    {
        super(MailProviderContract.authority);
        this.account = account;
        this.assetType = assetType;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray serverResponses, ContentResolver resolver) throws ServerException
    {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        AssetSyncHandler handler = new AssetSyncHandler(account, assetType);
        try
        {
            if (serverResponses == null)
                return operations;
            JSONObject object = serverResponses.getJSONObject(0);
            if (validateResponse(object))
            {
                // optString with a null fallback returns null for a missing key rather than an
                // empty string.
                contextToken = object.optString("contctx", null);
                syncTag = object.optString("atag", null);
                if (!TextUtils.isEmpty(contextToken))
                    hasContext = true;
                // Asset list
                JSONArray assetArray = object.optJSONArray("assetList");
                if (assetArray != null)
                {
                    ArrayList<MailAttachment> attachments = new ArrayList<MailAttachment>();
                    ArrayList<String> assetIds = new ArrayList<String>();
                    // The first pass collects every asset id so that loadAssetStates can look up
                    // the whole batch at once; the second pass pairs each attachment with its
                    // state.
                    for (int i = 0; i < assetArray.length(); i++)
                    {

                        MailAttachment attachment = new MailAttachment(account.getAccountId(), assetType, assetArray.getJSONObject(i));
                        attachments.add(attachment);
                        assetIds.add(attachment.getAssetId());
                    }
                    Map<String, AssetState> assetStates = handler.loadAssetStates(resolver, assetIds, account.getAccountId());
                    for (int i = 0; i < attachments.size(); i++)
                    {
                        MailAttachment attachment = attachments.get(i);
                        // The state is null when nothing is stored for that id, and it is passed
                        // on as is.
                        AssetState assetState = assetStates.get(attachment.getAssetId());
                        handler.addAssetOperation(resolver, operations, attachment, assetState);
                    }
                    assetCount = attachments.size();
                }
                JSONArray deletedArray = object.optJSONArray("deletedAssetList");
                if (deletedArray != null && deletedArray.length() > 0)
                {
                    for (int j = 0; j < deletedArray.length(); j++)
                    {
                        JSONObject deletedObj = deletedArray.getJSONObject(j);
                        // mid defaults to 0, so a type 3 entry with no mid falls through to the
                        // asset-id branch. For example, mid 0 with id "a7" deletes by id, and an
                        // entry with neither a mid nor an id produces no operation.
                        int mid = deletedObj.optInt("mid", 0);
                        String assetId = deletedObj.optString("id", null);
                        // assets of type 3 are removed by message id
                        if (assetType == 3 && mid > 0)
                        {
                            QueryHelper.addClearCardOps(operations, account.getAccountId(), mid);
                        }
                        else if (assetId != null)
                        {
                            deleteAsset(operations, assetId);
                        }
                    }
                }
            }
            else
            {
                // The status is examined only when validation fails; this branch adds no
                // operations, so the list comes back empty.
                final BaseResponseHandler.ResponseStatus status = getStatus();
                if (status != null && (status.matchesErrorCode("138")
                        || status.matchesErrorCode("23")))
                {
                    needsReset = true;
                    Logger2.debug("SyncAssetsHandler", "Too many changes. Need to reset assets type " + assetType);
                }
            }
        }
        catch (ServerException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            Logger2.error("SyncAssetsHandler", "Error parsing JSONObject, response object was: " + serverResponses.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return operations;
    }

    void deleteAsset(final ArrayList<ContentProviderOperation> operations, String assetId)
    {
        // The selection also matches the account and this handler's assetType, so the same asset
        // id under another type or account is kept.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(MailProviderContract.AssetColumns.contentUri);
        builder.withSelection("asset_id=? AND aid =? AND asset_type=?",
                new String[] { assetId, "" + account.getAccountId(), "" + assetType });
        operations.add(builder.build());
    }

    /**
     * Like the other getters, this is meaningful only after buildOperationsFromArray has run.
     */
    public String getSyncTag()
    {
        return syncTag;
    }

    public int getAssetCount()
    {
        return assetCount;
    }

    public boolean hasContext()
    {
        return hasContext;
    }

    public String getContextToken()
    {
        return contextToken;
    }


    public boolean needsReset()
    {
        return needsReset;
    }

}
