/*
 * Posts a leave request for a collection as bundle parameters that hold the primary token and the
 * collection id. execute sends it once, without account headers, through a LeaveCollectionHandler
 * keyed by the client request id. It then exposes the handler's token map through getResults and
 * passes the handler's status to handleResponse.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.LeaveCollectionHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class LeaveCollectionCommand extends BaseCommand {
	
	public LeaveCollectionCommand(String commandName, String primaryToken,
			String collectionId, final CommandListener listener, long clientRequestId) {
			
		super(commandName, 73);
		setTimestamp(clientRequestId);
		this.commandName = commandName;
		this.primaryToken = primaryToken;
		this.collectionId = collectionId;
        this.params = new Bundle();
        this.listener = listener;
        params.putString("token", primaryToken);
        // Unlike the join command, cid is sent even when it is empty or null.
        params.putString("cid", collectionId);

        Logger2.debug("+++" + TAG, "CommandLeaveCollection, requests[" + params.keySet() + "]");
	}

	@Override
	public void execute(Context cx) throws IOException, JSONException {		

		startAnalytics("LeaveCollection");
		
		LeaveCollectionHandler handler = new LeaveCollectionHandler(getTimestamp());
		
		PostTransaction transaction = new PostTransaction(account, cx, handler, buildUrl(""), getParams(), null);
		setErrorMessage(transaction.executePost(1));
		setActive(true);		

		stopAnalytics();
		
		// results is replaced by the handler's map, so the empty map created at construction is
		// only seen before execute runs.
		results = handler.getTokens();
		
		response = handler.getStatus();
        handleResponse(response);
		reportAnalytics(transaction, response);
	}

	@Override
	public String getName() {
		return "CommandLeaveCollection";
	}
	
	/**
	 * Returns the field itself, so callers share the map with this command.
	 */
	public HashMap<String, String> getResults() {
		return results;
	}
	
	String commandName;

	String primaryToken;

	String collectionId;
	
	public HashMap<String, String> results = new HashMap<String, String>();

    ResponseStatus response = null; 
}
