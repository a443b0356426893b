/*
 * Loads one calendar's events from the mail provider on a background thread and groups them into a
 * list of Day entries, each holding that day's events, for a given time window. doInBackground
 * runs one raw query and walks the rows in start-time order. It opens a new Day whenever the start
 * date changes and adds empty Day headers for days without events, so the list has no holes. The
 * list is built in the events field, and on the main thread onPostExecute hands it, with the
 * calendar id, to the listener. Like any AsyncTask, an instance can be executed only once.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.calendar.DateLabels;
import com.garrobex.mobile.mail.calendar.agenda.Day;
import com.garrobex.mobile.mail.calendar.agenda.Event;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarEventsLoader extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * Result list, filled only in doInBackground and read in deliverResult; it stays empty when
     * the query returns no rows.
     */
    private ArrayList<Day> events;

    private EventsLoadedListener listener;
    /**
     * Query window: rows are kept when startMillis <= start_date < endMillis. startMillis also
     * anchors the leading gap days and endMillis the trailing ones.
     */
    private long startMillis = 0;
    private long endMillis = 0;
    private int calendarId;

    public CalendarEventsLoader(Context context, EventsLoadedListener eventsLoadedListener, long fromMillis, long toMillis, int id) {
        this.context = context;
        this.events = new ArrayList<>();
        this.listener = eventsLoadedListener;
        this.startMillis = fromMillis;
        this.endMillis = toMillis;
        this.calendarId = id;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Cursor cursor = null;
        try {
            TimeZone tz = TimeZone.getDefault();

            // The time bounds are written into the SQL text, while the calendar id is bound to the
            // ? placeholder. Rows with status 2 are left out. The sort on start_date lets the loop
            // below group rows into days by comparing each start with the previous one.
            String query = String.format("select * from events where cal_id =? AND events.start_date >= %s AND events.start_date < %s and events.status !=2 order by start_date ASC, aid ASC,  name ASC",
                    startMillis, endMillis);

            cursor = context.getContentResolver().query(MailProviderContract.EventColumns.rawQueryUri, null, query, new String[]{calendarId + ""}, null);

            SimpleDateFormat timeFormat = DateTimeUtils.getCardTimeFormat();

            // With no cursor or no rows, nothing is added, and the listener still gets an empty
            // list.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Day day = null;
                    long lastTimeStamp = 0;
                    do {
                        int aid = cursor.getInt(cursor.getColumnIndex("aid"));
                        int type = cursor.getInt(cursor.getColumnIndex("type"));
                        int calId = cursor.getInt(cursor.getColumnIndex("cal_id"));
                        String eventId = cursor.getString(cursor.getColumnIndex("event_id"));

                        long startTimeMillis = cursor.getLong(cursor.getColumnIndexOrThrow("start_date"));
                        long endTimeMillis = cursor.getLong(cursor.getColumnIndexOrThrow("end_date"));
                        boolean allDay = cursor.getInt(cursor.getColumnIndexOrThrow("all_day")) == 1;

                        String timeZone = cursor.getString(cursor.getColumnIndex("tz"));
                        int status = cursor.getInt(cursor.getColumnIndex("status"));

                        String participants = cursor.getString((cursor.getColumnIndex("participants")));
                        boolean canBeSnoozed;
                        // True only when the participants text is longer than two characters; null
                        // or empty text gives false.
                        if (!TextUtils.isEmpty(participants) && participants.length() > 2)
                            canBeSnoozed = true;
                        else
                            canBeSnoozed = false;

                        // The calendar manager decides this per account id. When it says the
                        // account can't respond, both the invited and the none statuses become
                        // accepted; any other status passes through unchanged.
                        if (!AppGlobals.getSession().getCalendarManager().canRespondToInvitations(aid) && (status == Attendees.ATTENDEE_STATUS_INVITED || status == Attendees.ATTENDEE_STATUS_NONE)) {
                            // Treat pending events as accepted
                            status = Attendees.ATTENDEE_STATUS_ACCEPTED;

                        }

                        String title = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                        if (TextUtils.isEmpty(title))
                            title = context.getString(R.string.event_no_name);


                        // Runs only for all-day events whose stored zone id is set and differs
                        // from the device's default zone. Both ends are moved with the event's own
                        // zone, and these adjusted times are the ones that decide the event's Day
                        // below.
                        if (allDay && !TextUtils.isEmpty(timeZone) && !timeZone.equals(tz.getID())) {

                            // Adjust all-day times for all-day events in timezone other than current timezone
                            startTimeMillis = DateTimeUtils.startOfDayInZone(startTimeMillis, timeZone);
                            endTimeMillis = DateTimeUtils.startOfDayInZone(endTimeMillis, timeZone);
                        }

                        // Modify the day headings (date headers)
                        if (lastTimeStamp == 0 || !DateTimeUtils.isSameDay(startTimeMillis, lastTimeStamp)) {
                            // A lastTimeStamp of 0 means no Day exists yet, so the first row
                            // always opens one. When the first event is not on startMillis's day,
                            // a Day one day before startMillis acts as the previous day, so the
                            // gap fill starts at startMillis's own day.
                            day = new Day(startTimeMillis);
                            Day previousDay = null;
                            if (events.size() > 0) {
                                previousDay = events.get(events.size() - 1);
                            } else if (!DateTimeUtils.isSameDay(day.getTimeMillis(), startMillis)) {
                                previousDay = new Day(startMillis - DateUtils.DAY_IN_MILLIS);
                            }

                            // Gap headers are added only when DateLabels.isMoreThanOneDayApart
                            // accepts the pair.
                            if (previousDay != null && DateLabels.isMoreThanOneDayApart(previousDay.getTimeMillis(), day.getTimeMillis())) {
                                // Example: a previous day on Monday and a current day on Thursday
                                // give Tuesday and Wednesday. Both ends are left out: previousDay
                                // is already listed or is the placeholder before startMillis, and
                                // day is added next.
                                ArrayList<Day> gapEvents = getGapEvents(previousDay, day); // Populates only the Date headers to fill the gaps
                                events.addAll(gapEvents);
                            }
                            events.add(day);
                            lastTimeStamp = startTimeMillis;

                        }

                        // Individual events within the day are created here
                        String timeText = null;

                        // Reads all_day again, so showTime equals allDay. All-day events get the
                        // all-day label instead of a time range, and a timed event with a start of
                        // 0 or less keeps a null timeText.
                        boolean showTime = (cursor.getInt(cursor.getColumnIndexOrThrow("all_day")) == 1);

                        if (showTime)
                            timeText = context.getString(R.string.all_day_event);
                        else if (startTimeMillis > 0) {
                            timeText = timeFormat.format(startTimeMillis) + " - " + timeFormat.format(endTimeMillis);
                        }

                        // A null value, or the literal text null in any letter case, becomes empty
                        // before the HTML is turned into plain text.
                        String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                        if (description == null)
                            description = "";
                        else if (description.equalsIgnoreCase("null"))
                            description = "";

                        String descriptionText = Utils.htmlToText(description).trim();

                        String location = cursor.getString(cursor.getColumnIndexOrThrow("location_name"));
                        if (location == null)
                            location = "";
                        else if (location.equalsIgnoreCase("null"))
                            location = "";

                        // A non-empty location replaces the description as the event's secondary
                        // text.
                        if (!TextUtils.isEmpty(location))
                            descriptionText = location;

                        int color = cursor.getInt(cursor.getColumnIndexOrThrow("color"));

                        String rrule = cursor.getString(cursor.getColumnIndexOrThrow("rid"));

                        Event event = new Event(color, title, startTimeMillis, endTimeMillis, timeText, allDay, descriptionText, type, aid, calId, eventId, rrule, status, canBeSnoozed);
                        // day is set by this point because the first row always opens a Day.
                        // All-day events go to index 0 and the others are appended, so timed
                        // events keep the query order.
                        if (day != null) {
                            if (event.allDay) {
                                day.insertEvent(0, event); // insert AllDay events on the front
                            } else {
                                day.addEvent(event);
                            }
                        }

                    } while (cursor.moveToNext());

                    // Populates the remaining days of the date range to be displayed till the end of range
                    Day lastDay = events.get(events.size() - 1);
                    // events is not empty here, because the first row added a Day. Example: a last
                    // Day on Wednesday and endMillis on Saturday add Thursday and Friday; the day
                    // of endMillis itself is not added.
                    if (endMillis > lastDay.getTimeMillis() && !DateTimeUtils.isSameDay(endMillis, lastDay.getTimeMillis())) {
                        ArrayList<Day> gapEvents = getDaysBetween(lastDay.getTimeMillis(), endMillis); // Populates only the Date headers to fill the gaps
                        events.addAll(gapEvents);
                    }
                }
            }

        } catch (SQLiteException exception) {
            // Only SQLiteException is caught. Days built before the failure stay in events and are
            // still delivered.
            Utils.logException(exception);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Get empty days in between providing Date label for them
     *
     * @param previousDay
     * @param currentDay
     */
    private ArrayList<Day> getGapEvents(Day previousDay, Day currentDay) {
        return getDaysBetween(previousDay.getTimeMillis(), currentDay.getTimeMillis());
    }

    /**
     * Returns one Day for each calendar day strictly after startMillis's day and before
     * endMillis's day. The loop stops only when it reaches endMillis's day, so endMillis must fall
     * on a later calendar day than startMillis.
     */
    private ArrayList<Day> getDaysBetween(long startMillis, long endMillis) {
        ArrayList<Day> days = new ArrayList<>();

        Calendar firstDay = Calendar.getInstance();
        firstDay.setTimeInMillis(startMillis);
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTimeInMillis(endMillis);

        if (firstDay.before(lastDay)) {
            // Adding DAY_OF_MONTH keeps the wall-clock time, so each Day sits at startMillis's
            // time of day.
            firstDay.add(Calendar.DAY_OF_MONTH, 1);
            while (!DateTimeUtils.isSameDay(firstDay, lastDay)) {
                days.add(new Day(firstDay.getTimeInMillis()));
                firstDay.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        return days;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground; result is always null.
        deliverResult(result);
    }

    /**
     * Passes the list together with this loader's calendar id; nothing is delivered when no
     * listener is set.
     */
    protected void deliverResult(Void result) {
        if (listener != null) {

            listener.onEventsLoaded(events, calendarId);
        }
    }


    public interface EventsLoadedListener {
        void onEventsLoaded(ArrayList<Day> events, int calendarId);
    }
}
