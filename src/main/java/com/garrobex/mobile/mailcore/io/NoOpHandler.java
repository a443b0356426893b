/*
 * Response handler for the mail provider authority that turns any JSON object into an empty
 * operation list, so handling a reply changes nothing in the database.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONObject;

import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class NoOpHandler extends BaseResponseHandler
{

    public NoOpHandler()
    {
        super(MailProviderContract.authority);
    }

    @Override
    public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject jsonObject, ContentResolver resolver)
    {
        return new ArrayList<ContentProviderOperation>();
    }

}
