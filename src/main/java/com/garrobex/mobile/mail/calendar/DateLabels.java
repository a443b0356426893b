/*
 * Formats calendar days as localized labels and agenda headers, and tests whether two instants
 * fall on non-adjacent days. The three date formatters are built once, when the class loads, from
 * string resources and the app locale, and are shared by every call.
 */
package com.garrobex.mobile.mail.calendar;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateLabels
{

    private static SimpleDateFormat pastWeekFormat = new SimpleDateFormat(AppGlobals.appContext.getString(R.string.date_format_collapsed_message_in_past_seven_days), AppGlobals.getLocale());

    private static SimpleDateFormat agendaDateFormat = new SimpleDateFormat(AppGlobals.appContext.getString(R.string.date_format_agenda_section_date), AppGlobals.getLocale());
    private static SimpleDateFormat agendaDateYearFormat = new SimpleDateFormat(AppGlobals.appContext.getString(R.string.date_format_agenda_section_date_with_year), AppGlobals.getLocale());

    // Returns "Today", "Tomorrow" or the day formatted with the past-week format
    public static CharSequence formatDayLabel(Calendar dc)
    {
        if (DateTimeUtils.isToday(dc))
        {
            return AppGlobals.appContext.getString(R.string.settings_enable_dark_hours_today);
        }
        else if (DateTimeUtils.isTomorrow(dc))
        {
            return AppGlobals.appContext.getString(R.string.settings_enable_dark_hours_tomorrow);
        }
        else
        {
            // Any other day, past or future, goes through the past-week format.
            return pastWeekFormat.format(dc.getTimeInMillis());
        }
    }

    public static CharSequence formatDateHeader(Calendar dc)
    {
        long millis = dc.getTimeInMillis();
        // Dates in the current year leave the year out.
        SimpleDateFormat format = DateTimeUtils.isThisYear(millis) ? agendaDateFormat : agendaDateYearFormat;
        String str = format.format(millis);
        if (DateTimeUtils.isToday(dc) || DateTimeUtils.isTomorrow(dc))
        {
            // Today and tomorrow get the past-week form in bold HTML ahead of the date, so callers
            // must render the result as HTML.
            return "<b>" + pastWeekFormat.format(dc.getTimeInMillis()) + ",</b> " + str;
        }
        return str;
    }

    /**
     * Compares calendar days in the default time zone, not elapsed time. The earlier instant is
     * moved forward one day, and if it then shares a day with the later one, the two were on
     * neighbouring days. For example, Monday 23:00 and Tuesday 01:00 give false, while Monday and
     * Wednesday give true.
     */
    public static boolean isMoreThanOneDayApart(long millis1, long millis2)
    {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);

        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);

        if (DateTimeUtils.isSameDay(c1, c2))
        {
            return false;
        }

        if (c1.before(c2))
        {
            c1.add(Calendar.DAY_OF_MONTH, 1);
        }
        else
        {
            c2.add(Calendar.DAY_OF_MONTH, 1);
        }

        return !DateTimeUtils.isSameDay(c1, c2);
    }

}
