/*
 * Turns an A-list response into update operations on message rows. buildOperationsFromArray
 * validates the first array element, then builds one update per msgList entry through
 * updateAlistRow, storing the flag and a features JSON that also carries the prediction.
 * Operations are only collected and returned, not applied here. Any failure while parsing ends the
 * whole call with a RuntimeException, so no partial list is returned.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Updates A-list prediction results on stored messages;
 */
public class AlistMessageHandler extends BaseResponseHandler {
	Account account;

	public AlistMessageHandler(Account account) {
		super(MailProviderContract.authority);
		this.account = account;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(
			JSONArray jsonArray, ContentResolver cr) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		try {
			JSONObject jorSync = jsonArray.optJSONObject(0);
			validateResponseDefault(jorSync);
			JSONArray msgList = jorSync.getJSONArray("msgList");
			for (int i = 0; i < msgList.length(); i++) {
				JSONObject objJSONAlist = msgList.getJSONObject(i);
				String uid = objJSONAlist.getString("uid");
				boolean isAlist = objJSONAlist.getBoolean("isAlist");
				// A missing prediction becomes 0, and it is written into features only when a
				// features object exists.
				double prediction = objJSONAlist.optDouble("prediction", 0);
				JSONObject stats = objJSONAlist.optJSONObject("features");
		        if(stats != null) {
					stats.put("prediction", prediction);
		        }
				// uid goes through Integer.parseInt, so a uid of 007 matches lid 7, and a
				// non-numeric uid aborts the whole batch.
				updateAlistRow(cr, operationList, Integer.parseInt(uid), isAlist, stats != null ? stats.toString() : null);
			}
			return operationList;
		} catch (Exception ex) {
			Logger2.error("JSONHandler",
					"AListMessageHandler(), Error parsing JSONObject, e: "
							+ ex.toString());
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(
			JSONObject syncJSONObj, ContentResolver cr) {
		// Only the array entry point is supported; calling this always throws.
		throw new RuntimeException("this method should be called");
	}

	public boolean updateAlistRow(ContentResolver cr,
			ArrayList<ContentProviderOperation> operationList, int lid,
			boolean isAlist, String stats) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(MailProviderContract.MessageColumns.contentUri);
		builder.withSelection("lid=?",
				new String[] { lid + "" });
		// True is stored as 1 and false as 2, not 0.
		builder.withValue("alist", (isAlist?1:2));
		builder.withValue("alist_stats", stats);
		operationList.add(builder.build());
		return true;
	}

}
