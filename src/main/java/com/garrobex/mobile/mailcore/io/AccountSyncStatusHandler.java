/*
 * Turns the first object of an account sync status response into one sync status for the account,
 * set on the Account instance and also queued as a provider row update. A valid response supplies
 * three flags. An invalid one counts as "folder list done" only when its error code equals
 * AppConfig.errorCodeRate. The status becomes 6 when the folder list is done but the full sync is
 * not, and 0 once the full sync is done. Otherwise nothing changes and the returned list is empty.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AccountColumns;

/**
 * Reads the account sync status response and stores the resulting sync status on the account.
 */
public class AccountSyncStatusHandler extends BaseResponseHandler
{
	/**
	 * Receives the new status in memory; its account id also selects the provider row to update.
	 */
	Account account;

	public AccountSyncStatusHandler(Account account)
	{
		super(MailProviderContract.authority);
		this.account = account;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray response, ContentResolver resolver)
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		Logger2.info("JSONHandler", "GetAccountSyncStatus Command response : " + response.toString());

		try 
		{
			// An empty array makes getJSONObject throw, and that exception ends up wrapped in a
			// RuntimeException below.
			JSONObject jobj = response.getJSONObject(0);

			boolean folderlistComplete = false;
			boolean fullSyncComplete = false;

			if (validateResponse(jobj)) 
			{
				// Only logged; it plays no part in the chosen status.
				boolean initialSyncComplete = jobj.optBoolean("iic", false);
				folderlistComplete = jobj.optBoolean("ifdc", false);
				fullSyncComplete = jobj.optBoolean("ifc", false);

				Logger2.debug("ACCOUNT STATUS", "initial sync : " + initialSyncComplete + " folder list : " + folderlistComplete + " full sync: " + fullSyncComplete);

			}
			else 
			{
				String error = jobj.optString("errCode");
				if (error != null && error.equals(AppConfig.errorCodeRate)) folderlistComplete = true;
			}

			// The full sync flag wins. With (ifdc, ifc) = (true, true) the second branch gives 0,
			// (true, false) gives 6, and (false, false) changes nothing.
			if (folderlistComplete && !fullSyncComplete) 
			{
				Logger2.debug("ACCOUNT STATUS", "Folder Sync Complete");
				account.setSyncStatus(6);
				addSyncStatusUpdate(resolver, operations, 6);
			}
			else if (fullSyncComplete) 
			{
				Logger2.debug("ACCOUNT STATUS", "Account looks valid, setting sync done");
				account.setSyncStatus(0);
				addSyncStatusUpdate(resolver, operations, 0);
			}

		} 
		catch(ServerException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new RuntimeException(e);
		}

		return operations;
	}

	void addSyncStatusUpdate(ContentResolver resolver, ArrayList<ContentProviderOperation> operations, int errorCode) 
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(AccountColumns.contentUri);
		builder.withSelection("_id=?", new String[] { account.getAccountId() + "" });
		builder.withValue("sync_status", errorCode);
		operations.add(builder.build());
	}

}
