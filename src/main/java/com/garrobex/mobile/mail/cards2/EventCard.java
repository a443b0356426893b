/*
 * Turns an event reservation JSON object into a calendar card. The constructor reads ticket
 * details, calendar flags, the venue, the event name, start and end dates, provider details and
 * attendees, then buckets the start date into reminderType. That bucket later drives which alarm
 * defaultAlarm builds and whether getDaysUntilStart computes a day index. setLink can later
 * overwrite both reminderType and startTime from a ReminderSetting. getGeoTrigger builds
 * notification text and action buttons from the event name, venue, ticket token and address.
 * parseAttendees splits attendees into the active account's own entry and the rest, and canRsvp
 * depends on that split.
 */
package com.garrobex.mobile.mail.cards2;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.CardAlarmInfo;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCard extends CalendarItem
{

    private String address;

    private String locationName;

    private String telephone;

    private boolean hasTicket;

    private int ticketCount;

    private long startTime;

    private long endTime;

    private String ticketToken;

    private String timeZone;

    /**
     * Read from reservationFor.allDayEvent and exposed through isAllDay.
     */
    private boolean allDay3;

    private String providerName;

    private int status;

    private String providerUrl;

    private String summary3;

    private String eventName;

    private String notes;

    private boolean isCalendar;

    private boolean isCalendarEmail;

    private long calendarEventId;

    /**
     * Holds either the day bucket set by updateDayCategory (0 to 4) or the offset type copied in
     * by setLink.
     */
    private int reminderType;

    private String icsData;

    private CalendarEvent.Attendee selfAttendee;

    /**
     * Keyed by email, so a later attendee with the same email replaces an earlier one.
     */
    private Hashtable<String, CalendarEvent.Attendee> otherAttendees = new Hashtable<String, CalendarEvent.Attendee>();

    public EventCard(JSONObject json, JSONObject meta)
    {
        super(7, 0);

        try
        {
            // reservedTicket may be a single object or an array. optJSONObject returns null for an
            // array and optJSONArray returns null for an object, so at most one of the two
            // branches runs.
            JSONObject ticket = json.optJSONObject("reservedTicket");
            if (ticket != null)
            {
                setHasTicket(true);
                setTicketCount(1);

                setTicketToken(ticket.optString("ticketToken"));
            }

            JSONArray ticketArray = json.optJSONArray("reservedTicket");
            if (ticketArray != null && ticketArray.length() > 0)
            {
                setHasTicket(true);
                setTicketCount(ticketArray.length());

                // getJSONObject throws JSONException if the first element is not an object; the
                // catch below then ends parsing, and every later field keeps its default.
                JSONObject ticketObject = ticketArray.getJSONObject(0);

                if (ticketObject != null)
                {
                    setTicketToken(ticketObject.optString("ticketToken"));
                }
            }

            isCalendar = json.optBoolean("isCalendar", false);
            isCalendarEmail = json.optBoolean("isCalendarEmail", false);
            calendarEventId = json.optLong("eventCalId", 0);

            JSONObject reservationFor = json.optJSONObject("reservationFor");
            if (reservationFor != null)
            {
                JSONObject location = reservationFor.optJSONObject("location");

                if (location != null)
                {
                    setAddress(location.optString("address"));

                    // optString returns an empty string for a missing key, so x-address is tried
                    // whenever address is absent or empty.
                    if (TextUtils.isEmpty(getAddress()))
                    {
                        setAddress(location.optString("x-address"));
                    }

                    // Time zone, venue name and telephone are only read when a location object
                    // exists; telephone comes from reservationFor, not from the location.
                    setTimeZone(location.optString("x-timezone"));
                    setLocationName(location.optString("name"));
                    setTelephone(reservationFor.optString("telephone"));
                }

                eventName = reservationFor.optString("name");

                String startDateStr = reservationFor.optString("startDate");
                String endDateStr = reservationFor.optString("endDate");
                allDay3 = reservationFor.optBoolean("allDayEvent", false);

                if (!TextUtils.isEmpty(startDateStr))
                {
                    Calendar startCal = parseDate(startDateStr);

                    if (startCal != null)
                    {
                        // startTime stays 0 when the date text is empty or parseDate returns null,
                        // and a start time of 0 makes isValid return false.
                        setStartTime(startCal.getTimeInMillis());
                    }
                }

                if (!TextUtils.isEmpty(endDateStr))
                {
                    Calendar endCal = parseDate(endDateStr);
                    if (endCal != null)
                    {
                        setEndTime(endCal.getTimeInMillis());
                    }
                }

            }

            JSONObject providerObj = json.optJSONObject("provider");
            if (providerObj != null)
            {

                setProviderName(providerObj.optString("name"));
                parseAttendees(providerObj.optJSONArray("attendeeList"));
                setIcsData(providerObj.optString("icsData"));
                setStatus(providerObj.optInt("status"));
                setProviderUrl(providerObj.optString("url"));
                // The organizer is set to the provider name, the same value getOrganizerName
                // returns.
                setOrganizer(getProviderName());

            }

        }
        catch (JSONException e)
        {
            // Fields parsed before the exception keep their values; the steps after the try still
            // run.
            Logger2.error("EventCard", " Error parsing event reservation, e:" + e.toString() + ", " + json.toString());
        }

        // Runs after parsing so the bucket reflects the parsed start time, including after a parse
        // error.
        updateDayCategory();
        setCancelled(isValid());

    }

    @Override
    protected boolean isValid()
    {
        // Valid needs a non-empty title (event name or, failing that, location name) and a
        // positive start time.
        boolean valid = !TextUtils.isEmpty(getTitle());

        if (getStartTime() > 0)
        {
            return valid;
        }
        else
        {
            return false;
        }
    }

    @Override
    public String getTitle()
    {
        // locationName is null when no location object was present, so this can return null.
        return !TextUtils.isEmpty(eventName) ? eventName : getLocationName();

    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public void setLocationName(String locationName)
    {
        this.locationName = locationName;
    }

    public String getTelephone()
    {
        return telephone;
    }

    public void setTelephone(String telephone)
    {
        this.telephone = telephone;
    }

    public boolean hasTicket()
    {
        return hasTicket;
    }

    public void setHasTicket(boolean hasTicket)
    {
        this.hasTicket = hasTicket;
    }

    public void setTicketCount(int ticketCount)
    {
        this.ticketCount = ticketCount;
    }

    public int getTicketCount()
    {
        return ticketCount;
    }

    public String getTicketToken()
    {
        return ticketToken;
    }

    public void setTicketToken(String token)
    {
        ticketToken = token;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public boolean isAllDay()
    {
        return allDay3;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public String getProviderName()
    {
        return providerName;
    }

    public void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setProviderUrl(String providerUrl)
    {
        this.providerUrl = providerUrl;
    }

    public String getFeedbackUrl()
    {
        return providerUrl;
    }

    public String getSummary()
    {
        return summary3;
    }

    public String getNotes()
    {
        return notes;
    }

    public boolean isCalendar()
    {
        return isCalendar;
    }

    public boolean isCalendarEmail()
    {
        return isCalendarEmail;
    }

    public long getCalendarEventId()
    {
        return calendarEventId;
    }

    /**
     * Buckets the start time as 4 (more than 2 days old), 2 (today), 1 (tomorrow), 3 (yesterday)
     * or 0 (otherwise, including no start time). The checks run in this order and the first
     * match wins.
     */
    public void updateDayCategory()
    {
        // Reset first so a repeated call does not keep the bucket from an earlier start time.
        reminderType = 0;

        if (startTime > 0)
        {
            Calendar item = Calendar.getInstance();
            item.setTimeInMillis(startTime);

            if (DateTimeUtils.isBeforeDaysAgo(item, 2))
            {
                reminderType = 4;
            }
            else if (DateTimeUtils.isToday(item))
            {
                reminderType = 2;
            }
            else if (DateTimeUtils.isTomorrow(item))
            {
                reminderType = 1;
            }
            else if (DateTimeUtils.isYesterday(item))
            {
                reminderType = 3;
            }

        }
    }

    public int getReminderType()
    {
        return reminderType;
    }

    public int getDaysUntilStart()
    {
        // A day index is only computed for bucket 0; today, tomorrow, yesterday and older events
        // return 0.
        int ret = 0;

        if (reminderType == 0)
        {
            ret = CardUtils.getDateOfInterestDayIndex(startTime);
        }

        return ret;
    }

    @Override
    public String getKind()
    {
        // Returns a formatted date label for the start time in the event's time zone, not a fixed
        // kind name.
        return CardUtils.formatDateWithLabel(-1, startTime, timeZone, true);
    }

    @Override
    public void setLink(ReminderSetting setting)
    {
        if (setting != null)
        {
            // reminderType takes the setting's offset type before the switch; types without a
            // case, such as 3, change reminderType but leave startTime as it was. The setting's
            // hour, minute and second offsets are not read.
            reminderType = setting.getOffsetType();

            // Moves the start time relative to now so that it matches the chosen reminder type
            switch (reminderType)
            {
                case -100:

                    reminderType = 0;
                    // 168 hours puts the start time 7 days from now; case 0 below uses 240 hours,
                    // which is 10 days.
                    startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 168);

                    break;

                case 0:
                    startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 240);

                    break;

                case 1:
                    startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24);

                    break;

                case 2:
                    startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 4);

                    break;

                case 4:
                    // Places the start time 48 hours in the past, matching the older-than-two-days
                    // bucket 4.
                    startTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -48);

                    break;
            }
        }
    }

    @Override
    public CardAlarmInfo defaultAlarm()
    {
        CardAlarmInfo retInfo = null;

        // Buckets 0 and 1 get a day-based alarm, bucket 2 gets a time-based alarm, and buckets 3,
        // 4 and any others get an all-zero CardAlarmInfo.
        switch (reminderType)
        {
            case 0:
            case 1:

                retInfo = buildAlarmTime(1);

                break;

            case 2:

                retInfo = buildAlarmTime(2);

                break;

            default:

                retInfo = new CardAlarmInfo(0, 0, 0);

                break;
        }

        return retInfo;
    }

    @Override
    public CardAlarmInfo createAlarm(int actionType)
    {

        // Action type 1 builds the same time-based alarm that bucket 2 uses; any other action
        // gives an all-zero CardAlarmInfo.
        return actionType == 1 ? buildAlarmTime(2) : new CardAlarmInfo(0,
                0, 0);
    }

    private CardAlarmInfo buildAlarmTime(int alarmType)
    {
        CardAlarmInfo retInfo = null;

        // alarmType picks the CardUtils builder and is also passed on to it.
        switch (alarmType)
        {
            case 1:

                retInfo = CardUtils.buildAlarmPeriodForDay(startTime, timeZone, alarmType);

                break;

            case 2:

                retInfo = CardUtils.buildAlarmPeriod(startTime, timeZone, alarmType);
                break;

            default:

                retInfo = new CardAlarmInfo(0, 0, 0);

                break;
        }

        return retInfo;
    }

    @Override
    public CardNotification getGeoTrigger(int triggerType, Context context)
    {
        // The title is loaded for every trigger type and cleared for unknown types, which makes
        // the method return null.
        String title = context.getResources().getString(R.string.event_card_notification_title);

        StringBuilder contentBuilder = new StringBuilder("");

        List<CardAction> actions = new ArrayList<CardAction>();

        CardAction detailsAction = CardUtils.buildDetailsCta(context);
        CardAction ticketAction = CardUtils.buildTicketCta(context, ticketToken);
        CardAction directionAction = CardUtils.buildDirectionsCta(context, address);

        // A ticket only counts when the flag is set and a token is present, so a reservedTicket
        // without ticketToken adds no ticket button.
        boolean hasTicketInfo = hasTicket && !TextUtils.isEmpty(ticketToken);
        boolean hasLocation = !TextUtils.isEmpty(address);

        switch (triggerType)
        {

            case 1:

                // Text is only written when there is an event name and a positive start time;
                // otherwise content stays empty and the method returns null even though actions
                // were chosen.
                if (!TextUtils.isEmpty(eventName) && startTime > 0)
                {
                    if (!TextUtils.isEmpty(locationName))
                    {
                        contentBuilder.append(context.getResources().getString(
                                R.string.event_card_notification_day_before_content, eventName, locationName,
                                CardUtils.formatTimeInZone(startTime, timeZone)));
                    }
                    else
                    {
                        contentBuilder
                                .append(context
                                        .getResources()
                                        .getString(
                                                R.string.event_card_notification_day_before_content_without_location,
                                                eventName, CardUtils.formatTimeInZone(startTime, timeZone)));
                    }
                }

                // Day-before trigger: the details button always comes first, and a ticket button
                // takes priority over directions, so the two never appear together.
                if (hasTicketInfo)
                {
                    actions.add(detailsAction);
                    actions.add(ticketAction);
                }
                else if (hasLocation)
                {
                    actions.add(detailsAction);
                    actions.add(directionAction);
                }

                break;

            case 2:

                if (!TextUtils.isEmpty(eventName) && startTime > 0)
                {
                    if (!TextUtils.isEmpty(locationName))
                    {
                        contentBuilder.append(context.getResources().getString(
                                R.string.event_card_notification_day_of_content, eventName, locationName,
                                CardUtils.formatTimeInZone(startTime, timeZone)));
                    }
                    else
                    {
                        contentBuilder
                                .append(context
                                        .getResources()
                                        .getString(
                                                R.string.event_card_notification_day_of_content_without_location,
                                                eventName, CardUtils.formatTimeInZone(startTime, timeZone)));
                    }
                }

                // Day-of trigger: with both a ticket and an address, the ticket and directions
                // buttons replace the details button.
                if (hasTicketInfo && hasLocation)
                {
                    actions.add(ticketAction);
                    actions.add(directionAction);
                }
                else if (hasTicketInfo)
                {
                    actions.add(detailsAction);
                    actions.add(ticketAction);
                }
                else if (hasLocation)
                {
                    actions.add(detailsAction);
                    actions.add(directionAction);
                }

                break;

            default:

                title = "";
        }

        String content = contentBuilder.toString();

        // Returns null unless both title and content are non-empty.
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) ? new CardNotification(title, content, actions)
                : null;
    }

    @Override
    public TimeRange createSchedule(long fallbackTime)
    {
        // fallbackTime is used only when the event has no start time. The range length is always
        // 0.
        long dayOfInterest = startTime > 0 ? startTime : fallbackTime;

        Logger2.debug("EventCard", "date of interest " + dayOfInterest);

        return new TimeRange(dayOfInterest, 0);
    }

    public boolean isEventPast()
    {
        // Whether the event is past is judged in the event's own time zone.
        return CardUtils.isInPast(startTime, timeZone);

    }

    public boolean canRsvp()
    {
        // Needs the active account's own attendee entry, found by parseAttendees, and a provider
        // status other than 2.
        return getStatus() != 2 && selfAttendee != null;
    }

    public String getSelfAttendeeStatus()
    {
        return selfAttendee != null ? selfAttendee.status : null;
    }

    public String getOrganizerName()
    {
        return getProviderName();
    }

    public String getFormattedStartTime()
    {
        // Formats in the device's default time zone, not the event's timeZone, giving eight date
        // digits, a literal T, then six time digits. A new formatter is made on each call because
        // SimpleDateFormat is not thread-safe.
        return startTime > 0 ? new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(startTime)) : null;
    }

    public void setIcsData(String icsData)
    {
        this.icsData = icsData;
    }

    public String getIcsData()
    {
        return icsData;
    }

    public void parseAttendees(JSONArray attendeeList)
    {
        if (attendeeList != null)
        {
            int count = attendeeList.length();
            if (count > 0)
            {
                Account account = AppGlobals.getSession().getActiveAccount(false);
                // With no active account, the comparison email is empty, so an attendee whose
                // email is missing (optString gives an empty string) is taken as self.
                String email = (account != null) ? account.getEmail() : "";

                for (int i = 0; i < count; i++)
                {
                    JSONObject attendeeObj = attendeeList.optJSONObject(i);
                    if (attendeeObj != null)
                    {
                        String aemail = attendeeObj.optString("email");
                        CalendarEvent.Attendee attendee = new CalendarEvent.Attendee(aemail, attendeeObj.optString("name"),
                                attendeeObj.optString("status"));

                        // The match ignores case; if several attendees match, the last one becomes
                        // selfAttendee.
                        if (aemail.equalsIgnoreCase(email))
                        {
                            selfAttendee = attendee;
                        }
                        else
                        {
                            otherAttendees.put(aemail, attendee);
                        }
                    }
                }
            }
        }
    }

}
