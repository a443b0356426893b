package com.garrobex.mobile.mailcore.constants;

import android.provider.CalendarContract;
import android.text.TextUtils;

/**
 * Calendar constants and the mapping between the iCalendar names in the server's JSON and the
 * ints kept in the calendars, events, participants and alarms tables.
 */
public class CalendarType {

    /** Zone of the date-times in calendar requests; they are written with a trailing Z. */
    public static final String UTC = "UTC";
    public static final String TIMEZONE_ID = UTC;

    /** Calendar types (calendars.type), also the types of their events: device 3, server 1 (EVENT). */
    public static final int LOCAL = 3;
    public static final int REMOTE = 1;

    /** Event type (events.type) of an event read from a server calendar. */
    public static final int EVENT = 1;

    /** Attendee and event status: 1 accepted, 2 declined, 3 tentative, 0 anything else. */
    public static final String DEFAULT_STATUS = "NEEDS-ACTION";

    private static final String[] STATUS_NAMES = { DEFAULT_STATUS, "ACCEPTED", "DECLINED", "TENTATIVE" };

    /** Roles: 1 is the organizer's, 2 is the default when ROLE is missing. */
    private static final String[] ROLE_NAMES = { "", "CHAIR", "REQ-PARTICIPANT", "OPT-PARTICIPANT", "NON-PARTICIPANT" };

    /** Calendar user types; 1 is the default. */
    private static final String[] CUTYPE_NAMES = { "", "INDIVIDUAL", "GROUP", "RESOURCE", "ROOM" };

    private static int indexOf(String[] names, String value, int fallback) {
        if (value != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(value.trim()))
                    return i;
            }
        }
        return fallback;
    }

    /** An event's CONFIRMED and CANCELLED count as accepted and declined. */
    public static int parseStatus(String status) {
        if ("CONFIRMED".equalsIgnoreCase(status))
            return 1;
        if ("CANCELLED".equalsIgnoreCase(status))
            return 2;
        return indexOf(STATUS_NAMES, status, 0);
    }

    public static String statusName(int status) {
        return status > 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : DEFAULT_STATUS;
    }

    public static int parseRole(String role) {
        return indexOf(ROLE_NAMES, role, 2);
    }

    public static String roleName(int role) {
        return role > 0 && role < ROLE_NAMES.length ? ROLE_NAMES[role] : ROLE_NAMES[2];
    }

    public static int parseCuType(String cuType) {
        return indexOf(CUTYPE_NAMES, cuType, 1);
    }

    /** Alarm action: DISPLAY and AUDIO give 0, EMAIL gives 1 (as for the device's reminders). */
    public static int parseAction(String action) {
        return "EMAIL".equalsIgnoreCase(action) ? 1 : 0;
    }

    /**
     * Calendar access level, on the scale of CalendarContract.Calendars (above 200, the read
     * level, the calendar can be written). Takes a number or a level name such as "owner".
     */
    public static int parseAccess(String access) {
        String a = access.trim();
        if (!a.isEmpty() && TextUtils.isDigitsOnly(a))
            return Integer.parseInt(a);
        if (a.equalsIgnoreCase("owner"))
            return CalendarContract.Calendars.CAL_ACCESS_OWNER;
        if (a.equalsIgnoreCase("editor") || a.equalsIgnoreCase("write"))
            return CalendarContract.Calendars.CAL_ACCESS_EDITOR;
        if (a.equalsIgnoreCase("contributor"))
            return CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
        if (a.equalsIgnoreCase("read"))
            return CalendarContract.Calendars.CAL_ACCESS_READ;
        if (a.equalsIgnoreCase("freebusy"))
            return CalendarContract.Calendars.CAL_ACCESS_FREEBUSY;
        return CalendarContract.Calendars.CAL_ACCESS_NONE;
    }

    /** Gives the color the leading '#' that Color.parseColor needs, e.g. "3f72d0" to "#3f72d0". */
    public static String normalizeColor(String color) {
        String c = color.trim();
        return c.startsWith("#") ? c : "#" + c;
    }

    /** Calendars of the mail host (server) and of the device: the remote and the numbered local kinds. */
    public static final int HOST = REMOTE;
    public static final int DEVICE = LOCAL;

    /** Event type (events.type) of an event written from a card; such events belong to no calendar. */
    public static final int CARD = 2;
    public static final int DETACHED = CARD;

    /** Names written into attendee JSON, read back by parseStatus and parseRole. */
    public static final String ACCEPTED = STATUS_NAMES[1];
    public static final String ROLE_ORGANIZER = ROLE_NAMES[1];

    /** Zone of events that carry no zone of their own; they are shown in the device's zone. */
    public static final String DEFAULT_TIME_ZONE = UTC;

    public static boolean isValidTimeZoneId(String id) {
        if (TextUtils.isEmpty(id))
            return false;
        for (String known : java.util.TimeZone.getAvailableIDs()) {
            if (known.equals(id))
                return true;
        }
        return false;
    }
}
