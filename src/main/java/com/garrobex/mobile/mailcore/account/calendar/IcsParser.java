/*
 * Parses iCalendar text in one pass. unfold joins continuation lines, valueStart and splitParams
 * cut each line into name, parameters and value while respecting quotes, and a depth counter lets
 * only the first VEVENT's own properties reach readProperty, which fills the event fields. After
 * the loop, a missing end is derived from the start. The parser keeps no fields, so one instance
 * can be reused, and each parseDate call creates its own SimpleDateFormat.
 */
package com.garrobex.mobile.mailcore.account.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads ICS (iCalendar, RFC 5545) text into a CalendarEvent: counts the VEVENTs and reads the
 * properties of the first one. Properties of components nested in it (VALARM) are skipped.
 */
public class IcsParser {

    /**
     * 86,400,000 ms, added as a fixed span to an all-day start that has no end.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Returns null for null text. Text without a VEVENT gives an event with a count of 0.
     */
    public CalendarEvent parse(String ics) {
        if (ics == null) {
            return null;
        }
        CalendarEvent event = new CalendarEvent();
        // depth inside the first VEVENT: 0 outside it, 1 on its own lines, more inside a nested
        // component
        int depth = 0;
        boolean firstDone = false;
        for (String line : unfold(ics)) {
            // Lines with no unquoted colon, such as blank lines, carry no value and are dropped.
            int colon = valueStart(line);
            if (colon < 0) {
                continue;
            }
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            String[] parts = splitParams(head);
            // Names are upper-cased so that "begin:vevent" or "Dtstart" still match the checks
            // below. Parameter names are upper-cased too, and a later parameter with the same name
            // replaces an earlier one.
            String name = parts[0].toUpperCase(Locale.US);
            Map<String, String> params = new HashMap<String, String>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                // Requiring eq > 0 drops parameters that have no '=' or an empty name.
                if (eq > 0) {
                    params.put(parts[i].substring(0, eq).toUpperCase(Locale.US), unquote(parts[i].substring(eq + 1)));
                }
            }

            // Trace: BEGIN:VCALENDAR leaves depth at 0, and BEGIN:VEVENT sets it to 1.
            // BEGIN:VALARM raises it to 2 so the alarm's lines are skipped, then END:VALARM
            // returns it to 1. END:VEVENT brings it to 0 and sets firstDone, so a second VEVENT is
            // counted but never read.
            if ("BEGIN".equals(name)) {
                if ("VEVENT".equalsIgnoreCase(value.trim())) {
                    event.eventCount++;
                }
                if (depth > 0) {
                    depth++;
                } else if (!firstDone && "VEVENT".equalsIgnoreCase(value.trim())) {
                    depth = 1;
                }
                continue;
            }
            // An END at depth 0, such as END:VCALENDAR, changes nothing. END values are never
            // matched against their BEGIN; they only lower the depth.
            if ("END".equals(name)) {
                if (depth > 0) {
                    depth--;
                    if (depth == 0) {
                        firstDone = true;
                    }
                }
                continue;
            }
            if (depth != 1) {
                continue;
            }
            // A repeated property overwrites the earlier value, except ATTENDEE, which appends.
            readProperty(event, name, params, value);
        }
        // With DTSTART;VALUE=DATE:20240105 and no DTEND, the end becomes start plus DAY. For a
        // date-time start, both fields then hold the same Date instance.
        if (event.endDate == null && event.startDate != null) {
            // RFC 5545: without DTEND a date event lasts one day, a date-time event ends as it starts
            event.endDate = event.allDay ? new Date(event.startDate.getTime() + DAY) : event.startDate;
        }
        return event;
    }

    private void readProperty(CalendarEvent event, String name, Map<String, String> params, String value) {
        if ("UID".equals(name)) {
            // UID, STATUS and the three timestamps are stored as written, without unescaping.
            event.uid = value;
        } else if ("SUMMARY".equals(name)) {
            event.summary = unescape(value);
        } else if ("DESCRIPTION".equals(name)) {
            event.description = unescape(value);
        } else if ("LOCATION".equals(name)) {
            event.location = unescape(value);
        } else if ("STATUS".equals(name)) {
            event.status = value;
        } else if ("ORGANIZER".equals(name)) {
            event.organizer = stripMailto(value);
        } else if ("DTSTAMP".equals(name)) {
            event.dtStamp = value;
        } else if ("CREATED".equals(name)) {
            event.created = value;
        } else if ("LAST-MODIFIED".equals(name)) {
            event.lastModified = value;
        } else if ("DTSTART".equals(name)) {
            // Only DTSTART decides allDay; the form of DTEND is not checked. An unparseable start
            // leaves startDate null, which also skips the end fill-in after the loop.
            event.allDay = isDateOnly(params, value);
            event.startDate = parseDate(params, value);
        } else if ("DTEND".equals(name)) {
            event.endDate = parseDate(params, value);
        } else if ("RRULE".equals(name)) {
            event.rrule = value;
            // For "FREQ=WEEKLY;COUNT=10", frequency becomes "WEEKLY" and count becomes 10. Keys
            // are upper-cased but values are kept as written, and a non-numeric COUNT gives 0.
            for (String rule : value.split(";")) {
                int eq = rule.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = rule.substring(0, eq).toUpperCase(Locale.US);
                String v = rule.substring(eq + 1);
                if ("FREQ".equals(key)) {
                    event.frequency = v;
                } else if ("COUNT".equals(key)) {
                    try {
                        event.count = Integer.parseInt(v.trim());
                    } catch (NumberFormatException e) {
                        event.count = 0;
                    }
                }
            }
        } else if ("ATTENDEE".equals(name)) {
            // CN and PARTSTAT are null when the line lacks them, and CN has already lost its
            // enclosing quotes.
            event.attendees.add(new CalendarEvent.Attendee(stripMailto(value), params.get("CN"), params.get("PARTSTAT")));
        }
    }

    /**
     * Joins folded lines: a line break followed by a space or tab continues the previous line.
     */
    static List<String> unfold(String ics) {
        List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        // Splits on CRLF, a lone LF or a lone CR; split drops trailing empty strings.
        for (String raw : ics.split("\r\n|\n|\r")) {
            // Exactly one leading space or tab is removed, so "DESCRIPTION:Lon" followed by " g
            // text" becomes "DESCRIPTION:Long text". An indented first line has nothing to join
            // onto and stays a line of its own.
            if (current != null && raw.length() > 0 && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')) {
                current.append(raw.substring(1));
                continue;
            }
            if (current != null) {
                lines.add(current.toString());
            }
            current = new StringBuilder(raw);
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Index of the colon that ends the name and parameters; colons inside quoted parameter values
     * do not count.
     */
    static int valueStart(String line) {
        boolean quoted = false;
        // For ATTENDEE;CN="A: B":mailto:x, the colon inside the quotes is skipped and the index of
        // the one before mailto is returned.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    static String[] splitParams(String head) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < head.length(); i++) {
            char c = head.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                parts.add(head.substring(start, i));
                start = i + 1;
            }
        }
        // The last segment is always added, so the array has at least one element and parts[0]
        // exists even for an empty head. Quotes are left in place for unquote to remove.
        parts.add(head.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    static String unquote(String v) {
        // Removes only a pair of enclosing quotes; a lone quote character stays.
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    static String stripMailto(String v) {
        // With ignoreCase, "MAILTO:" matches too, and a string shorter than seven characters
        // simply returns false instead of throwing.
        return v.regionMatches(true, 0, "mailto:", 0, 7) ? v.substring(7) : v;
    }

    static String unescape(String v) {
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Backslash followed by n or N gives a newline, and any other escaped character is
            // kept without its backslash, so "\," gives ",". A lone trailing backslash is kept.
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                sb.append(n == 'n' || n == 'N' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static boolean isDateOnly(Map<String, String> params, String value) {
        // Any value of exactly 8 characters counts as a date, even without VALUE=DATE.
        return "DATE".equalsIgnoreCase(params.get("VALUE")) || value.trim().length() == 8;
    }

    /**
     * "20240105" (a date, local midnight), "20240105T101500Z" (UTC), "20240105T101500" with a TZID
     * parameter (in that zone) or without one (local time). Returns null for anything else.
     */
    static Date parseDate(Map<String, String> params, String value) {
        String v = value.trim();
        try {
            SimpleDateFormat format;
            // With VALUE=DATE, a value shorter than 8 characters makes substring throw
            // IndexOutOfBoundsException, which the catch turns into null.
            if (isDateOnly(params, v)) {
                format = new SimpleDateFormat("yyyyMMdd", Locale.US);
                v = v.substring(0, 8);
            } else if (v.endsWith("Z") || v.endsWith("z")) {
                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                v = v.substring(0, v.length() - 1);
            } else {
                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                String tzid = params.get("TZID");
                if (tzid != null) {
                    // An unknown TZID makes getTimeZone fall back to GMT rather than fail.
                    format.setTimeZone(TimeZone.getTimeZone(tzid));
                }
            }
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            format.setLenient(false);
            return format.parse(v);
        } catch (ParseException | IndexOutOfBoundsException e) {
            return null;
        }
    }
}
