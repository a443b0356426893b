/*
 * Turns an image lookup response into at most one insert into the image map, keyed by type and
 * name joined with a colon. The first array element must exist and pass validateResponse, or an
 * empty list comes back. When checkImgInterval is numeric, the row also gets an absolute expiry
 * time. The parsed URL is kept for getImageUrl after the call.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Short-lived image URL cache handler;
 * 
 * Stores the returned image URL with an expiry derived from checkImgInterval.
 */
public class ImageCacheHandler extends BaseResponseHandler {
    String imageUrl;
	long intervalMillis = 1 * 60 * 1000; // one checkImgInterval unit
    String imageName;
    String imageType;
	
	public ImageCacheHandler(String imageName, String imageType) {
		super(MailProviderContract.authority);
		this.imageName = imageName;
		this.imageType = imageType;
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(
			JSONArray jsonArray, ContentResolver cr) throws ServerException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		try {
			JSONObject rootJSONObj = jsonArray.optJSONObject(0);
			if(rootJSONObj == null) {
				return operationList;
			}
			if(!validateResponse(rootJSONObj)){
				return operationList;
			}
			// optString gives an empty string for a missing url, so after such a response
			// getImageUrl returns empty rather than null and no row is built.
			imageUrl = rootJSONObj.optString("url");
			String checkImgInterval = rootJSONObj.optString("checkImgInterval");
			if (!TextUtils.isEmpty(imageUrl)) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MailProviderContract.ImageMapColumns.contentUri);
				// Type t and name n give the key t:n.
				builder.withValue("image_id", imageType + ":" + imageName);
				builder.withValue("image_url", imageUrl);
				if(!TextUtils.isEmpty(checkImgInterval)) {
					try {
						// The interval is counted in minutes: a checkImgInterval of 5 adds 300000
						// ms to the current time.
						long expiryDelta = Long.parseLong(checkImgInterval) * intervalMillis;
						long expiryTimestamp = System.currentTimeMillis() + expiryDelta;  
						builder.withValue("image_expiry", expiryTimestamp);
					} catch(NumberFormatException npe) {
						// non-numeric interval: no expiry is stored
					}
				}
				operationList.add(builder.build());
			}
			return operationList;
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(
			JSONObject syncJSONObj, ContentResolver cr) {
		return new ArrayList<ContentProviderOperation>();
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
