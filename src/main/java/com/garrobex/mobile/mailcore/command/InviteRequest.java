/*
 * Builds and sends an invite campaign. The constructor turns a flat recipient list into one JSON
 * command whose campaign array has one entry per address and name pair, and each entry carries the
 * sender's address and display name. The command is stored as a one-element JSON array under the
 * requests bundle key. execute posts that bundle to the Campaign path through a PostTransaction
 * with an InviteHandler. It then copies the handler's success list, failure list and status detail
 * code and text into fields before passing the status to handleResponse.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.InviteHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteRequest extends BaseCommand {

    /**
     * These four fields stay null until execute copies the handler's results into them: inviteId
     * gets the status detail text, inviteCode the detail code, addresses the success emails and
     * names the failure emails.
     */
    String inviteId;
    String inviteCode;
    List<String> addresses;
    List<String> names;

    public InviteRequest(CommandListener listener, Account account, List<String> recipients) {
        super(AppConfig.getInstance().getRpcUrl(), 52);

        params = new Bundle();
        this.listener = listener;
        this.account = account;

        JSONObject cmd = new JSONObject();
        params = new Bundle();

        try {
            cmd.put("action", "Campaign");
            cmd.put("type", "invite");

            String emailAddress = account.getEmail();
            String name = account.getDisplayName();

            // The account email is used when the display name is null or empty, so fromDisplayName
            // gets the address rather than an empty value.
            if (TextUtils.isEmpty(name)) name = emailAddress;

            // The recipient list must hold an even count because each step reads two entries. With
            // five entries, the third step's get(5) throws, the catch below logs it, and the
            // command goes out with neither a campaign key nor the tag.
            JSONArray campaignArray = new JSONArray();
            // recipients alternate between address and display name
            for (int i = 0; i < recipients.size(); i = i + 2) {
                String toAddress = recipients.get(i);
                String toName = recipients.get(i + 1);
                JSONObject obj = new JSONObject();
                JSONObject fields = new JSONObject();
                // The address appears twice: once at the top level of each entry and once inside
                // its fields object.
                obj.put("toEmailAddress", toAddress);
                fields.put("toAddress", toAddress);
                fields.put("toDisplayName", toName);
                fields.put("fromAddress", emailAddress);
                fields.put("fromDisplayName", name);
                obj.put("fields", fields);
                campaignArray.put(obj);
            }
            cmd.put("campaign", campaignArray);
            addTagParam(this.account, cmd);
        } catch (Exception e) {
            Logger2.error(TAG, " Error processing sync parameters " + e.toString());
        }

        Logger2.debug(TAG, "Invite request " + cmd.toString());
        // The brackets send the single command as a one-element JSON array. This line runs even
        // when building failed part way, so whatever keys were added by then are sent.
        params.putString("requests", "[" + cmd.toString() + "]");
    }

    @Override
    public String getName() {
        return "Send Invite";
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("InviteAFriend");

        InviteHandler inviteHandler = new InviteHandler();
        PostTransaction transaction = new PostTransaction(account, context,
                inviteHandler,
                buildUrl("Campaign"),
                getParams(),
                account.getHeaders());
        // The value post() returns is kept as the error message. The handler's results are read
        // only after post() so they reflect this response.
        this.setErrorMessage(transaction.post());
        addresses = inviteHandler.getSuccessEmails();
        names=inviteHandler.getFailureEmails();
        inviteCode = inviteHandler.getStatusDetailCode();
        inviteId = inviteHandler.getStatusDetailText();
        stopAnalytics();
        setActive(true);
        ResponseStatus status = inviteHandler.getStatus();
        handleResponse(status);
        reportAnalytics(transaction, status);
    }

    /**
     * Returns the list the handler reported as failure emails, not display names, and it is null
     * before execute.
     */
    public List<String> getNames () {
        return names;
    }
}
