package com.garrobex.mobile.mail.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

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
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.WAKE_LOCK);
        app.session.getCalendarManager(); // the calendar sync the agenda starts
        SignedInApp.await(() -> calendarOf("ev-dentist") != null);
    }

    private String calendarOf(String eventId) {
        try (Cursor c = app.app.getContentResolver().query(EventColumns.contentUri, new String[] { "cal_id" }, "event_id=?",
                new String[] { eventId }, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The alarm AlarmUtils.setCalendarAlarms sets for the event goes off; returns the reminder posted, if any. */
    private Notification fire(String eventId, String title) {
        Bundle info = new Bundle();
        info.putInt(AlarmUtils.EVENT_AID, app.account.getAccountId());
        info.putString(AlarmUtils.CAL_ID, calendarOf(eventId));
        info.putString(AlarmUtils.EVENT_ID, eventId);
        Intent alarm = new Intent(app.app, AlarmReceiver.class).setAction(AlarmUtils.ACTION_CALENDAR_ALARM)
                .putExtra(AlarmUtils.EVENT_INFO, info);

        shadowOf(app.app).clearStartedServices(); // the keep-alive service the app started
        new AlarmReceiver().onReceive(app.app, alarm);
        Intent service = shadowOf(app.app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, service).create().get().onHandleIntent(service);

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
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ev-dentist", open.getStringExtra("eventId"));

        // the tap opens the agenda
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder) instanceof AgendaFragment);
    }

    @Test
    public void withTheCalendarTurnedOffTheAlarmPostsNothing() {
        app.session.setCalendarEnabled(false);
        assertNull(fire("ev-dentist", "Dentist"));
    }
}
