/*
 * Builds and runs an asset lookup for one asset id of a given type, then exposes the assets parsed
 * by DraftAssetItemHandler keyed by string. The constructor prepares the request body once.
 * execute posts it, stores the handler's map and reports status and analytics.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.DraftAssetItemHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAssetsCommand extends BaseCommand
{
    final String assetsAction = "GetAssets";
    final String documentsAction = "ListAssetsDocuments";
    final String imagesAction = "ListAssetsImages";
    int assetType;
    int assetId;

    /**
     * Picks the analytics label from the asset type: 2 gives images, 1 gives documents and any
     * other value gives cards.
     */
    String getAssetAction()
    {
        return assetType == 2 ? "GetAssetsImages" : assetType == 1 ? "GetAssetsDocs" : "GetAssetsCards";
    }

    public GetAssetsCommand(CommandListener listener, Account account, int assetType, int assetId)
    {
        super(AppConfig.getInstance().getRpcUrl(), 54);
        params = new Bundle();
        this.listener = listener;
        this.account = account;
        this.assetType = assetType;
        this.assetId = assetId;
        // The server takes a list of ids, so the single id is wrapped in a one-element list and
        // sent as strings, for example 42 becomes ["42"].
        List<Integer> assetIds = new ArrayList<Integer>();
        assetIds.add(assetId);
        try
        {
            JSONObject json = new JSONObject();
            // The type is sent as a string, for example 1 becomes "1".
            json.put("type", Integer.valueOf(assetType).toString());
            json.put("action", assetsAction);
            JSONArray mids = new JSONArray();
            for (int mid : assetIds)
            {
                mids.put("" + mid);
            }
            json.put("mids", mids);
            addTagParam(this.account, json);
            // The request body is a JSON array holding this one object, built by wrapping the
            // object text in brackets.
            params.putString("requests", "[" + json.toString() + "]");
            Logger2.verbose(TAG, "[" + json.toString() + "]");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException
    {
        startAnalytics(getAssetAction());
        DraftAssetItemHandler handler = new DraftAssetItemHandler(account, assetType);
        // Type 1 posts to the documents listing; every other type, including 0 and 2, posts to the
        // images listing.
        String action = assetType == 1 ? documentsAction : imagesAction;
        PostTransaction pt = new PostTransaction(account, context, handler, buildUrl(action), getParams(), account.getHeaders());
        setErrorMessage(pt.post());
        // The command is marked active whatever the post returned; the outcome is carried by the
        // status passed to handleResponse.
        setActive(true);
        // The map is read before handleResponse so it is already set when the listener is
        // notified; it stays null until execute runs.
        assetsByKey = handler.getAssets();
        BaseResponseHandler.ResponseStatus status = handler.getStatus();
        handleResponse(status);
        reportAnalytics(pt, status);
    }

    @Override
    public String getName()
    {
        return "Get Draft Assets";
    }

    public int getAssetId()
    {
        return assetId;
    }

    public HashMap<String, MailAttachment> getAssets()
    {
        return assetsByKey;
    }

    HashMap<String, MailAttachment> assetsByKey;
}
