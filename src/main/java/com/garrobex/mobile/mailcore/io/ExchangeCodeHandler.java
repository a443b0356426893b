/*
 * Parses a JSON reply to a code exchange and passes it to validateCredResponse, producing no
 * database operations. A ServerException from validation reaches the caller unchanged, while any
 * other failure, such as malformed JSON, is wrapped in a RuntimeException.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONObject;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class ExchangeCodeHandler extends BaseResponseHandler
{
    long rowId;

    public ExchangeCodeHandler(long rowId)
    {
        super(MailProviderContract.authority);
        this.rowId = rowId;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperations(String jsonString, ContentResolver resolver)
    {
        JSONObject resp;
        try
        {
            resp = new JSONObject(jsonString);
            Logger2.debug("+++ ExchangeCodeHandler, resp received");
            validateCredResponse(resp);
        }
        catch (ServerException e1)
        {
            // Kept ahead of the general catch so a ServerException keeps its own type instead of
            // being wrapped.
            throw e1;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return new ArrayList<ContentProviderOperation>();
    }

    @Override
    public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject jsonObject, ContentResolver resolver)
    {
        return new ArrayList<ContentProviderOperation>();
    }

}
