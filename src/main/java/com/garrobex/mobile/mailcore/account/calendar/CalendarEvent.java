package com.garrobex.mobile.mailcore.account.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first VEVENT of an ICS (iCalendar) text, as IcsParser reads it. Text values are unescaped;
 * DTSTAMP, CREATED and LAST-MODIFIED stay as written (for example "20240105T101500Z").
 */
public class CalendarEvent {

    /**
     * One ATTENDEE line: its address (without "mailto:"), its CN and its PARTSTAT.
     */
    public static class Attendee {
        public String email;
        public String name;
        public String status;

        public Attendee(String email, String name, String status) {
            this.email = email;
            this.name = name;
            this.status = status;
        }
    }

    int eventCount;
    String uid;
    String summary;
    String description;
    String location;
    String organizer;
    String status;
    String dtStamp;
    String created;
    String lastModified;
    Date startDate;
    Date endDate;
    boolean allDay;
    String rrule;
    String frequency;
    int count;
    List<Attendee> attendees = new ArrayList<Attendee>();

    /**
     * Number of VEVENT components in the whole text; only the first one is read into this object.
     */
    public int getEventCount() {
        return eventCount;
    }

    public String getUid() {
        return uid;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    /**
     * The organizer's address, without "mailto:".
     */
    public String getOrganizer() {
        return organizer;
    }

    public String getStatus() {
        return status;
    }

    public String getDtStamp() {
        return dtStamp;
    }

    public String getCreated() {
        return created;
    }

    public String getLastModified() {
        return lastModified;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * True when DTSTART is a date without a time.
     */
    public boolean isAllDay() {
        return allDay;
    }

    public boolean isRecurring() {
        return rrule != null;
    }

    /**
     * FREQ of the RRULE (DAILY, WEEKLY, ...), or null when the event does not repeat.
     */
    public String getFrequency() {
        return frequency;
    }

    /**
     * COUNT of the RRULE, or 0 when it has none.
     */
    public int getCount() {
        return count;
    }

    /**
     * The attendees as the calendar card reads them: [{"x-email", "CN", "PARTSTAT"}, ...].
     */
    public JSONArray getAttendees() throws JSONException {
        JSONArray list = new JSONArray();
        for (Attendee a : attendees) {
            JSONObject o = new JSONObject();
            o.put("x-email", a.email);
            o.put("CN", a.name);
            o.put("PARTSTAT", a.status);
            list.put(o);
        }
        return list;
    }
}
