/*
 * Holds a context and a calendar manager given at construction and defines no behaviour of its
 * own.
 */
package com.garrobex.mobile.mail.calendar;

import android.content.Context;

public class CalendarSession
{

    private Context context;
    private AltoCalendarManager calendarManager;

    public CalendarSession(Context context, AltoCalendarManager calendarManager)
    {
        this.context = context;
        this.calendarManager = calendarManager;
    }

}
