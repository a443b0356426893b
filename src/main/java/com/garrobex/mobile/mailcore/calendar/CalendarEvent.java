/*
 * Holds one calendar event and builds it from one of three sources: a sync JSON object, a database
 * cursor row, or another event. The JSON constructor parses dates with two formats the caller
 * supplies, maps text flags such as showAs and sensitivity to booleans, and turns the organizer,
 * attendees and alarms into CalendarEventAttendee and CalendarEventAlarm objects. An event read
 * from a cursor carries the row id that loadAlarms and loadAttendees then use to query the content
 * provider for its alarms and participants. Attendees are merged by email through addAttendee, so
 * loading an attendee whose email is already present only updates that entry's status.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class CalendarEvent implements Serializable {

	/**
	 * JSON keys read by the JSON constructor. optString and its siblings match keys exactly, so
	 * the source must spell them this way; STATUS_KEY, for example, is upper case while the rest
	 * are not.
	 */
	public static String ID_KEY = "id";
	public static String CALID_KEY = "calid";
	public static String RID_KEY = "rid";
	public static String SUMMARY_KEY = "summary";
	public static String DESCRIPTION_KEY = "description";
	public static String START_KEY = "start";
	public static String END_KEY = "end";
	public static String TZID_KEY = "tzid";
	public static String RRULE_KEY = "rrule";
	public static String IS_RECURRING_KEY = "isRecurring";
	public static String ALL_DAY_KEY = "allDay";
	public static String STATUS_KEY = "STATUS";
	public static String LOCATION_KEY = "location";
	public static String NAME_KEY = "name";
	public static String ADDRESS_KEY = "x-address";
	public static String ORGANIZER_KEY = "organizer";
	public static String ATTENDEES_KEY = "attendees";
	public static String REMINDER_LEAD_TIME_KEY = "reminderLeadTime";
	public static String REMINDER_ENABLED_KEY = "reminderEnabled";
	public static String RECURRENCE_KEY = "recurrence";
	public static String ALARMS_KEY = "alarms";
	public static String LAST_MODIFIED_KEY = "last-modified";
	public static String SHOW_AS_KEY = "showAs";
	public static String SENSITIVITY_KEY = "sensitivity";

	private int accountId;
	/**
	 * Row id taken from the cursor's _id column. loadAlarms and loadAttendees filter by it, so an
	 * event built from JSON or copied keeps 0 here until setEventId is called.
	 */
	private int eventId;
	private String uid;
	private String calendarIdString;
	private int calendarId;
	private String name;
	private String description;
	private int color;
	/**
	 * Epoch milliseconds. An event built from JSON keeps 0 when the value is missing or cannot be
	 * parsed.
	 */
	private long startDate;
	private long endDate;
	private long globalStartDate;
	private long globalEndDate;
	private boolean allDay;
	private boolean edited;
	private String rrule;
	private String recurrenceId;
	private int status;
	private int type;
	private String locationName;
	private String locationAddress;
	private boolean organizer;
	private String participants;
	private String timeZone;
	private int priority;
	private long modifyDate;
	private long lastSyncDate;
	private String extraInfo;

	private ArrayList<CalendarEventAttendee> attendees;
	private ArrayList<CalendarEventAlarm> alarms;

	/**
	 * Set only through their setters in this class; no constructor fills them.
	 */
	private JSONObject jsonData;
	private JSONObject rawJson;

	/**
	 * Starts at 1, and the copy constructor does not carry it over.
	 */
	private int sequenceNumber = 1;
	/**
	 * Backs isBusy and setBusy, so true here means the event shows as busy.
	 */
	private boolean available;
	private boolean visible;

	/**
	 * Every other field keeps its Java default, and the attendee and alarm lists stay null until
	 * addAttendee or addAlarm creates them.
	 */
	public CalendarEvent() {
		organizer = false;
	}
	
	public CalendarEvent(Cursor cursor) {
		loadFromCursor(cursor);
	}
	
	/**
	 * The id string is set before loading, so the cursor replaces it only when it has a
	 * calendar_id column at an index above 0.
	 */
	public CalendarEvent(Cursor cursor, String calendarIdString) {
		setCalendarIdString(calendarIdString);

		loadFromCursor(cursor);
	}
	
	/**
	 * Shallow copy: setAttendees and setAlarms store the source's list objects, so adding to one
	 * event's lists changes the other's too. Fields not set here, such as eventId, sequenceNumber,
	 * extraInfo and the JSON objects, keep their defaults.
	 */
	public CalendarEvent(CalendarEvent event) {
		setAccountId(event.getAccountId());
		setUid(event.getUid());
		setCalendarIdString(event.getCalendarIdString());
		setCalendarId(event.getCalendarId());
		setName(event.getName());
		setDescription(event.getDescription());
		setColor(event.getColor());
		setStatus(event.getStatus());
		setStartDate(event.getStartDate());
		setEndDate(event.getEndDate());
		setGlobalStartDate(event.getGlobalStartDate());
		setGlobalEndDate(event.getGlobalEndDate());
		setAllDay(event.isAllDay());
		setEdited(event.isEdited());
		setRrule(event.getRrule());
		setRecurrenceId(event.getRecurrenceId());
		setLocationName(event.getLocationName());
		setLocationAddress(event.getLocationAddress());
		setType(event.getType());
		setTimeZone(event.getTimeZone());
		setParticipants(event.getParticipants());
		setOrganizer(event.isOrganizer());
		setAttendees(event.getAttendees());
		setAlarms(event.getAlarms());
		setModifyDate(event.getModifyDate());
		setBusy(event.isBusy());
		setVisible(event.isVisible());
	}
	
	/**
	 * uf parses date strings that contain "Z" and lf parses all others. The color and calendar id
	 * come from the caller, not the JSON. The organizer argument is used only when the JSON has no
	 * organizer object.
	 */
	public CalendarEvent(Account acc, int type, int calId, JSONObject event, SimpleDateFormat uf, SimpleDateFormat lf, int color, boolean organizer) {
		accountId = acc.getAccountId();
		this.type = type;
		calendarId = calId;

		// For a missing key, optString returns an empty string rather than null, so these fields
		// are empty strings in that case.
		uid = event.optString(ID_KEY);
		name = event.optString(SUMMARY_KEY);

		description = event.optString(DESCRIPTION_KEY);
		
		this.color = color;

		String startString = event.optString(START_KEY);

		// A missing start leaves startDate at 0. A parse failure is logged and also leaves 0.
		try {
			if (!TextUtils.isEmpty(startString)) {
				if (startString.contains("Z"))
					startDate = uf.parse(startString).getTime();
				else
					startDate = lf.parse(startString).getTime();
			}
		} catch (ParseException pe) {
			Logger2.error("CalendarEvent", "Error parsing start date " + startString);
		}

		// Parsed the same way as the start, with the same 0 fallback.
		String endString = event.optString(END_KEY);
		try {
			if (!TextUtils.isEmpty(endString)) {
				if (endString.contains("Z"))
					endDate = uf.parse(endString).getTime();
				else
					endDate = lf.parse(endString).getTime();
			}
		} catch (ParseException pe) {
			Logger2.error("CalendarEvent", "Error parsing end date " + endString);
		}

		timeZone = event.optString(TZID_KEY);
		boolean reminderEnabled = event.optBoolean(REMINDER_ENABLED_KEY, false);
		if (event.optInt(REMINDER_LEAD_TIME_KEY, 0) > 0) {
		}

		allDay = event.optBoolean(ALL_DAY_KEY, false);
		edited = false;
		rrule = event.optString(RRULE_KEY);
		recurrenceId = event.optString(RECURRENCE_KEY);
		
		// When STATUS is absent, status keeps its default of 0.
		String statusString = event.optString(STATUS_KEY);
		if (!TextUtils.isEmpty(statusString)) {
			status  = CalendarType.parseStatus(statusString);
		}
		// This runs after tzid has been read, so an all-day event ends up with a null time zone
		// whatever tzid held.
		if (allDay)
			timeZone = null;
		
		locationName = event.optString(LOCATION_KEY);

		String availString = event.optString(SHOW_AS_KEY);
		if (!TextUtils.isEmpty(availString)) {
			// Only "Busy", in any case, counts as busy (see isBusy). For example, "Free" gives false,
			// while a missing showAs gives true.
			available = availString.equalsIgnoreCase("Busy") ? true : false;
		}
		else
			available = true;

		// Only "Public" or "Normal", in any case, is visible. Any other non-empty value gives
		// false, and a missing value gives true.
		String visibleString = event.optString(SENSITIVITY_KEY);
		if (!TextUtils.isEmpty(visibleString)) {
			visible = visibleString.equalsIgnoreCase("Public") || visibleString.equalsIgnoreCase("Normal") ? true : false;
		}
		else
			visible = true;

		JSONObject jsonOrganizer = event.optJSONObject(ORGANIZER_KEY);
		
		if (jsonOrganizer != null) {
			// Role 1 and status 1 are set after parsing, so they replace whatever the organizer
			// JSON held.
			CalendarEventAttendee organizerAtt = new CalendarEventAttendee(accountId, jsonOrganizer, false);
			organizerAtt.setRole(1);
			organizerAtt.setStatus(1);
			// The email comparison ignores case. When it does not match, organizer keeps its
			// default of false, because this branch never uses the constructor argument.
			if (organizerAtt.getEmail()!= null && organizerAtt.getEmail().equalsIgnoreCase(acc.getEmail()))
				this.setOrganizer(true);
			// The organizer is added before the attendees, so an attendee with the same email only
			// copies its status onto this entry.
			addAttendee(organizerAtt);
		}
		else
			setOrganizer(organizer);


		
		// The raw array text is kept in participants and also parsed into attendee objects below.
		JSONArray participants = event.optJSONArray(ATTENDEES_KEY);
		if (participants != null) {
			this.participants = participants.toString();
		}
		
		if (participants != null) {
			try {
				// getJSONObject throws on an element that is not an object. The loop then stops
				// and logs, and the attendees added before it stay.
				for (int i = 0; i < participants.length(); i++) {
					JSONObject att = participants.getJSONObject(i);
					if (att != null) {
						addAttendee(new CalendarEventAttendee(accountId, att, false));
					}
				}
			} catch (JSONException e) {
				Logger2.error("CalendarEvent", "Error parsing participants " + event.toString());
			}
		}

		// Alarms are parsed after the dates because each one computes its trigger time from this
		// event's startDate and endDate.
		JSONArray alarms = event.optJSONArray(ALARMS_KEY);
		
		if (alarms != null) {
			try {
				for (int i = 0; i < alarms.length(); i++) {
					JSONObject alarm = alarms.getJSONObject(i);
					if (alarm != null) {
						addAlarm(new CalendarEventAlarm(accountId, alarm, this));
					}
				}
			} catch (JSONException e) {
				Logger2.error("CalendarEvent", "Error parsing alarms " + alarms.toString());
			}
		}

		// The modify date defaults to the current time and is replaced only when last-modified
		// parses.
		modifyDate = System.currentTimeMillis();
		String modifyDateString = event.optString(LAST_MODIFIED_KEY);
		try {
			if (!TextUtils.isEmpty(modifyDateString)) {
				if (modifyDateString.contains("Z"))
					modifyDate = uf.parse(modifyDateString).getTime();
				else
					modifyDate = lf.parse(modifyDateString).getTime();
			}

		} catch (ParseException pe) {
			modifyDateString = "Error parsing modify date " + modifyDateString;
			Logger2.error("CalendarEvent", modifyDateString);
		}
	}
	
	/**
	 * Reads the row the cursor is positioned on. Every column except calendar_id must exist,
	 * because getColumnIndex returns -1 for a missing column and the getters then fail. Integer
	 * flags count as true only when they are exactly 1.
	 */
	public void loadFromCursor(Cursor cursor) {
		setEventId(cursor.getInt(cursor.getColumnIndex("_id")));
		setAccountId(cursor.getInt(cursor.getColumnIndex("aid")));
		setUid(cursor.getString(cursor.getColumnIndex("event_id")));
		setCalendarId(cursor.getInt(cursor.getColumnIndex("cal_id")));
		setName(cursor.getString(cursor.getColumnIndex("name")));
		setDescription(cursor.getString(cursor.getColumnIndex("description")));
		setColor(cursor.getInt(cursor.getColumnIndex("color")));
		setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		setStartDate(cursor.getLong(cursor.getColumnIndex("start_date")));
		setEndDate(cursor.getLong(cursor.getColumnIndex("end_date")));
		setGlobalStartDate(cursor.getLong(cursor.getColumnIndex("start_date_global")));
		setGlobalEndDate(cursor.getLong(cursor.getColumnIndex("end_date_global")));
		setModifyDate(cursor.getLong(cursor.getColumnIndex("modify_date")));
		setAllDay(cursor.getInt(cursor.getColumnIndex("all_day")) == 1 ? true : false);
		setEdited(cursor.getInt(cursor.getColumnIndex("multi_day")) == 1 ? true : false);
		setRrule(cursor.getString(cursor.getColumnIndex("rrule")));
		setRecurrenceId(cursor.getString(cursor.getColumnIndex("rid")));
		setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
		setLocationAddress(cursor.getString(cursor.getColumnIndex("location_address")));
		setType(cursor.getInt(cursor.getColumnIndex("type")));
		setTimeZone(cursor.getString(cursor.getColumnIndex("tz")));
		setParticipants(cursor.getString(cursor.getColumnIndex("participants")));
		setOrganizer(cursor.getInt(cursor.getColumnIndex("edit")) == 1 ? true : false);
		// The string is read only when calendar_id sits at an index above 0. Otherwise any value
		// set earlier, such as the two-argument constructor's, is kept.
		if (cursor.getColumnIndex("calendar_id") > 0)
			setCalendarIdString(cursor.getString(cursor.getColumnIndex("calendar_id")));
		setBusy(cursor.getInt(cursor.getColumnIndex("avail")) == 1 ? true : false);
		setVisible(cursor.getInt(cursor.getColumnIndex("visible")) == 1 ? true : false);
	}

	/**
	 * Relies on eventId set by an earlier cursor load. Each alarm's trigger time is recomputed
	 * from this event's current start and end, which replaces the start_time value stored in the
	 * row. If the query returns no rows, the existing alarms list is left as it was.
	 */
	public void loadAlarms(ContentResolver contentResolver) {
		ArrayList<CalendarEventAlarm> allAlarms = new ArrayList<CalendarEventAlarm>();

		String[] whereArguments = { "" + eventId };
		Cursor cursor = contentResolver.query(MailProviderContract.AlarmColumns.contentUri, null, "event_id=? ", whereArguments, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					CalendarEventAlarm alarm = new CalendarEventAlarm(cursor);
					alarm.computeTriggerTime(getStartDate(), getEndDate());
					allAlarms.add(alarm);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		if (allAlarms.size() != 0) {
			this.alarms = new ArrayList<CalendarEventAlarm>();

			// keep alarms ordered by trigger time, latest first
			for (CalendarEventAlarm alarm : allAlarms) {
				// Each alarm goes before the first entry with an earlier trigger, or at the end if
				// there is none. For example, triggers 100, 300, 200 build [100], then [300, 100],
				// then [300, 200, 100]. An alarm whose trigger equals an existing one goes after
				// it.
				int insertPlace = -1;
				for (int i = 0; i < alarms.size(); i++) {
					if (alarm.getTriggerTime() > alarms.get(i).getTriggerTime()) {
						insertPlace = i;
						break;
					}
				}
				if (insertPlace != -1)
					alarms.add(insertPlace, alarm);
				else
					alarms.add(alarm);
			}
		}
	}


	
	/**
	 * Emails are matched exactly and case-sensitively. On a match, only the status is copied onto
	 * each matching entry and att is dropped, so its name and role are lost. Every entry already
	 * in the list needs a non-null email, because getEmail() is called on it.
	 */
	public void addAttendee(CalendarEventAttendee att) {
		if (attendees == null)
			attendees = new ArrayList<CalendarEventAttendee>();
		
		boolean found = false;
		for (CalendarEventAttendee a : attendees) {
			if (a.getEmail().equals(att.getEmail())) {
				found = true;
				a.setStatus(att.getStatus());
			}
		}

		if (!found)
			attendees.add(att);

	}

	public ArrayList<CalendarEventAttendee> getAttendees() {
		return attendees;
	}

	public void setAttendees(ArrayList<CalendarEventAttendee> attendees) {
		this.attendees = attendees;
	}

	public String getCalendarIdString() {
		return calendarIdString;
	}

	public void setCalendarIdString(String calendarIdString) {
		this.calendarIdString = calendarIdString;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public String getRrule() {
		return rrule;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getLocationAddress() {
		return locationAddress;
	}

	public void setLocationAddress(String locationAddress) {
		this.locationAddress = locationAddress;
	}

	public boolean isOrganizer() {
		return organizer;
	}

	public void setOrganizer(boolean organizer) {
		this.organizer = organizer;
	}

	public void setReminderMinutes(long reminderMinutes) {
		this.lastSyncDate = reminderMinutes;
	}

	public int getPriority() {
		return priority;
	}

	public long getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(long modifyDate) {
		this.modifyDate = modifyDate;
	}

	public int getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(int calendarId) {
		this.calendarId = calendarId;
	}

	public String getRecurrenceId() {
		return recurrenceId;
	}

	public void setRecurrenceId(String recurrenceId) {
		this.recurrenceId = recurrenceId;
	}

	public String getParticipants() {
		return participants;
	}

	public JSONObject getJsonData() {
		return jsonData;
	}

	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}

	public JSONObject getRawJson() {
		return rawJson;
	}

	public void setRawJson(JSONObject rawJson) {
		this.rawJson = rawJson;
	}

	public void setParticipants(String participants) {
		this.participants = participants;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public long getGlobalStartDate() {
		return globalStartDate;
	}

	public void setGlobalStartDate(long globalStartDate) {
		this.globalStartDate = globalStartDate;
	}

	public long getGlobalEndDate() {
		return globalEndDate;
	}

	public void setGlobalEndDate(long globalEndDate) {
		this.globalEndDate = globalEndDate;
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public boolean isBusy() {
		return available;
	}

	public void setBusy(boolean busy) {
		this.available = busy;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public ArrayList<CalendarEventAlarm> getAlarms() {
		return alarms;
	}

	/**
	 * Appends with no ordering and no duplicate check, unlike loadAlarms, which keeps the list
	 * sorted.
	 */
	public void addAlarm(CalendarEventAlarm alarm) {
		if (alarms == null)
			alarms = new ArrayList<CalendarEventAlarm>();

		alarms.add(alarm);
	}

	public void setAlarms(ArrayList<CalendarEventAlarm> alarms) {
		this.alarms = alarms;
	}

	/**
	 * Rows are merged through addAttendee, so a second call only refreshes the statuses of emails
	 * already present. Like loadAlarms, it needs eventId to be set.
	 */
	public void loadAttendees(ContentResolver contentResolver) {
		if (attendees == null)
			attendees = new ArrayList<CalendarEventAttendee>();
		
		String[] whereArguments = { "" + eventId };
		Cursor cursor = contentResolver.query(MailProviderContract.ParticipantColumns.contentUri, null, "event_id=? ", whereArguments, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					addAttendee(new CalendarEventAttendee(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

}
