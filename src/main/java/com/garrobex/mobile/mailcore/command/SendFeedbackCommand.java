/*
 * Sends user feedback as one UserFeedBack request and reports only whether a reply came back. One
 * constructor turns lists of key/value pairs into card corrections for a single message id. The
 * other turns FeedbackEntry objects into "stack" feedback with source classifications and senders.
 * Both add the account tag, and both still send whatever was built if filling the object throws.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.FeedbackEntry;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.NoOpHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class SendFeedbackCommand extends BaseCommand {

	protected static String logTag = "CommandSendFeedback";
	/**
	 * JSON key names shared by both constructors' payloads.
	 */
	public static String clientVersionKey = "clientVersion";
	public static String typeKey = "type";
	public static String messageIdKey = "mid";
	public static String sourceClassificationKey = "sourceClassification";
	public static String destinationClassificationKey = "destinationClassification";
	public static String senderKey = "sender";
	public static String timeStampKey = "timeStamp";
	public static String cardCorrectionKey = "cardCorrection";
	public static String feedbackInfoKey = "feedbackInfo";
	public static String stackKey = "stack";
	
	public SendFeedbackCommand(CommandListener l, Account mail,String type,String messageId ,String Sender, String clientVersion,
			ArrayList<ArrayList<Pair<String,String>>> properties) {
		super(AppConfig.getInstance().getRpcUrl(),53);
		params = new Bundle();
		this.listener = l;
		this.account = mail;
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("action", "UserFeedBack");
			obj.put(typeKey,type);
			obj.put(clientVersionKey, clientVersion);
			JSONArray feedbackInfo = new JSONArray();
			// Each inner list becomes one feedbackInfo entry with the same message id. For
			// example, [[(a,1),(b,2)]] gives one entry whose cardCorrection is
			// [{"a":"1"},{"b":"2"}].
			for(int i =0;i<properties.size();i++){
				ArrayList<Pair<String,String>> property = properties.get(i);
				JSONArray cardCorrection = new JSONArray();
				JSONObject rootObj = new JSONObject();
				rootObj.put(messageIdKey, messageId);
				// Milliseconds taken at construction time, not at sending, once per entry.
				rootObj.put(timeStampKey, new Date().getTime());
				for(int j =0;j<property.size();j++){
					Pair<String,String> singleProperty = property.get(j);
					String key = singleProperty.first;
					String value = singleProperty.second;
					JSONObject correction = new JSONObject();
					correction.put(key, value);
					cardCorrection.put(correction);
				}
				rootObj.put(cardCorrectionKey, cardCorrection);
				feedbackInfo.put(rootObj);
			}
			obj.put(feedbackInfoKey,feedbackInfo);
			addTagParam(this.account, obj);
		}catch(Exception e) {
			Logger2.error(logTag, " Error processing feedback parameters "+e.toString());
		}
		// Pretty-printed only for the log; the request below uses the compact form.
		try{Logger2.debug(logTag, "feedback request " +obj.toString(2));}catch(Exception ex){}
		params.putString("requests", "["	+ obj.toString() + "]");
	}


	public SendFeedbackCommand(CommandListener l, Account mail, String clientVersion,
		ArrayList<FeedbackEntry> feedbackEntries) {
		super(AppConfig.getInstance().getRpcUrl(),53);
		params = new Bundle();
		this.listener = l;
		this.account = mail;
	
		JSONObject obj = new JSONObject();

		try {
			JSONArray feedbackInfo = new JSONArray();
			for(int i = 0;i<feedbackEntries.size();i++){
				FeedbackEntry entry = feedbackEntries.get(i);
				JSONObject feedbackEntry = new JSONObject();
				// The destination classification is always sent empty, and the source comes from
				// the entry.
				feedbackEntry.put(destinationClassificationKey , "");
				feedbackEntry.put(messageIdKey,entry.messageId);
				feedbackEntry.put(sourceClassificationKey, entry.classification);
				feedbackEntry.put(timeStampKey, new Date().getTime());
				feedbackEntry.put(senderKey, entry.sender);
				feedbackInfo.put(feedbackEntry);
			}
			obj.put(feedbackInfoKey, feedbackInfo);
			obj.put("action", "UserFeedBack");
			// The type is the text "stack", the value of stackKey.
			obj.put(typeKey, stackKey);
			obj.put(clientVersionKey, clientVersion);
			addTagParam(this.account, obj);
		}catch(Exception e) {
			Logger2.error(logTag, " Error processing feedback parameters "+e.toString());
		}
		try{Logger2.debug(logTag, "stack feedback request " +obj.toString(2));}catch(Exception ex){}
		params.putString("requests", "["	+ obj.toString() + "]");
	}
	
	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("SendUserFeedBack");

		NoOpHandler responseHandler = new NoOpHandler();
		
		// account is dereferenced for its headers, so it must be non-null here.
		PostTransaction p = new PostTransaction(account,context, responseHandler, buildUrl("UserFeedBack"), getParams(), account.getHeaders());
		
		// Success only means a reply arrived. NoOpHandler's status then goes to handleResponse.
		setSuccess(p.send(false) != null);	
		
		setActive(true);
		stopAnalytics();
				
		ResponseStatus status = responseHandler.getStatus();
		handleResponse(status);
		reportAnalytics(p, status);
	}

	@Override
	public String getName() {
		return "Send Feedback";
	}
}
