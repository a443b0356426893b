/*
 * Sets or clears the flag on a set of messages or conversations with one JSON-RPC request. The
 * main constructor builds either a ThreadedMessageAction keyed by conversation ids or a
 * MessageAction keyed by a uid object, depending on threadEnabled. The delayed-send constructor
 * instead reuses a request string that was serialised earlier. Both constructors store a
 * one-element JSON array under "requests". execute then posts it with a MessageRestoreHandler and
 * passes the status to handleResponse. The threading choice is stored with setSuccess and read
 * back through isSuccess to choose the handler mode and the analytics label.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MessageRestoreHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

/**
 * Represents AOL Mark Flagged Mail API of JSONRPC
 */
public class MarkFlaggedCommand extends BaseCommand
{
	
	/**
	 * True sends the "flagged" action and false sends "unFlagged"; execute also turns it into
	 * handler status 1 or 0.
	 */
	boolean flagged;
	
	public MarkFlaggedCommand(CommandListener listener, List<SelectedMessage> items, boolean flagged, String folder, Account account, boolean threadEnabled)
	{
		// Convenience form with no select-all, no filters and no text query.
		this(listener, items, flagged, folder, account, threadEnabled, false, null, null);
	}
	
	public MarkFlaggedCommand(CommandListener listener, List<SelectedMessage> items, boolean flagged, String folder, Account account, boolean threadEnabled, boolean allSelected, HashMap<String, String> filters, String textQuery)
	{
		super(AppConfig.getInstance().getRpcUrl(), 15);
		Logger2.debug(TAG, "Mark messages as " + (flagged ? "flagged" : "unFlagged"));
		// Stores the threading mode through the success flag; execute reads it back with
		// isSuccess.
		setSuccess(threadEnabled);
		this.account = account;
		// Built from the items before they are stored; joinRequestValues gets the threading mode,
		// which shapes what the handler later matches against.
		responseBody = joinRequestValues(items, threadEnabled);
		this.items = items;

		json = new JSONObject();
		params = new Bundle();
		this.flagged = flagged;
		this.sourceName = folder;
		try
		{
			if(threadEnabled){

				json.put("action", "ThreadedMessageAction");
				json.put("messageAction",flagged?"flagged":"unFlagged");
				json.put("folder", this.sourceName);
				json.put("checkUndo", true);
				// With allSelected, the items go under xcids and isAllSelected is set; otherwise
				// they go under cids.
				if(allSelected){
					json.put("isAllSelected", true);
					json.put("xcids", toJsonArray(items));
				}
				else{
					json.put("cids", toJsonArray(items));
				}
			}else{

				json.put("messageAction",flagged?"flagged":"unFlagged");
				json.put("folder", this.sourceName);
				// Both uids and xuids are always present in the non-threaded form, and one of them
				// is an empty object: with allSelected the items fill xuids, otherwise they fill
				// uids.
				if(allSelected){
					json.put("xuids", buildFilterJson(items));
					json.put("isAllSelected", true);
					json.put("uids", new JSONObject());
				}else{
					json.put("uids", buildFilterJson(items));
					json.put("xuids", new JSONObject());
				}
				json.put("checkUndo", true);
				json.put("isUndoAction", false);
				json.put("action", "MessageAction");
			}

			addTagParam(this.account, json);
			addFilters(allSelected, filters, textQuery);

			// An empty non-null list without allSelected throws IllegalArgumentException, which
			// the JSONException catch does not handle, so construction fails. A null list passes
			// this check.
			if (items != null && items.size() == 0 && !allSelected){
			  throw new IllegalArgumentException("Invalid message Lid(s): " + items);
			}
			Logger2.debug(TAG, "requests[" + json.toString() + "]");
			params.putString("requests", "[" + json.toString() + "]");
			// Assigned only when JSON building finishes; after a JSONException the listener stays
			// unset and no request is stored.
			this.listener = listener;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Constructor for delayed sending
	 */
	public MarkFlaggedCommand(CommandListener listener, long timestamp,Account account, boolean flagged, String jsonString, List<SelectedMessage> items)
	{
      super(AppConfig.getInstance().getRpcUrl(), 15);
      this.flagged = flagged;
			Logger2.debug(TAG, "Mark messages as " + (this.flagged?"flagged":"unFlagged"));
			this.account = account;
			boolean tagAdded = false;
			try
			{
				// If parsing or tagging throws, tagAdded stays false and the raw string is sent
				// below unchanged.
				json = new JSONObject(jsonString);
				tagAdded=addTagParam(this.account, json);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			setTimestamp(timestamp);
			// setSuccess is never called in this constructor, so execute takes its handler mode
			// and analytics label from whatever BaseCommand holds by default.
			responseBody = joinRequestIds(items);
			this.items = items;
			this.listener = listener;
			params = new Bundle();
			// tagAdded is true only when parsing succeeded and addTagParam reported a change;
			// otherwise the original string is wrapped, so "{...}" becomes "[{...}]".
			if(tagAdded){
				Logger2.debug(TAG, "requests[" + json.toString() + "]");
				params.putString("requests", "[" + json.toString() + "]");
			}else{
				Logger2.debug(TAG, "requests[" + jsonString + "]");
				params.putString("requests", "[" + jsonString + "]");
			}
	}
	
	public boolean getFlagged()
	{
		return flagged;
	}
	@Override
	public void execute(Context context)throws IOException, JSONException
	{
		// 1 for flagged and 0 for unflagged; the value goes to MessageRestoreHandler with the
		// timestamp and the joined ids.
		int status=(flagged?1:0);
		String analyticsString = ((isSuccess()) ? "ThreadMsgAction" : "MessageAction");
        startAnalytics(analyticsString);
		MessageRestoreHandler handler = new MessageRestoreHandler(getTimestamp(), responseBody, status, account, 15, isSuccess());
		// The URL is built from the same action name that the request carries.
		PostTransaction transaction = new PostTransaction(account, context, handler, buildUrl(flagged ? "flagged" : "unFlagged"), getParams(), account.getHeaders());
		String id = transaction.post();
		setErrorMessage(id);
        stopAnalytics();
        setActive(true);
		// The status is read only after post returns, once the handler has seen the response.
		ResponseStatus s = handler.getStatus();
		handleResponse(s);
		reportAnalytics(transaction, s);
		Logger2.debug(TAG,"Messages marked as " + (flagged ? "flagged" : "unFlagged"));

	}
	
	@Override
	public String getName()
	{
		return "Mark Message As-" + (flagged ? "Star" : "Unstar");
	}
}
