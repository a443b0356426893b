/*
 * Builds a train request that marks one message as in or out of a list, posts it to the RPC
 * endpoint and hands the response status to the shared command handling. The constructor parses
 * the caller's JSON request and adds the account, message and flag fields. It stores the result as
 * a one-element array under "requests", and execute later posts exactly that bundle.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.ValidatingHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AListTrainCommand extends BaseCommand  {

	boolean isAList;
	public AListTrainCommand(
			CommandListener listener,
			Account account, int count, long msgDate, boolean aList, String request) {
		super(AppConfig.getInstance().getRpcUrl(), 71);
		
		params = new Bundle();
		this.listener = listener;
		this.account = account;
		this.count = count;
		this.isAList = aList;
		// If request is not valid JSON the exception is only printed, so params holds no
		// "requests" entry.
		try {
			JSONObject json = new JSONObject(request);
			
			json.put("guid", account.getGuid());
			json.put("mid",""+count);
			json.put("msgDate",""+msgDate);
			json.put("isAlist", ""+aList);
			json.put("action","Train");
			addTagParam(account, json);
			Logger2.debug(TAG, "["+json.toString()+"]");
			params.putString("requests", "["+json.toString()+"]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		ValidatingHandler rh = new ValidatingHandler(account, count, isAList);
		PostTransaction post = new PostTransaction(account, context,
				rh, buildUrl("Train"), getParams(), account.getHeaders());
		// Success only means post returned a non-null result; the handler's status is read
		// separately below.
		boolean success = post.post() != null;
		setSuccess(success);
		setActive(true);

		ResponseStatus status = rh.getStatus();
		handleResponse(status);
	}

	@Override
	public String getName() {
		return "CommandAListTrain";
	}
}
