/*
 * Adds or removes from-addresses for an account. The constructor decides the direction and writes
 * the whole request into the "requests" param. execute only posts it to the AddressAction path
 * with the account's headers, handing this command itself to AliasActionHandler. Because the
 * request is built at construction, changing the lists afterwards does not change what is sent.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.io.AliasActionHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds or removes from-addresses (aliases) of an account through one AddressAction request. A
 * non-empty add list makes it an add; otherwise the remove list is removed. On success
 * AliasActionHandler applies the same list to the account. Addresses are sent in the
 * sendAddresses form, [name, address, primary].
 */
public class FromAddressCommand extends BaseCommand {

	List<Attribute> addAddresses;
	List<Attribute> removeAddresses;
	boolean adding;

	public FromAddressCommand(CommandListener listener, Account account, List<Attribute> addAddresses,
			List<Attribute> removeAddresses) {
		super(AppConfig.getInstance().getRpcUrl(), 58);
		params = new Bundle();
		this.listener = listener;
		this.account = account;
		this.addAddresses = addAddresses;
		this.removeAddresses = removeAddresses;
		// A non-empty add list always wins, and the remove list is then left out of the request. A
		// null or empty add list means remove, even when the remove list is also null, which sends
		// an empty array.
		adding = addAddresses != null && !addAddresses.isEmpty();

		Logger2.debug(TAG, "CommandFromAddress");

		JSONObject json = new JSONObject();
		try {
			JSONArray addresses = new JSONArray();
			List<Attribute> list = adding ? addAddresses : removeAddresses;
			if (list != null) {
				// Each attribute becomes a three-element array, e.g. ["Ann", "ann@host", true].
				for (Attribute attr : list) {
					JSONArray address = new JSONArray();
					address.put(attr.getName());
					address.put(attr.getValue());
					address.put(attr.isPrimary());
					addresses.put(address);
				}
			}
			json.put("fromAddresses", addresses);
			json.put("addressAction", adding ? "AddFromAddresses" : "RemoveFromAddresses");
			json.put("action", "AddressAction");
			addTagParam(account, json);

			Logger2.debug(TAG, "requests:[" + json.toString() + "]");
			// The request object is sent as the only element of a JSON array.
			params.putString("requests", "[" + json.toString() + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAdding() {
		return adding;
	}

	public List<Attribute> getAddAddresses() {
		return addAddresses;
	}

	public List<Attribute> getRemoveAddresses() {
		return removeAddresses;
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {

		startAnalytics("FromAddress");
		AliasActionHandler handler = new AliasActionHandler(this);
		PostTransaction post = new PostTransaction(account, context,
				handler, buildUrl("AddressAction"), getParams(), account.getHeaders());
		// Success means only that post() returned non-null; the handler's status is handled
		// separately.
		boolean success = post.post() != null;
		setSuccess(success);
		setActive(true);
		stopAnalytics();
		ResponseStatus status = handler.getStatus();
		handleResponse(status);
		reportAnalytics(post, status);
	}

	@Override
	public String getName() {
		return "From Address-" + (adding ? "Add" : "Remove");
	}
}
