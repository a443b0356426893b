/*
 * Exchanges an authorization code and its code verifier by posting them as plain form parameters
 * rather than a JSON requests array. execute posts without an account or headers and counts any
 * non-null reply as success.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;

import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.ExchangeCodeHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class ExchangeAuthCodeRequest extends BaseCommand {
    @Override
    public String getName() {
        return "Exchange Alto Auth Code";
    }

    final String actionName = "ExchangeCode";

    public ExchangeAuthCodeRequest(String baseUrl, String authCode, String codeVerifier, CommandListener listener, long timestamp) {
        super(baseUrl, 87);

        // The bundle is created again below, so the instance that gets the three parameters is the
        // second one.
        params = new Bundle();
        setTimestamp(timestamp);

        this.listener = listener;
        params = new Bundle();

        params.putString("authCode", authCode);
        params.putString("codeVerifier", codeVerifier);
        params.putString("f", "json");
    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {
        startAnalytics("RedeemCode");

        ExchangeCodeHandler handler = new ExchangeCodeHandler(getTimestamp());
        PostTransaction post = new PostTransaction(null, context, handler, buildUrl(actionName), getParams(), null);
        String reply = post.executePost(1);
        // The raw reply is what LoginActivity reads back through getErrorMessage().
        setErrorMessage(reply);
        // Success depends only on whether a reply string came back, not on its content.
        boolean success = reply != null;
        setSuccess(success);
        setActive(true);
        stopAnalytics();
        ResponseStatus status = handler.getStatus();
        handleResponse(status);
        reportAnalytics(post, status);
    }

}
