package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MessageMoveHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

/**
 * Archives messages by id, or every message in a folder when all are selected, as threaded or flat
 * actions. Same request shape as DeleteMessageRequest, with messageAction "archive".
 */
public class ArchiveMessagesCommand extends BaseCommand {

    public ArchiveMessagesCommand(CommandListener listener, List<SelectedMessage> lids, String folder, Account account, boolean isThreaded) {
        this(listener, lids, folder, account, isThreaded, false, null, null);
    }

    public ArchiveMessagesCommand(CommandListener listener, List<SelectedMessage> lids, String folder, Account account, boolean isThreaded,
            boolean isAllSelected, HashMap<String, String> extendedPropertyFilters, String query) {
        super(AppConfig.getInstance().getRpcUrl(), 41);
        Logger2.debug(TAG, "Archive Messages: " + lids);
        responseBody = joinRequestValues(lids, isThreaded);
        items = lids;
        this.account = account;
        finished = isAllSelected;
        json = new JSONObject();
        params = new Bundle();
        // The success flag carries "is threaded" until execute replaces it with the post result.
        setSuccess(isThreaded);
        sourceName = folder;
        try {

            if (isThreaded) {
                json.put("messageAction", "archive");
                json.put("action", "ThreadedMessageAction");
                json.put("folder", folder);
                json.put("checkUndo", true);
                json.put("before", System.currentTimeMillis());
                if (finished) {
                    json.put("xcids", toJsonArray(lids));
                    json.put("isAllSelected", true);
                } else {
                    json.put("cids", toJsonArray(lids));
                }

            } else {
                json.put("messageAction", "archive");
                json.put("action", "MessageAction");
                json.put("folder", folder);
                if (finished) {
                    json.put("xuids", buildFilterJson(lids));
                    json.put("isAllSelected", true);
                } else {
                    json.put("xuids", new JSONObject());
                    json.put("uids", buildFilterJson(lids));
                }

                json.put("checkUndo", true);
                json.put("screenName", account.getPrefsName());
                json.put("isUndoAction", false);
                json.put("isSearchAction", false);
            }
            addTagParam(account, json);
            addFilters(isAllSelected, extendedPropertyFilters, query);

            if (lids != null && lids.size() == 0 && !isAllSelected) {
                throw new IllegalArgumentException("Invalid message Lid(s): " + lids);
            }
            Logger2.debug(TAG, "requests[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");

            this.listener = listener;

        } catch (JSONException e) {
            notifyListener();
            e.printStackTrace();
        }
    }

    /**
     * Replays a stored request (syncup row, action 41).
     */
    public ArchiveMessagesCommand(CommandListener listener, long timestamp, Account account, String request, List<SelectedMessage> lids) {
        super(AppConfig.getInstance().getRpcUrl(), 41);
        this.account = account;
        setTimestamp(timestamp);
        boolean success = loadRequest(request);
        this.responseBody = joinRequestValues(lids, isSuccess());
        this.items = lids;
        this.listener = listener;
        params = new Bundle();

        if (success) {
            Logger2.debug(TAG, "requests[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
        } else {
            Logger2.debug(TAG, "requests[" + request + "]");
            params.putString("requests", "[" + request + "]");
        }
    }

    @Override
    public String getSourceName() {
        return sourceName;
    }

    boolean loadRequest(String request) {
        boolean success = false;
        try {
            json = new JSONObject(request);
            sourceName = json.optString("folder");
            success = addTagParam(account, json);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid request:41");
        }

        if ("ThreadedMessageAction".equals(json.optString("action", "")))
            setSuccess(true);
        return success;

    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {

        startAnalytics(isSuccess() ? "ThreadMsgAction" : "MessageAction");

        MessageMoveHandler handler = new MessageMoveHandler(getTimestamp(), account, responseBody, isSuccess(), finished);
        PostTransaction post = new PostTransaction(account, context, handler, buildUrl("archive"), getParams(), account.getHeaders());
        boolean success = post.post() != null;
        setSuccess(success);

        stopAnalytics();
        setActive(true);
        ResponseStatus status = handler.getStatus();
        handleResponse(status);
        Logger2.debug(TAG, "Messages archived: " + responseBody);
        reportAnalytics(post, status);
    }

    @Override
    public String getName() {
        return "Archive Message";
    }
}
