/*
 * Opens SettingsSubActivity with ACTIVITY_TYPE 17 for a signed-in app with calendar allowed, and
 * checks the default calendar it shows and its enable switch. setUp waits until the calendar
 * manager holds two calendars, so the screen has both to choose from.
 */
package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calendar settings (SettingsSubActivity 17): the default calendar is the account's first
 * writable calendar from the server, and the switch turns the calendar off.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp().allowCalendar();

    @Before
    public void setUp() throws Exception {
        SignedInApp.await(() -> app.session.getCalendarManager().getCalendars().size() == 2);
    }

    @Test
    public void theDefaultCalendarIsTheWritableOneAndTheSwitchTurnsTheCalendarOff() {
        SettingsSubActivity settings = Robolectric.buildActivity(SettingsSubActivity.class,
                new Intent(app.app, SettingsSubActivity.class).putExtra("ACTIVITY_TYPE", 17)).setup().get();
        // The default-calendar view may appear after setup, so it is polled for before it is read.
        SignedInApp.await(() -> settings.findViewById(R.id.default_calendar_name) != null);

        // alice-main (owner) rather than the read-only Holidays calendar
        String shown = ((TextView) settings.findViewById(R.id.default_calendar_name)).getText().toString();
        // The shown name ends with the owner part, marking the writable calendar chosen over the
        // read-only one.
        assertTrue(shown, shown.endsWith("(Alice )"));
        assertTrue(app.session.isCalendarEnabled());

        // One click turns the session's calendar off at once, with no wait.
        settings.findViewById(R.id.enable_calendar_switch).performClick();
        assertFalse(app.session.isCalendarEnabled());
    }
}
