/*
 * Fetches one page of a named user stack's message list, newest received first, leaving out the
 * account's sent, flagged and drafts folders. The constructor assembles a GetMessageList request
 * into params, and execute posts it through a MailMessageHandler. execute then copies the
 * more-pages flag, conversation counts, folder message counts and cards keyed by id into fields,
 * which the getters return afterwards. Before execute these getters return null, and hasMore
 * returns true.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MailMessageHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserStackMessagesCommand extends BaseCommand {

	/**
	 * Defaults to true until execute replaces it with the handler's value.
	 */
	boolean mayHaveMore = true;
	HashMap<String, Integer> folderMap = null;
	List<Pair<String, Integer>> folderCounts;
	String action = "GetMessageList";
	String userStackName;

	SparseArray<Card> threadInfo = null;

	public SparseArray<Card> getThreadInfo() {
		return threadInfo;
	}

	public GetUserStackMessagesCommand(CommandListener listener,
			Account account, long before, int pageSize, String filterBy,
			String userStackName, String cctx) {
		super(AppConfig.getInstance().getRpcUrl(), 34);
		params = new Bundle();
		this.account = account;
		this.listener = listener;
		this.userStackName = userStackName;

		JSONObject json = new JSONObject();
		try {
			json.put("folder", "");
			json.put("before", before);
			json.put("count", pageSize);
			json.put("rows", true);
			json.put("sort", "received");
			json.put("sortDir", "descending");
			json.put("searchIn", "");
			json.put("search", "all");
			json.put("includeFolders", false);
			json.put("includeCid", true);
			json.put("includeConvCount", true);
			json.put("includeSnoozeInfo", true);

			// A non-empty continuation context is forwarded as contctx; null or "" leaves the key
			// out.
			if (!TextUtils.isEmpty(cctx)) {
				json.put("contctx", cctx);
			}

			JSONArray filterArray = null;
			// A filter string becomes a one-element filters array, e.g. filterBy "x" gives filters
			// [{"query":"x"}]; with no filter the key is left out.
			if (!TextUtils.isEmpty(filterBy)) {
				filterArray = new JSONArray();
				JSONObject obj = new JSONObject();
				obj.put("query", filterBy);
				filterArray.put(obj);
			}
			if (filterArray != null) {
				json.put("filters", filterArray);
			}
			// With a null account excludeFolders is left out; otherwise each of the three folders
			// that exists adds its internal name, so the array may be empty.
			if (account != null) {
				JSONArray folderArray =  new JSONArray();
				MailFolder folder = account.getSentFolder();
				if (folder != null) {
					folderArray.put(folder.getInternalName());
				}
				folder = account.getFlaggedFolder();
				if (folder != null) {
					folderArray.put(folder.getInternalName());
				}
				folder = account.getDraftsFolder();
				if (folder != null) {
					folderArray.put(folder.getInternalName());
				}
				json.put("excludeFolders", folderArray);
			}

			json.put("action", action);

			addTagParam(account, json);

			params.putString("requests", "[" + json.toString() + "]");
			Logger2.debug("USER_STACK", "requests:[" + json.toString() + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void execute(Context context) throws IOException, JSONException {

		startAnalytics("GetUserStackMsg");

		MailMessageHandler rh = new MailMessageHandler(sourceName, account, false, "", 3, false, 88, userStackName);
		PostTransaction post = new PostTransaction(account, context,
				rh, buildUrl(action), getParams(), account.getHeaders());
		boolean success = post.post() != null;
		setSuccess(success);

		stopAnalytics();

		// These results are read only after post returns, so the getters reflect the last
		// completed call.
		mayHaveMore = rh.hasMore();
		folderMap = rh.getConvCounts();
		folderCounts = rh.getFolderMessages();
		threadInfo = rh.getCardsByGid();

		setActive(true);

		ResponseStatus status = rh.getStatus();
		handleResponse(status);

		reportAnalytics(post, status);
	}

	public boolean hasMore() {
		return mayHaveMore;
	}

	@Override
	public String getName() {
		return "User Stack Message List:" + userStackName;
	}

	public HashMap<String, Integer> getFolderMap() {
		return folderMap;
	}

	public List<Pair<String, Integer>> getFolderCounts() {
		return folderCounts;
	}

}
