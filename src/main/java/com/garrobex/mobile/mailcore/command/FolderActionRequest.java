/*
 * Performs a folder action such as create or rename through a FolderAction request and keeps the
 * folder name the reply reports. One constructor builds the request from a MailFolder, an action
 * and a new name. The other restores a stored request string and reads folderAction and newName
 * from it. execute posts the one-element request array, passes the action and the stored internal
 * name to a FolderOperationHandler, and stores the handler's internal name for getFolderResult.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.FolderOperationHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class FolderActionRequest extends BaseCommand {
    @Override
    public String getName() {
        return "Folder Actions";
    }

    /**
     * Set only by the building constructor; null for a restored request.
     */
    MailFolder folder;
    String folderAction;
    String folderInternalName;
    String folderName = "";
    String folderResult;

    /**
     * Restores a stored request. If folderAction or newName is missing, parsing stops at that key,
     * success stays false, and the raw string is sent unchanged.
     */
    public FolderActionRequest(CommandListener listener, long timestamp, Account account, String request) {
        super(AppConfig.getInstance().getRpcUrl(),37);
        this.account = account;
        boolean success = false;
        try {
            json = new JSONObject(request);
            folderAction = json.getString("folderAction");
            Logger2.debug(TAG, "Folder Action " + folderAction);
            // On this path the stored newName becomes folderInternalName, and execute passes it to
            // the handler.
            folderInternalName = json.getString("newName");
            success = addTagParam(account, json);
        } catch (Exception ex) {
        }
        setTimestamp(timestamp);
        this.listener = listener;
        params = new Bundle();

        if (success) {
            Logger2.debug(TAG, "requests[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
        } else {
            Logger2.debug(TAG, "requests[" + request + "]");
            params.putString("requests", "[" + request + "]");
        }
    }

    public FolderActionRequest(CommandListener listener, MailFolder folder, String action, String newName, Account account) {
        // Uses command id 42, while the restoring constructor uses 37.
        super(AppConfig.getInstance().getRpcUrl(),42);
        Logger2.debug(TAG, "Folder Action " + action);
        this.folderAction = action;
        this.account = account;
        json = new JSONObject();
        params = new Bundle();
        this.folder = folder;
        // getFolderInternalName() returns this value, not the newName argument; the argument is only written
        // to the JSON.
        this.folderInternalName = folder.getInternalName();
        try {
            json.put("folderAction", action);
            if (folder != null)
            	json.put("folder", folder.getInternalName());
            // Only create and rename carry newName. A null action throws NullPointerException
            // here, which the JSONException catch does not handle.
            if (action.equals("create") || action.equals("rename")) {
            	json.put("newName", newName);
            }
            // fetchUIDs is false for every request built by this constructor.
            json.put("fetchUIDs", false);
            json.put("action", "FolderAction");

            addTagParam(account, json);
            Logger2.debug(TAG, "requests[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
            this.listener = listener;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {
        startAnalytics("FolderAction");

        FolderOperationHandler handler = new FolderOperationHandler(getTimestamp(), account, folderAction, folderInternalName);
        PostTransaction post = new PostTransaction(account, context, handler, buildUrl("FolderAction"), getParams(), account.getHeaders());
        boolean success = post.post() != null;
        setSuccess(success);

        stopAnalytics();
        setActive(true);
        ResponseStatus status = handler.getStatus();
        // Read after the post, so it reflects the reply; null until execute has run.
        folderResult = handler.getInternalName();
        handleResponse(status);
        reportAnalytics(post, status);
        Logger2.debug(TAG, "Folder Action performed ");
    }

    public String getFolderAction() {
        return folderAction;
    }

    public String getFolderInternalName() {
        return folderInternalName;
    }

    public String getFolderResult() {
        return folderResult;
    }

}
