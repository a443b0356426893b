/*
 * Posts a join request for a collection, using form-style bundle parameters instead of a JSON
 * requests array. The constructor flattens the primary token, the optional collection id and the
 * email-to-token map into numbered keys. execute posts them once, with no account headers, through
 * a JoinCollectionHandler keyed by the client request id, and stores the handler's status in
 * response.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.JoinCollectionHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class JoinCollectionCommand extends BaseCommand {
	
	public JoinCollectionCommand(Account account, String commandName, String primaryToken,
			String collectionId, HashMap<String, String> emailTokens, CommandListener listener, long clientRequestId) {
		
		// Here commandName takes the place that the RPC URL takes in the other commands.
		super(commandName, 64);
		setTimestamp(clientRequestId);
		this.commandName = commandName;
		this.primaryToken = primaryToken;
		this.collectionId = collectionId;
		this.emailTokens = emailTokens;
		this.account = account;
        this.params = new Bundle();
        this.listener = listener;
        params.putString("pToken", primaryToken);
        // A null or empty collection id is left out of the request.
        if (!TextUtils.isEmpty(collectionId)){
        	params.putString("cid", collectionId);
        }
       
        // Entries with a token are sent as numbered sTokens, entries without one as numbered external e-mails
        int iTokens = 1;
        int iExEmail = 1;
        // Numbers follow HashMap iteration order, so which token becomes sToken1 is not fixed. For
        // example, {a→t, b→""} yields sToken1=t and exEmail1=b. Entries with an empty email are
        // dropped, whatever their token.
        for (Map.Entry<String, String> entry : emailTokens.entrySet()) {
        	String email = entry.getKey();
        	String token = entry.getValue();
        	if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(token)){
        		String sToken = "sToken" + iTokens++;
        		params.putString(sToken, token);
        	} else if (!TextUtils.isEmpty(email) && TextUtils.isEmpty(token)){
        		String exEmail = "exEmail" + iExEmail++;
        		params.putString(exEmail, email);
        	}
        }

        Logger2.debug("+++" + TAG, "CommandJoinCollection, requests[" + params.keySet() + "]");
	}

	@Override
	public void execute(Context cx) throws IOException, JSONException {		

		startAnalytics("JoinCollection");
		
		JoinCollectionHandler handler = new JoinCollectionHandler(getTimestamp());
		
		PostTransaction transaction = new PostTransaction(account, cx, handler, buildUrl(""), getParams(), null);
		setErrorMessage(transaction.executePost(1));
		setActive(true);		

		// Timing stops after the post and before the status is read.
		stopAnalytics();
		
		response = handler.getStatus();
        handleResponse(response);
		reportAnalytics(transaction, response);
	}

	@Override
	public String getName() {
		return "CommandJoinCollection";
	}
	
	String commandName;

	String primaryToken;

	String collectionId;
	
	HashMap<String, String> emailTokens;
	
	ResponseStatus response = null; 
}
