/*
 * Makes an email the primary account of a collection. The constructor stores the collection token
 * and email in params under command id 62. execute posts them to the URL given at construction,
 * then copies the handler's token and status into changedToken and response. Both fields stay null
 * until execute has run.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.ChangePrimaryFromCollectionHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

/**
 * Makes an email the primary account of a collection by posting the collection token and that
 * email to the change-primary URL. The token the server returns is exposed through
 * getChangedToken.
 */
public class ChangePrimaryCommand extends BaseCommand {

	String email;
	String token;
	String changedToken;
	ResponseStatus response = null;

	public ChangePrimaryCommand(String url, String email, String token, CommandListener l, long timeStamp) {
		super(url, 62);
		setTimestamp(timeStamp);
		this.email = email;
		this.token = token;

		params = new Bundle();
		this.listener = l;
		params.putString("token", this.token);
		params.putString("email", this.email);
		Logger2.debug(TAG, "CommandChangePrimary, email[" + this.email + "]");
	}

	@Override
	public String getName() {
		return "CommandChangePrimary";
	}

	public String getEmail() {
		return email;
	}

	public String getChangedToken() {
		return changedToken;
	}

	public ResponseStatus getResponse() {
		return response;
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {

		startAnalytics("ChangePrimary");
		// The handler is given this command's timestamp.
		ChangePrimaryFromCollectionHandler handler = new ChangePrimaryFromCollectionHandler(getTimestamp());

		// buildUrl("") adds no action path, and null is passed where FromAddressCommand passes the
		// account headers.
		PostTransaction p = new PostTransaction(account, context, handler, buildUrl(""), getParams(), null);
		// The string executePost returns is stored as the command's error message.
		setErrorMessage(p.executePost(1));

		setActive(true);
		stopAnalytics();

		// These are read only after the post returns, once the handler has seen the reply.
		changedToken = handler.getToken();
		response = handler.getStatus();
		handleResponse(response);
		reportAnalytics(p, response);
	}

}
