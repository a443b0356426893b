/*
 * Looks up an image URL for a keyword and type through an RPC request. The constructor builds the
 * JSON request; execute posts it to the GetImage URL, lets ImageCacheHandler parse the reply and
 * exposes the URL it found. getImageUrl returns null until execute has run.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.ImageCacheHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetImageCommand extends BaseCommand
{
    public GetImageCommand(CommandListener listener, String type, String keyword, Account account)
    {
        super(AppConfig.getInstance().getRpcUrl(), 56);
        imageType = type;
        this.keyword = keyword;
        Logger2.debug(TAG, "Get Image URL " + keyword);
        this.account = account;
        json = new JSONObject();
        params = new Bundle();
        // The action, type, keyword and tag fields are written in order, then stored as a
        // one-element "requests" array.
        try
        {
            json.put("action", "GetImage");
            json.put("type", type);
            json.put("keyword", keyword);
            addTagParam(this.account, json);
            Logger2.debug(TAG, "requests" + "[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
            // The listener is assigned inside the try, so it is set only when every put above
            // succeeded.
            this.listener = listener;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException
    {
        startAnalytics("GetImage");
        ImageCacheHandler handler = new ImageCacheHandler(keyword, imageType);
        PostTransaction pt = new PostTransaction(account, context, handler, buildUrl("GetImage"), getParams(), account.getHeaders());
        setErrorMessage(pt.post());
        setActive(true);
        stopAnalytics();
        BaseResponseHandler.ResponseStatus status = handler.getStatus();
        // handleResponse runs before imageUrl is copied from the handler, so listeners called from
        // it still see the earlier value.
        handleResponse(status);
        imageUrl = handler.getImageUrl();
        reportAnalytics(pt, status);
        Logger2.debug(TAG, "Get Image " + keyword + " = " + imageUrl);
    }

    @Override
    public String getName()
    {
        return "GetImage";
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    String imageUrl;
    String keyword;
    String imageType;
}
