/*
 * Turns a server response listing calendar components into stored calendar events for one calendar
 * of an account. applyArrayResponse reads the first response object and resolves the calendar row.
 * It clears the rows the response will replace, then expands each component into per-day events
 * and saves them directly through the resolver. After the events, a folder-state row carrying the
 * continuation context and range start is queued and applied as a batch. The range-sync
 * constructor works over a fixed date window, while the single-event constructor starts with a
 * zero range that grows to cover the events it saves, readable through the range getters.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class CalendarEventsHandler extends BaseResponseHandler {

	protected Account account;
	private String calendarKey;
	/**
	 * Database row id of the calendar, set only when the calendar record is found; otherwise it
	 * keeps its earlier value, zero on a fresh handler, and events are still built with it.
	 */
	private int calendarId;
	private long rangeStart;
	private long rangeEnd;
	/**
	 * Continuation context from the last response, an empty string when the key is absent since
	 * optString is used; it is also what gets stored in the folder-state row.
	 */
	private String context;
	private boolean search = false;

	/**
	 * With replace set, rows are deleted per event and recurrence id inside the loop instead of
	 * being cleared up front, and no folder state is written; clearBeforeSync and keepContext only
	 * take effect when replace is false.
	 */
	private boolean replace = false;
	private boolean clearBeforeSync = true;
	private boolean keepContext = true;
	private String eventId = null;
	
	/**
	 * Both formats are pinned to UTC in each constructor; the second has no trailing Z and is
	 * handed to CalendarEvent next to the first.
	 */
	private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); 
	private SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	
	public CalendarEventsHandler(Account account, String folderName, long rangeStart, long rangeEnd, boolean search, boolean replace, boolean clearBeforeSync, boolean keepContext) {
		super(MailProviderContract.authority);
		this.account = account;
		this.calendarKey = folderName;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.search = search;
		utcDateFormat.setTimeZone(TimeZone.getTimeZone(CalendarType.UTC));
		localDateFormat.setTimeZone(TimeZone.getTimeZone(CalendarType.UTC));
		this.replace = replace;
		this.clearBeforeSync = clearBeforeSync;
		this.keepContext = keepContext;

	}

	/**
	 * Single-event mode: rangeStart and rangeEnd stay zero, and with replace false and
	 * clearBeforeSync true only the rows of this event id are deleted before saving.
	 */
	public CalendarEventsHandler(Account account, String calendarKey, String eventId) {
		super(MailProviderContract.authority);
		this.account = account;
		this.calendarKey = calendarKey;
		this.eventId = eventId;
		utcDateFormat.setTimeZone(TimeZone.getTimeZone(CalendarType.UTC));
		localDateFormat.setTimeZone(TimeZone.getTimeZone(CalendarType.UTC));
		this.clearBeforeSync =  true;
		this.keepContext = false;
		this.replace = false;
	}

	@Override
	public void applyArrayResponse(JSONArray array, ContentResolver resolver)
	{
		try
		{
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			CalendarEventStore dao = CalendarEventStore.getInstance();
			
			// A non-empty event id switches on range growth in the save loop below.
			boolean singleEventRequest =  !TextUtils.isEmpty(eventId);
			
			if(array!=null)
			{
				try
				{
	
				JSONObject json = array.getJSONObject(0);

				if(validateResponse(json))
				{
					JSONArray comps = json.optJSONArray("comps");
					
					CalendarRecord calRecord = CalendarEventStore.getCalendar(resolver, account.getAccountId(), calendarKey);
					
					if (calRecord!= null)
					{
						calendarId = calRecord.getDatabaseId();

						context = json.optString("context");
						// A range sync removes every event of this calendar whose start lies in
						// [rangeStart, rangeEnd), so events the server no longer returns
						// disappear; a single-event request removes only that event's rows.
						if (!replace && clearBeforeSync) {
							if(eventId == null){
								resolver.delete(MailProviderContract.EventColumns.contentUri, "aid=? AND cal_id=? AND start_date >= ? and start_date < ?", new String[]{account.getAccountId() + "", calendarId + "", rangeStart + "", rangeEnd + ""});
							}
							else{
								resolver.delete(MailProviderContract.EventColumns.contentUri, "aid=? AND cal_id=? AND event_id = ?  ", new String[]{account.getAccountId() + "", calendarId + "", eventId});
							}
						}
				 } 
		
					if(comps != null)
					{
						int n = comps.length();
	
						for(int i = 0; i < n; i++)
						{
							// Without a calendar record the event gets color 0 and is treated as
							// read-only; it counts as writable only when access is above
							// CAL_ACCESS_READ.
							CalendarEvent _e = new CalendarEvent(account, CalendarType.EVENT, calendarId, comps.getJSONObject(i), utcDateFormat, localDateFormat, calRecord ==null ? 0 : calRecord.getColor(), (calRecord == null ? false : calRecord.getAccess() > CalendarContract.Calendars.CAL_ACCESS_READ));
	
							// One component can become several day-sized events; the uid of the
							// first one targets the replace delete below.
							List<CalendarEvent> l = CalendarEventStore.splitByDay(_e);
							String eid = l.get(0).getUid();
							   //If we are saving replacing we want to delete all the instances of the rid's replacing them.
							if(replace ){
								resolver.delete(MailProviderContract.EventColumns.contentUri, "aid=? AND cal_id=? AND event_id = ? AND rid =? ", new String[]{account.getAccountId() + "", calendarId + "", eid,  _e.getRecurrenceId()});
							}
							
							dao.applyResponseStatus (l,  account.getEmail());
							
							for(CalendarEvent tempEvent : l)
							{
								CalendarEventStore.saveEvent(resolver, tempEvent);
								if(singleEventRequest){
									// Range growth from a zero range: an event 1000–2000 sets the
									// range to 1000–2000, then an event 500–1500 lowers the start
									// to 500 and leaves the end at 2000.
									if (rangeStart ==0 || rangeStart > tempEvent.getStartDate()){
										rangeStart = tempEvent.getStartDate();
									}
									if (rangeEnd ==0 || rangeEnd <= tempEvent.getEndDate()){
										rangeEnd = tempEvent.getEndDate();
									}  
								}
							}
		
							
						}
					}
	
					
					// Written only outside replace mode, and then only when keepContext is set or
					// the response carried a context; ops holds at most this one operation, so
					// applyBatch can run on an empty list.
					if(!replace && (keepContext || !TextUtils.isEmpty(context)))
					{
						saveFolderState(resolver, ops, calendarKey, account.getAccountId(), rangeStart, context, search);
					}
				
					resolver.applyBatch(authority, ops);
				}
				}
				catch(ServerException e){
					throw e;
				}
				catch (Exception e)
				{
					Logger2.error("CalendarEventsHandler", "Error parsing JSONObject, response object was: " + array.toString());
					e.printStackTrace();
					 
					throw new RuntimeException(e);
				}
			}

			// Status is updated from the raw array even when it was null or failed validation.
			updateStatusFromArray(array);

		} catch (Throwable e) {
			 
			// Every failure ends up wrapped here, including a ServerException rethrown by the
			// inner block.
			throw new RuntimeException("Problem applying batch operation", e);
		}
	}

	
	
	public String getContext() {
		return context;
	}

	
	public static void saveFolderState(ContentResolver resolver, ArrayList<ContentProviderOperation> opList, String folderInternalName, int accountId, long timestamp, String context, boolean isSearch)
	{

		// Looks up the existing watermark row for this folder and account with filter 0; none
		// found means insert, otherwise that row is updated by its _id.
		ContentValues cv = QueryHelper.findFilterTimestamp(resolver, folderInternalName, accountId, 0, false);
        
		Builder builder;    
		if(cv == null)
		{
			
			builder = ContentProviderOperation.newInsert(MailProviderContract.LowWatermarkColumns.contentUri);
		} else {
			
			builder = ContentProviderOperation.newUpdate(MailProviderContract.LowWatermarkColumns.contentUri);
			builder.withSelection("_id=?", new String[] { ""+cv.get("_id")});
		}

		try
		{
			builder.withValue("filter", 0);
			// A non-positive timestamp is left out, so an update keeps the stored timestamp and an
			// insert gets none from here.
			if(timestamp > 0)
			{
				
				builder.withValue("timestamp", timestamp);
			}
			
			builder.withValue("last_update_timestamp", System.currentTimeMillis());
			builder.withValue("folder_internal_name", folderInternalName);
			builder.withValue("acccount_id", accountId);
			builder.withValue("continuation_context", context);
			builder.withValue("is_search", isSearch ? 1 : 0);
			
			opList.add(builder.build());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}



	public long getRangeStart() {
		return rangeStart;
	}

	public long getRangeEnd() {
		return rangeEnd;
	}

}
