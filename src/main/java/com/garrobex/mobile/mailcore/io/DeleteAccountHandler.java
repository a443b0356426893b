/*
 * Removes the SyncUp row with the given row id once the server confirms the request. The delete
 * runs directly through the resolver instead of being queued, so both entry points return an empty
 * operation list.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SyncUpColumns;

public class DeleteAccountHandler extends BaseResponseHandler
{
	long accountRowId;

	public DeleteAccountHandler(long accountRowId)
	{
		super(MailProviderContract.authority);
		this.accountRowId = accountRowId;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray response, ContentResolver resolver)
	{
		try
		{
			JSONObject jobj = response.optJSONObject(0);

			if (jobj != null)
			{
				if (this.validateResponse(jobj))
				{
					// -1 means there is no stored row, so a valid response then deletes nothing.
					if (accountRowId != -1)
					{
						resolver.delete(SyncUpColumns.contentUri, "_id=?",
								new String[] { accountRowId + "" });
					}
				}
			}

		} 
		catch(ServerException e)
		{
			throw e;
		}
		catch (Exception e)
		{

			// Non-server failures are wrapped here; a ServerException is rethrown unchanged by the
			// catch above.
			throw new RuntimeException(e);
		}
		return new ArrayList<ContentProviderOperation>();
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject resp, ContentResolver resolver)
	{
		// Object responses are ignored and cause no change.
		return new ArrayList<ContentProviderOperation>();
	}

}
