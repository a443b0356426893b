/*
 * Requests one page of snoozed messages of a given snooze type and tracks the continuation token
 * for paging. The constructor builds a GetMessageList request with an empty folder and sends the
 * token as contctx when one is given. execute parses the reply with MailMessageHandler in mode 3,
 * stores the pairs, counts, hasMore flag and the next token, then notifies the listener. Pass
 * getNextToken into the next command to fetch the following page.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.MailMessageHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSnoozedMessageListCommand extends BaseCommand
{

    public GetSnoozedMessageListCommand(CommandListener listener, Account account, int count, String snoozeType, String continuationToken)
    {
        // It uses the same command code and RPC URL as the regular message list.
        super(AppConfig.getInstance().getRpcUrl(), 34);
        params = new Bundle();
        this.account = account;
        this.listener = listener;
        this.nextToken = continuationToken;
        JSONObject json = new JSONObject();
        try
        {
            // An empty folder name is sent, so the snoozeType field selects the messages.
            json.put("folder", "");
            json.put("count", count);
            json.put("sort", "received");
            json.put("snoozeType", snoozeType);
            json.put("sortDir", "descending");
            // includeFolders goes out as the string "false", not a boolean.
            json.put("includeFolders", "false");
            json.put("rows", true);
            // The first page passes null and sends no contctx.
            if (continuationToken != null)
                json.put("contctx", continuationToken);
            json.put("action", "GetMessageList");
            addTagParam(this.account, json);
            params.putString("requests", "[" + json.toString() + "]");
            Logger2.verbose(TAG, "requests[" + json.toString() + "]");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException
    {
        startAnalytics("GetMessageList");
        // The handler runs in mode 3, the same mode GetMessageListCommand uses for searches, with
        // conversations, CC and search turned off and a max count of 0.
        MailMessageHandler handler = new MailMessageHandler(sourceName, account, false, "", 3, false, 0, false);
        PostTransaction pt = new PostTransaction(account, context, handler, buildUrl("GetMessageList"), getParams(), account.getHeaders());
        setErrorMessage(pt.post());
        hasMore = handler.hasMore();
        snoozedPairs = handler.getFolderMessages();
        snoozedCounts = handler.getConvCounts();
        // The token is replaced with the one from this reply, so a later getNextToken returns the
        // token for the following page.
        nextToken = handler.getContinuationToken();
        recordAnalytics(snoozedPairs.size());
        // The command is marked active whatever the outcome; the status reaches the listener
        // through handleResponse.
        setActive(true);
        BaseResponseHandler.ResponseStatus status = handler.getStatus();
        handleResponse(status);
        reportAnalytics(pt, status);
    }

    HashMap<String, Integer> snoozedCounts = null;

    public boolean isHasMore()
    {
        return hasMore;
    }

    public String getNextToken()
    {
        return nextToken;
    }

    List<Pair<String, Integer>> snoozedPairs;
    /**
     * True until execute reads the handler's value.
     */
    boolean hasMore = true;
    String nextToken;

    @Override
    public String getName()
    {
        return "Get Snoozed Message List";
    }

}
