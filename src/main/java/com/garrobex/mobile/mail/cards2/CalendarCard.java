/*
 * Turns one calendar invite, given as JSON with a VCALENDAR holding VEVENT entries, into a card.
 * The card keeps the summary, uid, start and end times, status, recurrence, color and METHOD, and
 * sorts the start time into a day bucket near today. The constructor only stores the raw attendee
 * array. Attendees and the account color are filled in later, when setRevision runs, because
 * loadAttendees uses the revision as an account id. The card then builds reminder notifications
 * with action buttons, and the static toCardJson writes a CalendarEvent back into the same JSON
 * shape the constructor reads.
 */
package com.garrobex.mobile.mail.cards2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.CardAlarmInfo;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.calendar.CalendarEvent.Attendee;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.constants.CalendarType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarCard extends CalendarItem {
	private static final String TAG = "CalendarCard";

	/**
	 * Set by loadAttendees to the attendee whose email matches the account email, ignoring case;
	 * stays null until then, which makes getSelfPartStat return null.
	 */
	private Attendee selfAttendee;
	/**
	 * Keyed by each attendee's x-email; a later entry with the same email replaces the earlier
	 * one.
	 */
	private Hashtable<String, Attendee> attendees = new Hashtable<String, Attendee>();

	private String organizerName;
	private String organizerEmail;
	private boolean emailAvailable;
	private String timeZone;
	private long endTime;
	/**
	 * 0 while unset, 1 for CONFIRMED, 2 for CANCELLED, as assigned by setStatus.
	 */
	private int status;
	private boolean multiDay;
	private String multiDayRange;
	private String recurrenceRule;

	private String ownerName;
	private String ownerEmail;
	private boolean hidden;

	/**
	 * -1 means the JSON had no COLOR; loadAttendees then swaps in the account color.
	 */
	private int color;
	private String recurrenceId;
	private boolean updated;
	private String method;
	private String partId;
	private String icsData;
	private JSONArray attendeeList;

	private String title;
	private String organizer2;

	/**
	 * Day bucket: 0 none, 1 tomorrow, 2 today, 3 yesterday, 4 earlier than two days ago; setLink
	 * can also store a reminder offset type here.
	 */
	private int relativeDay;
	private String summary2;
	private long startTime;
	private boolean allDay2;

	private String location2;
	private String uid2;
	private long eventId;

	/**
	 * Returns epoch millis, or 0 for empty or unparseable input; callers treat a value of 0 or
	 * less as having no time. Version 11, or any value containing a dash, goes to parseCardDate;
	 * everything else is read as the compact yyyyMMdd'T'HHmmss form.
	 */
	private long parseDateTime(int version, String data, String timeZoneId) {
		if (!TextUtils.isEmpty(data)) {
			if (version == 11 || data.contains("-")) {
				return parseCardDate(data).getTimeInMillis();
			} else {

				// a date without time gets midnight appended
				if(data.length() == 8){
					// An eight-character date-only value gets T000000 appended, so it parses as
					// midnight.
					data += "T000000";
				}

				// A trailing Z is matched as a literal in the pattern and read as UTC; otherwise
				// the TZID is applied, and without one the parser keeps the default zone.
				boolean isUTCTime = data.endsWith("Z");
				String format = isUTCTime ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd'T'HHmmss";
				SimpleDateFormat parser = new SimpleDateFormat(format, AppGlobals.getLocale());
				try {
					if (isUTCTime) {
						parser.setTimeZone(TimeZone.getTimeZone("UTC"));
					} else {
						if (!TextUtils.isEmpty(timeZoneId)) {
							TimeZone tz = TimeZone.getTimeZone(timeZoneId);
							parser.setTimeZone(tz);
						}
					}
					Date dt = parser.parse(data);
					return dt.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
					Utils.logException(e);
				}
			}
		}
		return 0;
	}

	/**
	 * Passing version 12 sends the stored RECURRENCE-ID through the compact parser unless it
	 * contains a dash, then prints it with the agenda format.
	 */
	public String formatRecurrenceDate() {
		long time = parseDateTime(12, getRecurrenceId(), this.timeZone);
		SimpleDateFormat x2 = DateTimeUtils.getAgendaFormat();
		Date date = new Date(time);
		return x2.format(date);
	}

	@SuppressWarnings("deprecation")
	public CalendarCard(JSONObject obj, int version) {
		super(version, 0);
		try {
			JSONObject vCalendar = obj.optJSONObject("VCALENDAR");
			// partId is read from the top-level object, outside VCALENDAR, so it is set even when
			// VCALENDAR is missing.
			setPartId(obj.optString("x-partId"));
			if (vCalendar != null) {

				JSONArray vevent = vCalendar.optJSONArray("VEVENT");
				if (vevent != null && vevent.length() > 0) {
					// Only the first VEVENT is read; any further events in the array are ignored.
					JSONObject event = vevent.optJSONObject(0);

					if (event != null) {

						// SUMMARY goes into both summary2 and title; getOrganizer, isValid and
						// getGeoTrigger all read title.
						setSummary2(event.optString("SUMMARY"));
						setOrganizer(event.optString("SUMMARY"));

						// UID wins when non-empty; since optString returns "" rather than null,
						// the EVENT_ID branch runs whenever UID is empty and yields "" if both are
						// missing.
						if (!TextUtils.isEmpty(event.optString("UID"))) {
							setUid(event.optString("UID"));
						} else if (event.optString("EVENT_ID") != null) {
							setUid(event.optString("EVENT_ID"));
						}

						// Stored raw here and turned into attendees only when setRevision calls
						// loadAttendees.
						setAttendeeList(event.optJSONArray("attendeeList"));
						parseAlarms(event.optJSONArray("VALARM"));

						setStatus(event.optString("STATUS"));
						setRecurrenceRule(event.optString("RRULE"));

						eventId = event.optLong("EVENT_ID", 0);
						color = event.optInt("COLOR", -1);
						setIcsData(event.optString("ICS_DATA"));
						allDay2 = event.optBoolean("isAllDay", false);
						multiDay = event.optBoolean("MULTI_DAY", false);
						multiDayRange = event.optString("MULTI_DAY_RANGE", null);

						JSONObject loc = event.optJSONObject("location");
						if (loc != null) {
							setLocation2(loc.optString("x-address"));
						}

						JSONObject start = event.optJSONObject("DTSTART");
						if (start != null) {
							setStartTime(parseDateTime(version, start.optString("DATETIME"), start.optString("TZID")));
						}

						JSONObject end = event.optJSONObject("DTEND");
						if (end != null) {
							setEndTime(parseDateTime(version, end.optString("DATETIME"), end.optString("TZID")));
						}

						JSONObject recurrenceId = event.optJSONObject("RECURRENCE-ID");
						if (recurrenceId != null) {
							setRecurrenceId(recurrenceId.optString("DATETIME"));
						}
						// A SEQUENCE value above 0 marks the card as updated; a non-numeric value
						// throws, which jumps to the catch and skips reading METHOD.
						JSONObject sequence = event.optJSONObject("SEQUENCE");
						if (sequence != null) {
							String sequenceId = sequence.optString("value");
							if (sequenceId != null) {
								int seq = new Integer(sequenceId);
								if (seq > 0) {
									markUpdated();
								}
							}
						}
					}
				}

				method = vCalendar.optString("METHOD");
			}
		} catch (Exception e) {
			// Fields set before the failure are kept; the whole input is logged.
			Logger2.error(TAG, " Error parsing calendar event, e: " + e.toString() + ", " + obj.toString());
		}

		// Runs even after a parse failure; with startTime 0 the bucket stays 0.
		computeRelativeDay();
		setCancelled(isValid());
	}

	@Override
	public CardAlarmInfo computeAlarm(int aid, int gid) {
		return super.computeAlarm(aid, gid);
	}

	@Override
	public void setRevision(int rev) {
		super.setRevision(rev);
		// Attendees load here because loadAttendees looks up the account by revision; calling
		// again re-adds entries, and entries with the same email overwrite each other.
		loadAttendees(attendeeList);
	}

	@Override
	protected boolean isValid() {
		boolean result = true;
		if (!TextUtils.isEmpty(method)) {

			if (!method.equals("REQUEST") && (!method.equals("UNKNOWN")) && (!method.equals("ADD"))
					&& (!method.equals("PUBLISH")) && (!method.equals("CANCEL"))) {
				result = false;
			}
		}

		if (TextUtils.isEmpty(getOrganizer())) {
			result = false;
		}

		if (getStartTime() <= 0) {
			result = false;
		}

		return result;
	}

	@Override
	public String getOrganizer() {
		return title;
	}

	@Override
	public void setOrganizer(String organizer) {
		this.title = organizer;
	}

	public String getOrganizer2() {
		return organizer2;
	}

	public String getLocation2() {
		return location2;
	}

	public void setLocation2(String location2) {
		this.location2 = location2;
	}

	public String getOrganizerEmail() {
		return organizerName;
	}

	public boolean isEmailAvailable() {
		return emailAvailable;
	}

	public String getTimeZone() {
		return organizerEmail;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getSummaryId() {
		return timeZone;
	}

	public String getSummary2() {
		return summary2;
	}

	public void setSummary2(String summary) {
		this.summary2 = summary;
	}

	public boolean isAllDay2() {
		return allDay2;
	}

	public boolean isMultiDay() {
		return multiDay;
	}

	public String getMultiDayRange() {
		return multiDayRange;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getStatus() {
		return status;
	}

	public String getUid() {
		return uid2;
	}

	public void setUid(String uid) {
		this.uid2 = uid;
	}

	public void setStatus(String status) {
		// The match ignores case; an empty value or any other value, such as TENTATIVE, leaves the
		// status unchanged.
		if (!TextUtils.isEmpty(status)) {
			if (status.equalsIgnoreCase("CANCELLED")) {
				this.status = 2;
			} else if (status.equalsIgnoreCase("CONFIRMED")) {
				this.status = 1;
			}
		}
	}

	public void setRecurrenceRule(String recurrenceRule) {
		this.recurrenceRule = recurrenceRule;
	}

	public String getRecurrenceRule() {
		return recurrenceRule;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getOwnerEmail() {
		return ownerEmail;
	}

	public boolean isHidden() {
		return hidden;
	}

	public long getEventId() {
		return eventId;
	}

	public int getColor() {
		return color;
	}

	public String getRecurrenceId() {
		return this.recurrenceId;
	}

	public void setRecurrenceId(String recurrenceId) {
		this.recurrenceId = recurrenceId;
	}

	public boolean isUpdated() {
		return this.updated;
	}

	public void markUpdated() {
		this.updated = true;
	}

	/**
	 * The check for earlier than two days ago runs first, so a very old start is never labeled as
	 * yesterday. A start three days ahead matches no case and stays 0.
	 */
	public void computeRelativeDay() {

		this.relativeDay = 0;
		if (startTime > 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(startTime);
			boolean before = DateTimeUtils.isBeforeDaysAgo(c, 2);

			if (before) {
				this.relativeDay = 4;
			} else {
				if (DateTimeUtils.isToday(c)) {
					this.relativeDay = 2;
				} else if (DateTimeUtils.isTomorrow(c)) {
					this.relativeDay = 1;
				} else if (DateTimeUtils.isYesterday(c)) {
					this.relativeDay = 3;
				}
			}
		}
	}

	public int getRelativeDay() {
		return relativeDay;
	}

	/**
	 * Only bucket 0 asks CardUtils for a day index from startTime; every named bucket gives 0.
	 */
	public int getDayOffset() {
		int offset = 0;
		if (this.relativeDay == 0) {
			offset = CardUtils.getDateOfInterestDayIndex(startTime);
		}
		return offset;
	}

	@Override
	public String getKind() {
		return CardUtils.formatDateWithLabel(-1, startTime, timeZone, true);
	}

	@Override
	public void setLink(ReminderSetting values) {
		if (values != null) {
			this.relativeDay = values.getOffsetType();
			switch (this.relativeDay) {
			case -100:
				startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 7 * 24);
				this.relativeDay = 0;
				break;
			case 0:
				startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 10 * 24);
				break;
			case 1:
				startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24);
				break;
			case 2:
				startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 4);
				break;
			case 4:
				startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -2 * 24);
				break;
			}
		}
	}

	@Override
	public CardNotification getGeoTrigger(int type, Context ctx) {
		Resources res = ctx.getResources();
		// This local title is the notification heading from resources and hides the field;
		// this.title is the event summary used in the body.
		String title = res.getString(R.string.event_card_notification_title);
		StringBuilder content = new StringBuilder("");

		List<CardAction> actions = new ArrayList<CardAction>();
		CardAction detailsCta = CardUtils.buildDetailsCta(ctx);
		CardAction ticketCta = CardUtils.buildTicketCta(ctx, this.organizerEmail);
		CardAction directionsCta = CardUtils.buildDirectionsCta(ctx, this.organizer2);

		// The ticket action needs emailAvailable and a non-empty organizerEmail; the directions
		// action needs a non-empty organizer2.
		boolean ticketCtaAllowed = emailAvailable && !TextUtils.isEmpty(this.organizerEmail);
		boolean directionCtaAllowed = !TextUtils.isEmpty(this.organizer2);

		String notificationTitle = "";
		// Only type 1, the day before, and type 2, the day of, produce content; any other type
		// leaves the heading empty, so null is returned.
		switch (type) {
		// day before content
		case 1:
			notificationTitle = title;
			if (!TextUtils.isEmpty(this.title)) {
				if (this.startTime > 0) {
					if (!TextUtils.isEmpty(this.location2)) {
						String message = res.getString(R.string.event_card_notification_day_before_content, this.title,
								this.location2, CardUtils.formatTimeInTimeZone(this.startTime, this.timeZone));
						content.append(message);
					} else {
						String Message2 = res.getString(
								R.string.event_card_notification_day_before_content_without_location, this.title,
								CardUtils.formatTimeInTimeZone(this.startTime, this.timeZone));
						content.append(Message2);
					}
				}
			}
			// add correct actions
			if (ticketCtaAllowed) {
				actions.add(detailsCta);
				actions.add(ticketCta);
			} else if (directionCtaAllowed) {
				actions.add(detailsCta);
				actions.add(directionsCta);
			}
			break;
		// day of content
		case 2:
			notificationTitle = title;
			if (!TextUtils.isEmpty(this.title)) {
				if (this.startTime > 0) {
					if (!TextUtils.isEmpty(this.location2)) {
						String message = res.getString(R.string.event_card_notification_day_of_content, this.title,
								this.location2, CardUtils.formatTimeInTimeZone(this.startTime, this.timeZone));
						content.append(message);
					} else {
						String Message2 = res.getString(R.string.event_card_notification_day_of_content_without_location,
								this.title, CardUtils.formatTimeInTimeZone(this.startTime, this.timeZone));
						content.append(Message2);
					}
				}
			}
			// add correct actions
			if (ticketCtaAllowed && directionCtaAllowed) {
				actions.add(ticketCta);
				actions.add(directionsCta);
			} else if (ticketCtaAllowed) {
				actions.add(detailsCta);
				actions.add(ticketCta);
			} else if (directionCtaAllowed) {
				actions.add(detailsCta);
				actions.add(directionsCta);
			}
			break;
		}

		String message = content.toString();
		// With an empty summary or no start time the body is empty, so no notification is built.
		if (TextUtils.isEmpty(notificationTitle) || TextUtils.isEmpty(message)) {
			return null;
		}
		return new CardNotification(notificationTitle, message, actions);
	}

	@Override
	public TimeRange createSchedule(long dateOfInterest) {
		// A positive start time replaces the caller's date of interest; the range is built with 0
		// as its second argument.
		if (startTime > 0)
			dateOfInterest = startTime;

		Logger2.debug(TAG, "date of interest " + dateOfInterest);

		return new TimeRange(dateOfInterest, 0);
	}

	public boolean isUpcoming() {
		return !CardUtils.isInPast(startTime, timeZone);
	}

	public Hashtable<String, Attendee> getAttendees() {
		return this.attendees;
	}

	public String getSelfPartStat() {
		return this.selfAttendee != null ? selfAttendee.status : null;
	}

	/**
	 * Codes: 1 for accepted or for no attendees at all, 2 for declined, 3 for tentative, 0 when
	 * attendees exist but the user is not among them or has another status, such as NEEDS-ACTION.
	 */
	public int getResponseCode() {
		// without attendees the response stays 1
		int response = 1;
		String partStat = getSelfPartStat();

		if (getAttendees() != null && getAttendees().size() != 0) {
			response = 0;
			if (!TextUtils.isEmpty(partStat)) {
				if (partStat.equals("ACCEPTED")) {
					response = 1;
				} else if (partStat.equals("TENTATIVE")) {
					response = 3;
				} else if (partStat.equals("DECLINED")) {
					response = 2;
				}
			}
		}

		return response;
	}

	/**
	 * 2 when the invite's METHOD is REQUEST (it asks for a reply), otherwise 0.
	 */
	public int getRequestType() {
		return "REQUEST".equals(method) ? 2 : 0;
	}

	/**
	 * Returns the summary as text.
	 */
	public String getSummaryText() {
		return getSummary2();
	}

	/**
	 * Returns the start time as text, or null when no start time is set.
	 */
	public String getStartTimeString() {
		if (startTime > 0) {
			// Formatted in the default time zone and locale, so it matches the compact form
			// parseDateTime reads only when no TZID or Z is involved.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			return format.format(new Date(startTime));
		}
		return null;
	}

	public void setPartId(String partId) {
		this.partId = partId;
	}

	public String getPartId() {
		return this.partId;
	}

	public void setIcsData(String icsData) {
		this.icsData = icsData;
	}

	public String getIcsData() {
		return this.icsData;
	}

	public void setAttendeeList(JSONArray attendeeList) {
		this.attendeeList = attendeeList;
	}

	public void loadAttendees(JSONArray attendeeList) {
		int rev = this.getRevision();
		// The revision is used as the account id, which is why this only works after setRevision.
		Account env = AppGlobals.getSession().getAccountManager().getAccountById(rev);

		// A COLOR of -1 from the JSON falls back to the parsed account color string.
		if (env != null && color == -1) {
			color = Color.parseColor(Utils.getAccountColor(env));
		}

		if (attendeeList != null) {
			int length = attendeeList.length();
			if (length > 0) {
				// Without an account the email is "", so only an attendee with an empty x-email
				// would become self.
				String email = env != null ? env.getEmail() : "";
				for (int i = 0; i < length; i++) {
					JSONObject o = attendeeList.optJSONObject(i);

					if (o != null) {
						String m = o.optString("x-email");
						Attendee attendee = new Attendee(m, o.optString("CN"),
								o.optString("PARTSTAT"));
						attendees.put(m, attendee);

						if (m.equalsIgnoreCase(email)) {
							selfAttendee = attendee;
						}
					}
				}
			}
		}
	}

	public void parseAlarms(JSONArray alarms) {
		if (alarms != null) {
			int len = alarms.length();

			if (len > 0) {
				for (int i = 0; i < len; i++) {
					JSONObject a = alarms.optJSONObject(i);
					if (a != null) {
						String action = a.optString("ACTION");

						// Alarms with an empty ACTION or an ACTION of EMAIL, in any case, are
						// skipped.
						if (!TextUtils.isEmpty(action) && !action.toUpperCase().equals("EMAIL")) {

							String trigger = null;

							JSONObject t = a.optJSONObject("TRIGGER");
							if (t != null) {
								trigger = t.optString("value");
							}

							if (!TextUtils.isEmpty(trigger)) {
								String id = a.optString("UID");
								String description = a.optString("DESCRIPTION");

								if (action.toUpperCase().equals("DISPLAY")) {
								} else if (action.toUpperCase().equals("AUDIO")) {
								} else {
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Produces a JSON array holding one entity named calendar, whose entityDetails holds VCALENDAR
	 * with a single VEVENT in the layout the constructor parses. The uid goes under EVENT_ID,
	 * which the constructor uses as the uid when UID is absent. Dates carry no TZID, so they read
	 * back in the default zone.
	 */
	public static String toCardJson(CalendarEvent event) {

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		JSONObject root = new JSONObject();
		JSONObject entity = new JSONObject();
		JSONObject calendar = new JSONObject();
		JSONObject vevent = new JSONObject();
		JSONArray events = new JSONArray();

		try {
			vevent.put("EVENT_ID", event.getUid());
			vevent.put("SUMMARY", event.getName());
			vevent.put("COLOR", event.getColor());
			if (event.getLocationName() != null) {
				JSONObject loc = new JSONObject();
				loc.put("x-address", event.getLocationName());
				vevent.put("location", loc);
			}
			vevent.put("isAllDay", event.isAllDay());

			// RRULE falls back to the recurrence id when the event has no rule.
			vevent.put("RRULE",
					TextUtils.isEmpty(event.getRrule()) ? event.getRecurrenceId() : event.getRrule());

			JSONObject start = new JSONObject();
			start.put("DATETIME", format.format(event.getStartDate()));
			vevent.put("DTSTART", start);

			JSONObject end = new JSONObject();
			end.put("DATETIME", format.format(event.getEndDate()));
			vevent.put("DTEND", end);
			vevent.put("STATUS", CalendarType.statusName(event.getStatus()));

			JSONArray vc = new JSONArray();
			vc.put(vevent);
			calendar.put("VEVENT", vc);

			root.put("VCALENDAR", calendar);
			root.put("type", "calendar");
			entity.put("entityName", "calendar");
			entity.put("entityDetails", root);

			events.put(entity);

		} catch (JSONException e) {
			// The entity is added to the array last, so on any failure the result is "[]".
			Logger2.error(TAG, "Exception creating event json ");
		}
		return events.toString();
	}
}
