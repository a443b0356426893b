/*
 * Sends an unregister request carrying a device id and an optional channel id to the configured
 * unregister URL. The reply goes to a NoOpHandler, whose status is passed to handleResponse.
 * execute sends through send(false) rather than post. isAccountValid treats a missing account as
 * deleted.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.NoOpHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;

import org.json.JSONException;

public class UnregisterDeviceCommand extends  BaseCommand {

	public UnregisterDeviceCommand(CommandListener listener,Account account, String uniqueId, String channelId) {
		super(AppConfig.getInstance().getUnregisterUrl(), 68);
		this.listener = listener;
		this.account = account;
		this.params = new Bundle();
		try {
			// An empty or null channelId leaves the key out; the id is always added.
			if(!TextUtils.isEmpty(channelId)){
				json.put("channelId", channelId);
			}
			
			json.put("id", uniqueId);
			addTagParam(account, json);
			params.putString("requests", "[" + json.toString() + "]");
			Logger2.info("CommandUnregisterDevice", "[" + json.toString() + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	@Override
	public void execute(Context context) throws IOException, JSONException {

		startAnalytics("RegisterDevice");
		NoOpHandler handler = new NoOpHandler();
		PostTransaction post = new PostTransaction(account, context,
				handler, buildUrl(null), getParams(), account.getHeaders());
		// Success only means send returned a non-null result.
		boolean success = post.send(false) != null;
		setSuccess(success);

		stopAnalytics();
		ResponseStatus status = handler.getStatus();
		handleResponse(status);
		reportAnalytics(post, status);

		Logger2.debug("CommandUnregisterDevice", "Device Unregistered");
	}


	@Override
	public String getName() {
		return "Unregister Device";
	}
	
	@Override
	protected boolean isAccountValid(){
		// A null account triggers onAccountDeleted, and the method returns false.
		if (account==null) {
			onAccountDeleted();
			return false;
		}
		return true;
	}
}
