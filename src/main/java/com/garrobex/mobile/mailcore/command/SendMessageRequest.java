/*
 * Sends a prepared message request to the message/send path. The constructor takes the request as
 * a JSON string, adds the account tag when the account has an auth token, and stores the result as
 * a one-element array under requests. It also keeps the id in count, along with the thread id,
 * body and reply information. execute posts the request through a PostTransaction with a
 * DraftStateHandler built from count, the account id and the reply info, then passes the handler's
 * status to handleResponse.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.DraftStateHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.ViewMode;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageRequest extends BaseCommand {
    String body;
    ViewMode replyInfo;
    String threadId;

    public SendMessageRequest(CommandListener listener, String requests, Account account, int id, String threadId, ViewMode replyInfo, String body) {
        super(AppConfig.getInstance().getRpcUrl(), 17);
        this.account = account;
        this.threadId = threadId;
        this.body = body;
        params = new Bundle();
        // Without an account or auth token the string is sent unchanged. With one, the string is
        // rewritten only when addTagParam returns true. A string that is not valid JSON is also
        // sent unchanged after its stack trace is printed.
        if (this.account != null && !TextUtils.isEmpty(this.account.getAuthToken())) {
            try {
                JSONObject json = new JSONObject(requests);
                if (addTagParam(this.account, json)) {
                    requests = json.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Logger2.debug(TAG, "requests[" + requests + "]");
        params.putString("requests", "[" + requests + "]");
        // count is what execute later hands to the DraftStateHandler, tying the response to this
        // id.
        count = id;
        this.listener = listener;
        this.replyInfo = replyInfo;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String getName() {
        return "Send Message";
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("SendMessage");
        DraftStateHandler response = new DraftStateHandler(count,
                account.getAccountId(),
                replyInfo);
        PostTransaction transaction = new PostTransaction(account, context, response,
                buildUrl("message/send"),
                getParams(),
                account.getHeaders(),
                80);
        this.setErrorMessage(transaction.post());
        stopAnalytics();
        ResponseStatus status = response.getStatus();

        handleResponse(status);
        reportAnalytics(transaction, status);
    }
}
