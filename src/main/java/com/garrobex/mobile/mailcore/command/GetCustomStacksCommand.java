/*
 * Requests the account's custom stacks and keeps two lists from CustomStackHandler: updated stacks
 * and changed stacks. The constructor fills the inherited json object with the tag, action and a
 * collection id taken from the account's secret, and stores it as a one-element "requests" array.
 * execute posts it and reads both lists before handleResponse, so listeners see them filled.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.SmartFolder;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.CustomStackHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class GetCustomStacksCommand extends BaseCommand
{
    @Override
    public String getName()
    {
        return "CommandGetCustomStacks";
    }

    public GetCustomStacksCommand(CommandListener listener, Account account, boolean useTablet)
    {
        super(AppConfig.getInstance().getRpcUrl(), 80);
        this.account = account;
        // The collection id is kept in a field because execute passes the same value to the
        // handler.
        collectionId = account.getSecret();

        params = new Bundle();
        this.listener = listener;
        this.useTablet = useTablet;
        try
        {
            // Tag fields are added first and the action and collection id after, so if the tag
            // call throws, nothing else is written.
            addTagParam(this.account, json);
            json.put("action", "GetCustomStacks");
            json.put("collectionId", collectionId);
            params.putString("requests", "[" + json.toString() + "]");
            Logger2.debug(TAG, "[" + json.toString() + "]");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void execute(Context context) throws IOException, JSONException
    {
        startAnalytics("GetCustomStacks");
        // The handler gets 6 on tablets and 4 otherwise.
        CustomStackHandler handler = new CustomStackHandler(useTablet ? 6 : 4, collectionId);
        PostTransaction pt = new PostTransaction(account, context, handler, buildUrl(null), getParams(), account.getHeaders());
        setErrorMessage(pt.post());
        stopAnalytics();
        setActive(true);
        BaseResponseHandler.ResponseStatus status = handler.getStatus();
        // Both lists come from the same response; getStacks returns the updated set and
        // getExtraStacks the changed set, each null before execute.
        stacks = handler.getUpdatedStacks();
        extraStacks = handler.getChangedStacks();
        handleResponse(status);
        reportAnalytics(pt, status);
    }

    public List<SmartFolder> getStacks()
    {
        return stacks;
    }

    public List<SmartFolder> getExtraStacks()
    {
        return extraStacks;
    }

    List<SmartFolder> stacks;
    List<SmartFolder> extraStacks;
    private String collectionId;
    private boolean useTablet;
}
