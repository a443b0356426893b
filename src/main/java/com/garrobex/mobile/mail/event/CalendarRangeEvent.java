package com.garrobex.mobile.mail.event;

/**
 * Events of one calendar (its id, as the folder of the request) were loaded for start..end.
 */
public class CalendarRangeEvent extends TimeRangeEvent
{
    String calendarId;

    public CalendarRangeEvent(String calendarId, long start, long end)
    {
        super(true, start, end);
        this.calendarId = calendarId;
    }

    public String getCalendarId()
    {
        return calendarId;
    }
}
