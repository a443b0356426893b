/*
 * Snoozes or unsnoozes a set of messages. One constructor takes a prepared JSON request and
 * rejects it outright if it cannot be parsed or tagged. The other builds a SnoozeAction command
 * from the selected messages, addressed either by conversation id or by message id. Both
 * constructors record the selected items, a success flag and a joined response body. execute then
 * posts the request to SnoozeAction or unsnoozeMessage with the matching handler.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.SnoozeHandler;
import com.garrobex.mobile.mailcore.io.UnsnoozeHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnoozeMessageRequest extends BaseCommand {
    long endTime;
    /**
     * Defaults to zero and both constructors overwrite it, but the building constructor sends it
     * only when snoozing.
     */
    long expirationTime = 0;
    boolean snoozed;

    public SnoozeMessageRequest(CommandListener listener, long timestamp, Account account,
                                String requests, List<SelectedMessage> ids,
                                boolean snoozed, boolean success, long expirationTime) {
        super(AppConfig.getInstance().getRpcUrl(), 57);
        boolean hasAuthToken;

        this.account = account;
        this.snoozed = snoozed;
        this.expirationTime = expirationTime;
        setTimestamp(timestamp);

        // Any parse or tagging failure becomes an IllegalArgumentException, so a bad string stops
        // construction instead of being sent.
        try {
            json = new JSONObject(requests);
            hasAuthToken = addTagParam(this.account, json);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid request:57");
        }
        setSuccess(success);
        responseBody = joinRequestValues(ids, success);
        items = ids;
        this.listener = listener;
        params = new Bundle();
        // When addTagParam returns false, the original string rather than the parsed copy is what
        // gets sent.
        if (hasAuthToken) {
            Logger2.debug(TAG, "requests[" + json.toString() + "]");

            params.putString("requests", "[" + json.toString() + "]");
        } else {
            Logger2.debug(TAG, "requests[" + requests + "]");
            params.putString("requests", "[" + requests + "]");
        }
    }

    @Override
    public String getName() {
        return "Snooze Message";
    }

    public SnoozeMessageRequest(CommandListener listener, List<SelectedMessage> ids,
                                Account account, boolean snooze,
                                long endTime, long expirationTime, boolean cid) {

        super(AppConfig.getInstance().getRpcUrl(), 57);
        this.listener = listener;
        this.account = account;
        // This constructor stores the end time in endTime, not through setTimestamp.
        this.endTime = endTime;
        this.expirationTime = expirationTime;
        this.snoozed = snooze;

        // cid is passed to joinRequestValues, is used as the success flag, and below selects the
        // conversation form of the request.
        responseBody = joinRequestValues(ids, cid);
        items = ids;
        setSuccess(cid);



        json = new JSONObject();
        params = new Bundle();
        try {
            json.put("action", "SnoozeAction");
            json.put("snoozeAction", snooze ? "snooze" : "unsnooze");
            // An unsnooze carries just the action and the ids, with no expiration time.
            if(snooze) {
                json.put("expirationTime", expirationTime);
            }
            // In conversation mode the ids go under cids and uids is sent as an empty array.
            // before is the date of the first selected message, or the current time when the list
            // is empty.
            if (cid) {
                json.put("cids",  toJsonArray(ids));
                json.put("uids",  new JSONArray());
                json.put("before",  getFirstTimestamp(ids));
            } else {
                json.put("uids", toUidArray(ids));
            }
            addTagParam(this.account, json);
            Logger2.debug(TAG, "requests[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
        } catch (JSONException ex) {
            // On failure, notifyListener is called at once and requests is never stored.
            notifyListener();
            ex.printStackTrace();
        }
    }

    /**
     * Collects each message's id in list order, and a null list gives an empty array.
     */
    public JSONArray toUidArray(List<SelectedMessage> messages) {
        JSONArray uids = new JSONArray();
        if (messages != null) {
            for (SelectedMessage message : messages) {
                uids.put(message.getMessageId());
            }
        }
        return uids;
    }

    private long getFirstTimestamp(List<SelectedMessage> list) {
        return list.size() > 0 ? list.get(0).getDate() : System.currentTimeMillis();
    }

    public boolean getSnoozed() {
        return snoozed;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics(snoozed ? "SnoozeMsg" : "UnsnoozeMsg");
        BaseResponseHandler response;
        PostTransaction transaction;
        // The snoozed flag picks both the handler and the endpoint path, and both handlers receive
        // the same timestamp, account and count.
        if (snoozed) {
            response = new SnoozeHandler(getTimestamp(), account, count);
            transaction = new PostTransaction(account, context, response,
                    buildUrl("SnoozeAction"),
                    getParams(),
                    account.getHeaders());
        } else {
            response = new UnsnoozeHandler(getTimestamp(), account, count);
            transaction = new PostTransaction(account, context, response,
                    buildUrl("unsnoozeMessage"),
                    getParams(),
                    account.getHeaders());
        }
        this.setErrorMessage(transaction.post());
        stopAnalytics();
        ResponseStatus status = response.getStatus();

        handleResponse(status);
        reportAnalytics(transaction, status);
    }
}
