/*
 * Requests one page of asset changes of a given type with a SyncAssets command and, after execute,
 * exposes the paging and sync state the handler returned. The constructor sends the type, the page
 * limit, two fixed change caps, and optional continuation and tag values. execute posts the
 * command with a SyncAssetsHandler and records the asset count for analytics. It then copies
 * whether more pages remain, the continuation token, the sync tag and the reset flag into fields
 * that the getters return.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.SyncAssetsHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncAssetsRequest extends BaseCommand {

    /**
     * These stay at their defaults, null or false, until execute has run.
     */
    String syncTag;
    String contextToken;
    int type;
    boolean hasMore;
    boolean changed = false;

    public int getType(){
        return type;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public String getSyncTag() {
        return syncTag;
    }

    public String getContextToken() {
        return contextToken;
    }

    public boolean getChanged() {
        return changed;
    }


    public SyncAssetsRequest(CommandListener listener, Account account, int type,  String lastRefreshId, String lastPageToken, int limit) {
        super(AppConfig.getInstance().getRpcUrl(), 50);
        params = new Bundle();

        this.listener = listener;
        this.account = account;
        this.type = type;

        JSONObject cmd = new JSONObject();
        params = new Bundle();

        try {
            cmd.put("action", "SyncAssets");
            cmd.put("type", this.type);
            cmd.put("limit", limit );
            // Both change caps are fixed at 1000 regardless of limit.
            cmd.put("maxchg", 1000);
            cmd.put("maxidschg", 1000);

            // Each optional value is sent only when non-empty: lastPageToken as contctx and
            // lastRefreshId as atag. A request with both null carries neither key.
            if (!TextUtils.isEmpty(lastPageToken)) {
                cmd.put("contctx", lastPageToken);
            }

            if (!TextUtils.isEmpty(lastRefreshId)) {
                cmd.put("atag", lastRefreshId);
            }

            addTagParam(this.account, cmd);
        } catch (Exception ex) {
            Logger2.error(TAG, "CommandSyncAssets(), Error processing sync parameters " + ex.toString());
        }

        Logger2.debug(TAG, "Sync Assets request " + cmd.toString());
        params.putString("requests", "[" + cmd.toString() + "]");
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics(syncActionName());

        SyncAssetsHandler response = new SyncAssetsHandler(account, type);
        PostTransaction transaction = new PostTransaction(account, context, response, buildUrl("SyncAssets"), getParams(), account.getHeaders());
        this.setErrorMessage(transaction.post());
        // The handler's results are read only after post has returned, so they describe this
        // response.
        recordAnalytics(response.getAssetCount());
        hasMore = response.hasContext();
        contextToken = response.getContextToken();
        syncTag = response.getSyncTag();
        changed = response.needsReset();
        setActive(true);
        ResponseStatus status = response.getStatus();
        handleResponse(status);
        reportAnalytics(transaction, status);
    }

    /**
     * Picks the analytics name: type 2 gives SyncAssetsImg, 1 gives SyncAssetsDocs, and any other
     * value, such as 0 or 3, gives SyncAssetsCards.
     */
    String syncActionName() {
        return type == 2 ? "SyncAssetsImg" :
                (type==1 ? "SyncAssetsDocs" : "SyncAssetsCards");
    }

    @Override
    public String getName() {
        return "Sync Assets";
    }


}
