package com.garrobex.mobile.mail.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.stubs.server.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Card reminders after sign-in and after a reboot: alice's cards, stored with her inbox (the
 * dashboard never opened), set the daily cards alarm; fired when due, as Android fires it, it
 * schedules the reminders that fall due today (not that of her Lisbon flight in 2030), which post
 * the cards' notifications when due.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReminderTest {
    private final TimeZone zone = TimeZone.getDefault();
    @Rule
    public final AppStandIn standIn = new AppStandIn();
    private StubServer server;

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        if (server != null)
            server.stop();
    }

    /** The stand-in's seed with a second flight of alice's, from JFK, leaving in three hours, in her Inbox. */
    private static Path seedWithFlightSoon() throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/server/seed.json"))).getAsJsonObject();
        JsonObject alice = seed.getAsJsonArray("accounts").get(0).getAsJsonObject();
        JsonObject lisbon = alice.getAsJsonArray("messages").asList().stream().map(e -> e.getAsJsonObject())
                .filter(m -> m.get("subject").getAsString().startsWith("Your flight to Lisbon")).findFirst().get();
        String soon = lisbon.toString().replace("QX7K2P", "ZP4M8R").replace("\"BOS\"", "\"JFK\"").replace("SK 214", "SK 216")
                .replace("now-3d", "now-1d").replace("\"Travel\"", "\"Inbox\"");
        long departure = System.currentTimeMillis() + 3 * 3600_000L;
        soon = soon.replace("2030-05-12T22:40:00Z", iso(departure).replace("+0000", "Z"))
                .replace("2030-05-12T18:40:00.000-0400", iso(departure))
                .replace("2030-05-13T06:55:00.000+0100", iso(departure + 8 * 3600_000L));
        alice.getAsJsonArray("messages").add(JsonParser.parseString(soon));
        return write(seed);
    }

    /**
     * The stand-in's seed with copies of alice's Casa Azul table and Harbor Lights tickets, mailed
     * now to her Inbox: a table at Tasca Verde in two hours, tickets for Jazz on the Pier in three.
     */
    private static Path seedWithTonight() throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/server/seed.json"))).getAsJsonObject();
        JsonArray messages = seed.getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("messages");
        long now = System.currentTimeMillis(), hour = 3600_000L;
        messages.add(mailedNow(messages, "Your table at Casa Azul is booked", "Casa Azul", "Tasca Verde", "TN-20418", "TN-20555",
                "2030-06-19T19:00:00Z", iso(now + 2 * hour).replace("+0000", "Z"),
                "2030-06-19T20:00:00.000+0100", local(now + 2 * hour), "2030-06-19T22:00:00.000+0100", local(now + 4 * hour)));
        messages.add(mailedNow(messages, "Your tickets: Harbor Lights Orchestra, Summer Gala", "Harbor Lights Orchestra", "Jazz on the Pier",
                "TH-88412", "TH-90031", "2030-06-22T23:30:00Z", iso(now + 3 * hour).replace("+0000", "Z"),
                "2030-06-22T19:30:00.000-0400", local(now + 3 * hour), "2030-06-22T22:00:00.000-0400", local(now + 5 * hour)));
        return write(seed);
    }

    /** A copy of the message with the subject, received now, its strings swapped in pairs. */
    private static JsonElement mailedNow(JsonArray messages, String subject, String... swaps) {
        String copy = messages.asList().stream().filter(e -> e.getAsJsonObject().get("subject").getAsString().equals(subject))
                .findFirst().get().toString().replaceFirst("\"now-\\d+d\"", "\"now\"");
        for (int i = 0; i < swaps.length; i += 2)
            copy = copy.replace(swaps[i], swaps[i + 1]);
        return JsonParser.parseString(copy);
    }

    private static String iso(long time) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(new Date(time));
    }

    /** The time as a card's own date and time of day: the app reads them in the device's zone, not by their offset. */
    private static String local(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(time));
    }

    private static Path write(JsonObject seed) throws Exception {
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, seed.toString());
        return file;
    }

    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : alarmManager().getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                out.add(a);
        return out;
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) standIn.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The device's time zone is set so that the local time is hour:mm (mm the minute now), whatever the time of day. */
    private static void localTime(int hour) {
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
    }

    /**
     * Alice signs in to a stand-in with the seed and opens her inbox: its cards, stored with the
     * rows of the subjects, set the daily cards alarm and a reset.
     */
    private void signIn(Path seed, String... subjects) throws Exception {
        server = new StubServer(seed).start(0);
        TestApp.pointAt(server.baseUrl());
        standIn.signIn("alice@example.com", "alice-pass");
        shadowOf(standIn.app).grantPermissions(Manifest.permission.WAKE_LOCK);

        ListView inbox = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.list);
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < inbox.getCount(); i++)
                rows.add(((Cursor) inbox.getItemAtPosition(i)).getString(((Cursor) inbox.getItemAtPosition(i)).getColumnIndex("subject")));
            return rows.containsAll(Arrays.asList(subjects)) && !alarms(AlarmUtils.ACTION_CARDS_DAILY_ALARM).isEmpty();
        });
        assertEquals(1, alarms(AlarmUtils.ACTION_RESET_ALARMS).size());
    }

    /**
     * Android fires the app's alarms whose time has come (a repeating one then waits for its next
     * time): each broadcast reaches AlarmReceiver, which starts AlarmService.
     */
    private void fireDue() {
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms())
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                shadowOf(standIn.app).clearStartedServices();
                alarmManager().fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                Intent service = shadowOf(standIn.app).getNextStartedService();
                assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
                Robolectric.buildService(AlarmService.class, service).create().get().onHandleIntent(service);
            }
    }

    /** The notifications posted, as "title: text". */
    private List<String> posted() {
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) standIn.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            posted.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return posted;
    }

    @Test
    public void theDueFlightsReminderFiresAfterSignIn() throws Exception {
        // local noon: the flight's reminder, from six hours before it leaves, falls within today from 2:00
        localTime(12);
        signIn(seedWithFlightSoon(), "Your flight to Lisbon: booking ZP4M8R");

        // the daily alarm, set for 2:00 today, is due: it sets the flight's reminder, due at once
        fireDue();
        assertEquals(1, alarms(AlarmUtils.ACTION_CARD_ALARM).size());
        fireDue();
        List<String> posted = posted();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0), posted.get(0).startsWith("Upcoming flight: Your flight to JFK departs at"));
    }

    @Test
    public void remindersWhoseWindowIsOpenAreSetAfterSignInAndAfterAReboot() throws Exception {
        // local 3:00 to 3:59: the daily alarm, set for 2:00, is due; the table at 5 and the tickets at 6
        // have their reminder windows (from six hours before) open since before 2:00
        localTime(3);
        signIn(seedWithTonight(), "Your table at Tasca Verde is booked", "Your tickets: Jazz on the Pier, Summer Gala");

        // the daily pass sets both reminders, due at once; the phone restarts before they fire, and its alarms are gone
        fireDue();
        List<ScheduledAlarm> reminders = alarms(AlarmUtils.ACTION_CARD_ALARM);
        assertEquals(2, reminders.size());
        assertTrue(reminders.stream().allMatch(a -> a.getTriggerAtMs() <= System.currentTimeMillis()));
        ((AlarmManager) standIn.app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        standIn.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        fireDue(); // the daily alarm the boot set
        fireDue(); // the reminders it set
        List<String> posted = posted();
        assertEquals(posted.toString(), 2, posted.size());
        assertTrue(posted.toString(), posted.stream().anyMatch(p -> p.startsWith("Restaurant reservation: Your reservation at Tasca Verde is today at")));
        assertTrue(posted.toString(), posted.stream().anyMatch(p -> p.startsWith("Upcoming event: Jazz on the Pier: Summer Gala at Symphony Hall today at")));
    }
}
