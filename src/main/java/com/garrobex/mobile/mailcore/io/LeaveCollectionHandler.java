/*
 * Handles a leave-collection reply from its raw JSON text. It checks the reply's credentials, then
 * copies each returned email and token pair into a map that callers read through getTokens once
 * the call returns. Finally it deletes the sync-up row for the given row id, unless that id is -1.
 * It writes through the ContentResolver and returns an empty operation list.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Handles the leave-collection response: collects the returned tokens by email
 * and deletes the matching sync-up row.
 */
public class LeaveCollectionHandler extends BaseResponseHandler{
    
	/**
	 * Keyed by email. A later entry with the same email replaces the earlier token.
	 */
	public HashMap <String, String> tokensByEmail = new HashMap<String, String>();
	/**
	 * A value of -1 means there is no sync-up row to delete.
	 */
	long accountRowId;
	
    public LeaveCollectionHandler (long _accountRowId){
        super(MailProviderContract.authority);
        this.accountRowId = _accountRowId;
    }
    
    public HashMap <String, String> getTokens (){
    	return tokensByEmail;
    }

	@Override
	public ArrayList<ContentProviderOperation> buildOperations(String jsonResponse, ContentResolver contentResolver)
			throws ServerException {
        try{
            ArrayList<ContentProviderOperation> contentProviderUpdateOperation = new ArrayList<ContentProviderOperation>();

            // the response carries tokens, so its contents are not logged
            Logger2.debug("+++ enter LeaveCollectionHandler");

            JSONObject jo = new JSONObject(jsonResponse);

            
            Logger2.debug("+++ LeaveCollectionHandler, response parsed");
            // Runs before any token parsing, so a rejected reply fills no tokens and deletes
            // nothing.
            validateCredResponse (jo);
            
            if (jo != null){
	            JSONObject response = jo.getJSONObject ("response");
	            JSONObject data = null;
	            if (response != null)
	            	data = response.optJSONObject ("data");
	            if (data != null){
	            	// tokens may come under "tokens" or "accounts"
	            	JSONArray tokens = data.optJSONArray("tokens");  
	            	// If neither "tokens" nor "accounts" is present, getJSONArray throws and the
	            	// call fails as a RuntimeException.
	            	if (tokens == null)
	            		tokens = data.getJSONArray("accounts");
	            	for (int i=0; i<tokens.length (); i++){
	            		JSONObject tok = tokens.getJSONObject(i);
	            		// Every entry must carry both "email" and "token", or getString throws
	            		// partway through and leaves the map partly filled.
	            		tokensByEmail.put(tok.getString("email"), tok.getString("token"));
	            	}
	            }
            }

            // Runs only after all tokens are parsed, so a parse failure leaves the sync-up row in
            // place.
            if (jo != null && accountRowId != -1){
            	contentResolver.delete (MailProviderContract.SyncUpColumns.contentUri,
            			   "_id=?", new String[]{"" + accountRowId});
            }
            
            return contentProviderUpdateOperation;    
        }
        catch (ServerException e){
            throw e;
        }
        catch (Exception e){
            throw new RuntimeException (e);
        }

	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject (JSONObject jsonObject, ContentResolver cr){
	    // This handler works from the raw string in buildOperations, so the object path produces
	    // nothing.
	    return new ArrayList<ContentProviderOperation>();
    }
	
}
