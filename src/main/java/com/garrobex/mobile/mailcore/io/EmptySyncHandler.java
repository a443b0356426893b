/*
 * Accepts any response array, even null, and returns a new empty operation list without reading
 * it. The single-object entry point is rejected.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Handler that builds no operations from its response.
 */
public class EmptySyncHandler extends BaseResponseHandler
{
	Account account;

	public EmptySyncHandler(Account account)
	{
		super(MailProviderContract.authority);
		this.account = account;
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject resp, ContentResolver resolver)
	{
		// Always throws, so callers have to use the array entry point.
		throw new RuntimeException("this method should be called");
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray response, ContentResolver resolver)
	{
		return new ArrayList<ContentProviderOperation>();
	}
}
