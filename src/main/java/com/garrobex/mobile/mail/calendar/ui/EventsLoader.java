/*
 * Loads events from every visible calendar within a time window on a background thread and groups
 * them into a list of Day entries, each holding that day's events. doInBackground runs one query
 * and walks the rows in start-time order, opening a new Day when the date changes. It adds empty
 * Day headers for days without events, from the window's start up to the day before its end. On
 * the main thread, onPostExecute hands the list to the listener, together with the loadingPast and
 * loadingFuture flags given to the constructor. The flags are not read while loading; they only
 * travel with the result.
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

public class EventsLoader extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * Result list, filled only in doInBackground; it stays empty when no rows match.
     */
    private ArrayList<Day> events;

    private EventsLoadedListener listener;
    /**
     * Rows are kept when startMillis <= start_date < endMillis. The same bounds anchor the leading
     * and trailing empty days.
     */
    private long startMillis = 0;
    private long endMillis = 0;
    private boolean loadingPast;
    private boolean loadingFuture;

    public EventsLoader(Context context, EventsLoadedListener eventsLoadedListener, long fromMillis, long toMillis, boolean loadingPast, boolean loadingFuture) {
        this.context = context;
        this.events = new ArrayList<>();
        this.listener = eventsLoadedListener;
        this.startMillis = fromMillis;
        this.endMillis = toMillis;
        this.loadingPast = loadingPast;
        this.loadingFuture = loadingFuture;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Cursor cursor = null;
        try {
            TimeZone tz = TimeZone.getDefault();

            // Rows come from calendars marked visible, plus any row of type 2 when the session
            // shows all event types. The OR sits inside the parentheses, so the time window and
            // the status filter apply to both. Sorting by start_date is what the day grouping
            // below relies on.
            String query = String.format("select * from events where (cal_id in (select _id from calendars where visible=1) %s ) AND events.start_date >= %s AND events.start_date < %s and events.status !=2 order by start_date ASC, aid ASC,  name ASC",
                    AppGlobals.getSession().shouldShowAllEventTypes() ? "OR events.type =2" : "", startMillis, endMillis);

            // No selection arguments are passed, because every value is already in the query text.
            cursor = context.getContentResolver().query(MailProviderContract.EventColumns.rawQueryUri, null, query, null, null);

            SimpleDateFormat timeFormat = DateTimeUtils.getCardTimeFormat();

            // With no cursor or no rows, events stays empty and is still delivered.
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
                        if (!TextUtils.isEmpty(participants) && participants.length() > 2) {
                            canBeSnoozed = true;
                        } else {
                            canBeSnoozed = false;
                        }

                        // Whether the account can respond is decided per account id. When it
                        // can't, the invited and none statuses both become accepted; other
                        // statuses are kept.
                        if (!AppGlobals.getSession().getCalendarManager().canRespondToInvitations(aid) && (status == Attendees.ATTENDEE_STATUS_INVITED || status == Attendees.ATTENDEE_STATUS_NONE)) {
                            // Treat pending events as accepted
                            status = Attendees.ATTENDEE_STATUS_ACCEPTED;

                        }

                        String title = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                        if (TextUtils.isEmpty(title)) {
                            title = context.getString(R.string.event_no_name);
                        }

                        // Only all-day events with a stored zone id that differs from the device's
                        // default zone are moved. The adjusted times then decide which Day the
                        // event joins.
                        if (allDay && !TextUtils.isEmpty(timeZone) && !timeZone.equals(tz.getID())) {
                            // Adjust all-day times for all-day events in timezone other than current timezone
                            startTimeMillis = DateTimeUtils.startOfDayInZone(startTimeMillis, timeZone);
                            endTimeMillis = DateTimeUtils.startOfDayInZone(endTimeMillis, timeZone);
                        }

                        // Modify the day headings (date headers)
                        if (lastTimeStamp == 0 || !DateTimeUtils.isSameDay(startTimeMillis, lastTimeStamp)) {
                            // The first row always opens a Day because lastTimeStamp starts at 0.
                            // If that first event is on a later day than startMillis, a
                            // placeholder Day one day before startMillis acts as the previous day.
                            // Example: startMillis on the 1st and a first event on the 4th add
                            // headers for the 1st, 2nd and 3rd before the 4th.
                            day = new Day(startTimeMillis);
                            Day previousDay = null;
                            if (events.size() > 0) {
                                previousDay = events.get(events.size() - 1);
                            } else if (!DateTimeUtils.isSameDay(day.getTimeMillis(), startMillis)) {
                                previousDay = new Day(startMillis - DateUtils.DAY_IN_MILLIS);
                            }

                            // Gap headers are added only when DateLabels.isMoreThanOneDayApart
                            // accepts the pair. Adjacent days produce no gap days in any case.
                            if (previousDay != null && DateLabels.isMoreThanOneDayApart(previousDay.getTimeMillis(), day.getTimeMillis())) {
                                // The days between the two are added, with both ends excluded:
                                // previousDay is already listed or is the placeholder, and day is
                                // added just after.
                                ArrayList<Day> gapEvents = getGapEvents(previousDay, day); // Populates only the Date headers to fill the gaps
                                events.addAll(gapEvents);
                            }
                            events.add(day);
                            lastTimeStamp = startTimeMillis;
                        }

                        // Individual events within the day are created here
                        String timeText = null;

                        // Same value as allDay. All-day events get the all-day label; a timed
                        // event starting at 0 or earlier keeps a null timeText.
                        boolean showTime = (cursor.getInt(cursor.getColumnIndexOrThrow("all_day")) == 1);

                        if (showTime) {
                            timeText = context.getString(R.string.all_day_event);
                        } else if (startTimeMillis > 0) {
                            timeText = timeFormat.format(startTimeMillis) + " - " + timeFormat.format(endTimeMillis);
                        }

                        // A null value, or the text null in any letter case, becomes empty before
                        // HTML is stripped to plain text.
                        String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                        if (description == null) {
                            description = "";
                        } else if (description.equalsIgnoreCase("null")) {
                            description = "";
                        }

                        String descriptionText = Utils.htmlToText(description).trim();

                        String location = cursor.getString(cursor.getColumnIndexOrThrow("location_name"));
                        if (location == null) {
                            location = "";
                        } else if (location.equalsIgnoreCase("null")) {
                            location = "";
                        }

                        // A non-empty location takes the place of the description as the event's
                        // secondary text.
                        if (!TextUtils.isEmpty(location)) {
                            descriptionText = location;
                        }

                        int color = cursor.getInt(cursor.getColumnIndexOrThrow("color"));

                        String rrule = cursor.getString(cursor.getColumnIndexOrThrow("rid"));

                        Event event = new Event(color, title, startTimeMillis, endTimeMillis, timeText, allDay, descriptionText, type, aid, calId, eventId, rrule, status, canBeSnoozed);
                        // day is always set here because the first row opens one. All-day events
                        // are put at index 0 and the others appended, so timed events keep query
                        // order.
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
                    // events has at least one Day, because the first row added one. Example: a
                    // last Day on the 10th and endMillis on the 14th add the 11th through the
                    // 13th; the day of endMillis is not added.
                    if (endMillis > lastDay.getTimeMillis() && !DateTimeUtils.isSameDay(endMillis, lastDay.getTimeMillis())) {
                        ArrayList<Day> gapEvents = getDaysBetween(lastDay.getTimeMillis(), endMillis); // Populates only the Date headers to fill the gaps
                        events.addAll(gapEvents);
                    }
                }
            }

        } catch (SQLiteException exception) {
            // Only SQLiteException is caught; days built before it stay in events and are
            // delivered.
            Utils.logException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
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
     * Returns one Day for each calendar day strictly between the two times. The loop ends only on
     * reaching endMillis's day, so endMillis must be on a later calendar day than startMillis.
     */
    private ArrayList<Day> getDaysBetween(long startMillis, long endMillis) {
        ArrayList<Day> days = new ArrayList<>();

        Calendar firstDay = Calendar.getInstance();
        firstDay.setTimeInMillis(startMillis);
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTimeInMillis(endMillis);

        if (firstDay.before(lastDay)) {
            // Adding DAY_OF_MONTH keeps the wall-clock time, so each Day carries startMillis's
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
        // Runs on the main thread once doInBackground returns; result is always null.
        deliverResult(result);
    }

    /**
     * Hands back the list with the two flags exactly as the constructor received them; nothing is
     * delivered when no listener is set.
     */
    protected void deliverResult(Void result) {
        if (listener != null) {

            listener.onEventsLoaded(events, loadingPast, loadingFuture);
        }
    }

    public interface EventsLoadedListener {
        void onEventsLoaded(ArrayList<Day> events, boolean loadingPast, boolean loadingFuture);
    }
}
