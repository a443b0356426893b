/*
 * Registers a token for the account by sending a SetToken command that carries the id, the token
 * and the account email. Unlike the other commands, execute calls send(false) on the
 * PostTransaction instead of post() and marks success when that call returns non-null. It sets the
 * active flag from the NoOpHandler's status, which is also passed to handleResponse and to
 * analytics.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.NoOpHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLoginTokenRequest extends BaseCommand {
    public SetLoginTokenRequest(CommandListener listener,String id,  String token, Account account) {
        super(AppConfig.getInstance().getRpcUrl(), 67);
        json = new JSONObject();
        params = new Bundle();
        this.account = account;
        try {
            json.put("action", "SetToken");
            json.put("id", id);
            json.put("token", token);
            json.put("email", this.account.getEmail());
            addTagParam(this.account, json);
            // the request carries the login token, so it is not logged
            Logger2.debug(TAG, "requests[SetToken]");

            params.putString("requests", "[" + json.toString() + "]");
            // The listener is assigned only after requests is stored, so a JSONException here
            // leaves the command without a listener.
            this.listener = listener;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "Set Login Token";
    }


    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("SetLoginToken");
        NoOpHandler response = new NoOpHandler();
        PostTransaction transaction = new PostTransaction(account, context, response,
                buildUrl("SetToken"),
                getParams(),
                account.getHeaders());

        // Success here reflects only whether send returned a value, separately from the handler
        // status read below.
        this.setSuccess(transaction.send(false) != null);
        stopAnalytics();
        ResponseStatus status = response.getStatus();
        handleResponse(status);
        setActive(status.isSuccess());
        reportAnalytics(transaction, status);

    }
}
