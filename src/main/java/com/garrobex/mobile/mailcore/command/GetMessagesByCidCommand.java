/*
 * Fetches the messages of several conversations in one GetMessageList request, filtered by an OR
 * query over their ids. The constructor builds the request JSON into params. execute posts it
 * through a MailMessageHandler and copies the handler's hasMore flag, its count pairs and its
 * cards keyed by id into fields. Callers read those fields through the getters after execute has
 * run.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MailMessageHandler;
import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class GetMessagesByCidCommand extends BaseCommand {

	public GetMessagesByCidCommand(CommandListener listener, Account account, List<String> conversations) {
		super(AppConfig.getInstance().getRpcUrl(), 38);
		params = new Bundle();
		this.account = account;
		this.listener = listener;
		this.conversationIds = conversations;
		JSONObject requestObj = new JSONObject();
		try {
			String query = buildQuery(conversations);
			requestObj.put("folder", "");
			requestObj.put("search", "all");
			requestObj.put("subSearch", "");
			// The row cap grows with the number of conversations; for example, 3 conversations ask
			// for up to 300 rows.
			requestObj.put("count", conversations.size() * 100);
			requestObj.put("rows", true);
			requestObj.put("sort", "received");
			requestObj.put("sortDir", "descending");
			requestObj.put("screenName", account.getPrefsName());
			requestObj.put("includeCid", true);
			requestObj.put("includeConvCount", true);
			requestObj.put("returnfoldername", false);
			requestObj.put("includeFolders", false);
			requestObj.put("action", "GetMessageList");

			JSONArray filters = new JSONArray();

			JSONObject filter = new JSONObject();
			filter.put("query", query);
			filters.put(filter);
			requestObj.put("filters", filters);

			addTagParam(account, requestObj);

			Logger2.debug(TAG, "[" + requestObj.toString() + "]");

			params.putString("requests", "[" + requestObj.toString() + "]");
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the ids with OR, so ["a","b","c"] gives "conv:a OR conv:b OR conv:c". get(0) throws on
	 * an empty list, and inside the constructor that exception is caught and printed, so no
	 * "requests" entry is stored.
	 */
	String buildQuery(List<String> conversations) {
		StringBuilder params = new StringBuilder();
		params.append("conv:" + conversations.get(0));
		for (int i = 1; i < conversations.size(); i++) {
			params.append(" OR conv:" + conversations.get(i));
		}
		return params.toString();
	}

	public List<String> getConversationIds() {
		return conversationIds;
	}

	public List<Pair<String, Integer>> getConversationCounts() {
		return conversationCounts;
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("GetMsgsByCID");
		// commandName is never assigned in this class, so the handler receives it as it stands,
		// together with the fixed 2 and searchMode.
		listCommand = new MailMessageHandler(commandName, account, 2, searchMode);
		PostTransaction process = new PostTransaction(account, context, listCommand, buildUrl("GetMessageList"), getParams(),
				account.getHeaders());
		setErrorMessage(process.post());
		hasMore = listCommand.hasMore();
		conversationCounts = listCommand.getFolderMessages();
		conversationsById = listCommand.getCardsByGid();
		// Analytics record the number of requested conversations, not the number of messages that
		// came back.
		recordAnalytics(conversationIds.size());
		setActive(true);
		ResponseStatus status = listCommand.getStatus();
		handleResponse(status);
		reportAnalytics(process, status);

	}

	public SparseArray<Card> getConversationsById() {
		return conversationsById;
	}

	@Override
	public String getName() {
		return "Get Messages By CID";
	}

	/**
	 * Starts as true and is overwritten from the handler each time execute runs.
	 */
	boolean hasMore = true;
	List<Pair<String, Integer>> conversationCounts = new ArrayList<Pair<String, Integer>>();
	List<String> conversationIds;
	String commandName;
	/** the handler's search mode; false unless a subclass sets it */
	boolean searchMode = false;
	private MailMessageHandler listCommand;
	/**
	 * Stays null until execute runs.
	 */
	SparseArray<Card> conversationsById = null;
}
