/*
 * Joins a collection by parsing the body as JSON and checking it with validateCredResponse, which
 * records the status and throws ServerException on authentication codes. After that it deletes the
 * SyncUp row whose id is collectionId, unless the id is -1. handleJsonObject is overridden to do
 * nothing, so applyJsonResponse only updates the status.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;

import org.json.JSONObject;

public class JoinCollectionHandler extends BaseResponseHandler {

	/**
	 * -1 means there is no SyncUp row to delete.
	 */
	long collectionId;

	public JoinCollectionHandler(long collId) {
		super(MailProviderContract.authority);
		collectionId = collId;
	}

	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject resultObject, ContentResolver cr) {
		return new ArrayList<ContentProviderOperation>();
	}

	public ArrayList<ContentProviderOperation> buildOperations(String body, ContentResolver resolver) throws ServerException {

		try {
			JSONObject resultObject = new JSONObject(body);

			Logger2.debug("+++ JoinCollectionHandler, resp:" + resultObject.toString(2));

			// The boolean result is not used, so the delete below also runs when statusCode is not
			// "200", as long as no ServerException is thrown.
			validateCredResponse(resultObject);

			if(resultObject != null && collectionId != -1) {
				// remove SyncUp Collection
				resolver.delete(MailProviderContract.SyncUpColumns.contentUri, "_id=?", new String[] { collectionId + "" });
			}
		}
		catch(ServerException se) {
			throw se;
		}
		catch(Exception e) {
			// JSON parse failures surface as RuntimeException here, not as ServiceException.
			throw new RuntimeException(e);
		}
		return new ArrayList<ContentProviderOperation>();
	}

}
