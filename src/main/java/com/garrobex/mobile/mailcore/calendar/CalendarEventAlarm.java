/*
 * Represents one alarm of a calendar event and turns its trigger into an absolute time. The
 * trigger is either a duration such as "-PT15M", measured from the event's start or end, or a UTC
 * date-time. computeTriggerTime converts it to epoch milliseconds and stores the result. An alarm
 * is built from a JSON object with ACTION, TRIGGER, ID and DESCRIPTION members or from a database
 * row, and formatDuration and getMinutesBefore convert between minute counts and "-PT"/"PT"
 * durations.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.constants.CalendarType;

public class CalendarEventAlarm implements Serializable {

	private int rowId;
	private int eventId;
	private int action;
	private String description;
	private String triggerValue;
	private String triggerRelated;
	private String identifier;
	private long triggerTime;

	public CalendarEventAlarm() {

	}

	/**
	 * ID and DESCRIPTION are read, and the trigger time computed, only when TRIGGER has a
	 * non-empty VALUE. A missing TRIGGER object leaves triggerValue null.
	 */
	public CalendarEventAlarm(int accountId, JSONObject alarm, CalendarEvent event) {

		this.eventId = accountId;
		String act = alarm.optString("ACTION");
		action = CalendarType.parseAction(act);

		JSONObject trigger = alarm.optJSONObject("TRIGGER");

		if (trigger != null) {
			setTriggerValue(trigger.optString("VALUE"));
			setTriggerRelated(trigger.optString("RELATED"));
		}

		if (!TextUtils.isEmpty(triggerValue)) {
			setIdentifier(alarm.optString("ID"));
			setDescription(alarm.optString("DESCRIPTION"));

			// With no event, triggerTime stays 0 until computeTriggerTime is called later, as
			// loadAlarms does.
			if (event != null)
				computeTriggerTime(event.getStartDate(), event.getEndDate());

			if (act.toUpperCase().equals("DISPLAY")) {

			} else if (act.toUpperCase().equals("AUDIO")) {

			}
		}

	}

	public CalendarEventAlarm(Cursor cursor) {
		loadFromCursor(cursor);
	}

	/**
	 * The trigger_type column holds the RELATED part, and start_time holds the stored trigger
	 * time.
	 */
	private void loadFromCursor(Cursor cursor) {
		setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
		setEventId(cursor.getInt(cursor.getColumnIndex("aid")));
		setAction(cursor.getInt(cursor.getColumnIndex("action")));
		setDescription(cursor.getString(cursor.getColumnIndex("description")));
		setTriggerValue(cursor.getString(cursor.getColumnIndex("trigger_value")));
		setTriggerRelated(cursor.getString(cursor.getColumnIndex("trigger_type")));
		setTriggerTime(cursor.getLong(cursor.getColumnIndex("start_time")));
		setIdentifier(cursor.getString(cursor.getColumnIndex("alarm_id")));
	}

	private void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTriggerValue() {
		return triggerValue;
	}

	public void setTriggerValue(String triggerValue) {
		this.triggerValue = triggerValue;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTriggerRelated() {
		return triggerRelated;
	}

	public void setTriggerRelated(String triggerRelated) {
		this.triggerRelated = triggerRelated;
	}

	public void setTriggerTime(long time) {
		this.triggerTime = time;
	}

	/**
	 * triggerTime is reset to 0 first, so an empty value or any parse error returns 0.
	 * triggerValue must not be null, because the emptiness check runs outside the try.
	 */
	public long computeTriggerTime(long eventStart, long eventEnd) {
		this.triggerTime = 0;

		if (this.triggerValue.isEmpty())
			return this.triggerTime;

		try {

			if (this.triggerValue.startsWith("PT") || this.triggerValue.startsWith("-PT") || this.triggerValue.startsWith("-P") || this.triggerValue.startsWith("P")) {
				long lead;

				// duration relative to the event, e.g. -PT15M or -P1DT2H
				String work = null;

				// "-PT" is tested before "-P", and "PT" before "P", so the T is stripped with the
				// prefix when it comes first. A value such as "-P1DT2H" keeps its T, which the day
				// branch removes, leaving "2H".
				if (this.triggerValue.startsWith("-PT")) {
					work = this.triggerValue.substring(3);
				} else if (this.triggerValue.startsWith("PT")) {
					work = this.triggerValue.substring(2);
				} else if (this.triggerValue.startsWith("-P")) {
					work = this.triggerValue.substring(2);
				} else if (this.triggerValue.startsWith("P")) {
					work = this.triggerValue.substring(1);
				}

				int days = 0;
				int hours = 0;
				int minutes = 0;
				int seconds = 0;

				// Each unit is cut from the front in D, H, M, S order, so the units must appear in
				// that order. A number that fails to parse throws, and the catch leaves the result
				// at 0.
				if (work.contains("D")) {
					String amount = work.substring(0, work.indexOf('D'));
					days = new Integer(amount);
					work = work.substring(work.indexOf('D') + 1).replace("T", "");
				}
				if (work.contains("H")) {
					String amount = work.substring(0, work.indexOf('H'));
					hours = new Integer(amount);
					work = work.substring(work.indexOf('H') + 1);
				}
				if (work.contains("M")) {
					String amount = work.substring(0, work.indexOf('M'));
					minutes = new Integer(amount);
					work = work.substring(work.indexOf('M') + 1);
				}
				if (work.contains("S")) {
					String amount = work.substring(0, work.indexOf('S'));
					seconds = new Integer(amount);
				}

				// For example, "-P1DT2H" gives 86,400,000 + 7,200,000 = 93,600,000 ms, so the
				// alarm fires that long before the start.
				lead = days * 24L * 60 * 60 * 1000;
				lead += hours * 60L * 60 * 1000;
				lead += minutes * 60L * 1000;
				lead += seconds * 1000L;

				// A leading minus always measures back from the start. An unsigned value measures
				// forward from the end when RELATED is END, and otherwise forward from the start, e.g.
				// "PT9H" is 9:00 on the day of an all-day event.
				if (this.triggerValue.startsWith("-")) {
					this.triggerTime = eventStart - lead;
				} else if (!TextUtils.isEmpty(triggerRelated) && triggerRelated.equalsIgnoreCase("END")) {
					this.triggerTime = eventEnd + lead;
				} else if (!TextUtils.isEmpty(triggerRelated) && triggerRelated.equalsIgnoreCase("START")) {
					this.triggerTime = eventStart + lead;
				} else {
					this.triggerTime = eventStart + lead;
				}
			} else {
				// Any other value must match this UTC pattern exactly. The parsed instant is used
				// as it is, without reference to the event's start or end.
				SimpleDateFormat alarmDateFormat;
				alarmDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
				alarmDateFormat.setTimeZone(TimeZone.getTimeZone(CalendarType.UTC));

				this.triggerTime = alarmDateFormat.parse(this.triggerValue).getTime();
			}
		} catch (Exception e) {
			Logger2.error("CalendarEventAlarm", " Error parsing alarm value " + this.triggerValue);
			e.printStackTrace();
		}
		return this.triggerTime;
	}

	public long getTriggerTime() {
		return triggerTime;
	}
	
	/**
	 * Turns a minute count into a "-PT" duration. For example, 1530 gives 1 day (1440), 1 hour and
	 * 30 minutes, so "-PT1D1H30M". Zero gives "-PT0M". A negative count is a time after the start,
	 * written without the minus, so -540 gives "PT9H".
	 */
	public String formatDuration(long minutes) {
		int mins = (int) Math.abs(minutes);
		int days = mins / (24*60);
		mins = mins - (days*60*24);
		int hrs = mins / 60;
		mins = mins - (hrs*60);
		StringBuffer duration = new StringBuffer();
		
		duration.append(minutes < 0 ? "PT" : "-PT");
		if (days > 0)
			duration.append(days + "D");
		
		if (hrs > 0)
			duration.append(hrs + "H");
		
		if (mins > 0)
			duration.append(mins + "M");

		if (days == 0 && hrs == 0 && mins == 0)
			duration.append(mins + "M");

		return duration.toString();
	}
	
	/**
	 * Reads back formatDuration output. Only "-PT" and "PT" values are understood, and anything else
	 * gives 0. Seconds are ignored. For example, "-PT1D1H30M" gives 30 + 60 + 1440 = 1530, and
	 * "PT9H" (after the start) gives -540.
	 */
	public int getMinutesBefore() {
		int minutes = 0;
		if (triggerValue.startsWith("-PT") || triggerValue.startsWith("PT")) {
			// The first T is the one after P, so work becomes the text after the prefix, for
			// example "1D1H30M".
			String work = triggerValue.substring(triggerValue.indexOf('T') + 1);
			int days = 0;
			int hours = 0;
			
			if (work.contains("D")) {
				String amount = work.substring(0, work.indexOf('D'));
				days = new Integer(amount);
				work = work.substring(work.indexOf('D')+1);
			}
			if (work.contains("H")) {
				String amount = work.substring(0, work.indexOf('H'));
				hours = new Integer(amount);
				work = work.substring(work.indexOf('H')+1);
			}
	
			if (work.contains("M")) {
				String amount = work.substring(0, work.indexOf('M'));
				minutes = new Integer(amount);
				work = work.substring(work.indexOf('M')+1);
			}
			
			minutes = minutes + hours*60 + days*24*60;
			if (triggerValue.startsWith("PT"))
				minutes = -minutes;
		}
		return minutes;
	}
}
