package com.garrobex.mobile.mail.calendar.agenda;

import static org.junit.Assert.assertEquals;


import com.garrobex.mobile.mail.AppGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

/** The agenda shows one section per day: loads merge into the days already listed. */
@RunWith(RobolectricTestRunner.class)
public class DayListTest {

    @Before
    public void setUp() {
        AppGlobals.appContext = RuntimeEnvironment.getApplication();
    }

    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.MARCH, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    private static Event event(String title, long start, boolean allDay) {
        return new Event(0, title, start, start + 3600000L, "", allDay, "", 1, 1, title.hashCode(), "1", "", 1, false);
    }

    private static Day day(Event... events) {
        Day day = new Day(events[0].startMillis);
        for (Event e : events)
            day.addEvent(e);
        return day;
    }

    private static String titles(Day day) {
        StringBuilder sb = new StringBuilder();
        for (Event e : day.getEvents())
            sb.append(sb.length() > 0 ? "," : "").append(e.title);
        return sb.toString();
    }

    @Test
    public void eventsOfOneDateShareOneDayInOrder() {
        DayList days = new DayList();
        days.setDays(Arrays.asList(day(event("Standup", at(4, 9), false)), day(event("Review", at(6, 8), false))), false, false);

        // A later load brings an afternoon, an early and an all-day event for the 4th, and the 5th.
        days.setDays(Arrays.asList(
                day(event("Lunch", at(4, 14), false)),
                day(event("Dentist", at(5, 10), false)),
                day(event("Gym", at(4, 7), false), event("Holiday", at(4, 0), true))), false, false);

        assertEquals(3, days.getDayCount());
        assertEquals("Holiday,Gym,Standup,Lunch", titles(days.getDay(0)));
        assertEquals("Dentist", titles(days.getDay(1)));
        assertEquals("Review", titles(days.getDay(2)));
        assertEquals(4, days.getEventCount(0));
        // Rows before the 6th: two per day (header and its ghost row) plus one per event.
        assertEquals(2 + 4 + 2 + 1, days.getDayOffset(2));
    }
}
