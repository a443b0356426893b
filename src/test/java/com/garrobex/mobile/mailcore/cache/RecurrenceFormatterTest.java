/*
 * Formats two recurrence rules in US English and compares the whole text with the expected string.
 * thisYear builds the start and end in the current year and the default time zone, so the expected
 * dates do not depend on the day the test runs. The two expected strings show that a final
 * argument of true leaves the time range out and false puts it in.
 */
package com.garrobex.mobile.mailcore.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Locale;

/** The recurrence texts come from strings that mailcore/R.java names by number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecurrenceFormatterTest {

    /**
     * Sets the year, month, day and hour and zeroes minutes and seconds. Milliseconds keep
     * whatever Calendar.getInstance gave them.
     */
    private static long thisYear(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), month, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void weeklyRuleOnTwoDays() {
        Context context = RuntimeEnvironment.getApplication();
        CharSequence text = RecurrenceFormatter.formatRecurrence(context, Locale.US, "FREQ=WEEKLY;BYDAY=MO,WE",
                thisYear(Calendar.MARCH, 2, 9), thisYear(Calendar.MARCH, 2, 10), true);
        assertEquals("Every week on Monday and Wednesday, from Mar 2", text.toString());
    }

    @Test
    public void monthlyDayGetsItsOrdinalSuffix() {
        Context context = RuntimeEnvironment.getApplication();
        CharSequence text = RecurrenceFormatter.formatRecurrence(context, Locale.US, "FREQ=MONTHLY;BYMONTHDAY=1",
                thisYear(Calendar.MARCH, 1, 9), thisYear(Calendar.MARCH, 1, 10), false);
        assertEquals("Every month on the 1st, 9:00 AM - 10:00 AM, from Mar 1", text.toString());
    }
}
