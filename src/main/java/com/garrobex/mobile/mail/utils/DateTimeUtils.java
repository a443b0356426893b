/*
 * Static helpers for calendar-day tests, day boundaries, time-zone conversions and formatting,
 * sharing class-level state among all callers. Each format getter builds a SimpleDateFormat lazily
 * and keeps it in a static field. It rebuilds the format when the app locale from AppGlobals
 * changes or, for the getters that take a pattern, when the pattern differs. Relative-day checks
 * such as isToday, isTomorrow and isBeyondDays take "now" from getNowCalendar, which honours
 * overrideMillis, so setOverrideMillis pins them to a fixed instant until clearOverrideMillis is
 * called. Zone conversions work by formatting an instant as wall-clock text in one zone and
 * parsing that text in another.
 */
package com.garrobex.mobile.mail.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class DateTimeUtils {

    /**
     * Holds only the last pattern built by getPatternFormat; asking for a different pattern
     * replaces it, so one pattern is cached at a time.
     */
    private static SimpleDateFormat patternFormat;
    private static SimpleDateFormat cardTimeFormat;
    private static SimpleDateFormat customFormat;
    private static SimpleDateFormat zoneNameFormat;

    private static SimpleDateFormat agendaFormat;
    private static SimpleDateFormat isoFormat;

    private static String cachedZoneId;
    /**
     * The locale each cached format was built with; the getters compare it with
     * AppGlobals.getLocale() on every call to decide whether to rebuild.
     */
    private static Locale patternLocale, cardTimeLocale, isoLocale, agendaLocale, zoneNameLocale, customLocale;
    /**
     * Per-ID memo for getCachedTimeZone, never evicted; the keys include empty IDs.
     */
    private static HashMap<String, TimeZone> timeZoneCache = new HashMap<>();

    /**
     * Returns the shared instance, so callers that alternate patterns keep replacing each other's
     * cached format. For example getPatternFormat("HH:mm") then getPatternFormat("yyyy") builds
     * two objects, while a second "yyyy" call under the same locale returns the same one.
     */
    public static SimpleDateFormat getPatternFormat(String pattern){

        Locale current = AppGlobals.getLocale();
        if(patternFormat == null || !patternFormat.toPattern().equals(pattern) || (patternLocale != null && !patternLocale.equals(current))){

            patternLocale = current;
            patternFormat = new SimpleDateFormat(pattern, patternLocale);
        }

        return patternFormat;

    };

    public static SimpleDateFormat getZoneNameFormat(){

        Locale current = AppGlobals.getLocale();
        if(zoneNameFormat == null || (zoneNameLocale != null && !zoneNameLocale.equals(current))){

            zoneNameLocale = current;
            zoneNameFormat = new SimpleDateFormat("z", zoneNameLocale);
        }

        return zoneNameFormat;

    };



    /**
     * Rebuilt on a pattern or app-locale change like getPatternFormat, but constructed without a
     * locale argument, so month and day names follow the JVM default locale rather than
     * customLocale.
     */
    public static SimpleDateFormat getCustomFormat(String pattern){

        Locale current = AppGlobals.getLocale();
        if(customFormat == null || !customFormat.toPattern().equals(pattern) || (customLocale != null && !customLocale.equals(current))){

            customLocale = current;
            customFormat = new SimpleDateFormat(pattern);
        }

        return customFormat;

    }


    /**
     * The pattern resource is chosen from the system 24-hour setting only when the format is
     * built. The cache key is the locale alone, so that setting is not read again until the locale
     * changes.
     */
    public static SimpleDateFormat getCardTimeFormat(){

        Locale current = AppGlobals.getLocale();

        if(cardTimeFormat == null || (cardTimeLocale != null && !cardTimeLocale.equals(current))){

            cardTimeLocale = current;
            String pattern = AppGlobals.getString2(is24HourFormat() ? R.string.time_format_card_24hr : R.string.time_format_card);
            cardTimeFormat = new SimpleDateFormat(pattern, cardTimeLocale);
        }

        return cardTimeFormat;

    };


    /**
     * The pattern has no zone designator, so formatting and parsing use the format's zone, which
     * is the JVM default at construction time.
     */
    public static SimpleDateFormat getIsoFormat(){

        Locale current = AppGlobals.getLocale();

        if(isoFormat == null || (isoLocale != null && !isoLocale.equals(current))){

            isoLocale = current;

            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", isoLocale);
        }

        return isoFormat;

    }



    /**
     * The pattern comes from the date_format_agenda string resource, read through
     * AppGlobals.getString2 each time the format is rebuilt.
     */
    public static SimpleDateFormat getAgendaFormat(){

        Locale current = AppGlobals.getLocale();

        if(agendaFormat == null || (agendaLocale != null && !agendaLocale.equals(current))){

            agendaLocale = current;

            String pattern = AppGlobals.getString2(R.string.date_format_agenda);
            agendaFormat = new SimpleDateFormat(pattern, agendaLocale);

        }

        return agendaFormat;

    }


    /**
     * Returns false whenever either value is zero or negative, so 0 never shares a day with
     * anything; otherwise both instants are compared as calendar days in the default zone.
     */
    public static boolean isSameDay(long millis1, long millis2){

        boolean sameDay = false;

        if(millis1 > 0 && millis2 > 0) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(millis1);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(millis2);

            sameDay = DateTimeUtils.isSameDay(cal1, cal2);

        }

        return sameDay;

    }

    /**
     * Reads the current year from the real clock before the calendar is overwritten with millis,
     * so overrideMillis does not apply here; only the YEAR field is compared.
     */
    public static boolean isThisYear(long millis){

        Calendar cal1 = Calendar.getInstance();

        int year = cal1.get(Calendar.YEAR);

        cal1.setTimeInMillis(millis);

        return year == cal1.get(Calendar.YEAR);
    }

    /**
     * Compares era, year and day-of-year, each read in its own calendar's zone, so two calendars
     * in different zones holding one instant can fall on different days. Null arguments throw
     * IllegalArgumentException.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {

        if ((cal1 == null) || (cal2 == null)) {
            throw new IllegalArgumentException("The date must not be null");
        }

        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2
                .get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isToday(long timeInMillis) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        return isToday(cal);
    }

    /**
     * Tomorrow is now plus one day-of-year; Calendar.add carries across month and year ends.
     */
    public static boolean isTomorrow(Calendar day) {

        Calendar tomorrow = getNowCalendar();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        return DateTimeUtils.isSameDay(tomorrow, day);
    }

    public static boolean isTomorrow(long timeInMillis) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        return isTomorrow(cal);
    }

    public static boolean isToday(Calendar day) {

        return isSameDay(getNowCalendar(), day);

    }

    public static boolean isYesterday(Calendar day) {

        Calendar yesterday = getNowCalendar();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return DateTimeUtils.isSameDay(yesterday, day);

    }

    /**
     * getNowCalendar supplies only the locale here; setTimeInMillis replaces any override time
     * with the given instant.
     */
    public static boolean isBeyondTomorrow(long timeInMillis) {

        Calendar sourceCal = getNowCalendar();
        sourceCal.setTimeInMillis(timeInMillis);
        return isBeyondTomorrow(sourceCal);
    }

    /**
     * The reference is 23:59:59 tomorrow with the current millisecond left in place, and the test
     * is strictly after it. With now at Monday 10:00, Wednesday 00:00 is beyond tomorrow and
     * Tuesday 22:00 is not.
     */
    public static boolean isBeyondTomorrow(Calendar day) {

		Calendar firstOfDayReferenceDate = getNowCalendar();
		firstOfDayReferenceDate.add(Calendar.DAY_OF_YEAR, 1 );
		firstOfDayReferenceDate.set(Calendar.HOUR_OF_DAY, 23);
		firstOfDayReferenceDate.set(Calendar.MINUTE, 59);
		firstOfDayReferenceDate.set(Calendar.SECOND, 59);

        return firstOfDayReferenceDate.before(day);

    }


    public static boolean isBeforeYesterday(long timeInMillis){

        Calendar sourceCal = getNowCalendar();
        sourceCal.setTimeInMillis(timeInMillis);
        return isBeforeYesterday(sourceCal);

    }


    public static boolean isBeforeYesterday(Calendar day) {

        return isBeforeDaysAgo(day, 1);

    }

    /**
     * The reference is 00:00:00.000 of the day inPastDays before today, and only strictly earlier
     * instants qualify. On a Wednesday with inPastDays 1, Monday 23:00 returns true and Tuesday
     * 00:00 returns false; a negative inPastDays moves the reference into the future.
     */
    public static boolean isBeforeDaysAgo(Calendar day, int inPastDays){

		Calendar firstOfDayReferenceDate = getNowCalendar();
		firstOfDayReferenceDate.add(Calendar.DAY_OF_YEAR, (inPastDays * -1));
		firstOfDayReferenceDate.set(Calendar.HOUR_OF_DAY, 0);
		firstOfDayReferenceDate.set(Calendar.MINUTE, 0);
		firstOfDayReferenceDate.set(Calendar.SECOND, 0);
		firstOfDayReferenceDate.set(Calendar.MILLISECOND, 0);

        return firstOfDayReferenceDate.after(day);

    }

    /**
     * Mirror of isBeforeDaysAgo: true only for instants after 23:59:59 of the day inFutureDays
     * ahead, so inFutureDays 0 means any time after the end of today.
     */
    public static boolean isBeyondDays(Calendar day, int inFutureDays){

		Calendar firstOfDayReferenceDate = getNowCalendar();
		firstOfDayReferenceDate.add(Calendar.DAY_OF_YEAR, inFutureDays);
		firstOfDayReferenceDate.set(Calendar.HOUR_OF_DAY, 23);
		firstOfDayReferenceDate.set(Calendar.MINUTE, 59);
		firstOfDayReferenceDate.set(Calendar.SECOND, 59);

        return firstOfDayReferenceDate.before(day);

    }


	/**
	 * Whole days between today and the given date, both taken at the end of their day.
	 * The given calendar is modified.
	 */
	public static int daysFromToday(Calendar incomingDate) {

        // Both sides are pinned to 23:59:59 but keep their own milliseconds; the rounding below
        // absorbs that gap as well as DST hour shifts.
        Calendar firstOfDayReferenceDate = getNowCalendar();
        firstOfDayReferenceDate.set(Calendar.HOUR_OF_DAY, 23);
        firstOfDayReferenceDate.set(Calendar.MINUTE, 59);
        firstOfDayReferenceDate.set(Calendar.SECOND, 59);

        incomingDate.set(Calendar.HOUR_OF_DAY, 23);
        incomingDate.set(Calendar.MINUTE, 59);
        incomingDate.set(Calendar.SECOND, 59);

        // A span crossing a DST change is off by an hour, e.g. 71 hours over three days gives
        // 2.958, which rounds to 3. Dates in the past give negative values.
        double difference =  (incomingDate.getTimeInMillis() - firstOfDayReferenceDate.getTimeInMillis()) / (1000 * 60 * 60 * 24d);

        return (int) Math.round(difference);
    }

    /**
     * Only hour and minute are checked, so 00:00:45 also counts. The calendar uses the default
     * zone and borrows only the locale from getNowCalendar.
     */
    public static boolean isMidnight(long timeMillis) {

        Calendar referenceTime = DateTimeUtils.getNowCalendar();
        referenceTime.setTimeInMillis(timeMillis);

        return referenceTime.get(Calendar.HOUR_OF_DAY) == 0 && referenceTime.get(Calendar.MINUTE) == 0;
    }

    /**
     * An empty or null zoneId falls back to the default zone; an unrecognised ID makes
     * TimeZone.getTimeZone return GMT.
     */
    public static boolean isMidnightInZone(long timeMillis, String zoneId) {

        Calendar start;

        if(!TextUtils.isEmpty(zoneId)) {
            TimeZone tz = TimeZone.getTimeZone(zoneId);
            start = Calendar.getInstance(tz);
        }
        else
            start =  Calendar.getInstance();

        start.setTimeInMillis(timeMillis);
        return start.get(Calendar.HOUR_OF_DAY) == 0 && start.get(Calendar.MINUTE) == 0;
    }

    public final static long addHours(long timeMillis, int hours){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        cal.add(Calendar.HOUR_OF_DAY, hours);

        return cal.getTimeInMillis();

    }

	/**
	 * Reads the system 24-hour preference through the application context held by AppGlobals.
	 */
	static public boolean is24HourFormat(){
		return android.text.format.DateFormat.is24HourFormat(AppGlobals.appContext);
	}

    static public void clearCachedZoneId(){
	    cachedZoneId = null;
    }

    /**
     * Lookups are memoised per ID for the life of the process. An unknown ID is stored as GMT, and
     * an empty ID is stored as the default zone at its first lookup, so later changes to the
     * default zone are not seen for that key.
     */
    static public TimeZone getCachedTimeZone(String zoneId){

        TimeZone tz;

	    if(timeZoneCache.containsKey(zoneId))
            tz = timeZoneCache.get(zoneId);

        else {
            tz = TimeZone.getTimeZone(zoneId);

            if (TextUtils.isEmpty(zoneId))
                tz = TimeZone.getDefault();

            timeZoneCache.put(zoneId, tz);
        }

        return tz;

    }

    /**
     * Truncates the instant to midnight in the zone, then adds one calendar day, so the result is
     * the next local midnight even on a 23- or 25-hour day; e.g. 15:30 local returns 00:00 local
     * of the following day.
     */
    static public long startOfNextDayInZone(long epochMillis, String zoneId){

	    Calendar next;

        if(!TextUtils.isEmpty(zoneId)) {
            next = Calendar.getInstance(getCachedTimeZone(zoneId));
        }

        else
            next = Calendar.getInstance();


        next.setTimeInMillis(epochMillis);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.DAY_OF_YEAR, 1);

        return next.getTimeInMillis();
    }

    /**
     * Returns the instant whose wall-clock time in the default zone equals the wall-clock time of
     * zoneMillis in zoneId. With zone UTC and the device at UTC+2, 12:00 UTC becomes the text
     * 12:00, which parses as 12:00 local, i.e. 10:00 UTC, two hours earlier. An empty zoneId or a
     * parse failure returns the input unchanged.
     */
    static public long zoneToLocalMillis(long zoneMillis, String zoneId){

        long converted = zoneMillis;

        if(!TextUtils.isEmpty(zoneId)){

            Date base = new Date(zoneMillis);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone(zoneId));
            String formatted = sdf.format(base);

            try {
                // dateTimeFormat parses in the default zone and is a single static instance shared
                // with localToZoneMillis.
                converted = dateTimeFormat.parse(formatted).getTime();
            } catch (ParseException ex) {}
        }

        return converted;
    }

    /**
     * Inverse of zoneToLocalMillis: formats in the default zone and parses in destZoneId. With the
     * device at UTC+2 and destination UTC, 10:00 UTC reads as 12:00 locally and parses as 12:00
     * UTC, two hours later.
     */
    static public long localToZoneMillis(long localMillis, String destZoneId){

        long converted = localMillis;

        if(!TextUtils.isEmpty(destZoneId)){

            Date base = new Date(localMillis);
            SimpleDateFormat destSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            destSdf.setTimeZone(TimeZone.getTimeZone(destZoneId));
            String formatted = dateTimeFormat.format(base);

            try {
                converted = destSdf.parse(formatted).getTime();
            } catch (ParseException ex) {}
        }

        return converted;
    }



    /**
     * Reads the instant's UTC wall clock and reinterprets it in destZoneId, so the default zone
     * plays no part. For a destination at UTC+2, 12:00 UTC parses as 12:00 there, which is 10:00
     * UTC, two hours earlier.
     */
    static public long utcToZoneMillis(long utcMillis, String destZoneId){

        long converted = utcMillis;

        if(!TextUtils.isEmpty(destZoneId)){
            Date base = new Date(utcMillis);
            SimpleDateFormat destSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            destSdf.setTimeZone(TimeZone.getTimeZone(destZoneId));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formatted = sdf.format(base);

            try {
                converted = destSdf.parse(formatted).getTime();
            } catch (ParseException ex) {}
        }

        return converted;
    }

    /**
     * Adds the raw-offset difference and the DST-savings difference without regard to the date. A
     * zone at +1 hour with 1 hour of DST savings against UTC therefore yields 7,200,000 ms all
     * year; unknown IDs count as GMT.
     */
    static public long zoneOffsetDifference(String zone1Id, String zone2Id){

        TimeZone destZone = TimeZone.getTimeZone(zone1Id);
        TimeZone defaultZone = TimeZone.getTimeZone(zone2Id);

        long defaultOffset = destZone.getRawOffset() - defaultZone.getRawOffset();
        long defaultDstOffset = destZone.getDSTSavings() - defaultZone.getDSTSavings();
        return defaultOffset + defaultDstOffset;
    }


    /**
     * Returns null for zero or negative millis. Otherwise it returns a yyyyMMdd'T'HHmmss string in
     * the default zone with no zone suffix, the shape startOfDayInZone parses back.
     */
    static public String formatIcsTimestamp(long millis) {

        String stamp = null;

        if(millis > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            Date date = new Date(millis);
            stamp = sdf.format(date);
        }

        return stamp;

    }

    /**
     * Returns default-zone midnight of the calendar date the instant falls on in destZoneId. With
     * the default zone at UTC and a destination at UTC+9, 20:00 UTC shifts to 05:00 the next day,
     * so the result is 00:00 UTC of that next day.
     */
    static public long startOfDayInZone(long millis, String destZoneId){

        // shift the time by the offset between the zone and the default zone
        long offsetTime = millis + TimeZone.getTimeZone(destZoneId).getOffset(millis) - TimeZone.getDefault().getOffset(millis);

        // format the Date in the local (default) time zone
        String formatted = DateTimeUtils.formatIcsTimestamp(offsetTime);

        // get a format object
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        // parse back as local midnight of that date
        try {
            // parse(String) reads only the leading yyyyMMdd and ignores the trailing 'T' and time
            // digits.
            Date date = sdf.parse(formatted);
            offsetTime = date.getTime();

        } catch (ParseException e) {
        }

        // If parsing fails, the shifted time is returned rather than a midnight.
        return offsetTime;

    }


	/**
	 * Zero or negative input, or two instants on the same day, give 0. Otherwise the count runs
	 * from the start of the first day to the end of today or to the start of the day after
	 * millis2, truncated to whole days. Monday to a non-today Wednesday spans Monday 00:00 to
	 * Thursday 00:00, giving 3; if Wednesday is today, the end is 23:59:59 and the result is 2.
	 */
	static public long daysBetween(long millis1, long millis2) {

		long daysBetween = 0;


        if(millis1 > 0 && millis2 > 0 && !DateTimeUtils.isSameDay(millis1, millis2)) {

            long startMillis = DateTimeUtils.startOfDay(millis1);

            long endMillis;

			if(DateTimeUtils.isToday(millis2))
				endMillis = DateTimeUtils.endOfDay(millis2);
			else
				endMillis = DateTimeUtils.startOfDay(millis2) + DateUtils.DAY_IN_MILLIS;

			// toDays truncates toward zero, so a millis2 before millis1 gives a negative count,
			// e.g. Wednesday to a non-today Monday runs from Wednesday 00:00 to Tuesday 00:00,
			// giving -1.
			daysBetween = TimeUnit.MILLISECONDS.toDays(endMillis - startMillis);
		}

		return daysBetween;

	}

	/**
	 * Adds the default zone's offset at timeMillis, or subtracts it when subtract is true, then
	 * round-trips the sum through an android.text.format.Time in the default zone. At UTC+2 the
	 * result is two hours later, or two hours earlier with subtract.
	 */
	static public long shiftByZoneOffset(long timeMillis, boolean subtract){

		Time result = new Time();

        TimeZone tz = TimeZone.getDefault();

		long offset = tz.getOffset(timeMillis);

		if(subtract)
		    offset = -offset;

        long sum = timeMillis + offset;

        result.set(sum);

		return result.toMillis(true);

	}

    /**
     * Midnight, 00:00:00.000, of the instant's day in the default zone.
     */
    static public long startOfDay(long referenceMillis){

        Calendar startOfDayCal = Calendar.getInstance();
        startOfDayCal.setTimeInMillis(referenceMillis);

        startOfDayCal.set(Calendar.HOUR_OF_DAY, 0);
        startOfDayCal.set(Calendar.MINUTE, 0);
        startOfDayCal.set(Calendar.SECOND, 0);
        startOfDayCal.set(Calendar.MILLISECOND, 0);

        return startOfDayCal.getTimeInMillis();

    }

	/**
	 * Ends at 23:59:59.000 rather than .999, so endOfDay minus startOfDay is 86,399,000 ms, just
	 * under one day.
	 */
	static public long endOfDay(long referenceMillis){

		Calendar endOfDayCal = Calendar.getInstance();
        endOfDayCal.setTimeInMillis(referenceMillis);

		endOfDayCal.set(Calendar.HOUR_OF_DAY, 23);
		endOfDayCal.set(Calendar.MINUTE, 59);
		endOfDayCal.set(Calendar.SECOND, 59);
		endOfDayCal.set(Calendar.MILLISECOND, 0);

		return endOfDayCal.getTimeInMillis();

	}


    /**
     * When greater than zero, used as the current time instead of the clock.
     */
    private static long overrideMillis;

    /**
     * Any value of zero or below disables the override just as clearOverrideMillis does, because
     * readers test overrideMillis > 0.
     */
    public static void setOverrideMillis(long overrideMillis_){
        overrideMillis = overrideMillis_;
    }

    public static void clearOverrideMillis(){
        overrideMillis = 0;
    }

    /**
     * Returns a new calendar on each call, so callers may add to and set its fields freely. Its
     * zone is the default one; the app locale only sets week rules such as the first day of the
     * week.
     */
    public static Calendar getNowCalendar(){

        Calendar cal = Calendar.getInstance(AppGlobals.getLocale());

        if(overrideMillis > 0)
            cal.setTimeInMillis(overrideMillis);

        return cal;

    }

	/**
	 * The same source of "now" as getNowCalendar, as epoch millis.
	 */
	public static long currentMillis(){
        return overrideMillis > 0 ? overrideMillis : System.currentTimeMillis();
    }

    /**
     * Adding to DAY_OF_YEAR keeps the time of day and carries across month and year ends.
     */
    public static long addDays(long millis, int days) {
        Locale locale = AppGlobals.getLocale();
        Calendar cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(millis);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTimeInMillis();
    }

    /**
     * Read by zoneToLocalMillis and localToZoneMillis as the default-zone side of their
     * conversions. Static initialisation runs before any static method, so its position after
     * those methods does not matter.
     */
    private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Builds new formats on each call in the JVM default locale and zone, always using a 24-hour
     * HH:mm time regardless of the system setting.
     */
    public static String formatDateAndTime(long millis){

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        return dateFormat.format(millis) + " " + timeFormat.format(millis);

    }

    public static String formatCardTime(long epochMillis){

        return getCardTimeFormat().format(epochMillis);

    }


    /**
     * Inputs up to 24 are read as whole hours and larger ones as minutes since midnight: 9 gives
     * {9, 0}, 90 gives {1, 30} and 25 gives {0, 25}. Negative input falls into the hours branch.
     */
    public static int[] splitMinutesOfDay(int scrubbedMinutesOfDay){

        int hoursOfDay = 0;
        int minutesOfDay = 0;

        if (scrubbedMinutesOfDay <= 24) {
            hoursOfDay = scrubbedMinutesOfDay;
        }
        else {
            hoursOfDay = scrubbedMinutesOfDay / 60;
            minutesOfDay = scrubbedMinutesOfDay % 60;
        }

        int[] parts = {hoursOfDay, minutesOfDay};

        return parts;

    }


    /**
     * Applies the split to today's date in a lenient calendar and formats it with the card format.
     * So 90 shows as 1:30 in the user's hour style, and 24 rolls over to 00:00.
     */
    public static String formatMinutesOfDay(int scrubbedMinutesOfDay) {

        Calendar next = Calendar.getInstance();

        int[] parts = splitMinutesOfDay(scrubbedMinutesOfDay);

        int hoursOfDay = parts[0];
        int minutesOfDay = parts[1];

        next.set(Calendar.HOUR_OF_DAY, hoursOfDay);
        next.set(Calendar.MINUTE, minutesOfDay);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        Date nextDate = new Date(next.getTimeInMillis());
        return getCardTimeFormat().format(nextDate);

    }

    /**
     * Returns default-zone midnight of the instant's UTC date: the instant is formatted in UTC,
     * then its leading yyyyMMdd is parsed with a default-zone format. At UTC-5, 02:00 UTC is still
     * the previous evening locally, but the result is local midnight of the UTC date; a parse
     * failure returns the input.
     */
    static public long startOfDayUtc(long epochMillis){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

        TimeZone utcTz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(utcTz);

        Date utcRefTime = new Date(epochMillis);

        String formatted = sdf.format(utcRefTime);

        sdf = new SimpleDateFormat("yyyyMMdd");

        long offsetTime = epochMillis;

        try {
            Date date = sdf.parse(formatted);
            offsetTime = date.getTime();

        } catch (ParseException e) {
        }


        return offsetTime;
    }

}
