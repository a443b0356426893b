/*
 * Builds and runs one GetMessageList search for the account, optionally inside a folder and with
 * filters and tag queries. The shorter constructors delegate down to the twelve-argument one. That
 * constructor fills the request object field by field and decides which folders to exclude.
 * execute picks a sync type from the start index and the search text, then posts through a
 * MailMessageHandler. Afterwards it keeps the handler's hasMore flag, conversation counts and
 * folder message counts.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.MailMessageHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class SearchMessagesCommand extends BaseCommand {

	String folder;
	String search;

	boolean hasMore = true;
	String actionName = "GetMessageList";
    boolean includeExcluded;
	public boolean isHasMore() {
		return hasMore;
	}

	List<Pair<String, Integer>> unreadCounts;
	
	HashMap<String, Integer> folderCounts = null;
	int startIndex = 0;

	@Override
	public String getName() {
		return "Search Messages";
	}
	
	public SearchMessagesCommand(CommandListener l, String _folder,
			Account mail, String _search, long before, int count,boolean excludeFolders,
			int startIndex, HashMap<String,String> filter,String searchIn, boolean includeExcluded,String tag) {
		super(AppConfig.getInstance().getRpcUrl(),34);
		params = new Bundle();
		this.account = mail;
		
		this.folder = _folder;
		this.listener = l;
		this.search = _search;
		
		if(TextUtils.isEmpty(this.search)) {
			this.search = "";
		}
		
		this.startIndex = startIndex;
		boolean isFilter = false;
		
        // A pure filter search means no text, no folder and a non-empty filter map. Such a search
        // later gets the wider exclude list.
        if(TextUtils.isEmpty(search)&& TextUtils.isEmpty(_folder) && filter!=null && filter.size()>0)
        	isFilter = true;
        boolean isTagSearchQuery = false;
        // For example, search "x" with tag "work" adds the filter {"query":"tag:#work"}. An empty
        // search ignores the tag.
        if(!TextUtils.isEmpty(search)&& !TextUtils.isEmpty(tag))
        	isTagSearchQuery = true;
		this.includeExcluded = includeExcluded;
		
		JSONObject obj = new JSONObject();
		try {
			if(_folder!=null)
				obj.put("folder", _folder);
			else				
				obj.put("folder", "");
			
			obj.put("before", before);
			obj.put("count", count);
			obj.put("search",this.search);
			obj.put("searchIn", TextUtils.isEmpty(searchIn)?"":searchIn);
			obj.put("rows", true);
			obj.put("sort", "received");
			obj.put("sortDir", "descending");
			obj.put("subSearch", "");
			obj.put("includeFolders", false);
			obj.put("includeCid", true);
			obj.put("includeConvCount", true);

			// The key is only added when at least one of the two folders exists.
			if(excludeFolders && mail!=null) {	
				MailFolder sentFolder = mail.getSentFolder();
				MailFolder flaggedFolder = mail.getFlaggedFolder();
				if( (sentFolder!= null) || (flaggedFolder!=null)) {
					
					JSONArray excludeFoldersArray = new JSONArray();
					
					if(sentFolder!= null) { 
						excludeFoldersArray.put(sentFolder.getInternalName());
					}
					
					if(flaggedFolder!=null) {
						excludeFoldersArray.put(flaggedFolder.getInternalName());
					}
					
					obj.put("excludeFolders", excludeFoldersArray);
				}
			}
			// Each map entry becomes its own one-key object, in HashMap iteration order: {a=1,
			// b=2} gives [{"a":"1"},{"b":"2"}]. A null map sends no "filters" unless a tag query
			// adds one.
			JSONArray filters = null;
			if(filter!=null){
				filters = new JSONArray();
				Set<String> keys =  filter.keySet();
				if(keys!=null){
					for(String key: keys){
						JSONObject filterobj = new JSONObject();
						filterobj.put(key, filter.get(key));
						filters.put(filterobj);
					}
				}
			}
			if(isTagSearchQuery){
				if(filters == null)
					filters = new JSONArray();
				JSONObject filterObj = new JSONObject();
				filterObj.put("query", "tag:#"+tag);
				filters.put(filterObj);
				
			}
			if(filters != null){
				obj.put("filters", filters);
				
			}
			// put replaces any earlier "excludeFolders", so here the list grows to sent, flagged,
			// drafts and trash. A null account keeps whatever was set before.
			if( (this.includeExcluded) || isFilter) {
				if(mail!=null){
					JSONArray excludeFoldersArray = new JSONArray();
					MailFolder sentFolder = (mail).getSentFolder();
					if(sentFolder != null)
						excludeFoldersArray.put(sentFolder.getInternalName());
					MailFolder flaggedFolder = (mail).getFlaggedFolder(); 
					if(flaggedFolder!=null) 
						excludeFoldersArray.put(flaggedFolder.getInternalName());
					MailFolder draftsFolder = (mail).getDraftsFolder(); 
					if(draftsFolder != null)
						excludeFoldersArray.put(draftsFolder.getInternalName());
					MailFolder trashFolder = (mail).getTrashFolder(); 
					if(trashFolder != null)
						excludeFoldersArray.put(trashFolder.getInternalName());
					obj.put("excludeFolders", excludeFoldersArray);
				}
			}
			
			
			obj.put("action", actionName);

			addTagParam(mail, obj);
			
			params.putString("requests", "["
					+ obj.toString() + "]");
			Logger2.info("SEARCH","requests[" + obj.toString() + "]");
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	public SearchMessagesCommand(CommandListener l, String _folder,
			Account mail, String _search, long before, int count,boolean excludeFolders){
		// Delegates with startIndex 0, no filter and searchIn "alltext". That constructor in turn
		// passes includeExcluded false and no tag.
		this(l, _folder, mail, _search, before, count, excludeFolders, 0, null,"alltext");
	}
	
	public SearchMessagesCommand(CommandListener l, String _folder,
			Account mail, String _search, long before, int count,boolean excludeFolders,
			int startIndex,HashMap<String,String> filter,String searchIn){
		this(l,_folder,mail,_search,before,count,excludeFolders,startIndex,filter,searchIn,false,null);
		
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("SearchMessages");
		
		// sync type handed to the message handler
		int nSyncType = 1;
		// startIndex 0 always gives 1. startIndex 50 with an empty or "all" search gives 3 when
		// there is no folder and 0 when there is one. Any other search text keeps 1.
		if(startIndex != 0 && (TextUtils.isEmpty(search) || search.equals("all"))) {
			if(folder == null) {
				nSyncType = 3;
			} else {
				nSyncType = 0;
			}
		}
		
		MailMessageHandler responseHandler = new MailMessageHandler(folder,account,false, search, nSyncType,false,startIndex,null);
		
		PostTransaction p = new PostTransaction(account,context, responseHandler, buildUrl(actionName),getParams(), account.getHeaders());
		
		setErrorMessage(p.post());
		
		stopAnalytics();
		
		// hasMore starts true, so it reads true until a run reports otherwise.
		hasMore = responseHandler.hasMore();
		folderCounts = responseHandler.getConvCounts();
		unreadCounts = responseHandler.getFolderMessages();
		
		setActive(true);

		ResponseStatus status = responseHandler.getStatus();
		handleResponse(status);
		reportAnalytics(p, status);
	}


}
