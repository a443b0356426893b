/*
 * Sends a request to a caller-given URL with caller-given string parameters and keeps the JSON
 * object the handler returns. The constructor copies each map entry into the bundle. execute posts
 * without an account or headers through a DeleteRowHandler built with the timestamp, then reads
 * its response and status.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.DeleteRowHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetServiceProvidersCommand extends BaseCommand
{
    public GetServiceProvidersCommand(String url, HashMap<String, String> params, CommandListener listener, long timestamp)
    {

        super(url, 84);
        // The timestamp is set before anything else so execute can hand it to the handler.
        setTimestamp(timestamp);
        url2 = url;
        this.params = new Bundle();
        this.listener = listener;
        // Each entry is copied as a string into the bundle, with one bundle key per map key.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            this.params.putString(key, value);
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException
    {
        startAnalytics("GetSvcProvider");
        DeleteRowHandler handler = new DeleteRowHandler(timestamp);
        // An empty action is passed to buildUrl, so the request goes to the base URL as given.
        PostTransaction pt = new PostTransaction(null, context, handler, buildUrl(""), getParams(), null);
        setErrorMessage(pt.executePost(1));
        setActive(true);
        stopAnalytics();
        // Both the parsed object and the status are kept in fields, so the listener can read
        // providers when handleResponse runs.
        providers = handler.getResponse();
        response = handler.getStatus();
        handleResponse(response);
        reportAnalytics(pt, response);
    }

    @Override
    public String getName()
    {
        return "CommandGetServiceProviders";
    }

    public JSONObject getProviders()
    {
        return providers;
    }

    JSONObject providers = null;
    String url2;
    BaseResponseHandler.ResponseStatus response;
}
