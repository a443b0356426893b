/*
 * The first reply element is handed to validateResponse before the delete, but the boolean result
 * is not checked, so the row is removed whenever that call does not throw. ServerException is
 * rethrown as it is, and any other failure inside the try is logged and wrapped in a
 * RuntimeException. handleJsonObject always returns an empty list.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Handles the server reply to an unsnooze request. It removes the pending sync-up row whose _id is
 * rowId and always returns an empty operation list.
 */
public class UnsnoozeHandler extends BaseResponseHandler {
	Account account;
	long rowId;
	int unsnoozeMode;
	
	public UnsnoozeHandler(long rowId, Account account, int mode) {
		super(MailProviderContract.authority);
		this.unsnoozeMode=mode;
		this.account=account;
		this.rowId=rowId;
		
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(
			JSONObject object, ContentResolver cr) { 
		return new ArrayList<ContentProviderOperation>();
	}




	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(
			JSONArray responseArray, ContentResolver cr)
			throws ServerException {

		// This call comes before the try, so a null responseArray throws a NullPointerException
		// that is not logged or wrapped.
		Logger2.debug("MessageUnsnoozeHandler", responseArray.toString());
		try {
			JSONObject unsnoozedMessage = responseArray.optJSONObject(0);
			validateResponse(unsnoozedMessage);
			ContentValues cv=new ContentValues();
			
			
			// The delete is applied directly through the resolver rather than being returned as an
			// operation.
			cr
			.delete(MailProviderContract.SyncUpColumns.contentUri,
					"_id=?",
					new String[] { rowId + "" });


		}  catch (ServerException e) {
			// Server errors keep their type for the caller.
			throw e;
		} catch (Exception ex) {
			Logger2.warn("MessageUnsnoozeHandler","Message move failed "+ ex.toString());
			throw new RuntimeException(ex);
		}

		return new ArrayList<ContentProviderOperation>();
	}

}
