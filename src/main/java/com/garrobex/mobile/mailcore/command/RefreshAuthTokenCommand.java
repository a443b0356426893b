/*
 * Posts a token to the given URL to refresh account credentials. The raw reply is kept as the
 * error message, success means that any reply came back, and handleResponse then notifies the
 * listener from the handler's status, treating a null status as success.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;

import com.garrobex.mobile.mailcore.io.NoOpHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class RefreshAuthTokenCommand extends BaseCommand {
    /**
     * Passed only to createStatus; it defaults to false.
     */
    boolean forceRefresh;
    int accountId;

    /**
     * The url becomes the base URL as given, and the token is the only request field.
     */
    public RefreshAuthTokenCommand(int accountId, String token, String url, CommandListener listener) {
        super(url, 35);
        this.accountId = accountId;
        params = new Bundle();
        this.listener = listener;
        params = new Bundle();
        params.putString("token", token);
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {

        startAnalytics("RefreshAuthToken");
        NoOpHandler handler = new NoOpHandler();
        PostTransaction trans = new PostTransaction(account,
                context,
                handler,
                buildUrl("RefreshAuthToken"),
                getParams(),
                null);

        String response = trans.send(true);
        // The raw reply is what CredentialServiceProvider reads back through getErrorMessage().
        setErrorMessage(response);
        boolean accountStillValid = response != null;

        setSuccess(accountStillValid);
        setActive(true);

        stopAnalytics();
        ResponseStatus status = handler.getStatus();
        handleResponse(status);
        // When the handler set no status, handleResponse has already reported success; the status
        // made by createStatus only feeds analytics.
        if (status == null) {
            status = handler.createStatus(forceRefresh);
        }
        reportAnalytics(trans, status);

    }

    @Override
    public String getName() {
        return "Refresh Access Token";
    }

}
