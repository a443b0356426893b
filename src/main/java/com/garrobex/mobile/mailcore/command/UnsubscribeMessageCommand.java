/*
 * Sends an unsubscribe action for selected messages, either as a threaded action over conversation
 * ids or as a per-message action over uids. One constructor builds the request from the selected
 * items, and the other replays a stored request string. Before execute the success flag carries
 * whether the action is threaded. execute reads it to choose the analytics scope and the handler
 * mode, then overwrites it with the post result.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MessageDeleteHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnsubscribeMessageCommand extends BaseCommand {
	
	public UnsubscribeMessageCommand(CommandListener listener,
			List<SelectedMessage> items, String folder, Account account, boolean convo, boolean allowEmpty) {
		super(AppConfig.getInstance().getRpcUrl(), 72);
		Logger2.debug(TAG, "Unsubscribe Messages: " + items);
		
	
		// Computed before the request JSON, with convo selecting the threaded form.
		responseBody = joinRequestValues(items, convo);
	
		this.items = items;
		this.account = account;
		this.json = new JSONObject();
		params = new Bundle();
		setSuccess(convo);
		try {
			if (convo) {
				json.put("messageAction", "unsubscribe");
				json.put("action", "ThreadedMessageAction");
				json.put("folder", folder);
				json.put("checkUndo", true);
				json.put("before", System.currentTimeMillis());
				json.put("cids", toJsonArray(items));
			} else {
				
				json.put("messageAction", "unsubscribe");
				json.put("action", "MessageAction");
				json.put("folder", folder);
				json.put("xuids", new JSONObject());
				json.put("uids", buildFilterJson(items));
				json.put("checkUndo", true);
				json.put("screenName", this.account.getPrefsName());

				json.put("isUndoAction", false);
				json.put("isSearchAction", false);

			}
			addTagParam(account, json);
			// This IllegalArgumentException is not caught by the JSONException handler below, so
			// an empty list without allowEmpty fails construction; a null list skips the check.
			if (items != null && items.size() == 0 && !allowEmpty){
				throw new IllegalArgumentException("Invalid message Lid(s): " + items);
			}
			
			Logger2.debug(TAG, "requests[" + json.toString() + "]");
			params.putString("requests", "[" + json.toString() + "]");
			this.listener = listener;
		} catch (JSONException e) {
			notifyListener();
			e.printStackTrace();
		}
	}

	
	public UnsubscribeMessageCommand(CommandListener listener,
			long timestamp, Account account, String reply,
			List<SelectedMessage> items, boolean convo) {
		super(AppConfig.getInstance().getRpcUrl(), 72);
		
		this.account = account;
		
		setTimestamp(timestamp);
		setSuccess(convo);
		// parseRequest may set the threaded flag, and joinRequestValues below reads isSuccess
		// rather than convo, so it sees that change.
		boolean success = parseRequest(reply);
	
		responseBody = joinRequestValues(items, isSuccess());
	
		this.items = items;
		this.listener = listener;
		params = new Bundle();
		// When addTagParam reported success the tagged JSON is sent; otherwise the raw reply
		// string is sent as given.
		if (success) {
			Logger2.debug(TAG, "requests[" + json.toString() + "]");
			params.putString("requests", "[" + json.toString() + "]");
		} else {
			Logger2.debug(TAG, "requests[" + reply + "]");
			params.putString("requests", "[" + reply + "]");
		}
	}
	
	@Override
	public String getSourceName() {
		return sourceName;
	}
	
	/**
	 * Parses the stored request, keeps its folder as sourceName and adds the tag fields; a parse
	 * failure becomes an IllegalArgumentException. A ThreadedMessageAction request forces the
	 * threaded flag true; otherwise the caller's convo value stands. Returns what addTagParam
	 * returned.
	 */
	boolean parseRequest(String reply) {
		boolean translated = false;
		try {
			json = new JSONObject(reply);
			sourceName = json.optString("folder");
			translated = addTagParam(account, json);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Invalid request:72");
		}
		
		String action = json.optString("action", "");
		if("ThreadedMessageAction".equals(action)){
			setSuccess(true);
		}
		return translated;
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		// At this point isSuccess still holds the threaded flag, e.g. true gives scope
		// "ThreadMsgAction".
		String scope = isSuccess() ? "ThreadMsgAction" : "MessageAction";
		startAnalytics(scope);

		long timestamp = getTimestamp();
		MessageDeleteHandler handler = new MessageDeleteHandler(timestamp, account, responseBody, isSuccess(), false);
		PostTransaction post = new PostTransaction(account, context,
				handler, buildUrl("unsubscribe"), getParams(), account.getHeaders());
		boolean success = post.post() != null;
		setSuccess(success);
		stopAnalytics();
		setActive(true);


		ResponseStatus status = handler.getStatus();
		handleResponse(status);
		
		
		Logger2.debug(TAG, "Messages Unsubscribed: "+responseBody);

		reportAnalytics(post, status);
	}

	@Override
	public String getName() {
		return "Unsubcribe Message";
	}
}
