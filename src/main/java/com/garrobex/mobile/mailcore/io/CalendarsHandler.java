/*
 * Synchronises an account's list of calendars from a server response. buildOperationsFromArray
 * turns each entry of the calendars array into a CalendarRecord, using the response-wide
 * capabilities and provider. It queues an insert or update for each record through upsertCalendar
 * and collects the records for getCalendars. With throwOnAuthError set, an invalid response with
 * error code 376 raises a ServerException instead of returning an empty list.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class CalendarsHandler extends BaseResponseHandler{

	
	
	protected Account account;
	/**
	 * Replaced by a new list on every buildOperationsFromArray call; null before the first call.
	 */
	private List<CalendarRecord> calendars;
	private boolean throwOnAuthError;
	
	public CalendarsHandler(Account account)
	{
		// Defaults to not throwing on authentication errors.
		this(account, false);
	}
	
	public CalendarsHandler(Account account, boolean throwOnAuthError)
	{
		super(MailProviderContract.authority);
		this.account = account;
		this.throwOnAuthError = throwOnAuthError;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray array, ContentResolver resolver)
	{
		try
		{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			calendars = new ArrayList<CalendarRecord>();
			
			if(array!=null)
			{
				try
				{
				JSONObject json = array.getJSONObject(0);
				Logger2.info("CalendarsHandler",  array.toString());
				if(validateResponse(json))
				{
					JSONArray calArray = json.optJSONArray("calendars");
					JSONObject access = json.optJSONObject("capabilities");
					String provider = json.optString("provider");
					
					if(calArray != null)
					{
						int n = calArray.length();
						for(int i = 0; i < n; i++)
						{
							CalendarRecord calendar = new CalendarRecord(account.getAccountId(),account.getEmail(),calArray.getJSONObject(i),access, provider);
							upsertCalendar(resolver, ops, calendar);
							calendars.add(calendar);
						}
					}
				} else if (throwOnAuthError)
				{
					// Only this one code raises; any other invalid response yields an empty
					// operation list.
					String errCode = parseErrorCode(json.optString("errCode"));
					String errMsg = json.optString("error");
					
					if (!TextUtils.isEmpty(errCode) && errCode.equals("376")) {
						throw new ServerException("Authentication required", errCode, errMsg);
					}
				}
				}
				catch(ServerException e){
					throw e;
				}
				catch (Exception e)
				{
					
					Logger2.error("CalendarsHandler", "Error parsing JSONObject, response object was: " + array.toString());
					e.printStackTrace();
 
					throw new RuntimeException(e);
					
				}
			}
			
			return ops;
		
			
			
		} catch (Throwable e) {
			 
			// sneakyThrow lets a ServerException reach the caller as itself; other inner failures
			// were already wrapped in a RuntimeException.
			throw sneakyThrow(e);
		}
		
	}
	
	public boolean upsertCalendar(ContentResolver resolver, ArrayList<ContentProviderOperation> ops, CalendarRecord calendar){
		// A result above -1 is the row id of a calendar already stored for this account under the
		// same server calendar id.
		int id = CalendarEventStore.getCalendarId(resolver, account.getAccountId(), calendar.getCalendarId());
		
		Builder builder;
		if (id > -1)
		{
			builder = ContentProviderOperation.newUpdate(MailProviderContract.CalendarColumns.contentUri);
			builder.withSelection("_id=?", new String[] {"" + id});
		}
		else
		{
			builder = ContentProviderOperation.newInsert(MailProviderContract.CalendarColumns.contentUri);
			// The account id is set only on insert; an update selects by _id and leaves aid as
			// stored.
			builder.withValue("aid", calendar.getAccountId());
		}

		builder.withValue("cal_id", calendar.getCalendarId());
		builder.withValue("type", calendar.getType());
		builder.withValue("name", calendar.getName());
		builder.withValue("source", calendar.getSource());
		builder.withValue("color", calendar.getColor());
		builder.withValue("access", calendar.getAccess());
		builder.withValue("alert_type", calendar.getAlertType());
		builder.withValue("availability", calendar.isAvailable());
		builder.withValue("scheduling", calendar.isScheduling());
		builder.withValue("sensitivity", calendar.isSensitive() ? 1 : 0);
		builder.withValue("owner", calendar.getOwner());	
		// the visible flag is only written for new rows
	
		if (id < 0)
		{
			builder.withValue("visible", calendar.isVisible());
		}
	
		ops.add(builder.build());
		
		// True means the calendar was new and an insert was queued.
		return id <= -1;
		
	}
	
	public List<CalendarRecord> getCalendars() {
		return calendars;
	}

	// rethrows the original throwable unwrapped, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at run time; the RuntimeException return
		// type lets callers write throw sneakyThrow(e) so the compiler sees the branch end.
		throw (T) thrown;
	}
	
}
