/*
 * Adds or removes a trusted sender address through an AddressAction request. The constructor
 * records whether the address is being saved and encodes removal as deleteAddr true. execute posts
 * the request with a DeleteAccountHandler built from the open timestamp, then passes its status to
 * handleResponse. getAddress and isTrusted report what was requested, not the server's answer.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.DeleteAccountHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TrustKnownSenderCommand extends BaseCommand {
	
	String address;
	boolean trusted;
	boolean adding;
	
	public String getAddress() {
		return address;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public TrustKnownSenderCommand(CommandListener listener, Account account, String key, boolean save, long openTime) {
		super(AppConfig.getInstance().getRpcUrl(), 51);
		// openTime becomes the command timestamp that execute later hands to the handler.
		setTimestamp(openTime);
		adding = save;
		params = new Bundle();
		this.listener = listener;
		this.account = account;
		this.address = key;
		this.trusted = save;
		
		Logger2.debug(TAG, "CommandTrustKnownSender");
		
		JSONObject json = new JSONObject();
		try {
			json.put("knownAddress", key);
			// Adding sends only the address; removal is the same request plus deleteAddr, e.g.
			// save false yields deleteAddr true.
			if (!save) {
				json.put("deleteAddr", true);
			}
			json.put("addressAction", "AddorRemoveTrustedSender");
			json.put("action", "AddressAction");
			addTagParam(account, json);
			
			Logger2.debug(TAG, "requests:[" + json.toString() + "]");
			params.putString("requests", "[" + json.toString() + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Account getAccount(){
		return account;
	}
	
	@Override
	public void execute(Context context) throws IOException, JSONException {

		startAnalytics("TrustKnownSender");
		long timestamp = getTimestamp();
		DeleteAccountHandler handler = new DeleteAccountHandler(timestamp);
		PostTransaction post = new PostTransaction(account, context,
				handler, buildUrl("AddressAction"), getParams(), account.getHeaders());
		boolean success = post.post() != null;
		setSuccess(success);
		setActive(true);
		stopAnalytics();
		ResponseStatus status = handler.getStatus();
		handleResponse(status);
		reportAnalytics(post, status);
	}

	@Override
	public String getName() {
		// adding equals the save argument, so save true names the command "Trusted Sender-Add".
		return "Trusted Sender-" + (adding ? "Add" : "Remove");
	}
}
