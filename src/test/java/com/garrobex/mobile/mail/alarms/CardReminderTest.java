package com.garrobex.mobile.mail.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.stubs.server.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Card reminders after sign-in, without a reboot: alice's cards, stored with her inbox (the
 * dashboard never opened), set the daily cards alarm; it schedules the reminder of the flight
 * leaving in three hours (not that of her Lisbon flight in 2030), which posts the flight's
 * notification.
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
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long departure = System.currentTimeMillis() + 3 * 3600_000L;
        soon = soon.replace("2030-05-12T22:40:00Z", iso.format(new Date(departure)).replace("+0000", "Z"))
                .replace("2030-05-12T18:40:00.000-0400", iso.format(new Date(departure)))
                .replace("2030-05-13T06:55:00.000+0100", iso.format(new Date(departure + 8 * 3600_000L)));
        alice.getAsJsonArray("messages").add(JsonParser.parseString(soon));
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, seed.toString());
        return file;
    }

    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) standIn.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                out.add(a);
        return out;
    }

    /** Android fires the alarm: its broadcast reaches AlarmReceiver, which starts AlarmService. */
    private void fire(PendingIntent alarm) throws Exception {
        shadowOf(standIn.app).clearStartedServices();
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(standIn.app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, service).create().get().onHandleIntent(service);
    }

    @Test
    public void theDueFlightsReminderFiresAfterSignIn() throws Exception {
        // local noon: the flight's reminder, from six hours before it leaves, falls within today from 2:00
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        server = new StubServer(seedWithFlightSoon()).start(0);
        TestApp.pointAt(server.baseUrl());
        standIn.signIn("alice@example.com", "alice-pass");
        shadowOf(standIn.app).grantPermissions(Manifest.permission.WAKE_LOCK);

        ListView inbox = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.list);
        // the flight's card is stored with its inbox row; the cards stored set the daily alarm
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < inbox.getCount(); i++)
                if (((Cursor) inbox.getItemAtPosition(i)).getString(((Cursor) inbox.getItemAtPosition(i)).getColumnIndex("subject"))
                        .endsWith("ZP4M8R"))
                    return !alarms(AlarmUtils.ACTION_CARDS_DAILY_ALARM).isEmpty();
            return false;
        });
        assertEquals(1, alarms(AlarmUtils.ACTION_RESET_ALARMS).size());

        fire(alarms(AlarmUtils.ACTION_CARDS_DAILY_ALARM).get(0).operation);
        List<ScheduledAlarm> reminders = alarms(AlarmUtils.ACTION_CARD_ALARM);
        assertEquals(1, reminders.size());

        fire(reminders.get(0).operation);
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) standIn.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            posted.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(1, posted.size());
        assertTrue(posted.get(0), posted.get(0).startsWith("Upcoming flight: Your flight to JFK departs at"));
    }
}
