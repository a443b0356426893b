/*
 * Fetches up to messageCount priority emails for the account's guid, with an excludeHVS flag, and
 * parses the reply with an AlistMessageHandler. It posts through executePost(2) on a transaction
 * built with an extra argument of 120. Unlike the other requests here, it makes no analytics
 * calls.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.AlistMessageHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class PriorityEmailsRequest extends BaseCommand {

    public PriorityEmailsRequest(CommandListener listener, Account account, int messageCount, boolean hvsExclude) {
        super(AppConfig.getInstance().getRpcUrl(), 69);
        params = new Bundle();
        this.account = account;
        this.listener = listener;

        // A local object; the inherited json field is not set by this command.
        JSONObject json = new JSONObject();
        try {

            json.put("guid", account.getGuid());
            json.put("limit", messageCount);
            json.put("excludeHVS", hvsExclude);

            json.put("action", "ListPriorityEmails");
            addTagParam(account, json);
            Logger2.debug(TAG, "[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {

        AlistMessageHandler handler = new AlistMessageHandler(account);

        PostTransaction post = new PostTransaction(account, context, handler, buildUrl("ListPriorityEmails"), getParams(), account.getHeaders(),
                120);
        // Success means only that executePost returned a non-null reply.
        boolean success = post.executePost(2) != null;
        setSuccess(success);
        setActive(true);

        ResponseStatus status = handler.getStatus();
        // The handler's status is set to success before handleResponse, whatever the post
        // returned.
        status.setSuccess(true);
        handleResponse(status);
    }
}
