/*
 * Handles the geofence intents that Play services delivers through the PendingIntent built in
 * LocationService. On an enter transition it takes the first triggering geofence and decodes its
 * request id with GeoFenceIds. It then loads the matching row from the cards table and rebuilds
 * the card with CardsFactory. A notification fires only when the card's version is nonzero and
 * differs from the stored prev_geo_fence_state, and the region expires after now but before
 * AlarmUtils.getTomorrowTwoAmMillis(). The version is written back before notifying, so a later
 * entry at the same version stops early.
 */
package com.garrobex.mobile.mail.geofences;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.notifications.LocalNotificationUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GeoFenceTransitionsIntentService extends IntentService {

	public GeoFenceTransitionsIntentService() {
		super(GeoFenceTransitionsIntentService.class.getSimpleName());
		Logger2.debug("GeoFenceTransitionsIntentService", "GeoFenceTransitionsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger2.debug("GeoFenceTransitionsIntentService", "onHandleIntent");
		// A null event or an error code only gets logged; the intent is then dropped with no
		// retry.
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event != null) {
			if (event.hasError()) {
				Logger2.debug("GeoFenceTransitionsIntentService", "onHandleIntent error: " + event.getErrorCode());
			} else {
				// Exit and dwell transitions are ignored, so only entry can lead to a
				// notification.
				if (Geofence.GEOFENCE_TRANSITION_ENTER == event.getGeofenceTransition()) {
					handleGeofenceEnter(event);
				}
			}
		}
	}

	private void handleGeofenceEnter(GeofencingEvent event) {
		List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
		if (triggeringGeofences != null && triggeringGeofences.size() > 0) {
			// Any other geofences in the same event are not processed.
			Geofence geofence = triggeringGeofences.get(0);  // Fetching first geofence
			if (geofence != null) {
				String requestId = geofence.getRequestId();
				Logger2.debug("GeoFenceTransitionsIntentService", "entered geofence " + requestId);
				// A null result, from an id that does not split into five parts, skips the
				// database lookup entirely.
				String[] parts = GeoFenceIds.parseRequestId(requestId);
				if (parts != null && parts.length > 0) {
					int accountId = GeoFenceIds.getAccountId(parts);
					int geofenceId = GeoFenceIds.getGeofenceId(parts);
					int cardType = GeoFenceIds.getCardType(parts);
					String threadId = GeoFenceIds.getThreadId(parts);
					Context context = getApplicationContext();
					// The numeric ids are concatenated directly, while the thread id is quoted by
					// sqlEscapeString. For example, aid 3, gid 7, thread t1 and type 2 give where
					// aid=3 and gid=7 and thread_id='t1' and card_type=2.
					String selectQuery = "SELECT card_info, prev_geo_fence_state, thread_id, _id FROM cards where aid="
							+ accountId + " and gid=" + geofenceId
							+ " and thread_id=" + DatabaseUtils.sqlEscapeString(threadId)
							+ " and card_type=" + cardType;
					Cursor cursor = context.getContentResolver()
							.query(MailProviderContract.CardColumns.rawQueryUri, null, selectQuery, null, null);
					try {
					// Only the first matching row is used; when no row matches, nothing is
					// notified.
					if (cursor != null && cursor.moveToNext()) {
						String jsonCardInfoString = cursor.getString(cursor.getColumnIndex("card_info"));
						try {
							JSONArray cardInfoJsonArray = new JSONArray(jsonCardInfoString);
							// The stored card_info JSON array is turned back into a CalendarItem
							// for this card type; a null result ends handling without a
							// notification.
							CalendarItem calendarItem = CardsFactory.createCardFromArray(cardInfoJsonArray, -1, cardType, "", "",0);
							if (calendarItem == null) {
								return;
							}
							int prevGeofenceState = cursor.getInt(cursor.getColumnIndex("prev_geo_fence_state"));
							int newState = calendarItem.getVersion();
							// A zero version, or one equal to the stored state, stops here. A
							// stored 2 with version 2 returns, while version 3 continues.
							if(newState == 0 || newState == prevGeofenceState) {
								return;
							}
							GeoFenceRegion region = calendarItem.getGeofence(accountId, geofenceId, threadId);
							if (region != null) {
                                // Check if the geofence is valid to trigger a notification
                                long now = System.currentTimeMillis();
                                long expirationTime = region.getExpiration();
                                // Handling continues only when the region expires after now and
                                // before the AlarmUtils threshold; zero, -1 or past values end it
                                // here.
                                if(expirationTime == 0 || now > expirationTime) {
                                    // No valid geofence give up now
                                    return;
                                } else if(expirationTime >= AlarmUtils.getTomorrowTwoAmMillis()) {
                                    // Expires on or after the alarm threshold, no notification here
                                    return;
                                }

								// Storing the new version under this _id is what makes a repeat
								// entry with the same version stop at the earlier equality check.
								int cardId = cursor.getInt(cursor.getColumnIndex("_id"));
								ContentValues values = new ContentValues();
								values.put("prev_geo_fence_state", newState);
								// Updating prev_geo_fence_state in db
								context.getContentResolver().update(MailProviderContract.CardColumns.contentUri, values,
										"_id=?", new String[]{"" + cardId});
								// The trigger is built from the new version and context, alongside
								// the ids decoded from the request id.
								LocalNotificationUtils.triggerNotification2(calendarItem.getGeoTrigger(newState, context),
										accountId, geofenceId, threadId, threadId, cardType, getApplicationContext());
							}
						} catch (JSONException e) {
							// Malformed card_info is logged and reported through
							// Utils.logException; the finally block still closes the cursor.
							Logger2.info("GeoFenceTransitionsIntentService", " Exception parsing json array " + jsonCardInfoString);
							Utils.logException(new Exception("handleGeoFenceEnterTransition: Exception parsing json array"
                                    + cardType + ",gid:" + geofenceId));
						}
					}
					} finally {
						// The finally block also covers the early returns inside the try, so every
						// path releases the cursor.
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		}
	}

}
