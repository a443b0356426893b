/*
 * Lists assets of a given type (1, 2 or 3) through a ListAssets RPC. The constructor shapes the
 * JSON request from the type, the sort flags, and either a context token or a start date. execute
 * picks the handler class and URL action by the same type and posts the request. It then copies
 * the context token, asset tag and asset count into fields read through getters. For type 3 it
 * also copies the handler's folder entries, key map, asset ids and earliest timestamp.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.AssetSyncHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.CardAssetHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class ListAssetsCommand extends BaseCommand {

	public ListAssetsCommand(CommandListener listener, Account account, int assetType, int limit,
			String contextToken, boolean sortDesc, long dateOfInterest, boolean bjunk) {
		super(AppConfig.getInstance().getRpcUrl(), 45);
		params = new Bundle();
		this.listener = listener;
		this.account = account;
		this.assetType = assetType;
		this.assetAction = actionName;
		this.sortDesc = sortDesc;
		// The bjunk argument is kept as dateOfInterestSort; it sets the dateOfInterest sort
		// direction and the CardAssetHandler flag.
		this.dateOfInterestSort = bjunk;
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("type", Integer.valueOf(assetType).toString());
			// includePartial defaults to 0 and is overwritten with 1 only for type 1.
			requestObj.put("includePartial", 0);
			if (assetType == 1) {
				requestObj.put("includePartial", 1);
			}
			if (assetType == 3) {
				requestObj.put("returnMsgList", true);
			}
			requestObj.put("limit", limit);
			// Type 3 gets no sort key here; every other type sorts dateDesc or senderAsc,
			// depending on sortDesc.
			if (assetType != 3) {
				if (sortDesc) {
					requestObj.put("sort", "dateDesc");
				} else {
					requestObj.put("sort", "senderAsc");
				}
			}
			requestObj.put("action", actionName);

			// A context token wins: when one is given, dateOfInterest is ignored and the sort set
			// above is kept. Otherwise a positive date adds startDateOfInterest and replaces the
			// sort; for example, bjunk true gives dateOfInterestDesc. A date of 0 or less adds
			// nothing.
			if (!TextUtils.isEmpty(contextToken)) {
				requestObj.put("contctx", contextToken);
			} else if (dateOfInterest > 0) {
				requestObj.put("startDateOfInterest", dateOfInterest);
				if (dateOfInterestSort)
					requestObj.put("sort", "dateOfInterestDesc");
				else
					requestObj.put("sort", "dateOfInterestAsc");
			}
			addTagParam(account, requestObj);

			params.putString("requests", "[" + requestObj.toString() + "]");
			Logger2.debug(TAG, "[" + requestObj.toString() + "]");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics(getActionForType());
		AssetSyncHandler handler;
		// Only type 3 uses CardAssetHandler, and the casts below rely on the same assetType == 3
		// test, so these conditions must stay in step.
		if (assetType == 3) {
			handler = new CardAssetHandler(account, dateOfInterestSort);
		} else {
			handler = new AssetSyncHandler(account, assetType, sortDesc);
		}
		String url = null;
		// Every type other than 1 and 2, not just 3, posts to the cards action, matching
		// getActionForType.
		if (assetType == 1) {
			url = buildUrl(docsAction);
		} else if (assetType == 2) {
			url = buildUrl(imagesAction);
		} else {
			url = buildUrl(cardsAction);
		}
		PostTransaction process = new PostTransaction(account, context, handler, url, getParams(),
                account.getHeaders());

		setErrorMessage(process.post());
		cursor = handler.getContextToken();
		pageToken = handler.getAssetTag();
		if (assetType == 3) {
			// The date passed to the constructor is never stored, so this field only ever holds
			// the handler's earliest timestamp.
			dateOfInterest = ((CardAssetHandler) handler).getEarliestTimestamp();
		}
		recordAnalytics(handler.getAssetCount());
		setActive(true);
		ResponseStatus status = handler.getStatus();
		totalCount = handler.getAssetCount();
		if (assetType == 3) {
			assetPairs = ((CardAssetHandler) handler).getFolderEntries();
			assetCounts = ((CardAssetHandler) handler).getItemKeyMap();
			extraIds = ((CardAssetHandler) handler).getAssetIds();
		}
		handleResponse(status);
		reportAnalytics(process, status);
	}

	public String getCursor() {
		return cursor;
	}

	public int getAssetType() {
		return assetType;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public String getPageToken() {
		return pageToken;
	}

	String getActionForType() {
		if (assetType == 2) {
			return "ListAssetsImages";
		} else if (assetType == 1) {
			return "ListAssetsDocs";
		} else {
			return "ListAssetsCards";
		}
	}

	@Override
	public String getName() {
		return "List Assets";
	}

	public HashMap<String, Integer> getAssetCounts() {
		return assetCounts;
	}

	public List<Pair<String, Integer>> getAssetPairs() {
		return assetPairs;
	}

	public List<String> getExtraIds() {
		return extraIds;
	}

	public long getDateOfInterest() {
		return dateOfInterest;
	}

	final String actionName = "ListAssets";
	final String docsAction = "ListAssetsDocuments";
	final String imagesAction = "ListAssetsImages";
	final String cardsAction = "ListAssetsCards";
	int assetType;
	String assetAction;
	String cursor;
	int totalCount;
	String pageToken;
	List<String> extraIds;
	boolean sortDesc;
	boolean dateOfInterestSort;
	long dateOfInterest;
	/**
	 * For types other than 3, this empty list is never replaced.
	 */
	List<Pair<String, Integer>> assetPairs = new ArrayList<Pair<String, Integer>>();
	/**
	 * Stays null unless a type 3 listing has been executed.
	 */
	HashMap<String, Integer> assetCounts = null;
}
