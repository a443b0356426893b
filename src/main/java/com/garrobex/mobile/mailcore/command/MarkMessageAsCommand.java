/*
 * Marks a set of messages as read or unread. One constructor builds the request from the
 * selection: threaded selections become a ThreadedMessageAction under cids, others a MessageAction
 * with uids built by buildFilterJson, and select-all moves the selection to xcids or xuids.
 * Another constructor takes a prebuilt request JSON and a client request id. execute posts the
 * request with a MessageRestoreHandler that receives the joined ids, the 1/0 read status and the
 * threaded flag, then passes its status to handleResponse.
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
import com.garrobex.mobile.mailcore.io.MessageRestoreHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class MarkMessageAsCommand extends BaseCommand {

    public MarkMessageAsCommand(final CommandListener listener, List<SelectedMessage> values, boolean bRead, String sourceName,
            Account account, boolean threaded)

    {

        // The short form passes no select-all, no filter params and no translation key.
        this(listener, values, bRead, sourceName, account, threaded, false, null, null);
    }

    public MarkMessageAsCommand(final CommandListener listener, List<SelectedMessage> values, boolean bRead, String sourceName,
            Account account, boolean threaded, boolean bSelectAll, HashMap<String, String> params, String translationKey) {
        super(AppConfig.getInstance().getRpcUrl(), 10);
        Logger2.debug(TAG, "Mark messages as " + (bRead ? "read" : "unread"));
        this.account = account;
        this.json = new JSONObject();

        this.responseBody = joinRequestValues(values, threaded);
        this.items = values;
        this.params = new Bundle();
        this.read = bRead;
        this.sourceName = sourceName;
        // The threaded flag is stored through setSuccess, and isSuccess reads it back below and in
        // execute.
        this.setSuccess(threaded);

        try {
            if (isSuccess()) {
                json.put("action", "ThreadedMessageAction");
                json.put("messageAction", bRead ? "seen" : "unseen");
                json.put("folder", this.sourceName);
                json.put("checkUndo", true);
                // With select-all, the selection goes under xcids next to isAllSelected, instead
                // of under cids.
                if (bSelectAll == true) {
                    json.put("isAllSelected", true);
                    json.put("xcids", toJsonArray(values));
                } else {
                    json.put("cids", toJsonArray(values));
                }
            } else {
                json.put("messageAction", bRead ? "seen" : "unseen");
                json.put("folder", this.sourceName);
                // This branch always sends both uids and xuids: the selection fills one, and the
                // other gets an empty object.
                if (bSelectAll == true) {
                    json.put("xuids", buildFilterJson(values));
                    json.put("isAllSelected", true);
                    json.put("uids", new JSONObject());
                } else {
                    json.put("uids", buildFilterJson(values));
                    json.put("xuids", new JSONObject());
                }

                json.put("checkUndo", false);
                json.put("isUndoAction", false);
                json.put("action", "MessageAction");
            }

            this.addTagParam(account, json);
            // Here params is the filter map argument passed to addFilters, not the request bundle
            // field.
            this.addFilters(bSelectAll, params, translationKey);

            // An empty non-null list without select-all throws IllegalArgumentException. The
            // JSONException handler does not catch it, so it leaves the constructor. A null list
            // passes this check.
            if ((values != null) && (values.size() == 0) && (bSelectAll == false)) {
                throw new IllegalArgumentException("Invalid message Lid(s): " + values);
            }

            Logger2.debug(TAG, "requests[" + json.toString() + "]");
            this.params.putString("requests", "[" + json.toString() + "]");
            this.listener = listener;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MarkMessageAsCommand(final CommandListener listener, long clientRequestId, Account account, boolean bRead,
            String requestsJSON, List<SelectedMessage> values) {
        super(AppConfig.getInstance().getRpcUrl(), 10);
        this.read = bRead;
        Logger2.debug(TAG, "Mark messages as " + (read ? "read" : "unread"));

        this.account = account;
        // success stays false if the JSON cannot be parsed or addTagParam returns false, and then
        // the raw string is sent unchanged. For example, a malformed requestsJSON is still wrapped
        // as "[...]" and posted as given.
        boolean success = false;
        try {
            json = new JSONObject(requestsJSON);
            success = this.addTagParam(account, json);

        } catch (Exception e) {
            e.printStackTrace();
        }
        this.setTimestamp(clientRequestId);

        // This form joins the selection with joinRequestIds, while the other constructor uses
        // joinRequestValues with the threaded flag.
        this.responseBody = joinRequestIds(values);
        this.items = values;
        this.listener = listener;
        this.params = new Bundle();

        if (success == false) {
            Logger2.debug(TAG, "requests[" + requestsJSON + "]");
            this.params.putString("requests", "[" + requestsJSON + "]");
        } else {
            Logger2.debug(TAG, "requests[" + json.toString() + "]");
            this.params.putString("requests", "[" + json.toString() + "]");
        }

    }

    public boolean getRead() {
        return read;
    }

    @Override
    public void execute(Context cx) throws IOException, JSONException {

        startAnalytics(this.isSuccess() ? "ThreadMsgAction" : "MessageAction");
        // The handler gets 1 for read and 0 for unread, plus the threaded flag from isSuccess; for
        // example, unread with threaded true passes 0 and true.
        int status = read ? 1 : 0;
        MessageRestoreHandler handler = new MessageRestoreHandler(getTimestamp(), responseBody, status, account,
                10, this.isSuccess());
        // The URL action is the seen/unseen verb, not the JSON action name.
        PostTransaction transaction = new PostTransaction(account, cx, handler, buildUrl(read ? "seen"
                : "unseen"), getParams(), account.getHeaders());
        setErrorMessage(transaction.post());

        setActive(true);

        stopAnalytics();

        ResponseStatus status2 = handler.getStatus();
        handleResponse(status2);
        reportAnalytics(transaction, status2);
        Logger2.debug(TAG, "Messages marked as " + (read ? "read" : "unread"));

    }

    @Override
    public String getName() {
        return "Mark Message As-" + (read ? "Read" : "Unread");
    }

    boolean read;
}
