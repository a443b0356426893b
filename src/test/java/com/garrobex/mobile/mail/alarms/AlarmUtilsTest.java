/*
 * Checks, under Robolectric, that AlarmUtils.setCardAlarmIfValid schedules an AlarmManager alarm
 * for a card whose window is still open, and none for one whose window has closed. The first test
 * then hands the alarm's saved intent to AlarmReceiver and checks the started service's CARD_INFO
 * bundle. Both tests read the shadow alarm manager captured in setUp.
 */
package com.garrobex.mobile.mail.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.mobile.mail.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A card's alarm window becomes an AlarmManager alarm at its start, and the alarm reaches AlarmService. */
@RunWith(RobolectricTestRunner.class)
public class AlarmUtilsTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApp.session();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // Both tests read scheduled alarms through this shadow rather than querying AlarmManager.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void cardInsideItsWindowGetsAnAlarmAtItsStartThatStartsTheService() {
        long now = System.currentTimeMillis();
        // The window opened a minute ago and closes in an hour, so now falls inside it.
        long start = now - 60000L;
        long expiry = now + 3600000L;

        AlarmUtils.setCardAlarmIfValid(app, 7, 1, "asset-1", "thread-1", 3, new CardAlarmInfo(start, expiry, 1));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger is the window's start even though that moment has passed, so Android would
        // fire it at once.
        assertEquals(start, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmUtils.ACTION_CARD_ALARM, fired.getAction());
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        shadowOf(app).clearStartedServices(); // the keep-alive service the app started
        // The receiver gets the saved intent directly instead of having the shadow fire the alarm.
        new AlarmReceiver().onReceive(app, fired);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        Bundle info = service.getBundleExtra(AlarmUtils.CARD_INFO);
        assertEquals(AlarmUtils.ACTION_CARD_ALARM, info.getString("AlarmAction"));
        assertEquals("asset-1", info.getString(AlarmUtils.CARD_ASSET_ID));
        assertEquals(start, info.getLong(AlarmUtils.CARD_ALARM_START_TIME));
    }

    @Test
    public void expiredCardGetsNoAlarm() {
        long now = System.currentTimeMillis();

        // The whole window, from two hours ago to a minute ago, lies in the past.
        AlarmUtils.setCardAlarmIfValid(app, 7, 1, "asset-1", "thread-1", 3, new CardAlarmInfo(now - 7200000L, now - 60000L, 1));

        // getNextScheduledAlarm returns null when nothing was scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
