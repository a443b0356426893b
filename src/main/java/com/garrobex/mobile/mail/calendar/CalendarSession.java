package com.garrobex.mobile.mail.calendar;

import android.content.Context;

/**
 * Only holds the context and calendar manager passed in; it has no methods.
 */
public class CalendarSession
{

    private Context context;
    private AltoCalendarManager cardStore;

    public CalendarSession(Context context, AltoCalendarManager cardStore)
    {
        this.context = context;
        this.cardStore = cardStore;
    }

}
