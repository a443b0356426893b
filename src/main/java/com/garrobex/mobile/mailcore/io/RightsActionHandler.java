/*
 * Turns a rights reply into a map of AccountInfo keyed by email, together with the primary-account
 * change flag, primary email, primary from addresses and collection id. Callers read these through
 * the getters after buildOperationsFromArray. That method validates the first element and logs a
 * rejection. It then calls parseRights to fill the state, deletes the sync-up row when messageId
 * is not -1, and throws RequestException only for a rejected reply whose error code parses to
 * "2400". The returned list is always empty.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.exceptions.RequestException;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class RightsActionHandler extends BaseResponseHandler{
	
	
	/**
	 * Result of the last parseRights call; getRights returns null unless it is true.
	 */
	boolean success;
	/**
	 * Entries build up across calls and are not cleared here. A repeated email replaces the
	 * earlier entry.
	 */
	HashMap<String, AccountInfo> rights = new HashMap<String, AccountInfo>();
	boolean primaryChanged = false;
	/**
	 * Changes only when a reply reports a primary change and includes a primary object; otherwise
	 * the previous value is kept.
	 */
	String primaryEmail = "";
	String collectionId;
	/**
	 * Stays null, or keeps its previous value, unless the primary object carries a fromAddresses
	 * array.
	 */
	JSONArray fromAddresses;
	long messageId;
	
	public String getCollectionId()
	{
		return collectionId;
	}
	
	public HashMap<String, AccountInfo> getRights(){
		return success?rights:null;
	}
	
	public boolean isPrimaryChanged()
	{
		return primaryChanged;
	}
	
	public JSONArray getFromAddresses()
	{
		return fromAddresses;
	}
	
	public String getPrimaryEmail()
	{
		return primaryEmail;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(
			JSONArray responseArray, ContentResolver cr)
			throws ServerException {
		try {
			JSONObject filteredRights = responseArray.optJSONObject(0);
			
			boolean isSuccess = validateResponse(filteredRights);

			
			if(!isSuccess)
			{	
				Logger2.error("RightsActionHandler", "parse(), RightsActionHandler, resp:" + filteredRights.toString(2));
			}
			
			if(filteredRights != null)
			{
				// parseRights takes the whole array again and reads element 0 by itself.
				success = parseRights(responseArray, rights);
				
			
				// The sync-up row is deleted whether or not validation succeeded, as long as
				// element 0 is an object.
				if (messageId != -1)
				{ 

					cr
					.delete(MailProviderContract.SyncUpColumns.contentUri,
							"_id=?",
							new String[] { messageId + "" });
				}
				if (!isSuccess)
				{
					String errorCode = parseErrorCode(filteredRights.optString("errCode"));
					String error = filteredRights.optString("error");

					
					// Only code "2400" throws. Any other rejection returns normally with the empty
					// list.
					if (!TextUtils.isEmpty(errorCode) && errorCode.equals("2400"))
					{
						throw new RequestException("JAS Rights_ServerError", errorCode, error);
					}
				}
			}

		} catch (ServerException e) {
			throw e;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return new ArrayList<ContentProviderOperation>();
	}
	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(
			JSONObject object, ContentResolver cr) {
		return new ArrayList<ContentProviderOperation>();
	}
	
	public RightsActionHandler(long messageId) {
		super(MailProviderContract.authority);
		this.messageId = messageId;
	}

	/**
	 * The method is synchronized on the handler because it writes primaryChanged, primaryEmail,
	 * fromAddresses and collectionId. A null argument returns false. A missing isSuccess, rights
	 * array, email or tg raises a JSONException that is caught, and false is returned. Entries
	 * processed before a failing entry stay in the map.
	 */
	public synchronized boolean parseRights(JSONArray resp, HashMap<String, AccountInfo> rights)
	{
		if (resp == null || rights == null)
		{
			return false;
		}
		boolean success = false;
		try
		{
			JSONObject filteredRights = resp.optJSONObject(0);
			// When isSuccess is false, the rights are not parsed and false is returned.
			success = filteredRights.getBoolean("isSuccess");
			if (success)
			{
				JSONArray results = filteredRights.getJSONArray("rights");
				primaryChanged = filteredRights.optBoolean("isPrimaryChanged", false);
				JSONObject primary = filteredRights.optJSONObject("primary");
				if (primaryChanged && primary != null)
				{
					primaryEmail = primary.optString("email", "");
				}
				if (primary != null)
				{
					try
					{
						// A missing array throws and is silently ignored, leaving fromAddresses as
						// it was.
						fromAddresses = primary.getJSONArray("fromAddresses");
					}
					catch(Exception ex)
					{
						
					}
				}
				// The top-level collectionId wins. When it is empty, the first result that has one
				// fills it, and later results do not replace it.
				collectionId = filteredRights.optString("collectionId");
				for (int i = 0; i < results.length(); i++)
				{
					JSONObject result = results.getJSONObject(i);
					if (TextUtils.isEmpty(collectionId))
					{
						collectionId = result.optString("collectionId");
					}
					String email = result.getString("email");
					String tg = result.getString("tg");
					// The display name falls back to the email, and state falls back to 1.
					String displayName = result.optString("fromDisplay", email);
					String signature = result.optString("signature", "");
					String providerId = result.optString("providerName", "");
					int viewNewOld = result.optInt("state", 1);
					String desc = result.optString("AccountDescription", "");
					String color = result.optString("AccountColor", "");
					String fromAddress = "";
					
					List<Attribute> attr = new ArrayList<Attribute>();
					JSONArray attrArray = new JSONArray();
					
					try {
											
						JSONArray fromArray = result.getJSONArray("fromAddresses");
						if (fromArray != null && fromArray.length() > 0)
						{
							for (int j = 0; j < fromArray.length(); j++)
							{
								String address = fromArray.getString(j);
								// The first address becomes fromAddress and is marked primary. For
								// example, ["a@x", "b@x"] gives fromAddress "a@x" and attrArray
								// [["","a@x",true],["","b@x",false]].
								if (j == 0)
								{
									fromAddress = address;
								}
								Attribute addressAttribute = new Attribute();
								addressAttribute.setName("");
								addressAttribute.setValue(address);
								addressAttribute.setPrimary(j == 0);
								attr.add(addressAttribute);
								
								JSONArray attribute = new JSONArray();
								attribute.put("");
								attribute.put(address);								
								attribute.put(j == 0);
								attrArray.put(attribute);
							}
						}
					
						
					}catch(Exception ex)
					{
						
					}
					
					// An entry with an empty email or tg returns false at once. An empty rights
					// array leaves success true.
					if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(tg))
					{
						success = true;
					}
					else
					{
						success = false;
					}
					if (success)
					{
						AccountInfo ai = new AccountInfo(email, fromAddress, tg, displayName, signature, providerId, attr, attrArray.toString(), viewNewOld, desc, color);
						rights.put(email, ai);
					}
					else
					{
						return false;
						
					}
				}
			}
		}catch (JSONException ex)
		{
			ex.printStackTrace();
			return false;
		}
		return success;
	}

}
