/*
 * Clears one queued sync-up row, picked by the id given at construction, once the server answers.
 * The delete runs directly through the resolver, so both response paths return empty operation
 * lists.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SyncUpColumns;

public class DeleteByIdHandler extends BaseResponseHandler{
	long id;
	
	public DeleteByIdHandler(long id){
		super(MailProviderContract.authority);
		this.id = id;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray data, ContentResolver resolver){
		
		try {
			Logger2.debug("JSONHandler", data.toString());
			final JSONObject response = data.optJSONObject(0);
			// The boolean result is ignored; the row is deleted for any non-null first element.
			validateResponse(response);
			if(response!=null){
				resolver.delete(SyncUpColumns.contentUri, "_id=?", new String[]{""+id});
				return new ArrayList<ContentProviderOperation>();
			}
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new ArrayList<ContentProviderOperation>();		
	}
	
	/**
	 * The object path does nothing; only array responses delete the row.
	 */
	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject result, ContentResolver resolver) {
		return new ArrayList<ContentProviderOperation>();
	}	
}
