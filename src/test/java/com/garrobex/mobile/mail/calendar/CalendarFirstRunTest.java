package com.garrobex.mobile.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.fte.CalendarFTEActivity;
import com.garrobex.mobile.mail.calendar.ui.AgendaFragment;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The agenda opened without calendar access first shows the calendar's first run. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFirstRunTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    /** The list toolbar's today button opens the agenda; returns the screen started with it, if any. */
    private Intent openAgenda(MainActivity main) {
        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_today_holder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder) instanceof AgendaFragment);
        return shadowOf(app.app).getNextStartedActivity();
    }

    @Test
    public void withoutCalendarAccessTheAgendaOpensTheFirstRunOnce() {
        MainActivity main = app.launch();
        Intent firstRun = openAgenda(main);
        assertEquals(CalendarFTEActivity.class.getName(), firstRun.getComponent().getClassName());
        Robolectric.buildActivity(CalendarFTEActivity.class, firstRun).setup();

        // closed and opened again, the agenda shows alone
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder));
        assertNull(openAgenda(main));
    }

    @Test
    public void withCalendarAccessTheAgendaOpensAlone() {
        app.allowCalendar();
        assertNull(openAgenda(app.launch()));
    }
}
