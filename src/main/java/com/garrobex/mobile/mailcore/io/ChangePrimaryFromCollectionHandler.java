/*
 * Handles the server reply to a change-primary request queued in the sync-up table.
 * buildOperations parses the raw string, checks it with validateCredResponse, extracts the token
 * and deletes the queued row, returning no operations. The token is then read through getToken.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class ChangePrimaryFromCollectionHandler extends BaseResponseHandler{

	/**
	 * Null until parseToken succeeds; a later failed parse leaves the previous value in place.
	 */
	String token;
	long requestId; //Row id of the request in the sync-up table.
	
	public String getToken() {
		return token;
	}
	
	public ChangePrimaryFromCollectionHandler(long rid)
	{
		super(MailProviderContract.authority);
		this.requestId = rid;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> buildOperations(String string, ContentResolver resolver) {
		try
		{
		try
		{
			
			JSONObject json = new JSONObject(string);
			Logger2.info("+++ ChangePrimaryFromCollectionHandler, resp:" + json.toString()) ;
			
			validateCredResponse(json);
			parseToken(json);
			
			// A requestId of -1 skips the delete; otherwise the row is removed even when
			// parseToken found no token.
			if(json != null && requestId != -1){
				resolver.delete(MailProviderContract.SyncUpColumns.contentUri, "_id=?", new String[] { "" + requestId });	
			}
						 
			return new ArrayList<ContentProviderOperation>();
		}
		catch(ServerException e){
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		}
		catch (Throwable e)
		{
			// A ServerException from validation passes through unwrapped; other failures arrive
			// here already wrapped in a RuntimeException.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(
			JSONObject jsonObject, ContentResolver resolver) {
		// Object responses produce no operations.
		return new ArrayList<ContentProviderOperation>();
	}
	
	public synchronized boolean parseToken(JSONObject json) {
		
		try
		{
			
			JSONObject response = json.getJSONObject("response");
			String status = response.optString("statusCode");
			
			JSONObject data = response.getJSONObject("data");
			// A token is taken only when statusCode is the string 200; a missing response, data or
			// token key throws inside and yields false.
			if(status.equals("200") && data != null){

				token = data.getString("token");

				return true;
			}
			
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// rethrows the original throwable unwrapped, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
