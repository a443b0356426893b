/*
 * Applies a message action, delete by default, to a selection of messages through a MessageAction
 * or ThreadedMessageAction request. The public constructors fix command id 13 and action "delete".
 * The protected ones take a subclass's id and action, which then names both messageAction in the
 * JSON and the URL action. Between construction and execute the success flag carries the threaded
 * mode: execute reads it to pick the analytics label and the handler mode, then overwrites it with
 * the post result. The restoring constructors recover folder, threaded mode and select-all from a
 * stored request.
 */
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

public class DeleteMessageRequest extends BaseCommand {

    /** The messageAction sent and the url action; "archive" in ArchiveMessagesCommand. */
    private final String action;

    public DeleteMessageRequest(CommandListener listener, List<SelectedMessage> lids, String folder, Account account, boolean isThreaded) {
        this(listener, lids, folder, account, isThreaded, false, null, null);
    }

    public DeleteMessageRequest(CommandListener listener, List<SelectedMessage> lids, String folder, Account account, boolean isThreaded,
            boolean isAllSelected, HashMap<String, String> extendedPropertyFilters, String query) {
        this(13, "delete", listener, lids, folder, account, isThreaded, isAllSelected, extendedPropertyFilters, query);
    }

    /** The same request under another command id and action, for a subclass. */
    protected DeleteMessageRequest(int commandId, String action, CommandListener listener, List<SelectedMessage> lids, String folder,
            Account account, boolean isThreaded, boolean isAllSelected, HashMap<String, String> extendedPropertyFilters, String query) {
        super(AppConfig.getInstance().getRpcUrl(),commandId);
        this.action = action;
        Logger2.debug(TAG, getName() + "s: " + lids);
        // The joined selection is handed to the MessageMoveHandler in execute and logged after the
        // post.
        responseBody = joinRequestValues(lids, isThreaded);
        items = lids;
        this.account = account;
        // finished holds the select-all flag here, not a completion state. execute passes it to
        // the handler.
        finished = isAllSelected;
        json = new JSONObject();
        params = new Bundle();
        // Stores isThreaded until execute replaces it with whether the post returned a reply.
        setSuccess(isThreaded);
        sourceName = folder;
        try {

            // Threaded requests name items by cids, plain ones by uids. With select-all, they use
            // xcids or xuids instead, together with isAllSelected true.
            if (isThreaded) {
                json.put("messageAction", action);
                json.put("action", "ThreadedMessageAction");
                json.put("folder", folder);
                json.put("checkUndo", true);
                // Wall-clock milliseconds taken at construction, not when execute runs.
                json.put("before", System.currentTimeMillis());
                if (finished) {
                    json.put("xcids", toJsonArray(lids));
                    json.put("isAllSelected", true);
                } else {
                    json.put("cids", toJsonArray(lids));
                }

            } else {
                json.put("messageAction", action);
                json.put("action", "MessageAction");
                json.put("folder", folder);
                if (finished) {
                    json.put("xuids", buildFilterJson(lids));
                    json.put("isAllSelected", true);
                } else {
                    // A plain request without select-all still sends an empty xuids object next to
                    // uids.
                    json.put("xuids", new JSONObject());
                    json.put("uids", buildFilterJson(lids));
                }

                json.put("checkUndo", true);
                json.put("screenName", account.getPrefsName());
                json.put("isUndoAction", false);
                json.put("isSearchAction", false);
                // Only the delete action adds reason "deletebtn". A subclass action sends no
                // reason.
                if ("delete".equals(action))
                    json.put("reason", "deletebtn");
            }
            addTagParam(account, json);
            // The property filters and query are passed along with the select-all flag, whatever
            // its value.
            addFilters(isAllSelected, extendedPropertyFilters, query);

            // An empty, non-null list without select-all throws IllegalArgumentException. That
            // exception is not a JSONException, so it leaves the constructor. A null list passes
            // this check.
            if (lids != null && lids.size() == 0 && !isAllSelected) {
                throw new IllegalArgumentException("Invalid message Lid(s): " + lids);
            }
            Logger2.debug(TAG, "requests[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");

            // Reached only when every JSON step above succeeded.
            this.listener = listener;

        } catch (JSONException e) {
            notifyListener();
            e.printStackTrace();
        }
    }

    public DeleteMessageRequest(CommandListener listener, long timestamp, Account account, String request, List<SelectedMessage> lids) {
        this(13, "delete", listener, timestamp, account, request, lids);
    }

    protected DeleteMessageRequest(int commandId, String action, CommandListener listener, long timestamp, Account account, String request,
            List<SelectedMessage> lids) {
        super(AppConfig.getInstance().getRpcUrl(),commandId);
        this.action = action;
        this.account = account;
        setTimestamp(timestamp);
        boolean success = loadRequest(request);
        // isSuccess() here is true when loadRequest found a ThreadedMessageAction. Otherwise the
        // flag keeps its earlier value.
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

    /**
     * Unlike the restoring paths in the other requests, a parse or tagging exception here is
     * turned into IllegalArgumentException carrying the command id, so construction fails.
     */
    boolean loadRequest(String request) {
        boolean success = false;
        try {
            json = new JSONObject(request);
            sourceName = json.optString("folder");
            success = addTagParam(account, json);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid request:" + getCommandId());
        }

        if ("ThreadedMessageAction".equals(json.optString("action", "")))
            setSuccess(true);
        // A missing isAllSelected key counts as false.
        finished = json.optBoolean("isAllSelected", false);
        return success;

    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {

        // The flag still holds the threaded mode here, so true selects ThreadMsgAction.
        startAnalytics(isSuccess() ? "ThreadMsgAction" : "MessageAction");

        MessageMoveHandler handler = new MessageMoveHandler(getTimestamp(), account, responseBody, isSuccess(), finished);
        // The URL action is the action field, so a subclass's action changes the URL as well.
        PostTransaction post = new PostTransaction(account, context, handler, buildUrl(action), getParams(), account.getHeaders());
        boolean success = post.post() != null;
        setSuccess(success);

        stopAnalytics();
        setActive(true);
        ResponseStatus status = handler.getStatus();
        handleResponse(status);
        // Appends "d" to the action for the log, e.g. delete becomes deleted.
        Logger2.debug(TAG, "Messages " + action + "d: " + responseBody);
        reportAnalytics(post, status);
    }

    @Override
    public String getName() {
        return "Delete Message";
    }
}
