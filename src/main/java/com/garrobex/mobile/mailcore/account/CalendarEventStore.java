/*
 * Reads and writes calendar records, events, their attendees and alarms through the app's content
 * provider, and splits events that cross midnight into per-day rows. saveSplitEvents runs
 * splitByDay and then saveEvent on each piece. saveEvent inserts the event with its attendees and
 * alarms in one batch. Lookups return null, -1 or zeros when no row matches. Day math uses UTC
 * calendars, except truncateToDay, which reads the UTC date back as midnight in the device zone.
 * The instance methods use the provider given to the constructor, which also becomes the shared
 * instance returned by getInstance.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.OccurrenceScope;
import com.garrobex.mobile.mailcore.command.SetCalendarEventRequest;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAlarm;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAttendee;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AlarmColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CalendarColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CardColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.EventColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.LowWatermarkColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.ParticipantColumns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores Calendar and event details to DB 
 *
 */
public class CalendarEventStore {
	

	/**
	 * Null in the instance getInstance creates lazily; then applyResponseStatus does nothing and
	 * saveEventForScope falls back to the account's session.
	 */
	private MailProvider mailCore;
	/**
	 * Set by the one-argument constructor, so the last store built with a provider replaces any
	 * earlier shared instance.
	 */
	private static CalendarEventStore instance = null;

	/**
	 * Leaves both mailCore and the shared instance untouched.
	 */
	public CalendarEventStore() {}
	
	public CalendarEventStore(MailProvider mc)
	{
		mailCore = mc;
		instance = this;
	}
	
	public static CalendarEventStore getInstance() {
		// Created only when no store has been built with the one-argument constructor; this
		// instance holds a null provider.
		if (instance == null) {
			instance = new CalendarEventStore(null);
		}
		return instance;
	}
	
	/**
	 * Appends every calendar row for the account, or for all accounts when account is null, to the
	 * caller's list and returns that same list. Any exception is printed, and rows read before it
	 * stay in the list.
	 */
	public static CopyOnWriteArrayList<CalendarRecord> loadCalendars(Context context, CopyOnWriteArrayList<CalendarRecord> list, Account account) {
		Cursor c = null;
		try {
			String selection = null;
			String args[] = null;
			if (account != null)
			{
				selection = "aid =? ";
				args = new String[1];
				args[0] = String.valueOf(account.getAccountId());
			}
			// Orders by type and access descending and by account and owner ascending, and the
			// list keeps this order for the caller.
			String sortOrder = "type DESC, aid ASC, owner ASC, access DESC";
			c = context.getContentResolver().query(CalendarColumns.contentUri, null, selection,args, sortOrder);
			if (c != null && c.moveToFirst())
			{
				do {
					list.add(new CalendarRecord(c));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}
	
	/**
	 * Returns (watermark timestamp, last update timestamp) for a folder, or (0, 0) when no row
	 * matches. The full SELECT statement is passed as the selection on the message content URI.
	 * isSearch is inlined as the literal 1 or 0, while the other values are bound.
	 */
	public static Pair<Long,Long> getLowWatermark(Context context, int accountId, String folderFullName, boolean isSearch)
	{
		long lowWatermark = 0;
		long lastUpdateTimeStamp = 0;
		String sql = "SELECT * FROM lowwatermark WHERE acccount_id =? AND folder_internal_name=?" + " AND is_search=" + (isSearch ? "1" : "0");
		String[] args = new String[] { String.valueOf(accountId), folderFullName };
		Cursor c = context.getContentResolver().query(MessageColumns.contentUri, null, sql, args, null);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				do
				{
					String folderNameInternal = c.getString(c.getColumnIndex("folder_internal_name"));
					long watermark = c.getLong(c.getColumnIndex("timestamp"));
					long lastUpdate = c.getLong(c.getColumnIndex("last_update_timestamp"));
					// Each row is checked again for an exact, case-sensitive folder name; the
					// first match wins and ends the scan.
					if (folderNameInternal.equals(folderFullName))
					{
						lowWatermark = watermark;
						lastUpdateTimeStamp = lastUpdate;
						break;
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		
		return new Pair<Long, Long>(lowWatermark, lastUpdateTimeStamp);
	}
	
	/**
	 * Maps an account's remote calendar id to the local _id read from the first column, or -1 when
	 * no calendar matches.
	 */
	public static int getCalendarId(ContentResolver cr, int accountId, String remoteId) {
		int id = -1;
		
		String sql = "SELECT _id FROM calendars WHERE aid =? AND cal_id=? ";
		String[] args = new String[] { String.valueOf(accountId), remoteId };
		Cursor cursor = cr.query(MessageColumns.contentUri, null, sql, args, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}
	
	/**
	 * Same lookup as getCalendarId but builds the whole record; returns null when nothing matches.
	 */
	public static CalendarRecord getCalendar(ContentResolver cr, int accountId, String remoteId) {
		CalendarRecord record = null;
		
		String sql = "SELECT * FROM calendars WHERE aid =? AND cal_id=? ";
		String[] args = new String[] { String.valueOf(accountId), remoteId };
		Cursor cursor = cr.query(MessageColumns.contentUri, null, sql, args, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				record = new CalendarRecord(cursor);
			}
			cursor.close();
		}
		return record;
	}
	
	/**
	 * With a recurrence id, only that occurrence row is deleted. Without one, every row of the
	 * event for the account is deleted, and so are the cards whose thread_id equals the event id.
	 */
	public static void	deleteEvent(ContentResolver cr, int account_id, String eventId, String rid)
	{
		String selection =  "";
		if (!TextUtils.isEmpty(rid))
			selection = "aid =? AND event_id=? " + " AND rid = ?"; 
		else
			selection = "aid =? AND event_id=? "; 
		
		String[] args = TextUtils.isEmpty(rid) ? new String[] { String.valueOf(account_id), eventId } : new String[] { String.valueOf(account_id), eventId, rid};
		cr.delete(EventColumns.contentUri, selection, args);
		if (TextUtils.isEmpty(rid))
		{
			String[] args2 = new String[] { String.valueOf(account_id), eventId };
			cr.delete(CardColumns.contentUri, "aid=? AND thread_id=?", args2);
		}
	}
	
	public void deleteAccountData (Context context, Account account, boolean includeCalendar)
	{
		
		// Events go first, so the participant cleanup at the end sees their rows gone.
		context.getContentResolver().delete(EventColumns.contentUri, "aid=?", new String[] {""+account.getAccountId()});
		// Runs before the calendar delete because its subquery reads calendars; deleting this
		// account's calendars first would leave their watermark rows behind. Only watermarks whose
		// folder name is some calendar's remote id are removed.
		context.getContentResolver().delete(LowWatermarkColumns.contentUri, "acccount_id=? AND folder_internal_name in (select cal_id from calendars )", 
				new String[] {""+account.getAccountId()});
		if (includeCalendar)
			context.getContentResolver().delete(CalendarColumns.contentUri, "aid=?", new String[] {""+account.getAccountId()});
		// Removes participants of any account whose event row no longer exists, not only this
		// account's.
		context.getContentResolver().delete(ParticipantColumns.contentUri, "event_id NOT in (select _id from events )", null);
		
	}
	
	/**
	 * Matches the calendar by the given string and returns the first matching event, or null.
	 * Unlike getEventByEventId, it does not load attendees or alarms.
	 */
	public static CalendarEvent getEvent(ContentResolver cr, int account_id, String calendar_id, String eventId)
	{
		CalendarEvent event = null;
		
		String sql = "aid =? AND cal_id=? AND event_id=? ";
		String[] args = new String[] { String.valueOf(account_id), calendar_id,  eventId};
		Cursor cursor = cr.query(EventColumns.contentUri, null, sql, args, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				event = new CalendarEvent(cursor, "");
			}
			cursor.close();
		}
		return event;
	}
	

	
	/**
	 * The start bound is exclusive and the end bound inclusive. With startDate 1000 and endDate
	 * 5000, an event starting at 1000 is left out and one starting at 5000 is kept. Every value is
	 * bound as a string.
	 */
	public static ArrayList<CalendarEvent> getEventsInRange(ContentResolver cr, int account_id, int calendar_id, long startDate, long endDate)
	{
		ArrayList<CalendarEvent> results = new ArrayList<CalendarEvent>();
		
		String sql = "aid =? AND cal_id=? AND start_date > ? AND start_date<= ?";
		String[] args = new String[] { String.valueOf(account_id), ""+calendar_id, ""+startDate, ""+endDate};
		Cursor cursor = cr.query(EventColumns.contentUri, null, sql, args, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do
				{
					results.add(new CalendarEvent(cursor, ""));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return results;
	}
	
	public static CalendarEvent getEventByEventId(int accountId, String eventId, ContentResolver cr)
	{
		CalendarEvent event = null;
		// Joins calendars so the remote calendar id comes back as calendar_id, next to the event's
		// local cal_id, for loadFromCursor.
		String sql = "select e._id, e.aid, e.cal_id, e.event_id, e.name, e.description, e.status, e.color, e.start_date, e.end_date, e.modify_date, e.avail, e.visible, " +
				" e.start_date_global, e.end_date_global, e.tz, e.all_day, e.multi_day, e.rrule, e.rid, e.type, e.edit, e.location_name, e.location_address, " +
				"e.participants, e.card_id, calendars.cal_id as calendar_id" +
				" from events e inner join calendars on e.cal_id=calendars._id" +
				" WHERE event_id =? AND e.cal_id=?";
		String args[] = {eventId, ""+accountId};
		// Sorted by start_date, so when several rows match, the earliest is returned.
		Cursor cursor = cr.query(EventColumns.rawQueryUri,  null, sql, args, "start_date");
		if (cursor != null && cursor.moveToFirst())
		{
				event = new CalendarEvent();
				event.loadFromCursor(cursor);
				// The cursor is closed before attendees and alarms are loaded, because those run
				// their own queries through cr.
				cursor.close();
				
				event.loadAttendees(cr);
				event.loadAlarms(cr);
		}
		else if (cursor != null)
		{
				cursor.close();
		}
		
		return event;
	}
	
	/**
	 * Works like getEventByEventId but is limited to one recurrence id and has no sort order, so
	 * the row order is unspecified.
	 */
	public static CalendarEvent getEventByRid(int accountId, String eventId, String rid, ContentResolver cr)
	{
		CalendarEvent event = null;
		String sql = "select e._id, e.aid, e.cal_id, e.event_id, e.name, e.description, e.status, e.color, e.start_date, e.end_date, e.modify_date, e.avail, e.visible," +
				"e.start_date_global, e.end_date_global, e.tz, e.all_day, e.multi_day, e.rrule, e.rid, e.type, e.edit, e.location_name, e.location_address, " +
				"e.participants, e.card_id, calendars.cal_id as calendar_id" +
				" from events e inner join calendars on e.cal_id=calendars._id" +
				" WHERE event_id =? AND rid =? AND e.cal_id=?";
		String args[] = {eventId, rid, ""+accountId };
		Cursor cursor = cr.query(EventColumns.rawQueryUri,  null, sql, args, null);
		if (cursor != null && cursor.moveToFirst())
		{
				event = new CalendarEvent();
				event.loadFromCursor(cursor);
				cursor.close();
				
				event.loadAttendees(cr);
				event.loadAlarms(cr);
		}
		else if (cursor != null)
		{
				cursor.close();
		}
		
		return event;
	}


	
	/**
	 * Inserts the event row, then each non-null attendee and alarm, in one batch so the child rows
	 * can reference the new row's id. A null event writes nothing. Checked exceptions from
	 * applyBatch are rethrown unwrapped through sneakyThrow.
	 */
	public static void saveEvent(ContentResolver cr, CalendarEvent event)
	{
		try
		{
			if (event != null)
			{
				ContentProviderOperation.Builder builder1 = ContentProviderOperation.newInsert(EventColumns.contentUri);
				builder1.withValue("aid", event.getAccountId());
				builder1.withValue("cal_id", event.getCalendarId());
				
				// When the uid is empty but extra info is present, the extra info becomes
				// event_id; otherwise the uid is written even if it is empty.
				if (TextUtils.isEmpty(event.getUid()) && !TextUtils.isEmpty(event.getExtraInfo()))
				{
					builder1.withValue("event_id", event.getExtraInfo());
				}
				else
				{
					builder1.withValue("event_id", event.getUid());
				}
				builder1.withValue("name", event.getName());
				builder1.withValue("description", event.getDescription());
				builder1.withValue("color", event.getColor());
				builder1.withValue("start_date", event.getStartDate());
				builder1.withValue("end_date", event.getEndDate());
				builder1.withValue("start_date_global", event.getGlobalStartDate());
				builder1.withValue("end_date_global", event.getGlobalEndDate());
				builder1.withValue("modify_date", event.getModifyDate());
				builder1.withValue("all_day", event.isAllDay());
				// The edited flag, which splitByDay sets on every piece, is stored in multi_day.
				builder1.withValue("multi_day", event.isEdited());
				builder1.withValue("rrule", event.getRrule());
				builder1.withValue("rid", event.getRecurrenceId());
				builder1.withValue("status", event.getStatus());
				// The edit, avail and visible flags are stored as 1 or 0.
				builder1.withValue("edit", event.isOrganizer() ? 1 : 0);
				builder1.withValue("location_name", event.getLocationName());
				builder1.withValue("location_address", event.getLocationAddress());
				builder1.withValue("card_id", event.getPriority());
				builder1.withValue("type", event.getType());
				builder1.withValue("participants", event.getParticipants());
				builder1.withValue("tz", event.getTimeZone());
				builder1.withValue("modify_date", event.getModifyDate());
				builder1.withValue("avail", event.isBusy() ? 1 : 0);
				builder1.withValue("visible", event.isVisible() ? 1 : 0);
				
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				operations.add(builder1.build());
				// Index of the event insert in the batch, always 0 here; back references use it to
				// take the inserted event's row id.
				int eventNumber = operations.size() - 1;
				
				if (event.getAttendees() != null && !event.getAttendees().isEmpty())
				{
					for (CalendarEventAttendee att : event.getAttendees())
					{
						addAttendee(operations, eventNumber, att);
					}
				}
				if (event.getAlarms() != null && !event.getAlarms().isEmpty())
				{
					for (CalendarEventAlarm alert : event.getAlarms())
					{
						addReminder(operations, eventNumber, alert);
					}
				}
				
				cr.applyBatch(MailProviderContract.authority, operations);
			}
		}
		catch (Exception e)
		{
			throw sneakyThrow(e);
		}
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked, so the original exception, checked or not, leaves unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
	
	/**
	 * Adds an insert for one participant whose event_id is the id produced by the operation at
	 * eventNumber. A null attendee adds nothing.
	 */
	private static void addAttendee(ArrayList<ContentProviderOperation> operations, int eventNumber, CalendarEventAttendee att)
	{
		if (att != null)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ParticipantColumns.contentUri);
			builder.withValueBackReference("event_id", eventNumber);
			builder.withValue("aid", att.getAccountId());
			builder.withValue("email", att.getEmail());
			builder.withValue("name", att.getCommonName());
			builder.withValue("status", att.getStatus());
			builder.withValue("role", att.getRole());
			builder.withValue("type", att.getCuType());
			
			operations.add(builder.build());
		}
	}
	
	/**
	 * Same pattern for alarms: event_id comes from the event insert and the other values from the
	 * alarm.
	 */
	private static void addReminder(ArrayList<ContentProviderOperation> operations, int eventNumber, CalendarEventAlarm alarm)
	{
		if (alarm != null)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(AlarmColumns.contentUri);
			builder.withValueBackReference("event_id", eventNumber);
			builder.withValue("aid", alarm.getEventId());
			builder.withValue("alarm_id", alarm.getIdentifier());
			builder.withValue("action", alarm.getAction());
			builder.withValue("trigger_value", alarm.getTriggerValue());
			builder.withValue("trigger_type", alarm.getTriggerRelated());
			builder.withValue("description", alarm.getDescription());
			builder.withValue("start_time", alarm.getTriggerTime());
			
			operations.add(builder.build());
		}
	}

	/**
	 * True when both instants fall on the same UTC calendar day; zero or negative inputs give
	 * false. Example: 23:59 UTC and 00:01 UTC the next day are two minutes apart but give false.
	 */
	public static boolean isSameDay(long date1, long date2) {
		if (date1 <= 0 || date2 <= 0)
			return false;
		Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal1.setTimeInMillis(date1);
		Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal2.setTimeInMillis(date2);
		if (cal1 == null || cal2 == null)
			return false;
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	
	/**
	 * Returns UTC midnight of the day after date. 10:15 UTC gives the next 00:00 UTC, and exactly
	 * 00:00 UTC gives the following midnight, 24 hours later.
	 */
	public static long getNextDayStart(long date)
	{
		Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal1.setTimeInMillis(date);
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		cal1.add(Calendar.DAY_OF_YEAR, 1);

		return cal1.getTimeInMillis();
	}
	

	
	/**
	 * Formats the instant as a UTC date and time, then parses only the date part with a
	 * device-zone parser, which ignores the trailing time text. The result is midnight, in the
	 * device zone, of the UTC calendar date. In a zone two hours ahead of UTC, 23:30 UTC becomes
	 * 22:00 UTC of the day before. A parse failure returns date unchanged.
	 */
	public static long truncateToDay(long date)
	{
		String start = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		start = format.format(new Date(date));
		format = new SimpleDateFormat("yyyyMMdd");
		try
		{
			Date dt = format.parse(start);
			return dt.getTime();
		}
		catch (ParseException e)
		{
			return date;
		}
	}
	
	public static List<CalendarEvent> splitByDay(CalendarEvent calendarEvent)
	{
		List<CalendarEvent> list = new ArrayList<CalendarEvent>();
		
		long start = calendarEvent.getStartDate();
		long end = calendarEvent.getEndDate();
		
		TimeZone defaultRegion = TimeZone.getDefault();
		// An all-day event stored with a zone other than the device's has its bounds moved to
		// device-zone midnights of their UTC dates, and the passed event is changed in place.
		if (calendarEvent.isAllDay() && !TextUtils.isEmpty(calendarEvent.getTimeZone()) && !calendarEvent.getTimeZone().equals(defaultRegion.getID()))
		{
			start = truncateToDay(start);
			end = truncateToDay(end);
			calendarEvent.setStartDate(start);
			calendarEvent.setEndDate(end);
		}
		// When start and end fall on the same UTC day, the event is returned as it is.
		if (isSameDay(start, end))
		{
			//starts and ends on the same day
			list.add(calendarEvent);
		}
		else
		{
			// An all-day event spanning at most 24 hours stays a single item with truncated
			// bounds, which again changes the passed event.
			if (calendarEvent.isAllDay() && (end - start) <= (24*60*60*1000L))
			{
				calendarEvent.setStartDate(truncateToDay(start));
				calendarEvent.setEndDate(truncateToDay(end));
				list.add(calendarEvent);
			}
			else
			{
				// Midnight-truncated bounds of the whole event, used as the global dates on
				// all-day pieces.
				long origStartGlobal = truncateToDay(start);
				long origEndGlobal = truncateToDay(end);
				boolean needBreak = false;
				do {
					// Each piece runs from start to the next UTC midnight, or to end for the last
					// piece. Example: a timed event from 22:00 to 02:00 the next day yields
					// 22:00–00:00 and 00:00–02:00, both with global dates 22:00 and 02:00.
					long endSplit = getNextDayStart(start);
					if (endSplit >= end)
					{
						endSplit = end;
						needBreak = true;
					}
					long duration = endSplit - start;
					CalendarEvent newEvent = new CalendarEvent(calendarEvent);
					newEvent.setEdited(true);
					newEvent.setStartDate(start);
					newEvent.setEndDate(endSplit);
					// Timed pieces keep the whole event's start and end, as held in calendarEvent,
					// which may already hold the truncated values set above.
					newEvent.setGlobalStartDate(calendarEvent.getStartDate());
					newEvent.setGlobalEndDate(calendarEvent.getEndDate());
					// A piece covering exactly 24 hours, midnight to midnight, is marked all-day
					// even when the event is timed.
					if (duration == (24*60*60*1000L) || calendarEvent.isAllDay())
						newEvent.setAllDay(true);
					else
						newEvent.setAllDay(false);
					if (newEvent.isAllDay()) //lets break it into truncate 00 to 00
					{
						long newStart = truncateToDay(start);
						long newEnd = truncateToDay(endSplit);
						
						newEvent.setStartDate(newStart);
						newEvent.setEndDate(newEnd);
						newEvent.setGlobalStartDate(origStartGlobal);
						newEvent.setGlobalEndDate(origEndGlobal);
					}
					
					list.add(newEvent);
					
					if (!needBreak)
						start = endSplit;
					else
						break;
				}while (true);
			}
		}
		
		return list;
	}

	/**
	 * Each piece is saved in its own batch, so a failure partway through leaves the earlier pieces
	 * stored.
	 */
	public static void saveSplitEvents(ContentResolver cr, CalendarEvent calendarEvent)
	{
		List<CalendarEvent> split_events = splitByDay(calendarEvent);
		for (CalendarEvent spl : split_events)
			saveEvent(cr, spl);
	}
	
	/**
	 * Sets each event's status from the attendee entry for forAddress, but only when forAddress
	 * exactly equals one of the provider's account names; the attendee address is matched ignoring
	 * case. Status 2 (accepted), 3 (declined) or 1 (tentative) is copied, and events without such
	 * an attendee keep their status. Example: an attendee matching forAddress with status 3 gives
	 * the event status 3.
	 */
	public void applyResponseStatus(List<CalendarEvent> list, String forAddress)
	{
		if (mailCore != null)
		{
			List<String> accounts = mailCore.getAccountNames();
			if (accounts != null && !accounts.isEmpty() && list != null && !list.isEmpty() && forAddress != null)
			{

				for (CalendarEvent item : list)
				{
					boolean acceptedFound = false;
					boolean declinedFound = false;
					boolean tentativeFound = false;
					boolean organizer = false;
					if (item.getAttendees()!= null)
					{
						for (CalendarEventAttendee att : item.getAttendees())
						{
							String address = att.getEmail();
							int partStatus = att.getStatus();
							if (!TextUtils.isEmpty(address))
							{
								if (!organizer && att.getRole() == 1 && forAddress.equalsIgnoreCase(address))
								{
									organizer = true;
								}
								
								if (partStatus == 2 || partStatus == 3 || partStatus == 1)
								{
									for (String fAccount : accounts)
									{
										if (fAccount.equals(forAddress) && address.equalsIgnoreCase(fAccount))
										{
											// the latest matching attendee decides the status
											tentativeFound = partStatus == 1;
											declinedFound = partStatus == 3;
											acceptedFound = partStatus == 2;
											break;
										}
									}
								}
							}
						}
						
						if (acceptedFound)
							item.setStatus(2);
						else if (declinedFound)
							item.setStatus(3);
						else if (tentativeFound)
							item.setStatus(1);
					}
				}
			}
		}
	}

	/**
	 * Sends the event to the server for one occurrence or each occurrence of it; the callback gets
	 * the result with the event.
	 */
	public void saveEventForScope(Account account, final CalendarEvent event, final MailCallbacks.FolderCallback callback, OccurrenceScope scope)
	{
		// Uses the store's provider if set, else the account's session, so the lazily created
		// instance can still send. The callback, if given, receives success, the error code and
		// the same event object.
		MailProvider core = mailCore != null ? mailCore : account.getSession();
		core.getCommandQueue().execute(new SetCalendarEventRequest(new BaseCommand.CommandListener() {
			public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
				if (callback != null) {
					callback.onFolder(success, errorCode, event);
				}
			}
		}, account, event, scope), false);
	}
}
