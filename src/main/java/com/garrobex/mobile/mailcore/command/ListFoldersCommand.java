/*
 * Requests the account's folder list with a ListFolders RPC that asks for a refresh, parsing the
 * reply with a FolderListHandler. The constructor writes the request into params. execute posts
 * it, stops timing, and then passes the handler's status to handleResponse and to analytics.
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
import com.garrobex.mobile.mailcore.io.FolderListHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class ListFoldersCommand extends BaseCommand {

	public ListFoldersCommand(final CommandListener listener, Account account) {
		super(AppConfig.getInstance().getRpcUrl(), 5);
		params = new Bundle();
		this.listener = listener;
		this.account = account;
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("action", commandName);
			// The refresh flag is sent as the string "true", not as a JSON boolean.
			requestObj.put("refreshFldrList", "true");
			addTagParam(account, requestObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logging and storing sit outside the try, so if building the JSON fails partway, whatever
		// part of it was built is still sent.
		Logger2.debug(TAG, "[" + requestObj.toString() + "]");
		params.putString("requests", "[" + requestObj.toString() + "]");
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("ListFolders");

		FolderListHandler f = new FolderListHandler(account, null);
		PostTransaction process = new PostTransaction(account, context, f, buildUrl(commandName), getParams(),
				account.getHeaders());
		setErrorMessage(process.post());
		stopAnalytics();
		setActive(true);
		ResponseStatus status = f.getStatus();

		handleResponse(status);
		reportAnalytics(process, status);

	}

	final String commandName = "ListFolders";

	@Override
	public String getName() {
		return "Get Folder List";
	}
}
