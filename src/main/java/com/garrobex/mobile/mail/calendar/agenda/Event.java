/*
 * A mutable record of one agenda entry with public fields, filled by the constructor with selected
 * starting false. Its equals decides duplicates for Day.addEvent and insertEvent through
 * List.contains. DayList sets selected on the upcoming event.
 */
package com.garrobex.mobile.mail.calendar.agenda;

import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.DateTimeUtils;

public class Event {

    public int ownerId;
    public String title;
    public String location;
    public boolean allDay;
    public long startMillis;
    public long endMillis;
    public String notes;
    public int colorIndex;
    public int calendarId;
    public boolean selected;
    public int eventId;
    public String type;
    public String label;
    public int priority;
    public boolean reminder;

    public Event(int ownerId, String title, long startMillis, long endMillis,
            String location, boolean allDay, String notes, int colorIndex,
            int calendarId, int eventId, String type, String label,
            int priority, boolean reminder) {
        this.ownerId = ownerId;
        this.title = title;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.allDay = allDay;
        this.location = location;
        this.notes = notes;
        this.colorIndex = colorIndex;
        this.calendarId = calendarId;
        this.eventId = eventId;
        this.type = type;
        this.label = label;
        this.priority = priority;
        this.reminder = reminder;
        this.selected = false;

    }

    /**
     * A null argument throws NullPointerException and a non-Event one throws ClassCastException. A
     * null or empty title on either side gives false, even for the same object. Otherwise it needs
     * the same day, title ignoring case, and eventId. calendarId is compared only when both are
     * non-zero, so 0 against 7 skips that test.
     */
    @Override
    public boolean equals(Object obj) {
        Event me = this;

        if (obj == null) {
            throw new NullPointerException("Object is null" + obj);
        }
        Event other = ((Event) obj);
        if (TextUtils.isEmpty(this.title) || TextUtils.isEmpty(other.title)) {
            return false;
        }
        // Must be on the same day
        boolean result = DateTimeUtils.isSameDay(other.startMillis, me.startMillis);
        // If hold values, both events must be into the same calendar
        if ((this.calendarId != 0) && (((Event) obj).calendarId != 0)) {
            result = result
                    && (this.calendarId == ((Event) obj).calendarId);
        }
        // Must have same title and same event id
        result = result && this.title.equalsIgnoreCase(other.title)
                && other.eventId == this.eventId;
        return result;
    }
}
