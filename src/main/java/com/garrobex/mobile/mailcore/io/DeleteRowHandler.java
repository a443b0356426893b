/*
 * Parses a raw RPC response, validates it, and then deletes one sync-up row by _id directly
 * through the ContentResolver rather than as a returned operation, so the returned list is always
 * empty. A rowId of -1 skips the delete. The parsed object stays available from getResponse.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONObject;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Deletes a pending sync-up row once the server response has been validated.
 */
public class DeleteRowHandler extends BaseResponseHandler {
	JSONObject rootJSONObj = null;
	long rowId;

	public DeleteRowHandler(long rowId) {
		super(MailProviderContract.authority);
		this.rowId = rowId;
	}

	public JSONObject getResponse() {
		return rootJSONObj;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperations(
			String rpcResponse, ContentResolver cr) throws ServerException {
		try {
			// Assigned before validation, so getResponse returns the parsed object even when
			// validation throws.
			rootJSONObj = new JSONObject(rpcResponse);
			validateCredResponse(rootJSONObj);
			if(rootJSONObj != null && rowId != -1) {
				cr.delete(MailProviderContract.SyncUpColumns.contentUri, "_id=?", new String[] {rowId+""});
			}
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return new ArrayList<ContentProviderOperation>();
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(
			JSONObject syncJSONObj, ContentResolver cr) {
		return new ArrayList<ContentProviderOperation>();
	}

}
