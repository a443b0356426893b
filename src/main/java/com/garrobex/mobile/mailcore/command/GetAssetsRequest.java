/*
 * Requests assets of one numeric type for a list of ids with a GetAssets request. Type 1 posts to
 * the documents URL action and any other type to the images action. The analytics label is chosen
 * separately and distinguishes types 1 and 2 from all others. After the post, execute stores the
 * handler's context token in assetsData and records the handler's asset count.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.AssetSyncHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class GetAssetsRequest extends BaseCommand {

    String assetsData;
    int assetType;
    final String documentsAction = "ListAssetsDocuments";
    final String imagesAction = "ListAssetsImages";

    public GetAssetsRequest(CommandListener listener, Account account, int type, List<Integer> mids) {
        super(AppConfig.getInstance().getRpcUrl(), 45);

        params = new Bundle();
        this.listener = listener;
        this.account = account;
        this.assetType = type;
        // A local object, not the inherited json field, so only params carries this request.
        JSONObject json = new JSONObject();
        try {
            // The type and each id are sent as strings, e.g. type 2 becomes "2" and id 17 becomes
            // "17".
            json.put("type", Integer.valueOf(type).toString());
            json.put("action", "GetAssets");

            JSONArray jArray = new JSONArray();
            // A null list throws NullPointerException. The catch below absorbs it, and no requests
            // entry is stored.
            for (Integer val : mids)
                jArray.put("" + val);
            json.put("mids", jArray);

            addTagParam(account, json);
            Logger2.debug(TAG, "requests [" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {

        startAnalytics(getActionName());

        AssetSyncHandler handler = new AssetSyncHandler(account, assetType);
        // asset type 1 lists documents, every other type lists images
        String action = assetType == 1 ? documentsAction : imagesAction;
        PostTransaction post = new PostTransaction(account, context, handler, buildUrl(action), getParams(), account.getHeaders());
        boolean success = post.post() != null;
        setSuccess(success);

        assetsData = handler.getContextToken();

        // The number of assets in the reply is passed to recordAnalytics.
        recordAnalytics(handler.getAssetCount());
        setActive(true);

        ResponseStatus status = handler.getStatus();

        handleResponse(status);

        reportAnalytics(post, status);
    }

    String getActionName() {
        // 2 maps to GetAssetsImages, 1 to GetAssetsDocs, and any other value, e.g. 3, to
        // GetAssetsCards. Type 3 still posts to the images action.
        return assetType == 2 ? "GetAssetsImages" : assetType == 1 ? "GetAssetsDocs" : "GetAssetsCards";
    }

    @Override
    public String getName() {
        return "Get Assets";
    }
}
