/*
 * Records the outcome of push registration on an account. The first reply element is validated,
 * and a single update operation is built for the account row. An accepted reply sets push_tag,
 * guid and the current time as last_register_time, and mirrors them on the Account. A rejected
 * reply writes 0 as last_register_time. A null array returns an empty list.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class PushRegisterHandler extends BaseResponseHandler {
	
	Account account;

	public PushRegisterHandler(Account account) {
		super(MailProviderContract.authority);

		this.account = account;
	}



	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(
			JSONArray responseArray, ContentResolver cr)
			throws ServerException {

		ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

		try {
			JSONObject resp;

			if (responseArray != null)
				resp = responseArray.getJSONObject(0);
			else
				return list;

			if (resp != null) {
				boolean valid = validateResponse(resp);
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newUpdate(MailProviderContract.AccountColumns.contentUri);
				builder.withSelection(
						"_id=?",
						new String[] { account.getAccountId() + "" });

				if (valid)
				{
					// One timestamp is taken, so the row and the Account get the same value.
					long time = System.currentTimeMillis();
					// optString returns "" for an absent key, so an accepted reply with no tag or
					// guid stores empty strings.
					String tag = resp.optString("tag");
					String guid = resp.optString("guid");
					builder.withValue(
							"push_tag", tag);
					builder.withValue(
							"guid", guid);
					builder.withValue(
							"last_register_time",
							time);

					account.setPushTag(tag);
					account.setGuid(guid);
					account.setLastUpdateTime(time);

				} else {

					// Zero is written both in memory and in the row, so the two stay consistent.
					account.setLastUpdateTime(0L);
					builder.withValue(
							"last_register_time",
							0L);
				}

				// The operation is only returned here; the caller must apply it for the row to
				// change.
				list.add(builder.build());


			}

		} catch (ServerException e) {
			throw e;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return list;
	}

}
