/*
 * Asks the server for the rights list of an account collection and exposes what comes back. Both
 * constructors build the same one-element "requests" array, a "list" RightsAction for the
 * accountCollectionId argument. The second constructor may also replace the collectionId field
 * with the account's auth token. execute posts the request with the account headers and keeps the
 * raw reply. It then copies the rights map, collection id, primary-changed flag, from-addresses
 * and primary email out of the RightsActionHandler.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.RightsActionHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class RightsActionCommand extends BaseCommand {
	
	HashMap<String, AccountInfo> rightsMap;
	boolean rightsChanged = false;
	String rightsMessage = "";
	String collectionId;
	String accountCollectionId;
	JSONArray rights;

	@Override
	public String getName() {
		return "RightsAction";
	}
	
	public String getCollectionId()
	{
		return collectionId;
	}
	
	public String getAccountCollectionId() {
		// Logs on every call. After execute this returns the handler's collection id, not the
		// constructor argument.
		Logger2.info("+++ CommandRightsAction.mAccountCollectionId:" + accountCollectionId);
		return accountCollectionId;
	}

	
	public RightsActionCommand(CommandListener l, Account account,String collectionId, String accountCollectionId, long timeStamp) {		
		super(AppConfig.getInstance().getRpcUrl(),60);
		Logger2.debug(TAG,"RightsAction");
		setTimestamp(timeStamp);
		this.account = account;
		this.collectionId = collectionId;
		this.accountCollectionId = accountCollectionId;

		params = new Bundle();
		this.listener = l;
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("action", "RightsAction");
			jsonObj.put("rightsAction", "list");
			jsonObj.put("type", 1);
			jsonObj.put("forceRefresh", true);
			jsonObj.put("collectionId",accountCollectionId);
			// The parameter value is a JSON array holding this one request object.
			String requests = "[" + jsonObj.toString() + "]";
			params.putString("requests", requests);
		} catch(Exception e) {
			e.printStackTrace();
		}		 
		Logger2.debug("+++"+TAG,"CommandRightsAction, requests["+jsonObj.toString()+"]");
	}
	
	public RightsActionCommand(CommandListener l, Account account,String collectionId, String accountCollectionId,long timeStamp, boolean firstAttempt) {		
		super(AppConfig.getInstance().getRpcUrl(),60);
		Logger2.debug(TAG,"RightsAction");
		setTimestamp(timeStamp);
		this.account = account;
		this.collectionId = collectionId;
		this.accountCollectionId = accountCollectionId;
				
		// The token only replaces the collectionId field, and the request below still sends the
		// accountCollectionId argument. A null account or an empty token leaves collectionId as it
		// was given.
		if(firstAttempt && this.account != null) {
			String authToken = this.account.getAuthToken();						
			if(!TextUtils.isEmpty(authToken)) {
				this.collectionId = authToken;
			}			
		}

		params = new Bundle();
		this.listener = l;
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("action", "RightsAction");
			jsonObj.put("rightsAction", "list");
			jsonObj.put("type", 1);
			jsonObj.put("forceRefresh", true);
			jsonObj.put("collectionId",accountCollectionId);
			String requests = "[" + jsonObj.toString() + "]";
			params.putString("requests", requests);
		} catch(Exception e) {
			e.printStackTrace();
		}		 
		Logger2.debug(TAG,"CommandRightsAction, requests["+jsonObj.toString()+"]");
	}
	
	
	
	/**
	 * @return the rightsChanged
	 */
	public boolean isRightsChanged() {
		return rightsChanged;
	}
	
	/**
	 * @return the rights
	 */
	public JSONArray getRights() {
		return rights;
	}

	/**
	 * @return the RightsMessage
	 */
	public String getRightsMessage() {
		return rightsMessage;
	}

	/**
	 * @return the rightsMap
	 */
	public HashMap<String, AccountInfo> getRightsMap() {
		return rightsMap;
	}
	


	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("RightsActionS");
		
		RightsActionHandler responseHandler = new RightsActionHandler(getTimestamp());
		// account is dereferenced here, so it must be non-null by the time execute runs.
		Map<String, String> headers = account.getHeaders();
		PostTransaction p = new PostTransaction(account,context, responseHandler, buildUrl("RightsAction"),getParams(), headers);
		
		String reply = p.send(false);
		// The raw reply is what SignInHelper and LoginActivity read back through getErrorMessage().
		setErrorMessage(reply);
		// and SettingsFragment.onJoinResponse reads it as the response body
		responseBody = reply;
		// Success depends only on a reply arriving. The handler's status is checked separately by
		// handleResponse below.
		this.setSuccess(reply != null);
		setActive(true);
		stopAnalytics();
		
		rightsMap = responseHandler.getRights();
		// Overwrites the constructor's accountCollectionId with the parsed value. rightsMessage,
		// set below, holds the primary email and not a message text.
		accountCollectionId = responseHandler.getCollectionId();
		rightsChanged = responseHandler.isPrimaryChanged();
		rights = responseHandler.getFromAddresses();
		rightsMessage = responseHandler.getPrimaryEmail(); 
		
		
		ResponseStatus status = responseHandler.getStatus();
		handleResponse(status);

		reportAnalytics(p,status);
		Logger2.debug(TAG,"RightsAction Received");
	}

}
