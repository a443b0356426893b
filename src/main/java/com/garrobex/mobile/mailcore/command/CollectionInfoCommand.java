/*
 * Sends a RightsAction request with rightsAction getCollectionInfo to the RPC endpoint and stores
 * what GetCollectionInfoHandler extracts. The timestamp set in the constructor is handed to the
 * handler in execute, and the reply's result is kept in rightsResult from handler.getEmail(). The
 * collection id is only stored for getCollectionId and is not put into the request body.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.GetCollectionInfoHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class CollectionInfoCommand extends BaseCommand {
    String rightsResult;
    String collectionId;

    public String getCollectionId() {
        return collectionId;
    }

    @Override
    public String getName() {
        return "GetCollectionInfo";
    }

    public CollectionInfoCommand(CommandListener targetSetter, Account account,
                                 String collectionId, final long timestamp) {

        super(AppConfig.getInstance().getRpcUrl(), 63);
        Logger2.debug(TAG, "GetCollectionInfo");

        setTimestamp(timestamp);

        this.account = account;
        this.collectionId = collectionId;
        this.params = new Bundle();
        this.listener = targetSetter;

        JSONObject collInfo = new JSONObject();

        try {
            collInfo.put("action", "RightsAction");
            collInfo.put("rightsAction", "getCollectionInfo");
            collInfo.put("type", 1);

            // The request always asks for type 1 with forceRefresh true, and no tag parameter is
            // added, unlike the other commands here.
            collInfo.put("forceRefresh", true);

            params.putString("requests", "[" + collInfo.toString() + "]");

        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger2.debug("+++" + TAG, "CommandGetCollectionInfo, requests["
                + collInfo.toString() + "]");
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {

        startAnalytics("RightsActionS");

        GetCollectionInfoHandler handler = new GetCollectionInfoHandler(getTimestamp());

        Map<String, String> headers = account.getHeaders();

        PostTransaction transaction = new PostTransaction(account, context, handler,
                buildUrl("RightsAction"), getParams(), headers);

        // This command sends with send(false) rather than post, so it takes a different
        // PostTransaction path from the other commands.
        String errorMsg = transaction.send(false);

        setErrorMessage(errorMsg);

        setActive(true);

        stopAnalytics();

        // rightsResult is read before handleResponse runs; it is package-visible and has no getter
        // in this class.
        rightsResult = handler.getEmail();

        ResponseStatus status = handler.getStatus();
        handleResponse(status);

        reportAnalytics(transaction, status);

        Logger2.debug(TAG, "RightsAction Received");
    }
}
