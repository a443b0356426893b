/*
 * Exchanges a requested id for a login token through the token URL, with no account or headers.
 * execute appends the id as a query parameter, sends the request and parses the returned body. The
 * token and email are taken only from a reply whose id matches, while an expiry code sets a flag
 * on its own.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.net.Uri;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.NoOpHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLoginTokenCommand extends BaseCommand
{
    public GetLoginTokenCommand(CommandListener listener, String requestedId)
    {
        super(AppConfig.getInstance().getTokenUrl(), 66);
        this.listener = listener;
        this.requestedId = requestedId;
    }

    @Override
    public void execute(Context context) throws BaseResponseHandler.ServiceException, JSONException
    {
        startAnalytics("GetLoginToken");
        // Uri.Builder encodes the id as a query value, so an id such as "a b" is sent as id=a%20b.
        Uri.Builder b = Uri.parse(buildUrl("GetToken")).buildUpon();
        b.appendQueryParameter("id", requestedId);
        String fullUrl = b.build().toString();
        NoOpHandler handler = new NoOpHandler();
        PostTransaction pt = new PostTransaction(null, context, handler, fullUrl, getParams(), null);
        setErrorMessage(pt.execute(1));
        stopAnalytics();
        parseTokenResponse(getErrorMessage());
        BaseResponseHandler.ResponseStatus status = handler.getStatus();
        // A missing status counts as active, as well as a successful one.
        setActive(status == null || status.isSuccess());
        handleResponse(status);
        reportAnalytics(pt, status);
    }

    private void parseTokenResponse(String body)
    {
        try
        {
            JSONArray array = new JSONArray(body);
            if (array.length() > 0)
            {
                JSONObject jsonObject = array.getJSONObject(0);
                String id = jsonObject.optString("id");
                // optInt gives 0 when statusCode is absent, so only an explicit 205 sets
                // tokenExpired.
                int status = jsonObject.optInt("statusCode");
                if (status == 205)
                {
                    tokenExpired = true;
                }
                // The id check ignores case, so "ABC" accepts a reply with id "abc"; any other id
                // leaves token and email unchanged.
                if (requestedId.equalsIgnoreCase(id))
                {
                    this.loginToken = jsonObject.optString("token");
                    this.email = jsonObject.optString("email");
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getLoginToken()
    {
        return loginToken;
    }

    public boolean isTokenExpired()
    {
        return tokenExpired;
    }

    @Override
    public String getName()
    {
        return "Get Login Token";
    }

    private String email;
    private String loginToken;
    private String requestedId;
    private boolean tokenExpired;

    public String getEmail()
    {
        return email;
    }
}
