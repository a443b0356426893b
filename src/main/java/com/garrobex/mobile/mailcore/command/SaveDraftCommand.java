/*
 * Saves or sends a mail draft by posting a prebuilt request. The constructor takes one request
 * object as a JSON string. When the account has an auth token it adds the account tag parameter,
 * then wraps the object into a one-element "requests" array. execute posts it with the account
 * headers and keeps the post's return as the error message. It then reads the saved message uid
 * and the two attachment arrays from the SaveDraftHandler.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.SaveDraftHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class SaveDraftCommand extends BaseCommand {

	boolean isSaveOnly;
	boolean isRetryable;
	int draftId;
	int messageId;

	
	final String commandName = "SaveDraft";
	
	@Override
	public String getName() {
		return "Save Draft";
	}
	
	boolean isSent = true;	
	JSONArray attachments;
	JSONArray messages;
	
	public SaveDraftCommand(CommandListener l, String requests,Account account,int id,boolean isSaveOnly, boolean isRetryable, boolean isSent) {
	
		super(AppConfig.getInstance().getRpcUrl(),16);
		params = new Bundle();
		this.account = account;
		params = new Bundle();
		// Without an auth token the string is sent untouched. The original text is also kept if it
		// fails to parse or if addTagParam returns false.
		if(this.account!=null && !TextUtils.isEmpty(this.account.getAuthToken())){
			try{JSONObject obj = new JSONObject(requests);
			if(addTagParam(this.account, obj))
				requests = obj.toString();
			}
			catch(Exception ex){ex.printStackTrace();}
		}
		Logger2.debug(TAG,"requests["+requests+"]");	
		// For example, requests {"a":1} becomes the parameter [{"a":1}].
		params.putString("requests", "[" + requests + "]");

		// The id lives in the inherited count field, which is handed to the handler and returned
		// by getCount.
		this.count = id;

		this.listener = l;
		this.isRetryable = isRetryable;
		this.isSaveOnly = isSaveOnly;
		this.isSent = isSent;
	}
	
	/**
	 * @return true if retryable
	 */
	public boolean isRetryable() {
		return isRetryable;
	}

	/**
	 * @return true if SaveOnly
	 */
	public boolean isSaveOnly() {
		return isSaveOnly;
	}
	
	/**
	 * @return true if sent
	 */
	public boolean isSent() {
		return isSent;
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("SaveMessage");

		// A save-only request (a draft kept, not a step of a send) ends the draft's busy state too.
		SaveDraftHandler responseHandler=  new SaveDraftHandler(account,count, isRetryable || isSaveOnly);
		
		PostTransaction p = new PostTransaction(account,context, responseHandler, buildUrl(commandName),getParams(), account.getHeaders(), 80);
		
		setErrorMessage(p.post());
		stopAnalytics();

		setActive(true);
		
		// draftId holds the handler's saved message uid and keeps its default of 0 until execute
		// runs.
		draftId = responseHandler.getSavedMsgUid();

		//handling inline attachments
		attachments = responseHandler.getInlines();
		messages = responseHandler.getAttachments();
		
		ResponseStatus status = responseHandler.getStatus();
		handleResponse(status);
		reportAnalytics(p, status);
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * @return the draftId
	 */
	public int getDraftId() {
		return draftId;
	}

	/**
	 * @return the messageId
	 */
	public int getMessageId() {
		return messageId;
	}
	
	/**
	 * @return the attachment information JsonArray
	 */
	public JSONArray getMessages()
	{
		return messages;
	}
	/**
	 * @return the inline attachments information JsonArray
	 */
	public JSONArray getAttachments(){
		return attachments;
	}
}
