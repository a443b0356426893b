/*
 * Runs a named custom stack query with optional from, to and subject filters, and keeps the query
 * text the reply returns. The constructor parses each non-empty filter string as a JSON array and
 * nests them under a filters object. execute posts the one-element request array, lets a
 * CustomStackHandler parse the reply and stores handler.getQuery() in result.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.CustomStackHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class CustomStackQueryRequest extends BaseCommand {
    @Override
    public String getName() {
        return "Get Custom Stack Query";
    }
    /**
     * Not sent in the request. It is passed to the handler in execute and returned by
     * getSourceName2.
     */
    String sourceName2;
    String queryName;
    String fromFilter;
    String toFilter;
    String subjectFilter;
    /**
     * Null until execute copies the handler's query into it.
     */
    String result;

    public CustomStackQueryRequest(CommandListener listener, Account account, String sourceName2, String queryName,
            String fromFilter, String toFilter, String subjectFilter) {
        super(AppConfig.getInstance().getRpcUrl(),77);
        params = new Bundle();
        this.account = account;
        this.sourceName2 = sourceName2;
        this.queryName = queryName;
        this.fromFilter = fromFilter;
        this.toFilter = toFilter;
        this.subjectFilter = subjectFilter;
        json = new JSONObject();
        this.listener = listener;

        try {
            addTagParam(account, json);
            json.put("action", "GetCustomStackQuery");
            json.put("name", queryName);
            JSONObject filters = new JSONObject();
            if (!TextUtils.isEmpty(fromFilter))
                filters.put("from", new JSONArray(fromFilter));
            if (!TextUtils.isEmpty(toFilter))
                filters.put("to", new JSONArray(toFilter));
            if (!TextUtils.isEmpty(subjectFilter))
                filters.put("subject", new JSONArray(subjectFilter));
            // An empty filters object is still sent when no filter is given.
            json.put("filters", filters);
            params.putString("requests", "[" + json.toString() + "]");
            Logger2.debug(TAG, "[" + json.toString() + "]");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {
        startAnalytics("GetStackQuery");
        CustomStackHandler handler = new CustomStackHandler(sourceName2, 0);
        PostTransaction post = new PostTransaction(account, context, handler, buildUrl("GetCustomStackQuery"),
                getParams(), account.getHeaders());
        boolean success = post.post() != null;
        setSuccess(success);
        stopAnalytics();
        // Stored before handleResponse runs, so the query text is already set when the status is
        // handled.
        result = handler.getQuery();
        setActive(true);
        ResponseStatus status = handler.getStatus();
        handleResponse(status);
        reportAnalytics(post, status);
    }

    public String getSourceName2() {
        return sourceName2;
    }
}
