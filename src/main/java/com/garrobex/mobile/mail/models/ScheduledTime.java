/*
 * Holds a schedule's settings as public fields and derives timeInMillis from its date fields plus
 * an hour and minute.
 */
package com.garrobex.mobile.mail.models;

import java.util.Calendar;

public class ScheduledTime
{
    public boolean enabled;
    public int repeatMode;
    public int repeatInterval;
    public String description;
    public String label;
    public int year;
    public int month;
    public int dayOfMonth;
    public long timeInMillis;
    public long updatedAt;

    /**
     * Uses the default time zone and a 24-hour hour, with month zero-based as Calendar expects;
     * year, month and dayOfMonth must be set first. Seconds and milliseconds are zeroed, so the
     * result falls on a whole minute.
     */
    public void setHourMinute(int hour, int minute)
    {
        Calendar time = Calendar.getInstance();
        time.set(year, month, dayOfMonth, hour, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        timeInMillis = time.getTimeInMillis();
    }

    public long getTimeInMillis()
    {
        return timeInMillis;
    }
}
