/*
 * Builds one ClassificationAction request for an account and posts it to the RPC URL, parsing the
 * reply with a ClassificationsHandler. The constructor stores the request in the "requests" bundle
 * entry as a one-element JSON array. execute then posts it, records the handler's processed count
 * for analytics and passes the handler's status to handleResponse.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.ClassificationsHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class ClassificationCommand extends BaseCommand {

	public ClassificationCommand(final CommandListener listener, Account account) {
		super(AppConfig.getInstance().getRpcUrl(), 46);
		params = new Bundle();
		this.listener = listener;

		params = new Bundle();
		this.account = account;

		JSONObject requestObj = new JSONObject();
		try {
			// actionName is declared further down, but instance field initialisers run as soon as
			// super() returns, so it already holds "ClassificationAction" at this point.
			requestObj.put("action", actionName);
			addTagParam(this.account, requestObj);

			params.putString("requests", "[" + requestObj.toString() + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("Classification");
		ClassificationsHandler cl = new ClassificationsHandler(account);
		PostTransaction process = new PostTransaction(account, context, cl, buildUrl(actionName), getParams(),
				account.getHeaders());
		setErrorMessage(process.post());
		recordAnalytics(cl.getProcessedCount());
		setActive(true);
		ResponseStatus status = cl.getStatus();
		handleResponse(status);
		reportAnalytics(process, status);
	}

	@Override
	public String getName() {
		return "Get Classfication List";
	}

	final String actionName = "ClassificationAction";
}
