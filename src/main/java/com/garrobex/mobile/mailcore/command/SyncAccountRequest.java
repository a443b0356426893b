/*
 * Asks the server to sync the account by posting a SyncAccount command carrying the account guid
 * to the SyncAccount path, with an EmptySyncHandler reading the reply.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.EmptySyncHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncAccountRequest extends BaseCommand {

    public SyncAccountRequest(CommandListener listener, Account account) {
        super(AppConfig.getInstance().getRpcUrl(), 70);
        params = new Bundle();
        // The guid goes into the bundle twice: as its own guid entry and inside the JSON command
        // stored under requests.
        params.putString("guid", account.getGuid());
        this.listener = listener;
        this.account = account;
        JSONObject json = new JSONObject();
        try {
            json.put("guid", account.getGuid());
            json.put("action", "SyncAccount");
            addTagParam(this.account, json);
            Logger2.debug(TAG, "[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No analytics are started or reported for this command.
     */
    @Override
    public void execute(Context context) throws IOException, JSONException {
        BaseResponseHandler response = new EmptySyncHandler(account);
        PostTransaction transaction = new PostTransaction(account, context, response,
                buildUrl("SyncAccount"),
                getParams(),
                account.getHeaders());
        this.setErrorMessage(transaction.post());
        setActive(true);
        ResponseStatus status = response.getStatus();
        // The status is forced to success, so handleResponse always receives a successful status
        // whatever the handler parsed. A failure can still be seen through the error message kept
        // from post.
        status.setSuccess(true);
        handleResponse(status);

    }

    @Override
    public String getName() {
        return "CommandSyncAList";
    }

}
