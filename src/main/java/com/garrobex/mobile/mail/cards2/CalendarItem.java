/*
 * Abstract base for calendar-style cards: it holds the shared event fields (summary, location,
 * organizer, recurrence, status, raw JSON) and supplies default alarm, geofence, schedule and
 * status behaviour that subclasses may override. computeAlarm feeds the overridable defaultAlarm
 * into CardUtils.resolveAlarmPeriod, and update stores getCardStatus for the current time. The
 * static helpers turn date strings into Calendars, trying several formats in turn and returning
 * null when none fit.
 */
package com.garrobex.mobile.mail.cards2;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.mobile.mail.alarms.CardAlarmInfo;
import com.garrobex.mobile.mail.cards.Recurrence;
import com.garrobex.mobile.mail.geofences.GeoFenceRegion;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class CalendarItem {
	
	/**
	 * One formatter shared by every caller. It is only used inside static synchronized methods,
	 * which lock on the class, because each parse leaves its result in the formatter's own
	 * Calendar.
	 */
	protected static final SimpleDateFormat icalDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	
	protected int sequence;
	protected int minutes;
	
	protected boolean allDay;
	protected boolean cancelled;

	protected String summary;
	protected String location;
	protected String organizer;
	protected String description;

	protected String uid;
	protected int revision = -1;
	protected int priority;

	protected Recurrence recurrence;	

	protected String title;
	protected int status;
	/**
	 * The JSON array the card was built from, as a string.
	 */
	protected String rawData;
	protected int attachmentId;
	
	public CalendarItem(int s, int m) {
		sequence = s;
		minutes = m;
	}
	
	public int getSequence() {
		return sequence;
	}

	public int getMinutes() {
		return minutes;
	}
	
	public boolean isAllDay() {
		return allDay;
	}
	
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}	
	
	protected abstract boolean isValid();
	
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}


	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public Recurrence getRecurrence() {
		return recurrence;
	}
	
	public void setRevision(int revision) {
		this.revision = revision;
	}
	
	public int getRevision() {
		return revision;
	}
	
	public void setRecurrence(Recurrence recurrence)
	{
		this.recurrence = recurrence;
	}
		
	public String getKind() {
		return "";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The base ignores the time and returns the stored status.
	 */
	public int getCardStatus(long time) {
		return getStatus();
	}

	public String getRawData() {
		return rawData;
	}

	public void setRawData(String rawData) {
		this.rawData = rawData;
	}

	public void setAttachmentId(int attachmentId) {
		this.attachmentId = attachmentId;
	}
	
	/**
	 * Empty by default, so the reminder setting is ignored unless a subclass overrides this
	 * method.
	 */
	public void setLink(ReminderSetting reminderInfo) {};

	/**
	 * Refreshes the stored status for the current time before the item is drawn again.
	 */
	public void update() {
		setStatus(getCardStatus(DateTimeUtils.currentMillis()));
	}
	
	
	/**
	 * Returns an alarm with zero values by default; computeAlarm starts from whatever this
	 * returns.
	 */
	public CardAlarmInfo defaultAlarm() {
		return new CardAlarmInfo(0L, 0L, 0);
	}
	
	/**
	 * Because defaultAlarm is called here, overriding it changes the starting point of every
	 * computed alarm.
	 */
	public CardAlarmInfo computeAlarm(int aid, int gid) {
		return CardUtils.resolveAlarmPeriod(defaultAlarm(), this, aid, gid, sequence);
	}
	
	public CardAlarmInfo createAlarm(int acType) {
		return new CardAlarmInfo(0L, 0L, 0);
	}
	
	public CardNotification getGeoTrigger(int ttl, Context context) {
		return null;	
	}

	public TimeRange createSchedule(long now) {
		return new TimeRange(now, 0L);
	}
	
	public GeoFenceRegion getGeofence(int ttl, int minutes, String provider) {
		// no geofence by default
		return null;	
	}
	
	public int getVersion() {
		return 0;
	}
	
	/**
	 * The expiration date is ignored here, and the stored uid is returned.
	 */
	public String getUid(long expirationDate) {
		return uid;
	}
	
	public void setAllDay(boolean value) {
		allDay = value;
	}
	
	/**
	 * Strings longer than 19 characters, the length of a seconds-precision timestamp without a
	 * zone, are parsed with milliseconds and a zone; shorter ones use the ISO format from
	 * DateTimeUtils. Null or empty input returns null.
	 */
	public static Calendar parseDate(String webCardDateString) {
		if (TextUtils.isEmpty(webCardDateString))
			return null;
		
		SimpleDateFormat acFmt = (webCardDateString.length() > 19) ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz")
				: DateTimeUtils.getIsoFormat();
		
		// In long strings every space becomes '+', so a zone offset written as ' 0200' after the
		// milliseconds parses as '+0200'.
		if (webCardDateString.length() > 19 && webCardDateString.contains(" "))
			webCardDateString = webCardDateString.replace(' ', '+');
		
		return parseWithFormat(acFmt, webCardDateString);
	}

	/**
	 * Tries the given format first. If that fails, long strings retry with a literal 'Z' in place
	 * of a zone and short strings retry the ISO format; then the shared yyyyMMdd'T'HHmmss format
	 * is tried before giving up with null. The result is read from the formatter's Calendar, which
	 * is why access is synchronized.
	 */
	static synchronized Calendar parseWithFormat(SimpleDateFormat acFmt, String dateString) {
		Calendar cardDate;
		
		try {
			acFmt.parse(dateString);
			cardDate = acFmt.getCalendar();
		}
		catch (ParseException options) {
			acFmt = (dateString.length() > 19) ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
				: DateTimeUtils.getIsoFormat();
			try {
				acFmt.parse(dateString);
				cardDate = acFmt.getCalendar();
				// A fallback succeeded, so the earlier failure is only logged, not rethrown.
				options.printStackTrace();
				Utils.logException(options);
			}
			catch (ParseException parseError) {
				try {
					icalDateFormat.parse(dateString);
					cardDate = icalDateFormat.getCalendar();
					parseError.printStackTrace();
					Utils.logException(parseError);
				}
				catch (ParseException pex) {
					cardDate = null;
					parseError.printStackTrace();
					Utils.logException(parseError);
				}
			}
		}
		
		return cardDate;
	}
	
    /**
     * Takes the text from the last '-' or '+' only when that sign lies within the final seven
     * characters, and builds a GMT zone from it. For a 28-character string ending in '.000+0200',
     * the last '-' sits in the date part and is too far back, while '+' at index 23 passes (23 + 8
     * > 28), giving GMT+0200. Empty input, or a string of seven or more characters with no sign in
     * that tail, yields the device default zone.
     */
    public static TimeZone parseTimeZone(String webCardDateString) {
        if (!TextUtils.isEmpty(webCardDateString))
        {
            String offsetPart = null;
            
            if ((webCardDateString.lastIndexOf('-') + 8) > webCardDateString.length())
                offsetPart = webCardDateString.substring(webCardDateString.lastIndexOf('-'));
            else if ((webCardDateString.lastIndexOf('+') + 8) > webCardDateString.length())
                offsetPart = webCardDateString.substring(webCardDateString.lastIndexOf('+'));
            
            
            return TextUtils.isEmpty(offsetPart) ? TimeZone.getDefault() : DateTimeUtils.getCachedTimeZone("GMT" + offsetPart);
        }
        
        return TimeZone.getDefault();
    }
	
	/**
	 * Parses with the ISO format and falls back to the shared yyyyMMdd'T'HHmmss format whether the
	 * ISO parse throws ParseException or NumberFormatException. Returns null for empty input or
	 * when both formats fail, logging the offending string.
	 */
	public static synchronized Calendar parseCardDate(String cardDateString) {
		Calendar cardDate = null;
		
		if (!TextUtils.isEmpty(cardDateString))
		{
			SimpleDateFormat acFmt = DateTimeUtils.getIsoFormat();
			try {
				acFmt.parse(cardDateString);
				cardDate = acFmt.getCalendar();
			}
			catch (NumberFormatException nex) {
				try {
					icalDateFormat.parse(cardDateString);
					cardDate = icalDateFormat.getCalendar();
				}
				catch (Throwable pex) {
					cardDate = null;
					pex.printStackTrace();
					Utils.logErrorMessage("cardDateString:" + cardDateString + ", " + pex.toString());
				}
			}
			catch(java.text.ParseException parseError) {
				try {
					icalDateFormat.parse(cardDateString);
					cardDate = icalDateFormat.getCalendar();
				}
				catch (Throwable pex) {
					cardDate = null;
					pex.printStackTrace();
					Utils.logErrorMessage("cardDateString:" + cardDateString + ", " + pex.toString());					
				}
			}
		}
		
		return cardDate;
	}

}
