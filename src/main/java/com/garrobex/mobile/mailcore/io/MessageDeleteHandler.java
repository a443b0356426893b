/*
 * After the server answers a delete, removes the pending sync-up row whose _id equals messageId
 * and returns no operations. buildOperationsFromArray looks only at the first reply element.
 * handleJsonObject always yields an empty list.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class MessageDeleteHandler extends BaseResponseHandler {
	Account account;
	long messageId;
	String folderName;
	boolean markAsRead;
	boolean notify;
	
	public MessageDeleteHandler(long messageId, Account account, String folderName, boolean markAsRead, boolean notify) {
		super(MailProviderContract.authority);
		this.folderName = folderName;
		this.account = account;
		this.messageId = messageId;
		this.markAsRead = markAsRead;
		this.notify = notify;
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

		try {
			JSONObject movedMessage = responseArray.optJSONObject(0);
			// The boolean result is not used, so the delete below runs whenever validateResponse
			// returns without throwing.
			validateResponse(movedMessage);

			// The delete is applied directly through the resolver, so it is not part of the
			// (empty) list returned to the caller.
			cr
			.delete(MailProviderContract.SyncUpColumns.contentUri,
					"_id=?",
					new String[] { messageId + "" });


		}  catch (ServerException e) {
			// ServerException is rethrown unchanged. Anything else, including a
			// NullPointerException from a null responseArray, is logged and wrapped.
			throw e;
		} catch (Exception ex) {
			Logger2.warn("MessageMoveHandler","Message move failed "+ ex.toString());
			throw new RuntimeException(ex);
		}

		return new ArrayList<ContentProviderOperation>();
	}

}
