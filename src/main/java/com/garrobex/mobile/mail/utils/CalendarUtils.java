package com.garrobex.mobile.mail.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.avatar.TileColorPicker;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAlarm;

/**
 * Calendar texts and colours.
 */
public class CalendarUtils {

    /** Minutes before the event of the rows of calendar_settings_events_times (row 0 is "None"). */
    private static final int[] REMINDER_MINUTES = {-1, 0, 5, 10, 15, 30, 60, 120, 1440, 1440 * 2, 1440 * 7};

    /** The letter-tile colour for a key (a calendar id); the same key always gets the same colour. */
    public static int colorFor(String key) {
        return new TileColorPicker.ResourceTileColorPicker(AppGlobals.appContext.getResources()).colorFor(key);
    }

    /**
     * How long until an event starts: "Happening now" at 0 minutes or less, else "In 25 minutes",
     * "In 1 hour 30 minutes", "In 2 hours".
     */
    public static String formatMinutesBefore(long minutes) {
        Resources res = AppGlobals.appContext.getResources();
        if (minutes <= 0)
            return res.getString(R.string.event_card_status_during_event);
        if (minutes < 60)
            return res.getString(R.string.snooze_in_minutes, (int) minutes);
        int hours = (int) (minutes / 60);
        int rest = (int) (minutes % 60);
        if (rest == 0)
            return res.getString(hours == 1 ? R.string.snooze_in_hour : R.string.snooze_in_hours, hours);
        return res.getString(hours == 1 ? R.string.snooze_in_hour_minutes : R.string.snooze_in_hours_minutes, hours, rest);
    }

    /**
     * The reminder row label of an alarm, such as "15 minutes before"; null when its trigger is
     * not a "-PT" lead (the form the app writes) or the lead matches no row.
     */
    public static String formatAlarmTrigger(Context context, CalendarEventAlarm alarm) {
        if (alarm == null || TextUtils.isEmpty(alarm.getTriggerValue()) || !alarm.getTriggerValue().startsWith("-PT"))
            return null;
        int minutes = alarm.getMinutesBefore();
        String[] labels = context.getResources().getStringArray(R.array.calendar_settings_events_times);
        for (int i = 1; i < REMINDER_MINUTES.length && i < labels.length; i++) {
            if (REMINDER_MINUTES[i] == minutes)
                return labels[i];
        }
        return null;
    }
}
