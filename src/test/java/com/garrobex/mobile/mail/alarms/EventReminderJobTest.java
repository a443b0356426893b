package com.garrobex.mobile.mail.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.calendar.ui.AgendaFragment;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.EventColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The reminder of a synced event: its calendar alarm reaches AlarmReceiver, AlarmService posts the
 * event's notification, and a tap opens MainActivity on the event.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReminderJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Before
    public void setUp() throws Exception {
        // Calendar read and write are granted before the calendar sync starts. WAKE_LOCK is
        // granted for the alarm path.
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.WAKE_LOCK);
        app.session.getCalendarManager(); // the calendar sync the agenda starts
        // Blocks until the sync has stored ev-dentist, so calendarOf returns its cal_id in the
        // tests.
        SignedInApp.await(() -> calendarOf("ev-dentist") != null);
    }

    private String calendarOf(String eventId) {
        // Gives null when the query returns no cursor or no row for the event.
        try (Cursor c = app.app.getContentResolver().query(EventColumns.contentUri, new String[] { "cal_id" }, "event_id=?",
                new String[] { eventId }, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The alarm AlarmUtils.setCalendarAlarms sets for the event goes off; returns the reminder posted, if any. */
    private Notification fire(String eventId, String title) {
        Bundle info = new Bundle();
        // The bundle carries the account, calendar and event ids under AlarmUtils' keys.
        info.putInt(AlarmUtils.EVENT_AID, app.account.getAccountId());
        info.putString(AlarmUtils.CAL_ID, calendarOf(eventId));
        info.putString(AlarmUtils.EVENT_ID, eventId);
        // The intent is addressed explicitly to AlarmReceiver and carries the calendar-alarm
        // action.
        Intent alarm = new Intent(app.app, AlarmReceiver.class).setAction(AlarmUtils.ACTION_CALENDAR_ALARM)
                .putExtra(AlarmUtils.EVENT_INFO, info);

        shadowOf(app.app).clearStartedServices(); // the keep-alive service the app started
        new AlarmReceiver().onReceive(app.app, alarm);
        Intent service = shadowOf(app.app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // onHandleIntent runs synchronously on the test thread, so the notification, if any, is
        // posted before posted() looks.
        Robolectric.buildService(AlarmService.class, service).create().get().onHandleIntent(service);
        return posted(title);
    }

    /**
     * Returns the last notification whose title matches, or null when none does. String.valueOf
     * turns a missing title into the text "null" rather than throwing.
     */
    private Notification posted(String title) {
        Notification reminder = null;
        for (Notification n : shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                reminder = n;
        return reminder;
    }

    @Test
    public void theAlarmOfAnEventPostsItsReminder() {
        Notification reminder = fire("ev-dentist", "Dentist");
        assertNotNull(reminder);
        // The content intent's saved intent is what a tap would start.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ev-dentist", open.getStringExtra("eventId"));

        // the tap opens the agenda
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The tap counts as handled once the overlay holder shows an AgendaFragment.
        SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder) instanceof AgendaFragment);
    }

    /** The calendar alarm AlarmManager holds for the event, if any. */
    private ScheduledAlarm alarmOf(String eventId) {
        // Matches alarms only if their action is ACTION_CALENDAR_ALARM and their bundle's event id
        // is the given one. The first match is returned.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent fired = shadowOf(a.operation).getSavedIntent();
            if (AlarmUtils.ACTION_CALENDAR_ALARM.equals(fired.getAction())
                    && eventId.equals(fired.getBundleExtra(AlarmUtils.EVENT_INFO).getString(AlarmUtils.EVENT_ID)))
                return a;
        }
        return null;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Android fires the alarm when it is due: AlarmReceiver starts AlarmService. */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(app.app).clearStartedServices();
        // This variant skips the component check and trusts the receiver to have started
        // AlarmService.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app.app).getNextStartedService();
        Robolectric.buildService(AlarmService.class, service).create().get().onHandleIntent(service);
    }

    @Test
    public void bothRemindersOfAnEventGoOff() throws Exception {
        // on another device alice adds a call with reminders two hours (30 seconds from now) and one hour before it
        long start = System.currentTimeMillis() / 1000 * 1000 + 2 * 3600_000L + 30_000L;
        // The start is cut to a whole second because this format drops milliseconds, so trigger
        // times compare exactly. For example, if now is 10:00:00.700, start is 12:00:30.000, and
        // the reminders fall at 10:00:30.000 and 11:00:30.000.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each reminder is a DISPLAY alarm with a trigger relative to the event's start. -PT2H
        // means two hours before.
        String reminder = "{\"ACTION\":\"DISPLAY\",\"TRIGGER\":{\"VALUE\":\"%s\",\"RELATED\":\"START\"}}";
        app.standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"SetComponent\",\"calid\":\"alice-main\",\"id\":\"ev-call\","
                + "\"summary\":\"Call\",\"start\":\"" + utc.format(new Date(start)) + "\",\"tzid\":\"UTC\",\"alarms\":["
                + String.format(reminder, "-PT2H") + "," + String.format(reminder, "-PT1H") + "]}");
        app.session.setLastAlarmRequestTime(0); // the calendar's hourly reminder refresh is due
        app.session.getCalendarManager().refreshAllAccounts();
        // the first reminder is left set (the later one, set before it, is replaced)
        SignedInApp.await(() -> alarmOf("ev-call") != null && alarmOf("ev-call").getTriggerAtMs() == start - 2 * 3600_000L);
        // Sleeps until 1 ms past the first trigger, about 30 seconds. Math.max keeps the wait at
        // zero if that time has already passed.
        Thread.sleep(Math.max(0, start - 2 * 3600_000L + 1 - System.currentTimeMillis()));
        fire(alarmOf("ev-call"));
        assertNotNull(posted("Call"));

        // the second is set then, and goes off in its turn, an hour on
        ((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Firing the first reminder must have left the second one scheduled in AlarmManager.
        ScheduledAlarm second = alarmOf("ev-call");
        assertNotNull(second);
        assertEquals(start - 3600_000L, second.getTriggerAtMs());
        fire(second);
        assertNotNull(posted("Call"));
    }

    @Test
    public void withTheCalendarTurnedOffTheAlarmPostsNothing() {
        // With the calendar off, the same alarm must yield no Dentist notification, so fire
        // returns null.
        app.session.setCalendarEnabled(false);
        assertNull(fire("ev-dentist", "Dentist"));
    }
}
