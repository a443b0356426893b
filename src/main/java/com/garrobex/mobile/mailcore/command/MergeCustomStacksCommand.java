/*
 * Asks the server to merge custom stacks in one collection, using a caller-supplied JSON array of
 * stacks. After execute, it exposes the updated stacks that CustomStackHandler parsed from the
 * response.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.calendar.SmartFolder;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.CustomStackHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class MergeCustomStacksCommand extends BaseCommand
{
	@Override
    public String getName()
    {
	    return "CommandMergeCustomStack";
    }

	/**
	 * Null until execute copies the handler's updated stacks into it.
	 */
	List<SmartFolder> mergedStacks;
	private String collectionId;

	public MergeCustomStacksCommand (CommandListener listener, Account account,String collectionId,JSONArray stacks)
	{
      super(AppConfig.getInstance().getRpcUrl(), 81);
			this.account=account;
			this.collectionId=collectionId;
			this.listener=listener;
			params = new Bundle();
			try
	        {
	           	// Works on the inherited json object, which this class never creates; the tag goes
	           	// in before the action, collectionId and stacks fields.
	           	addTagParam(this.account, json);
	           	json.put("action","MergeCustomStacks");
				json.put("collectionId", this.collectionId);
				// The caller's array is inserted as given, with no check of its contents.
				json.put("stacks", stacks);
				params.putString("requests", "["+json.toString()+"]");
				Logger2.debug(TAG, "["+json.toString()+"]");
	        }
	        catch (Exception e)
	        {
	           // Any failure here, including a put that fails, leaves the bundle without a
	           // "requests" entry.
	           e.printStackTrace();
	        }
	}
	
	@Override
	public void execute(Context context)throws IOException, JSONException
	{
		startAnalytics("MergeCustomStacks");
		// The handler is given the collection id, tying the parsed stacks to this collection.
		CustomStackHandler handler = new CustomStackHandler(5, collectionId);
	    // The cast picks the String overload of buildUrl while passing no action name.
	    PostTransaction transaction = new PostTransaction(account, context, handler, buildUrl((String) null), getParams(),account.getHeaders());
	    String id = transaction.post();
	    setErrorMessage(id);
	    stopAnalytics();
	    setActive(true);
	    
	    // Read after post returns and before handleResponse, so listeners notified there can
	    // already call getMergedStacks.
	    mergedStacks = handler.getUpdatedStacks();
	    
	    ResponseStatus s = handler.getStatus();
    	handleResponse(s);  
    	reportAnalytics(transaction, s);
	}

	public List<SmartFolder> getMergedStacks()
    {
	    return mergedStacks;
    }
}
