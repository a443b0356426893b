/*
 * Handles the reply to a remove-from-collection request. It parses the raw response string, passes
 * it to validateCredResponse, and then deletes the pending sync-up row whose _id is messageId,
 * unless messageId is -1. No operations are returned, and handleJsonObject likewise yields an
 * empty list.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class RemoveFromCollectionHandler extends BaseResponseHandler {
	long messageId;
	
	public RemoveFromCollectionHandler(long messageId) {
		super(MailProviderContract.authority);
		this.messageId = messageId;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperations(String resp,
			ContentResolver cr) throws ServerException {

		try {
			// Malformed text makes the constructor throw a JSONException, which is wrapped in a
			// RuntimeException below.
			JSONObject jresp = new JSONObject(resp);
 
			Logger2.debug("+++ RemoveFromCollectionHandler, resp:" + jresp.toString());
			validateCredResponse(jresp);
			// A constructed jresp is never null, so in practice only messageId decides the delete:
			// -1 skips it.
			if (jresp != null && messageId != -1)
			{
				
				cr
				.delete(MailProviderContract.SyncUpColumns.contentUri,
						"_id=?",
						new String[] { messageId + "" });
			}
		} catch (ServerException e) {
			throw e;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		return new ArrayList<ContentProviderOperation>();

	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject jObject, ContentResolver contentResolver){ 
		return new ArrayList<ContentProviderOperation>();
	}

}
