/*
 * A mutable holder for one card's details: text fields, start and end times, attachments, a main
 * and a fallback location, an all-day flag and a bit-flag set, filled through setters and read
 * back through getters. Most string fields start as an empty string, but timeZone and contactEmail
 * start as null, and both locations stay null until set. Coordinates given as text go through
 * parseLocation, which yields null when any of the three values fails to parse, so a failed parse
 * clears whatever location was held before. Flags can only accumulate, because addFlags ORs new
 * bits into the stored value.
 */
package com.garrobex.mobile.mail.cards2;

import android.location.Location;

import java.util.ArrayList;

public class CardDetails {
    private String category = "";
    private String body = "";
    private String subject = "";
    /**
     * Starts as null rather than an empty string, so callers of getTimeZone must handle null.
     */
    private String timeZone;
    private String endTimeText = "";
    private String startTimeText = "";
    private String recurrence = "";
    private String reminderText = "";
    private String calendarName = "";
    private String attendeeList = "";
    /**
     * Created once in the constructor and never replaced; getAttachments returns this same list,
     * so changes a caller makes to it show up here.
     */
    private ArrayList<CharSequence> attachments;
    private String accountName = "";
    private String title = "";
    /**
     * Boxed Long values default to 0L, but the setters accept null, so the getters can return
     * null.
     */
    private Long startMillis = 0L;
    private Long endMillis = 0L;
    private String contactEmail;
    private String organizer = "";
    private String extraText = "";
    private boolean allDay = false;

    /**
     * Bit set that only grows through addFlags; no shown method clears bits.
     */
    private int flags = 0;

    private Location location;
    /**
     * Held apart from location and set on its own, so one of the two can be null while the other
     * is set.
     */
    private Location fallbackLocation;

    public CardDetails() {
        attachments = new ArrayList<CharSequence>();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public void setStartMillis(Long startMillis) {
        this.startMillis = startMillis;
    }

    public Long getStartMillis() {
        return startMillis;
    }

    public void setEndTimeText(String text) {
        this.endTimeText = text;
    }

    public String getEndTimeText() {
        return this.endTimeText;
    }

    public void setStartTimeText(String text) {
        this.startTimeText = text;
    }

    public String getStartTimeText() {
        return this.startTimeText;
    }

    public void setEndMillis(Long endMillis) {
        this.endMillis = endMillis;
    }

    public Long getEndMillis() {
        return this.endMillis;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public String getRecurrence() {
        return this.recurrence;
    }

    public void setReminderText(String text) {
        this.reminderText = text;
    }

    public void addAttachment(CharSequence attachment)
    {
        attachments.add(attachment);
    }

    public ArrayList<CharSequence> getAttachments()
    {
        return this.attachments;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public String getCalendarName() {
        return this.calendarName;
    }


    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }


    public String getOrganizer() {
        return this.organizer;
    }

    public String getAttendeeList() {
        return this.attendeeList;
    }

    public void setOrganizer(String organizer)
    {
        this.organizer = organizer;
    }

    public void setAttendeeList(String text) {
        this.attendeeList = text;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public boolean isAllDay() {
        return this.allDay;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(String text) {
        this.timeZone = text;
    }

    public String getContactEmail() {
        return this.contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public Location getLocation()
    {
        return this.location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public void setLocationFromCoords(String latitude, String longitude, String altitude)
    {
        // Replaces the current location even on failure, so bad text leaves location null rather
        // than keeping the earlier value.
        setLocation(parseLocation(latitude, longitude, altitude));
    }

    public Location getFallbackLocation()
    {
        return this.fallbackLocation;
    }

    public void setFallbackLocationFromCoords(String latitude, String longitude, String altitude)
    {
        // As with the main location, a parse failure sets the fallback location to null.
        setFallbackLocation(parseLocation(latitude, longitude, altitude));
    }

    public void setFallbackLocation(Location location)
    {
        this.fallbackLocation = location;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    // Returns null when any coordinate cannot be parsed
    private Location parseLocation(String latitudeStr, String longitudeStr, String altitudeStr)
    {
        // Stays null unless all three strings parse. Example: ("47.6", "-122.3", "abc") returns
        // null because the altitude throws, even though latitude and longitude are valid.
        Location location = null;
        try
        {
            double latitude = Double.parseDouble(latitudeStr);
            double longitude = Double.parseDouble(longitudeStr);
            double altitude = Double.parseDouble(altitudeStr);

            // The Location is only built after all three values have parsed, so a partly filled
            // Location is never returned.
            location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAltitude(altitude);
        }
        catch (Exception ex)
        {

        }

       // A null string throws NullPointerException and bad text throws NumberFormatException
       // inside Double.parseDouble; the catch of Exception covers both and leaves the result null.
       return location;
    }

    public void addFlags(int flags)
    {
        // Bitwise OR keeps earlier bits. Example: stored 0b001, addFlags(0b100) gives 0b101;
        // adding 0b100 again leaves 0b101 unchanged.
        this.flags = this.flags | flags;
    }

    public int getFlags()
    {
        return this.flags;
    }

}
