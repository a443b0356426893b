/*
 * Stars or unstars assets by thread through an AssetThreadAction command. Both constructors set
 * the action type from the starred flag, add the thread id as a one-element tids array when it is
 * non-empty, and add the asset ids when there are any. They then tag the command and store it as a
 * one-element array under requests. The first constructor takes a ready JSONArray and a timestamp,
 * while the second copies a list of strings and sets no timestamp. execute posts to the
 * AssetThreadAction path with a DeleteByIdHandler built from the stored timestamp.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.DeleteByIdHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarAssetRequest extends BaseCommand {

    /**
     * Public static JSON key names and action-type values used by both constructors.
     */
    public static String actionTypeKey = "actionType";
    public static String threadIdsKey = "tids";
    public static String assetIdsKey = "assetIds";
    String threadId;
    JSONArray assetIds;
    boolean starred;
    protected static String logTag = "CommandStarAsset";
    public static String STAR_BY_THREAD_ID = "StarByThreadId";
    public static String UNSTAR_BY_THREAD_ID = "UnStarByThreadId";

    /**
     * These getters return what the constructor stored, since execute changes none of these
     * fields.
     */
    public boolean getStarred() {
        return starred;
    }

    public String getThreadId() {
        return threadId;
    }

    public JSONArray getAssetIds() {
        return assetIds;
    }

    /**
     * The timestamp is stored through setTimestamp and read back by execute for the handler.
     */
    public StarAssetRequest(CommandListener listener, Account account, String threadId, JSONArray assetIds, boolean starred, long timestamp) {
        super(AppConfig.getInstance().getRpcUrl(), 83);
        setTimestamp(timestamp);

        params = new Bundle();
        this.listener = listener;
        this.account = account;
        this.starred = starred;
        JSONObject cmd = new JSONObject();
        this.threadId = threadId;
        // The array is kept as given even when it is null or empty, though it is added to the
        // command only when it has entries.
        this.assetIds = assetIds;
        try {
            cmd.put("action", "AssetThreadAction");
            // A starred flag of true sends StarByThreadId, and false sends UnStarByThreadId.
            cmd.put(actionTypeKey, starred ? STAR_BY_THREAD_ID : UNSTAR_BY_THREAD_ID);
            if(!TextUtils.isEmpty(threadId)){
                JSONArray tIds = new JSONArray();
                tIds.put(threadId);
                cmd.put(threadIdsKey, tIds);
            }

            if(assetIds != null && assetIds.length() > 0){
                cmd.put(assetIdsKey, assetIds);
            }

            addTagParam(this.account, cmd);
            Logger2.debug(logTag, "requests:[" + cmd.toString() + "]");
        } catch (Exception ex) {
            Logger2.error(logTag, "CommandStarAsset(), Error processing update star by thread id " + ex.toString());
        }
        // This runs outside the try, so a failure part way still sends whatever keys were put
        // before it.
        params.putString("requests", "[" + cmd.toString() + "]");
    }

    public StarAssetRequest(CommandListener listener, Account account, String threadId, List<String> assetIds, boolean starred) {
        super(AppConfig.getInstance().getRpcUrl(), 83);
        params = new Bundle();
        this.listener = listener;
        this.account = account;
        this.starred = starred;
        JSONObject cmd = new JSONObject();
        this.threadId = threadId;
        try {
            cmd.put("action", "AssetThreadAction");
            cmd.put(actionTypeKey, starred ? STAR_BY_THREAD_ID : UNSTAR_BY_THREAD_ID);
            if(!TextUtils.isEmpty(threadId)){
                JSONArray tIds = new JSONArray();
                tIds.put(threadId);
                cmd.put(threadIdsKey, tIds);
            }
            // assetIds stays null when the list is null or empty, so getAssetIds returns null in
            // that case.
            if(assetIds != null && assetIds.size() > 0){
                JSONArray aIds = new JSONArray();
                for(String assetId : assetIds){
                    aIds.put(assetId);
                }
                this.assetIds = aIds;
                cmd.put(assetIdsKey, aIds);
            }

            addTagParam(this.account, cmd);
            Logger2.debug(logTag, "requests:[" + cmd.toString() + "]");
        } catch (Exception ex) {
            Logger2.error(logTag, "CommandStarAsset(), Error processing update star by thread id " + ex.toString());
        }
        params.putString("requests", "[" + cmd.toString() + "]");
        Logger2.verbose(logTag, " " + cmd.toString());
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics(starred ? "StarAsset" : "UnStarAsset");
        long timestamp = getTimestamp();
        DeleteByIdHandler response = new DeleteByIdHandler(timestamp);
        PostTransaction transaction = new PostTransaction(account, context,
                response,
                buildUrl("AssetThreadAction"),
                getParams(),
                account.getHeaders());
        this.setErrorMessage(transaction.post());
        setActive(true);
        stopAnalytics();
        ResponseStatus status = response.getStatus();
        handleResponse(status);
        reportAnalytics(transaction, status);
    }

    @Override
    public String getName() {
        return "Star asset";
    }
}
