/*
 * Hides or unhides assets or threads by sending an AssetAction or AssetThreadAction request. Both
 * constructors map the hide code to an action name, collect the ids into assetIdList for
 * getAssetIds, and put the finished request into params. execute posts it with a
 * DeleteByIdIfSetHandler built from the open timestamp and passes the status on. The two
 * constructors differ in whether the ids arrive as a list or as a JSON array.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.DeleteByIdIfSetHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAssetHideCommand extends BaseCommand {
	protected static String logTag = "CommandUpdateAssetHideAttribute";
	public static String CLIENT_VERSION_KEY = "clientVersion";
	public static String ASSET_ACTION_KEY = "assetAction";
	public static String ACTION_TYPE_KEY = "actionType";
	public static String ASSET_IDS_KEY = "assetIds";
	/**
	 * The hide code given to the constructor: 0 and 1 act on single assets, and 2 to 4 act on
	 * threads.
	 */
	int hideAction;
	ArrayList<String> assetIdList;

	public UpdateAssetHideCommand(CommandListener listener, Account account, ArrayList<String> assetIds, int hide, long openTime) {
		super(AppConfig.getInstance().getRpcUrl(), 55);
		setTimestamp(openTime);
		params = new Bundle();
		assetIdList = assetIds;
		// A null list is replaced with an empty one, so the request then carries an empty assetIds
		// array.
		if (assetIdList == null) {
			assetIdList = new ArrayList<String>();
		}
		hideAction = hide;
		this.listener = listener;
		this.account = account;
		String actionValue = null;
		boolean assetThreadAction = false;
		// actions 2..4 work on threads, 0 and 1 on single assets
		if (hide == 2 || hide == 3 || hide == 4) {
			assetThreadAction = true;
		}

		JSONObject json = new JSONObject();
		// Any other code leaves actionValue null; org.json's put with a null value removes the
		// key, so the request then has no action name field.
		switch (hide) {
			case 0:
				actionValue = "unhide";
				break;
			case 1:
				actionValue = "hide";
				break;
			case 2:
				actionValue = "HideUntilByThreadIds";
				break;
			case 3:
				actionValue = "HideByThreadIds";
				break;
			case 4:
				actionValue = "UnHideByThreadIds";
				break;
		}
		try {
			// Example: hide 2 sends action AssetThreadAction with actionType HideUntilByThreadIds,
			// while hide 1 sends AssetAction with assetAction hide.
			if (assetThreadAction) {
				json.put("action", "AssetThreadAction");
				json.put(ACTION_TYPE_KEY, actionValue);
			} else {
				json.put("action", "AssetAction");
				json.put(ASSET_ACTION_KEY, actionValue);
			}
			JSONArray ids = new JSONArray();
			for (String id : assetIdList) {
				ids.put(id);
			}
			json.put(ASSET_IDS_KEY, ids);
			addTagParam(account, json);
			Logger2.debug(logTag, "requests:[" + json.toString() + "]");
		} catch (Exception e) {
			Logger2.error(logTag, " Error processing update asset attribute parameters " + e.toString());
		}

		// Outside the try, so whatever was put before a failure is still stored and logged.
		params.putString("requests", "[" + json.toString() + "]");
		Logger2.info(logTag, "" + json.toString());
	}

	public UpdateAssetHideCommand(CommandListener listener, Account account, JSONArray assetIds, int hide, long openTime) {
		super(AppConfig.getInstance().getRpcUrl(), 55);
		setTimestamp(openTime);
		params = new Bundle();
		assetIdList = new ArrayList<String>();
		// A null array becomes empty, giving an empty assetIdList and an empty assetIds value.
		if (assetIds == null) {
			assetIds = new JSONArray();
		}

		if (assetIds != null && assetIds.length() > 0) {
			String s;
			int nSize = assetIds.length();
			for (int i = 0; i < nSize; i++) {
				// optString turns each element into a string, so non-string ids are stored in
				// their text form.
				s = assetIds.optString(i);
				assetIdList.add(s);
			}
		}
		hideAction = hide;
		this.listener = listener;
		this.account = account;
		String actionValue = null;
		boolean assetThreadAction;
		assetThreadAction = hide == 2
				|| hide == 3
				|| hide == 4;

		JSONObject json = new JSONObject();
		switch (hide) {
			case 0:
				actionValue = "unhide";
				break;

			case 1:
				actionValue = "hide";
				break;

			case 2:
				actionValue = "HideUntilByThreadIds";
				break;
			case 3:
				actionValue = "HideByThreadIds";
				break;
			case 4:
				actionValue = "UnHideByThreadIds";
				break;
		}
		try {
			if (assetThreadAction) {
				json.put("action", "AssetThreadAction");
				json.put(ACTION_TYPE_KEY, actionValue);
			} else {
				json.put("action", "AssetAction");
				json.put(ASSET_ACTION_KEY, actionValue);
			}

			// Unlike the list constructor, this one places the caller's JSONArray object in the
			// request itself.
			json.put(ASSET_IDS_KEY, assetIds);
			addTagParam(account, json);
			Logger2.debug(logTag, "requests:[" + json.toString() + "]");
		} catch (Exception e) {
			Logger2.error(logTag, " Error processing update asset attribute parameters " + e.toString());
		}

		params.putString("requests", "[" + json.toString() + "]");
		Logger2.info(logTag, "" + json.toString());
	}

	public int getHideAction() {
		return hideAction;
	}

	public ArrayList<String> getAssetIds() {
		return assetIdList;
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {

		startAnalytics("UpdateAssetHide");

		long timestamp = getTimestamp();
		DeleteByIdIfSetHandler rh = new DeleteByIdIfSetHandler(timestamp);
		PostTransaction post = new PostTransaction(account, context,
				rh, buildUrl("AssetAction"), getParams(), account.getHeaders());
		boolean success = post.post() != null;
		setSuccess(success);

		setActive(true);
		stopAnalytics();

		ResponseStatus status = rh.getStatus();
		handleResponse(status);

		reportAnalytics(post, status);
	}

	@Override
	public String getName() {
		return "Update Asset Hide Attribute";
	}
}
