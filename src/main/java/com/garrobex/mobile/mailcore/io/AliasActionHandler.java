/*
 * Applies a pending alias change to the account once the server accepts it. The FromAddressCommand
 * supplies the account, the direction (add or remove) and the addresses. Nothing is written
 * through the provider, so the returned operation list is always empty. Any exception, including
 * one from validation, is logged and rethrown wrapped in a RuntimeException.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.command.FromAddressCommand;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Parses the alias response packet and, on success, adds or removes the aliases on the account.
 */
public class AliasActionHandler extends BaseResponseHandler
{

	Account account;
	FromAddressCommand accountManager;

	public AliasActionHandler(FromAddressCommand accountManager)
	{
		super(MailProviderContract.authority);
		this.account = accountManager.getAccount();
		this.accountManager = accountManager;
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject resp, ContentResolver resolver) 
	{
		// Throws unconditionally, so responses for this handler have to go through
		// buildOperationsFromArray.
		throw new RuntimeException("this method should be called");
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray( JSONArray response, ContentResolver resolver)
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		try
		{
			Logger2.debug("JSONHandler", "AliasActionHandler response: " + response.toString(2));
			// optJSONObject gives null for a missing or non-object first element, and that null is
			// passed on to validateResponse.
			JSONObject jobj = response.optJSONObject(0);

			if (validateResponse(jobj)) 
			{
				applyAliases();
			}

		}
		catch (Exception e)
		{
			Logger2.error("JSONHandler", "AliasActionHandler(), Error parsing JSONObject, e: " + e.toString());
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return operations;
	}

	private void applyAliases(){
		List<Attribute> addressList;
		// isAdding chooses the direction. On the remove path, the list obtained from the command
		// is cleared after its aliases are taken off the account.
		if(accountManager.isAdding()){
			addressList= accountManager.getAddAddresses();
			account.addAliases(addressList);

		}else{
			addressList = accountManager.getRemoveAddresses();
			account.removeAliases(addressList);

			addressList.clear();
		}
	}
}
