/*
 * Asks the server for the account's sync status with a GetSyncStatus request that holds only the
 * action and what addTagParam adds. execute posts it, lets an AccountSyncStatusHandler read the
 * reply, and passes the handler's status to handleResponse.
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
import com.garrobex.mobile.mailcore.io.AccountSyncStatusHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class SyncStatusRequest extends BaseCommand {
    @Override
    public String getName() {
        return "Get Intial Sync Status";
    }
    
	public SyncStatusRequest(CommandListener listener, Account account) 
	{
	    super(AppConfig.getInstance().getRpcUrl(), 44);
		Logger2.debug(TAG, "Requesting Account Sync Status");
		params = new Bundle();
		this.account = account;
		this.listener = listener;
		// A local object; the inherited json field is not set by this command.
		JSONObject json = new JSONObject();
		try 
		{
		    json.put("action", "GetSyncStatus");
		    addTagParam(account, json);
		    Logger2.debug(TAG, "requests[" + json.toString() + "]");
		    params.putString("requests", "[" + json.toString() + "]");
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
	}

	@Override
	public void execute(final Context context) throws IOException, JSONException 
	{
	    startAnalytics("GetSyncStatus");

		AccountSyncStatusHandler handler = new AccountSyncStatusHandler(account);
		PostTransaction post = new PostTransaction(account,context, handler,  buildUrl("GetSyncStatus"), getParams(),account.getHeaders());
		// Success means only that post() returned a non-null reply. The handler's own status is
		// handled separately below.
		boolean success = post.post() != null;
		setSuccess(success);
		setActive(true);

        stopAnalytics();
        ResponseStatus status = handler.getStatus();
        handleResponse(status);
        reportAnalytics(post, status);
	}
}
