/*
 * Applies the server's answer to a calendar change that was queued in the sync-up table.
 * buildOperationsFromArray removes the queued row once any response arrives. Then, on a valid
 * response carrying a new event id, it either rewrites the held event under that id or renames
 * stored rows from the previous id. All writes go straight through the resolver, so the returned
 * list is always empty.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class CalendarReplyHandler extends BaseResponseHandler{

	/**
	 * When true the rewrite deletes every row of the event; when false only the rows with the
	 * event's recurrence id.
	 */
	private boolean wholeSeries = true;
	private CalendarEvent event;
	long eventRowId;
	String previousEventId = null;
	
	public CalendarReplyHandler(long rowId,  CalendarEvent event, boolean wholeSeries, String eventId)
	{	
		 
		super(MailProviderContract.authority);
		this.event = event;
		this.wholeSeries = wholeSeries;
		eventRowId = rowId;	
		this.previousEventId = eventId;
	}
	
	
	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray array, ContentResolver resolver) 
	{
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		try
		{			
			if(array!=null)
			{ 
				Logger2.info("CalendarReplyHandler", " " + array.toString());
				 
				JSONObject json = array.optJSONObject(0);
				updateStatus(json);
				boolean valid = validateResponse(json);
				// Runs before the validity check, so the queued row is removed whether or not the
				// response is valid.
				resolver.delete(MailProviderContract.SyncUpColumns.contentUri, "_id=?", new String[] { "" + eventRowId });

				if(valid)
				{
					String newEventId = json.optString(CalendarEvent.ID_KEY);
					if(!TextUtils.isEmpty(newEventId))
					{
						if(event!=null){
							// The server id replaces the local uid before the delete. The delete
							// targets rows under the previous uid and the save writes the new id.
							String localUid = event.getUid();
							event.setUid(newEventId);
							
							String selection = wholeSeries  
								?  
								"aid=? AND cal_id=? AND event_id = ? "
								: "aid=? AND cal_id=? AND event_id = ?  AND rid=?" ;
							String[] selectionArgs = wholeSeries
								? new String[]{event.getAccountId() + "", event.getCalendarId() + "", localUid}
								: new String[]{event.getAccountId() + "", event.getCalendarId() + "", localUid, String.valueOf(event.getRecurrenceId())};
							resolver.delete(MailProviderContract.EventColumns.contentUri, selection, selectionArgs);

							// Saving splits the event again and writes it under the server id just
							// set.
							CalendarEventStore.saveSplitEvents(resolver, event);
						}
						else 
						{
							// Without an event object only the id column is rewritten on rows
							// carrying previousEventId; nothing changes when that id is empty.
							if(!TextUtils.isEmpty(previousEventId)){
								ContentValues cv = new ContentValues();
								cv.put("event_id", newEventId);
								 resolver.update(MailProviderContract.EventColumns.contentUri, cv, "event_id = ? ", new String[]{previousEventId});
							}
						}
						 	
					}



				}
			}
		}
		catch (Exception e)
		{		
			Logger2.info("CalendarReplyHandler", e.toString());
			// Failures are logged and rethrown wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
			return ops;
	}
  
}
