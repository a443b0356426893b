/*
 * Requests one message, or a whole thread, through a GetMessageList RPC and reports whether any
 * message came back. The constructor picks the lookup key from includeThread and stores the JSON
 * request in params. execute posts it through a MailMessageHandler built with the partial flag. It
 * then sets hasMessages from the handler's folder messages and stores the handler's last gid.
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
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MailMessageHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class GetSingleMessageCommand extends BaseCommand {

    public GetSingleMessageCommand(final CommandListener listener, Account account, int messageId, boolean includeThread,
            boolean partial, boolean includeFolders) {
        super(AppConfig.getInstance().getRpcUrl(), 40);
        params = new Bundle();
        this.account = account;
        this.listener = listener;
        this.partial = partial;
        // The message id is kept in the inherited count field.
        this.count = messageId;
        JSONObject requestObj = new JSONObject();
        try {

            requestObj.put("index", false);
            requestObj.put("rows", true);
            requestObj.put("sort", "received");
            requestObj.put("sortDir", "descending");
            requestObj.put("includeCid", true);
            requestObj.put("includeConvCount", true);
            requestObj.put("returnfoldername", true);
            // commandName is an instance field initialised before this constructor body runs, so
            // the action sent is "GetMessageList".
            requestObj.put("action", commandName);
            requestObj.put("includeFolders", includeFolders);
            // With includeThread the same id is sent under "cid", otherwise under "mid"; the
            // request never carries both keys.
            if (includeThread) {
                requestObj.put("cid", messageId);
            } else {
                requestObj.put("mid", messageId);
            }
            addTagParam(account, requestObj);
            Logger2.debug(TAG, "[" + requestObj.toString() + "]");

            params.putString("requests", "[" + requestObj.toString() + "]");
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("GetOneMessage");
        MailMessageHandler c = new MailMessageHandler(sourceName, account, partial);
        PostTransaction process = new PostTransaction(account, context, c, buildUrl(commandName), getParams(),
                account.getHeaders());
        this.setErrorMessage(process.post());
        // A null folder-message list counts as zero, both for analytics and for hasMessages.
        recordAnalytics(c.getFolderMessages() != null ? c.getFolderMessages().size() : 0);

        hasMessages = c.getFolderMessages() != null && c.getFolderMessages().size() > 0;
        // The handler's last gid is stored in the inherited status field.
        status = c.getLastGid();
        setActive(true);
        ResponseStatus responseStatus = c.getStatus();
        handleResponse(responseStatus);
        reportAnalytics(process, responseStatus);

    }

    /**
     * Returns false until execute has run.
     */
    public boolean getHasMessages() {
        return this.hasMessages;
    }

    @Override
    public String getName() {
        return "Get Single Message";
    }

    final String commandName = "GetMessageList";

    boolean partial = false;
    boolean hasMessages = false;

}
