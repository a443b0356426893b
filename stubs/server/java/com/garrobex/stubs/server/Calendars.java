// Stand-in for the app's backend server, which can't be had here: calendar times and recurrences.
package com.garrobex.stubs.server;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Calendars {
    private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

    /** "yyyyMMdd'T'HHmmss'Z'" in UTC. */
    static String utc(long ms) {
        return F.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC)) + "Z";
    }

    static ZoneId zone(String tzid) {
        try { return tzid == null || tzid.isEmpty() ? ZoneOffset.UTC : ZoneId.of(tzid); } catch (Exception e) { return ZoneOffset.UTC; }
    }

    /** Reads "yyyyMMdd'T'HHmmss" (local to tzid) or the same with a trailing Z (UTC); -1 when empty or bad. */
    static long parse(String s, String tzid) {
        if (s == null || s.isEmpty()) return -1;
        try {
            boolean z = s.endsWith("Z");
            LocalDateTime t = LocalDateTime.parse(z ? s.substring(0, s.length() - 1) : s, F);
            return t.atZone(z ? ZoneOffset.UTC : zone(tzid)).toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1;
        }
    }

    static long start(JsonObject ev) { return parse(Store.str(ev, "start"), Store.str(ev, "tzid")); }

    static long end(JsonObject ev) {
        long e = parse(Store.str(ev, "end"), Store.str(ev, "tzid"));
        return e < 0 ? start(ev) + 3_600_000L : e;
    }

    /**
     * Start times of the occurrences of an event that overlap [from, to). A plain event has one; an
     * RRULE (FREQ DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT, UNTIL) is stepped in the event's
     * zone. Deleted occurrences (EXDATE list "exdates") are left out.
     */
    static List<Long> occurrences(JsonObject ev, long from, long to) {
        List<Long> out = new ArrayList<>();
        long s = start(ev), len = end(ev) - s;
        String rrule = Store.str(ev, "rrule").replaceFirst("^RRULE:", "");
        if (rrule.isEmpty()) {
            if (s < to && s + len > from) out.add(s);
            return out;
        }
        Map<String, String> r = new HashMap<>();
        for (String p : rrule.split(";")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) r.put(kv[0].toUpperCase(), kv[1]);
        }
        int interval = Integer.parseInt(r.getOrDefault("INTERVAL", "1"));
        int count = Integer.parseInt(r.getOrDefault("COUNT", "0"));
        long until = r.containsKey("UNTIL") ? parse(r.get("UNTIL").length() == 8 ? r.get("UNTIL") + "T235959Z" : r.get("UNTIL"), "UTC") : Long.MAX_VALUE;
        String freq = r.getOrDefault("FREQ", "DAILY");
        ZonedDateTime t = Instant.ofEpochMilli(s).atZone(zone(Store.str(ev, "tzid")));
        List<String> ex = new ArrayList<>();
        Store.arr(ev, "exdates").forEach(e -> ex.add(e.getAsString()));
        for (int n = 0; n < 5000; n++) {
            long ms = t.toInstant().toEpochMilli();
            if (ms > until || ms >= to || (count > 0 && n >= count)) break;
            if (ms + len > from && !ex.contains(utc(ms))) out.add(ms);
            switch (freq) {
                case "WEEKLY": t = t.plusWeeks(interval); break;
                case "MONTHLY": t = t.plusMonths(interval); break;
                case "YEARLY": t = t.plusYears(interval); break;
                default: t = t.plusDays(interval);
            }
        }
        return out;
    }
}
