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
 * Handles the server reply to a snooze request. It removes the pending sync-up row whose _id is
 * rowId once the reply validates, and always returns an empty operation list.
 */
public class SnoozeHandler extends BaseResponseHandler {
	
	Account account;
	long rowId;
	int snoozeMode;
	
	public SnoozeHandler(long rowId, Account account, int mode) {
		super(MailProviderContract.authority);
		this.snoozeMode=mode;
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

		Logger2.debug("MessageMoveHandler", "SNOOZE "+ responseArray.toString());
		try {
			// Only the first element of the reply is examined. The row is deleted only when
			// validateResponse accepts the reply.
			JSONObject movedMessage = responseArray.optJSONObject(0);
			if (!validateResponse(movedMessage)) {
				return new ArrayList<ContentProviderOperation>();
			}
			ContentValues cv=new ContentValues();
			
			// The delete goes straight through the resolver, not into the returned list, so it is
			// not batched with the caller's operations.
			cr
			.delete(MailProviderContract.SyncUpColumns.contentUri,
					"_id=?",
					new String[] { rowId + "" });


		}  catch (ServerException e) {
			// ServerException propagates unchanged. Any other failure is logged and rethrown
			// unchecked.
			throw e;
		} catch (Exception ex) {
			Logger2.warn("MessageMoveHandler","Message move failed "+ ex.toString());
			throw new RuntimeException(ex);
		}

		return new ArrayList<ContentProviderOperation>();
	}

}
