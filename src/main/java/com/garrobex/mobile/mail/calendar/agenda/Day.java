/*
 * Holds one calendar day's events and turns them into per-day-part busy hours and a single
 * category icon. The constructor fixes the day's labels and the boundary instants at 4, 9, 11, 13,
 * 15, 17 and 22 o'clock in the default time zone. addEvent and insertEvent store an event only
 * when no equal Event is present, then call accumulateEvent. That call adds the event's overlap
 * with each window to weights and may raise topType, which getIconResId maps to a drawable.
 * removeEvent and edits through getEvents never subtract from weights or lower topType.
 */
package com.garrobex.mobile.mail.calendar.agenda;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.CalendarCardWriter;
import com.garrobex.mobile.mail.calendar.DateLabels;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Day {

    // 4a - 9a - Breakfast
    // 9a - 11a - Morning
    // 11a - 1p - Midday
    // 1p - 3p - Afternoon
    // 3p - 5p - Tea
    // 5p - 10p - Evening

    private static SimpleDateFormat dayNameFormat = new SimpleDateFormat("EE");

    private long timeMillis;
    private ArrayList<Event> events;
    /**
     * Stays -1 until a timed event with a recognised positive trailing id is accumulated; after
     * that it holds the highest DAY_TOP_TYPE_* rank seen.
     */
    private int topType = -1;
    private CharSequence shortLabel, longLabel;
    private String dayName;
    private int dayOfMonth;
    /**
     * Each hourNMillis is the instant at N:00 on this day; consecutive pairs bound the six
     * day-part windows summed into weights.
     */
    private long hour4Millis = 0L;
    private long hour9Millis = 0L;
    private long hour11Millis = 0L;
    private long hour13Millis = 0L;
    private long hour15Millis = 0L;
    private long hour17Millis = 0L;
    private long hour22Millis = 0L;

    /**
     * Six totals in hours, indexed as listed in the constructor, filled only by accumulateEvent.
     */
    private float[] weights;

    /**
     * Constructor
     *
     * @param timeMillis
     */
    public Day(long timeMillis) {
        this.timeMillis = timeMillis;
        this.events = new ArrayList<Event>();

        // Uses the default time zone, so the labels, dayOfMonth and window boundaries all follow
        // the device's zone for this instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);

        this.shortLabel = DateLabels.formatDayLabel(calendar);
        this.longLabel = DateLabels.formatDateHeader(calendar);

        Date date = calendar.getTime();

        this.dayName = Day.dayNameFormat.format(date);
        this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // 0 - breakfast
        // 1 - morning
        // 2 - midday
        // 3 - afternoon
        // 4 - tea
        // 5 - evening

        this.weights = new float[6];

        // Boundaries of the day-part windows; weights are recorded in hours

        calendar.set(Calendar.MINUTE, 0);
        // Minutes and seconds are cleared once, and each later HOUR_OF_DAY change keeps them, so
        // every boundary falls on the hour; the millisecond field is left as it was in timeMillis.
        calendar.set(Calendar.SECOND, 0);

        calendar.set(Calendar.HOUR_OF_DAY, 4);
        this.hour4Millis = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 9);
        this.hour9Millis = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 11);
        this.hour11Millis = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 13);
        this.hour13Millis = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 15);
        this.hour15Millis = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 17);
        this.hour17Millis = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 22);
        this.hour22Millis = calendar.getTimeInMillis();
    }

    /**
     * Get short descriptor for day
     *
     * @return
     */
    public CharSequence getShortLabel() {
        return this.shortLabel;
    }

    /**
     * Get long descriptor for day
     *
     * @return
     */
    public CharSequence getLongLabel() {
        return this.longLabel;
    }

    /**
     * Add event to day
     *
     * @param e
     */
    public void addEvent(Event e) {
        // contains relies on Event.equals, so an event on the same day with the same title
        // (ignoring case), same eventId and a compatible calendarId is neither stored nor counted
        // in weights.
        if (this.events != null && !containsEvent(e)) {
            this.events.add(e);

            this.accumulateEvent(e);
        }
    }

    /**
     * Insert event into day at 'index'
     *
     * @param position
     * @param e
     */
    public void insertEvent(int position, Event e) {
        if (this.events != null && !containsEvent(e)) {
            // position must lie in 0..size, or add throws IndexOutOfBoundsException before
            // accumulateEvent runs, leaving weights untouched.
            this.events.add(position, e);
            this.accumulateEvent(e);
        }
    }

    /**
     * Remove event from day
     *
     * @param position
     */
    public void removeEvent(int position) {
        // An out-of-range position is silently ignored, and a removed event's hours stay in
        // weights and its rank stays in topType.
        if (this.events != null && (position >= 0)
                && (position < this.events.size())) {
            this.events.remove(position);
        }
    }

    /**
     * Public and unguarded, so calling it for an event that is already stored counts that event's
     * hours a second time.
     */
    public void accumulateEvent(Event event) {

        // An all-day event adds neither hours nor a category rank.
        if (event.allDay) {
            // All day events don't count
            return;
        }

        // add the event's overlap with each day-part window
        this.weights[0] += overlapHours(this.hour4Millis,
                this.hour9Millis, event);
        this.weights[1] += overlapHours(this.hour9Millis,
                this.hour11Millis, event);
        this.weights[2] += overlapHours(this.hour11Millis,
                this.hour13Millis, event);
        this.weights[3] += overlapHours(this.hour13Millis,
                this.hour15Millis, event);
        this.weights[4] += overlapHours(this.hour15Millis,
                this.hour17Millis, event);
        this.weights[5] += overlapHours(this.hour17Millis,
                this.hour22Millis, event);

        // Only a positive trailing id from the type string is considered; ids 1, 2, 3, 4, 7 and 8
        // map to ranks, and any other positive id keeps eventType at the current topType, so
        // nothing changes.
        int type = CalendarCardWriter.parseTrailingId(event.type);
        if (type > 0) {
            int eventType = this.topType;
            // map the card type id to a day top type
            switch (type) {
                case 1:
                    eventType = DAY_TOP_TYPE_FLIGHT;
                    break;
                case 4:
                    eventType = DAY_TOP_TYPE_HOTEL;
                    break;
                case 3:
                    eventType = DAY_TOP_TYPE_RENTAL;
                    break;
                case 8:
                    eventType = DAY_TOP_TYPE_RESTAURANT;
                    break;
                case 7:
                    eventType = DAY_TOP_TYPE_THEATRE;
                    break;
                case 2:
                    eventType = DAY_TOP_TYPE_TRAIN;
                    break;
            }
            // Keeps the maximum rank: a restaurant (0) followed by a flight (5) gives 5, and a
            // later train (2) leaves it at 5.
            if (eventType > this.topType) {
                this.topType = eventType;
            }
        }
    }

    /**
     * Returns the hours that the event overlaps [start, end), taking the first matching case: the
     * event starts inside the window, ends inside it, or covers it whole. For an event from 8:30
     * to 10:00, the 4–9 window gets min(10:00, 9:00) − 8:30 = 0.5 and the 9–11 window gets 10:00 −
     * 9:00 = 1.0. An event wholly outside a window gives 0.
     */
    private double overlapHours(long start, long end, Event event) {
        long duration = 0;
        if (event.startMillis >= start && event.startMillis < end) {
            long eventEnd = Math.min(event.endMillis, end);
            duration = eventEnd - event.startMillis;
        } else if (event.endMillis > start && event.endMillis <= end) {
            duration = event.endMillis - start;
        } else if (event.startMillis <= start && event.endMillis >= end) {
            duration = end - start;
        }
        // Divides in double; the compound += in accumulateEvent narrows the result to float.
        return duration / (1000.0 * 3600.0);
    }

    /**
     * Get events in day
     *
     * @return
     */
    public ArrayList<Event> getEvents() {
        // Returns the live list, so callers such as DayList that add or remove through it bypass
        // the duplicate check and accumulateEvent.
        if (this.events == null) {
            this.events = new ArrayList<Event>();
        }
        return this.events;
    }

    /**
     * Get event count
     *
     * @return
     */
    public int getEventCount() {
        return (this.events != null) ? this.events.size() : 0;
    }

    /**
     * Get event at index
     *
     * @return
     */
    public Event getEvent(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        return (this.events != null) ? this.events.get(index) : null;
    }

    /**
     * Check if day has event
     *
     * @param e
     * @return
     */
    private boolean containsEvent(Event e) {
        return (this.events != null) ? this.events.contains(e) : false;
    }

    /**
     * Getter for timeMillis
     *
     * @return
     */
    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * Getter for dayName
     *
     * @return
     */
    public String getDayName() {
        return this.dayName;
    }

    /**
     * Getter for dayOfMonth
     *
     * @return
     */
    public int getDayOfMonth() {
        return this.dayOfMonth;
    }

    /**
     * Getter for weights
     *
     * @return
     */
    public float[] getWeights() {
        // Returns the internal array itself, so a caller's writes change this Day's totals.
        return this.weights;
    }

    /**
     * Get top day type resource id
     *
     * @return
     */
    public int getIconResId() {
        // Gives -1 while topType is still -1, meaning no category icon.
        int resId = -1;
        switch (this.topType) {
            case DAY_TOP_TYPE_HOTEL:
                resId = R.drawable.collapsed_card_icon_hotel;
                break;
            case DAY_TOP_TYPE_FLIGHT:
                resId = R.drawable.collapsed_card_icon_flight;
                break;
            case DAY_TOP_TYPE_RENTAL:
                resId = R.drawable.collapsed_card_icon_car_rental;
                break;
            case DAY_TOP_TYPE_RESTAURANT:
                resId = R.drawable.collapsed_card_icon_restaurant;
                break;
            case DAY_TOP_TYPE_THEATRE:
                resId = R.drawable.collapsed_card_icon_ticket;
                break;
            case DAY_TOP_TYPE_TRAIN:
                resId = R.drawable.collapsed_card_icon_train;
                break;
        }
        return resId;
    }

    /** Category Mapping */
    private static final int DAY_TOP_TYPE_RESTAURANT = 0;
    /**
     * The numbers act as ranks: accumulateEvent keeps the highest, so flight outranks hotel, which
     * outranks rental, and so on down to restaurant.
     */
    private static final int DAY_TOP_TYPE_THEATRE = 1;
    private static final int DAY_TOP_TYPE_TRAIN = 2;
    private static final int DAY_TOP_TYPE_RENTAL = 3;
    private static final int DAY_TOP_TYPE_HOTEL = 4;
    private static final int DAY_TOP_TYPE_FLIGHT = 5;
}
