/*
 * Turns the "event" object of a JSON payload into a calendar card, then uses its start time to
 * decide reminders, notification text and scheduling. The constructor fills the fields once, and
 * the getters only read them afterwards. Times arrive as seconds and are stored as milliseconds
 * through toMillis. isReminderDue compares the start time, minus a lead from the session, with the
 * current time. The lead has one value for all-day events and another otherwise, and the alarm
 * methods and getGeoTrigger act only while that check holds.
 */
package com.garrobex.mobile.mail.cards2;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.CardAlarmInfo;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class SonomaEventCard extends CalendarItem {
	private static final String TAG = "SonomaEventCard";

	private long startTime;
	private String timeZoneId;
	private boolean allDay;
	private long endTime;
	private String headline;
	private String story;
	private String imageUrl;
	private String url;
	private String color;
	private String cta;
	private int eventId;
	private String channel;
	private String location;
	private String eventType;
	private boolean showImageInDashboard;
	
	public SonomaEventCard(JSONObject data, int id) {
		super(id, 0);
		
		// Any exception while reading the event is logged together with the raw payload and then
		// swallowed, so the card is still built and unread fields keep their defaults.
		try {
			JSONObject event = data.optJSONObject("event");
			
			if (event != null) {
				eventId = event.optInt("id");
				startTime = toMillis(event.optLong("start"));
				
				// The zone is read only when a start exists; Calendar.getInstance() uses the
				// device default zone, so timeZoneId is that zone's ID rather than one taken from
				// the payload.
				if (startTime > 0) {
					Calendar startCal = Calendar.getInstance();
					startCal.setTimeInMillis(startTime);
					timeZoneId = startCal.getTimeZone().getID(); 
				}
				
				allDay = event.optBoolean("start_all_day");
				endTime = toMillis(event.optLong("end"));
				eventType = trimOrNull(event.optString("event_type"));
				headline = trimOrNull(event.optString("headline"));
				// The headline is passed as the organizer, which isValid checks through
				// getOrganizer.
				setOrganizer(headline);
				
				story = trimOrNull(event.optString("story"));			
				imageUrl = trimOrNull(event.optString("image"));
				url = trimOrNull(event.optString("url"));
				channel = trimOrNull(event.optString("channel"));
				location = trimOrNull(event.optString("location"));
				cta = trimOrNull(event.optString("cta"));			
				// Unlike the other strings, color is kept untrimmed.
				color = event.optString("color");
				showImageInDashboard = event.optBoolean("show_image_in_dashboard");			
			}
		}
		catch(Exception e) {
			Logger2.error(TAG, " Error parsing sonoma event, e:" + e.toString() + ", " + data.toString());
		}
		
		// Runs after parsing so isValid sees the final headline and start time.
		setCancelled(isValid());
	}
	
	/**
	 * Trims surrounding whitespace; a null value passes through unchanged.
	 */
	private String trimOrNull(String value) {
		if (value != null)
			return value.trim();
		
		return value;
	}
	
	@Override
	protected boolean isValid() {
		return (!TextUtils.isEmpty(getOrganizer()) && getStartTime() > 0);
	}
	
	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}


	/**
	 * Multiplies seconds by 1000, so 90 becomes 90,000; a missing field read by optLong as 0 stays
	 * 0, which isValid treats as no start.
	 */
	public long toMillis(long secs) {
		return secs * 1000;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}


	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}


	/**
	 * @return the color
	 */
	public String getColor() {
		return color;
	}
	
	
	/**
	 * @return the cta
	 */
	public String getCta() {
		return cta;
	}

	/**
	 * @return the headline
	 */
	public String getHeadline() {
		return headline;
	}

	/**
	 * @return the story
	 */
	public String getStory() {
		return story;
	}
	
	/**
	 * @return the allDay
	 */
	public boolean isAllDay() {
		return allDay;
	}

	/**
	 * @return the showImageInDashboard
	 */
	public boolean isShowImageInDashboard() {
		return showImageInDashboard;
	}

	/**
	 * True while now is at or before start minus lead. Example: a start of 10,000,000 ms and a
	 * lead of 3,600,000 ms give a cutoff of 6,400,000, where it is still true; one millisecond
	 * later it is false.
	 */
	private boolean isReminderDue() {
		long leadMs = isAllDay() ? AppGlobals.getSession().getAllDayLeadMillis() : AppGlobals.getSession().getLeadMillis();
		long leadExpiryMs = startTime - leadMs;
		
		return (System.currentTimeMillis() <= leadExpiryMs);
	}
	
	/**
	 * Outside the reminder window it returns an all-zero CardAlarmInfo.
	 */
	private CardAlarmInfo buildReminderAlarm() {
		return isReminderDue() ? CardUtils.buildAlarmPeriodForDate(startTime, timeZoneId, isAllDay()) : new CardAlarmInfo(0, 0, 0);
	}
	
	@Override
	public CardAlarmInfo defaultAlarm() {
		return buildReminderAlarm();
	}
	
	@Override
	public CardAlarmInfo createAlarm(int option) {
		return buildReminderAlarm();
	}

	@Override
	public CardNotification getGeoTrigger(int option, Context context) {
		String title = context.getResources().getString(R.string.event_card_notification_title);
		String description = "";		
		StringBuilder content = new StringBuilder(description);
		List<CardAction> actions = new ArrayList<CardAction>();
		
		CardAction details = CardUtils.buildDetailsCta(context);
		CardAction directions = CardUtils.buildDirectionsCta(context, location);
		
		if (isReminderDue()) {
			// With no headline or no start, content stays empty and the method returns null even
			// though the window is still open.
			if (!TextUtils.isEmpty(headline) && startTime > 0) {
				
				// key off of location and announce that, or use our generic text
				if (!TextUtils.isEmpty(location)) {
					content.append(context.getResources().getString(R.string.event_card_notification_day_before_content, headline, location, CardUtils.formatTimeInTimeZone(startTime, timeZoneId)));
			    } else {
			    	content.append(context.getResources().getString(R.string.event_card_notification_day_before_content_without_location, headline, CardUtils.formatTimeInTimeZone(startTime, timeZoneId)));
			    }
			} 
			
			actions.add(details);
			
			// The details action is always added inside the window, but directions only when a
			// location exists.
			if (!TextUtils.isEmpty(location))
				actions.add(directions);
			
		} else {
			// Once the window has passed, clearing the title makes the method return null.
			title = "";
		}
		
		String msg = content.toString();
		CardNotification notification = null;
		
		// A notification is built only when both title and message are non-empty; otherwise null
		// is returned.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(msg))
			notification = new CardNotification(title, msg, actions);
		
		return notification;
	}
	
	@Override
	public TimeRange createSchedule(long dashboardTime) {

		// Falls back to the dashboard time when no start was parsed; the range end is always 0.
		long dateOfInterest = startTime > 0 ? startTime : dashboardTime;
		
    	Logger2.debug(TAG, "date of interest " + dateOfInterest);
    	
    	return new TimeRange(dateOfInterest, 0);
	}
}
