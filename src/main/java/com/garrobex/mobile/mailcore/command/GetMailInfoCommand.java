/*
 * Fetches the account's mail info and keeps the email and display name parsed by
 * GetMailInfoHandler. The constructor builds a one-element "requests" array with the action and
 * the account's tag fields. execute posts it with send(false) and copies the values only on
 * success. The includeDetails flag is stored for callers to read through isIncludeDetails.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.GetMailInfoHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMailInfoCommand extends BaseCommand
{
    /**
     * Filled from the handler's email on success; null until then.
     */
    String primaryAddress;
    /**
     * Filled from the handler's display name on success; null until then.
     */
    String secondaryAddress;
    boolean includeDetails = false;

    public GetMailInfoCommand(CommandListener listener, Account account, boolean includeDetails)
    {
        super(AppConfig.getInstance().getRpcUrl(), 9);
        Logger2.debug(TAG, "GetMailInfo");

        this.account = account;
        params = new Bundle();
        this.listener = listener;
        this.includeDetails = includeDetails;
        try
        {
            JSONObject json = new JSONObject();
            json.put("action", "GetMailInfo");
            addTagParam(this.account, json);
            Logger2.debug(TAG, "[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public boolean isIncludeDetails()
    {
        return includeDetails;
    }

    @Override
    public void execute(Context context) throws IOException, JSONException
    {
        startAnalytics("GetMailInfo");
        GetMailInfoHandler handler = new GetMailInfoHandler(account);
        PostTransaction pt = new PostTransaction(account, context, handler, buildUrl("GetMailInfo"), getParams(), account.getHeaders());
        setErrorMessage(pt.send(false));
        stopAnalytics();
        BaseResponseHandler.ResponseStatus status = handler.getStatus();
        // On failure both addresses keep their earlier values and the listener learns the outcome
        // from handleResponse.
        if (status.isSuccess())
        {
            secondaryAddress = handler.getDisplayName();
            primaryAddress = handler.getEmail();
        }
        handleResponse(status);
        reportAnalytics(pt, status);
        Logger2.debug(TAG, "Mail Info Received");
    }

    public String getPrimaryAddress()
    {
        return primaryAddress;
    }

    public String getSecondaryAddress()
    {
        return secondaryAddress;
    }

    @Override
    public String getName()
    {
        return "Get Mail Info";
    }

}
