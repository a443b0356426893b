package com.garrobex.mobile.mail.calendar.recurrencepicker;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the RRULE text of a repeating event, such as "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,FR"
 * or "FREQ=MONTHLY;INTERVAL=1;BYDAY=2TU;COUNT=5". Keys it does not know are dropped.
 */
public class RruleBuilder {

    public static final String DAILY = "DAILY";
    public static final String WEEKLY = "WEEKLY";
    public static final String MONTHLY = "MONTHLY";
    public static final String YEARLY = "YEARLY";

    /** Day codes, indexed by Calendar.SUNDAY - 1 ... Calendar.SATURDAY - 1. */
    static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    String freq = WEEKLY;
    int interval = 1;
    /** Weekdays of a weekly rule. */
    boolean[] days = new boolean[7];
    /** For a monthly rule on "the n-th weekday": n (negative counts from the end) and the weekday index; 0 when unused. */
    int weekOfMonth;
    int weekOfMonthDay;
    /** COUNT, or 0 when the rule has none. */
    int count;
    /** UNTIL as written (yyyyMMdd'T'HHmmss'Z'), or null. */
    String until;

    public RruleBuilder parse(String rrule) {
        freq = WEEKLY;
        interval = 1;
        days = new boolean[7];
        weekOfMonth = 0;
        weekOfMonthDay = 0;
        count = 0;
        until = null;
        if (TextUtils.isEmpty(rrule))
            return this;

        String text = rrule.startsWith("RRULE:") ? rrule.substring(6) : rrule;
        for (String part : text.split(";")) {
            String[] keyValue = part.split("=");
            if (keyValue.length != 2)
                continue;
            String value = keyValue[1].trim();
            try {
                switch (keyValue[0].trim().toUpperCase(Locale.US)) {
                    case "FREQ":
                        freq = value.toUpperCase(Locale.US);
                        break;
                    case "INTERVAL":
                        interval = Math.max(1, Integer.parseInt(value));
                        break;
                    case "COUNT":
                        count = Integer.parseInt(value);
                        break;
                    case "UNTIL":
                        until = value;
                        break;
                    case "BYDAY":
                        for (String day : value.split(",")) {
                            String code = day.length() >= 2 ? day.substring(day.length() - 2).toUpperCase(Locale.US) : day;
                            int index = indexOf(code);
                            if (index < 0)
                                continue;
                            if (day.length() > 2) {
                                weekOfMonth = Integer.parseInt(day.substring(0, day.length() - 2).replace("+", ""));
                                weekOfMonthDay = index;
                            } else {
                                days[index] = true;
                            }
                        }
                        break;
                }
            } catch (NumberFormatException e) {
                // a malformed number keeps that field's default
            }
        }
        return this;
    }

    private static int indexOf(String code) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i].equals(code))
                return i;
        }
        return -1;
    }

    public String build() {
        StringBuilder sb = new StringBuilder();
        sb.append("FREQ=").append(freq).append(";INTERVAL=").append(interval);
        if (WEEKLY.equals(freq)) {
            ArrayList<String> codes = new ArrayList<>();
            for (int i = 0; i < days.length; i++) {
                if (days[i])
                    codes.add(DAYS[i]);
            }
            if (!codes.isEmpty())
                sb.append(";BYDAY=").append(TextUtils.join(",", codes));
        } else if (MONTHLY.equals(freq) && weekOfMonth != 0) {
            sb.append(";BYDAY=").append(weekOfMonth).append(DAYS[weekOfMonthDay]);
        }
        if (count > 0)
            sb.append(";COUNT=").append(count);
        else if (!TextUtils.isEmpty(until))
            sb.append(";UNTIL=").append(until);
        return sb.toString();
    }

    /** Sets the monthly "n-th weekday" from a date, e.g. the second Tuesday. */
    public void setWeekOfMonthFrom(Calendar date) {
        weekOfMonth = (date.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
        weekOfMonthDay = date.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** Sets UNTIL to the end of the given day, in UTC. */
    public void setUntil(long dayMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayMillis);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        until = format.format(c.getTime());
        count = 0;
    }

    /** UNTIL as milliseconds, or 0 when there is none or it can't be read. */
    public long getUntilMillis() {
        if (TextUtils.isEmpty(until))
            return 0;
        SimpleDateFormat format = new SimpleDateFormat(until.endsWith("Z") ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(until).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }
}
