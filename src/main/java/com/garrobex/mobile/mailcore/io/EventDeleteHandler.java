/*
 * Handles the server reply to an event delete: it removes the queued sync-up row and, when the
 * reply validates, removes the matching local event rows, then updates the status. All work goes
 * directly through the resolver.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentResolver;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SyncUpColumns;

public class EventDeleteHandler extends BaseResponseHandler{
	long id;
	private Account account;
	private String eventId;
	private String recurrenceId;
	private String calendarId;

	
	public EventDeleteHandler(long id, Account account, String calendarId, String eventId, String recurrenceId){
		super(MailProviderContract.authority);
		this.account = account;
		this.calendarId = calendarId;
		this.eventId = eventId;
		this.recurrenceId = recurrenceId;
		this.id = id;
	}
	
	@Override
	public void applyArrayResponse(JSONArray data, ContentResolver resolver) {
		try {
			if(data!=null){
				try {
					final JSONObject result = data.getJSONObject(0);
					Logger2.debug("JSONHandler", result.toString());
					boolean success = validateResponse(result);
					// The sync-up row is removed before success is checked, so the queued request
					// is cleared even when success is false.
					resolver.delete(SyncUpColumns.contentUri, "_id=?", new String[]{""+id});
					if(success){
						//delete event
						int calendarLocalId = CalendarEventStore.getCalendar(resolver, account.getAccountId(), calendarId).getDatabaseId();
						String queryString;
						String[] selectionArgs;
						// With a recurrence id only that occurrence's row matches; without one
						// every row with this event id in the calendar is deleted.
						if(!TextUtils.isEmpty(recurrenceId))
						{
							queryString = "aid=? AND cal_id=? AND event_id = ? " +
									" AND rid=?";
							selectionArgs = new String[]{account.getAccountId()+"", calendarLocalId+"", eventId, recurrenceId};
						}
						else
						{
							queryString = "aid=? AND cal_id=? AND event_id = ? ";
							selectionArgs = new String[]{account.getAccountId()+"", calendarLocalId+"", eventId};
						}
						
						resolver.delete(MailProviderContract.EventColumns.contentUri, 
								queryString, 
								selectionArgs);

					}
				} catch (ServerException e) {
					throw e;
				} catch (Exception e) {
					Logger2.error("JSONHandler", "Error parsing JSONObject, response object was: " + data.toString());
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
			// Runs even when data is null.
			updateStatusFromArray(data);

		} catch (ServerException e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException("Problem applying batch operation", e);
		}
		
	}
}
