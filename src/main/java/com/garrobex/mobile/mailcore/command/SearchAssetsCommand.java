/*
 * Searches the account's assets with one SearchAssets request, sorted and filtered as chosen at
 * construction. The first constructor builds a free-text "alltext" search with a choice of sort.
 * The second sends an optional query, always newest first, and keeps the folder and sender for the
 * response handler. Both exclude the sent and flagged folders and add the account tag. execute
 * feeds the same settings to an AssetSyncHandler, then keeps its context token as the cursor and
 * its asset count as totalCount.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.AssetSyncHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class SearchAssetsCommand extends BaseCommand {

	String cursor;
	int searchType;
	boolean includeDeleted = true;
	boolean sortByReceived = true;
	boolean includeFolders = true;
	String searchText;
	String actionName = "SearchAssets";
	String folder;
	String sender;
	/**
	 * @return the cursor
	 */
	public String getCursor() {
		return cursor;
	}

	int totalCount;
    
	/**
	 * @return the searchType
	 */
	public int getSearchType() {
		return searchType;
	}

	/**
	 * @return the totalCount
	 */
	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public String getName() {
		return "Search Assets";
	}	
	
	public SearchAssetsCommand(CommandListener l, Account account, int searchByName, String searchText, int msgCount,
			String context, boolean sortByReceived) {
		super(AppConfig.getInstance().getRpcUrl(),48);
		params = new Bundle();
		this.account = account;
		
		this.listener = l;

		this.searchType = searchByName;
		this.searchText = searchText;
		// Null or empty text becomes "", so neither "search" nor the "alltext" filter ever carries
		// null.
		if(TextUtils.isEmpty(searchText))
		this.searchText = "";
		this.sortByReceived = sortByReceived;
		this.folder = null;
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("folder", "");
			obj.put("search",this.searchText);
			if(!TextUtils.isEmpty(context))
				obj.put("contctx", context);
			obj.put("count",msgCount);
			// The type goes as a string, for example 2 becomes "2". Only type 1 switches
			// includePartial to 1.
			obj.put("type",Integer.valueOf(searchByName).toString());
			obj.put("includePartial",0);
			if(searchByName == 1)
				obj.put("includePartial",1);
			
			// true sorts by received date, descending; false sorts by name, ascending.
			if(sortByReceived) {
				obj.put("sort","received");
				obj.put("sortDir","descending");
			}
			else
			{
				obj.put("sort","nameAsc");
				obj.put("sortDir","ascending");
			} 

			JSONArray filter = new JSONArray();
			
			JSONObject contextObj = new JSONObject();
			contextObj.put("alltext",this.searchText);
			filter.put(contextObj);
			
			if(filter != null)
				obj.put("filters",filter);
						
			// A null account throws here. The catch below swallows the exception, and "requests"
			// is never set.
			MailFolder sentFolder = account.getSentFolder();
			MailFolder flaggedFolder = account.getFlaggedFolder();
			JSONArray excludeFoldersArray = new JSONArray();
			
			if(sentFolder!= null) { 
				excludeFoldersArray.put(sentFolder.getInternalName());
			}
			
			if(flaggedFolder!=null) {
				excludeFoldersArray.put(flaggedFolder.getInternalName());	
			}
			// Sent even when it is empty, for example [] if the account has neither folder.
			obj.put("excludeFolders", excludeFoldersArray);
				
			obj.put("action", actionName);

			addTagParam(this.account, obj);

			Logger2.debug("CommandSearchAssets","requests[" + obj.toString() + "]");
			
			params.putString("requests", "["
					+ obj.toString() + "]");		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public SearchAssetsCommand(CommandListener l, Account account, int searchByName, String folder,String searchText,int msgCount,String context,String sender)
	{
		super(AppConfig.getInstance().getRpcUrl(),48);
		params = new Bundle();
		this.account = account;
		
		this.listener = l;

		this.searchType = searchByName;
		this.searchText = "";
		sortByReceived = true;
		
		this.folder = folder;
		// includeFolders is false here, and the folder and sender only reach the AssetSyncHandler
		// in execute. The request itself always sends an empty "folder".
		this.includeFolders = false;
		this.sender = sender;

		JSONObject obj = new JSONObject();
		try {
			obj.put("folder", "");
			obj.put("count",msgCount);
			obj.put("type",Integer.valueOf(searchByName).toString());
			obj.put("includePartial",0);
			if(searchByName == 1)
				obj.put("includePartial",1);
			
			obj.put("sort","received");
			obj.put("sortDir","descending");
			
			if(!TextUtils.isEmpty(context))
				obj.put("contctx", context);
			
			
			JSONArray filter = new JSONArray();
			
			// The text goes in as a "query" filter, so "invoice" gives [{"query":"invoice"}]. With
			// no text the "filters" key is left out.
			if(!TextUtils.isEmpty(searchText)) {
				JSONObject contextObj = new JSONObject();
				contextObj.put("query",searchText);
				filter.put(contextObj);
			}
			
			if(filter.length()>0)
				obj.put("filters",filter);
						
			MailFolder sentFolder = account.getSentFolder();
			MailFolder flaggedFolder = account.getFlaggedFolder();
			JSONArray excludeFoldersArray = new JSONArray();
			
			if(sentFolder!= null) { 
				excludeFoldersArray.put(sentFolder.getInternalName());
			}
			
			if(flaggedFolder!=null) {
				excludeFoldersArray.put(flaggedFolder.getInternalName());	
			}
			obj.put("excludeFolders", excludeFoldersArray);
				
			obj.put("action", actionName);

			addTagParam(this.account, obj);

			Logger2.debug("CommandSearchAssets","requests[" + obj.toString() + "]");
			
			params.putString("requests", "["
					+ obj.toString() + "]");		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void execute(Context context) throws IOException, JSONException {

		startAnalytics("SearchAssets");
		// Built fresh on each run from the constructor's fields: searchType, sortByReceived,
		// includeFolders, folder and sender.
		AssetSyncHandler responseHandler = new AssetSyncHandler(account, searchType,sortByReceived,includeFolders,folder,sender);
		
		PostTransaction p = new PostTransaction(account,context, responseHandler, buildUrl(actionName),getParams(), account.getHeaders());
		
		setErrorMessage(p.post());
		stopAnalytics();

		// cursor and totalCount are set only here, so they read null and 0 until execute has run.
		cursor = responseHandler.getContextToken();
		setActive(true);
				
		ResponseStatus status = responseHandler.getStatus();

		totalCount = responseHandler.getAssetCount();
		handleResponse(status);
		reportAnalytics(p, status);
	}
	
}
