/*
 * Turns a duration text into milliseconds in one left-to-right pass: an optional sign, a required
 * P, then number-and-unit pairs, where T switches from week and day units to hour, minute and
 * second units. Call parse first, then getDurationMillis; a failed parse throws and keeps the
 * earlier value.
 */
package com.garrobex.mobile.mail.utils;

/**
 * Reads an iCalendar DURATION such as "PT1H30M", "P1D", "P2W" or "-PT15M".
 */
public class DurationParser {

    private long durationMillis;

    /** Throws IllegalArgumentException when the text is not a duration. */
    public void parse(String text) {
        String s = text.trim().toUpperCase();
        int i = 0;
        int sign = 1;
        if (s.startsWith("+") || s.startsWith("-")) {
            sign = s.charAt(0) == '-' ? -1 : 1;
            i = 1;
        }
        if (i >= s.length() || s.charAt(i) != 'P')
            throw new IllegalArgumentException("Not a duration: " + text);
        i++;

        long seconds = 0;
        boolean time = false;
        boolean any = false;
        // Stays -1 while no digit has been read since the last unit, so a unit letter without
        // digits, or digits left with no unit, is rejected.
        long number = -1;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                number = (number < 0 ? 0 : number * 10) + (c - '0');
                continue;
            }
            // T counts only between pairs; "PT" alone still fails because no unit follows.
            if (c == 'T' && number < 0) {
                time = true;
                continue;
            }
            if (number < 0)
                throw new IllegalArgumentException("Not a duration: " + text);
            if (c == 'W' && !time)
                seconds += number * 7 * 24 * 3600;
            else if (c == 'D' && !time)
                seconds += number * 24 * 3600;
            else if (c == 'H' && time)
                seconds += number * 3600;
            else if (c == 'M' && time)
                seconds += number * 60;
            else if (c == 'S' && time)
                seconds += number;
            else
                throw new IllegalArgumentException("Not a duration: " + text);
            number = -1;
            any = true;
        }
        if (!any || number >= 0)
            throw new IllegalArgumentException("Not a duration: " + text);
        // Example: "-PT1H30M" gives 3600 + 1800 = 5400 seconds, times -1, so -5400000 ms.
        durationMillis = sign * seconds * 1000L;
    }

    public long getDurationMillis() {
        return durationMillis;
    }
}
