package com.garrobex.mobile.mail.calendar.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The agenda, opened from MainActivity, loads the signed-in account's calendars and events from
 * the stand-in (GetCalendars, GetComponents) and shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobTest {
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = new SignedInApp();
        // the user let the app use the device calendar (the calendar first run asks)
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theAgendaShowsTheSeededEvents() {
        MainActivity main = app.launch();
        main.showAgenda();
        SignedInApp.await(() -> {
            List<String> shown = SignedInApp.texts(main.findViewById(main.getViewEventHolderId()).getRootView());
            return shown.contains("Dentist") && shown.contains("12 Main St") && shown.contains("Team stand-up");
        });
    }
}
