/*
 * Checks only that a response array begins with a JSON object, and never produces provider
 * operations. A null response passes without a check. An empty array, or a first element that is
 * not an object, is logged and rethrown wrapped in a RuntimeException.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Only checks that the response array starts with a JSON object; builds no operations.
 */
public class ValidatingHandler extends BaseResponseHandler
{
	Account account;
	int statusCode;
	boolean strictMode;

	public ValidatingHandler(Account account, int statusCode, boolean strict)
	{
		super(MailProviderContract.authority);
		this.account = account;
		this.statusCode = statusCode;
		this.strictMode = strict;
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject resp, ContentResolver resolver)
	{
		// Always throws; only the array entry point is supported.
		throw new RuntimeException("this method should be called");
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray response, ContentResolver resolver)
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		try
		{
			if (response != null)
			{
				// The returned value is discarded, because the call is made only for its
				// exception. For example, ["ok"] or [] fails here, while [{}] passes.
				response.getJSONObject(0);
			}

		} catch (Exception e)
		{

			Logger2.error("JSONHandler", "Error parsing JSONObject, response object was: " + response.toString());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return operations;
	}
}
