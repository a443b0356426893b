/*
 * Reads the send-invite response from the first object of the results array and checks it with
 * validateResponse. On success it collects the invited and failed email addresses, plus the detail
 * code and text of the first failure entry. Callers read these through the getters after the call;
 * they are null before the first call. No operations are returned, so the batch applied is empty.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the response of the send invite command.
 */
public class InviteHandler extends BaseResponseHandler {

	List<String> successEmails;
	List<String> failureEmails;
	String statusDetailText;
	String statusDetailCode;

	public InviteHandler() {
		super(MailProviderContract.authority);
	}

	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray results, ContentResolver resolver) throws ServerException {

		try {
			// An empty results array makes this throw, and the catch below turns that into a
			// RuntimeException.
			JSONObject resultObject = results.getJSONObject(0);
			boolean isSuccess = validateResponse(resultObject);
			// Reset on every call, including failed ones, so results from an earlier response
			// never mix with this one.
			successEmails = new ArrayList<String>();
			failureEmails = new ArrayList<String>();
			statusDetailCode = null;
			statusDetailText = null;
			if(isSuccess) {
				Logger2.debug("InviteHandler", "SendInvite Command response : " + resultObject.toString());
				JSONObject sucessResult = null;
				JSONObject failureResult = null;
				String emailAddress = null;
				// getJSONArray throws when the key is missing, so a successful response must
				// contain both inviteSuccessful and inviteFailure.
				JSONArray successArray = resultObject.getJSONArray("inviteSuccessful");
				if(successArray != null && successArray.length() > 0) {
					for(int i = 0; i < successArray.length(); i++) {
						sucessResult = successArray.getJSONObject(i);
						emailAddress = sucessResult.optString("emailAddress");
						if(!TextUtils.isEmpty(emailAddress)) {
							successEmails.add(emailAddress);
						}
					}
				}
				JSONArray failureArray = resultObject.getJSONArray("inviteFailure");
				if(failureArray != null && failureArray.length() > 0) {
					for(int i = 0; i < failureArray.length(); i++) {
						failureResult = failureArray.getJSONObject(i);
						emailAddress = failureResult.optString("emailAddress");
						if(!TextUtils.isEmpty(emailAddress)) {
							failureEmails.add(emailAddress);
						}
						// optString returns "" rather than null for a missing key, so the first
						// failure entry fixes both fields. Example: entries [{no code}, {code
						// "X"}] leave statusDetailCode as "".
						if(statusDetailCode == null) {
							statusDetailCode = failureResult.optString("statusDetailCode");
						}
						if(statusDetailText == null) {
							statusDetailText = failureResult.optString("statusDetailText");
						}
					}
				}
			}
		} catch(ServerException se) {
			// ServerException from validateResponse passes through unchanged; every other
			// exception becomes unchecked.
			throw se;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return new ArrayList<ContentProviderOperation>();
	}

	public List<String> getSuccessEmails() {
		return successEmails;
	}

	public List<String> getFailureEmails() {
		return failureEmails;
	}

	public String getStatusDetailCode() {
		return statusDetailCode;
	}

	public String getStatusDetailText() {
		return statusDetailText;
	}

}
