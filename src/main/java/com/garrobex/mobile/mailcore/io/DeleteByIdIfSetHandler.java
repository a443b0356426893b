/*
 * Clears one queued sync-up row after the server answers, like DeleteByIdHandler, but skips the
 * delete when the id is -1. Both response paths return empty lists because the delete goes
 * straight through the resolver.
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

public class DeleteByIdIfSetHandler extends BaseResponseHandler{
	long id;
	
	public DeleteByIdIfSetHandler(long id){
		super(MailProviderContract.authority);
		this.id = id;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray data, ContentResolver resolver){
		
		try {
			Logger2.debug("JSONHandler", data.toString());
			final JSONObject response = data.optJSONObject(0);
			// Its boolean result is ignored.
			validateResponse(response);
			if(response!=null){
				// With id -1 nothing is deleted and the empty list at the end is returned.
				if(id!=-1){
					resolver.delete(SyncUpColumns.contentUri, "_id=?", new String[]{""+id});
					return new ArrayList<ContentProviderOperation>();
				}
			}
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new ArrayList<ContentProviderOperation>();		
	}
	
	/**
	 * The object path does nothing; only array responses can delete the row.
	 */
	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject result, ContentResolver resolver) {
		return new ArrayList<ContentProviderOperation>();
	}	
}
