/*
 * Removes an email address from a collection by sending the token and the email as parameters in a
 * POST to a URL built from the collection id. The post's return value is stored as the error
 * message. The RemoveFromCollectionHandler's status then drives handleResponse and the analytics
 * report.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.RemoveFromCollectionHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class RemoveFromCollectionCommand extends BaseCommand {

	String collectionId;
	String email;
	String token;
	
	public RemoveFromCollectionCommand(String collectionId, String email,String token, CommandListener l, long timeStamp) {		
		// The collection id fills the first super argument, where the other commands pass the RPC
		// URL.
		super(collectionId,61);
		setTimestamp(timeStamp);
		this.collectionId = collectionId;
		this.email = email;		
		this.token = token;
		
		params = new Bundle();
		this.listener = l;
		params.putString("token", this.token);
		params.putString("email", this.email);
		Logger2.debug(TAG,"CommandRemoveFromCollection, email["+this.email+"]");
	}

	@Override
	public String getName() {
		return "CommandRemoveFromCollection";
	}
	
	public String getCollectionId()
	{
		return collectionId;
	}
	
	public String getToken()
	{
		return token;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	@Override
	public void execute(Context context) throws IOException, JSONException {
		
		startAnalytics("RMfrmCollection");
		RemoveFromCollectionHandler responseHandler = new RemoveFromCollectionHandler(getTimestamp());
		
		PostTransaction p = new PostTransaction(account,context, responseHandler, buildUrl(""),getParams(),null);
		setErrorMessage(p.executePost(1));
		
		
		setActive(true);
		stopAnalytics();
		
		// The handler was passed to the post, so its status reflects the parsed reply once
		// executePost returns.
		ResponseStatus status = responseHandler.getStatus();
		handleResponse(status);
		reportAnalytics(p,status);
	}

}
