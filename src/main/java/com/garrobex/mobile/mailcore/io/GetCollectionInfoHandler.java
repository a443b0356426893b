/*
 * Handles the reply to a collection-info request. It validates the first reply object, records
 * whether the server reported success together with the collection id and email, and deletes the
 * originating sync-up row unless rowId is -1. No provider operations are produced.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class GetCollectionInfoHandler extends BaseResponseHandler
{
    long rowId;

    /**
     * Set from the reply's isSuccess flag; getEmail reports an empty string while it is false.
     */
    boolean success;

    String email;

    String collectionId;

    public GetCollectionInfoHandler(long rowId)
    {
        super(MailProviderContract.authority);
        this.rowId = rowId;
    }

    public String getEmail()
    {
        return success ? email : "";
    }
    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray jsonObjectArray, ContentResolver resolver)
    {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        JSONObject jResponse;
        try
        {
            jResponse = jsonObjectArray.optJSONObject(0);
            Logger2.debug("+++ GetCollectionInfoHandler, resp:" + jResponse.toString(2));
            validateResponse(jResponse);

            if (jResponse != null)
            {
                success = parseCollectionInfo(jsonObjectArray);
                // -1 marks a request with no sync-up row to remove.
                if (rowId != -1)
                    resolver.delete(MailProviderContract.SyncUpColumns.contentUri, "_id=?", new String[]
                    { rowId + "" });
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

        return batch;
    }

    @Override
    public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject jsonObject, ContentResolver resolver)
    {
        return new ArrayList<ContentProviderOperation>();
    }


    /**
     * Returns false when the array is null or isSuccess is missing or cannot be read as a boolean,
     * since the JSONException is caught. collectionId and email are only overwritten on success,
     * with optString giving an empty string for absent keys.
     */
    public synchronized boolean parseCollectionInfo(JSONArray jsonObjectArray)
    {
        boolean ret = false;
        if (jsonObjectArray != null)
        {

            try
            {
                JSONObject data = jsonObjectArray.optJSONObject(0);
                ret = data.getBoolean("isSuccess");
                if (ret)
                {
                    collectionId = data.optString("collectionId");
                    email = data.optString("email");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

}
