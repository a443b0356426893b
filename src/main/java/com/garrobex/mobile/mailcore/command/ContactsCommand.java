/*
 * Fetches the account's address book with an AddressBookListing request sent as a GET through
 * BundleGetTransaction, and lets ContactsSyncHandler process the reply. The constructor flag picks
 * the endpoint: the cards URL when true, the RPC URL otherwise. Unlike the calendar commands, this
 * command passes the params bundle itself to the transaction and passes no headers.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.ContactsSyncHandler;
import com.garrobex.mobile.mailcore.transaction.BundleGetTransaction;

public class ContactsCommand extends BaseCommand {
	
    public ContactsCommand(CommandListener targetSetter, Account account,
            boolean aolContact) {

        super(aolContact ? AppConfig.getInstance().getCardsUrl() : AppConfig.getInstance().getRpcUrl(),
        		47);

		this.account = account;
		this.json = new JSONObject();
		this.params = new Bundle();
		this.listener = targetSetter;

		JSONObject getXabber = new JSONObject();

		try {

			JSONArray contactIds = new JSONArray();
			contactIds.put(this.account.getPrefsName());

			getXabber.put("action", "AddressBookListing");

			addTagParam(this.account, getXabber);

			Logger2.debug(TAG, "requests[" + getXabber.toString() + "]");
			// The single request object is wrapped in an array under "requests"; a failure while
			// building it is only printed, leaving params without that entry.
			params.putString("requests", "[" + getXabber.toString() + "]");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("GetContacts");

		ContactsSyncHandler handler = new ContactsSyncHandler(account);

		BundleGetTransaction transaction = new BundleGetTransaction(account,
				context, handler, this.params, buildUrl("AddressBookListing"));

		String errorMessage = transaction.get();

		setErrorMessage(errorMessage);

		setActive(true);

		stopAnalytics();

		// No data is read back from the handler here; only its status is passed to handleResponse
		// and analytics.
		ResponseStatus status = handler.getStatus();
		handleResponse(status);

		reportAnalytics(transaction, status);
	}

    @Override
    public String getName() {
        return "Get Aol Contact";
    }
}
