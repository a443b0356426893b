/*
 * Checks when the calendar's first run (CalendarFTEActivity) appears and how it behaves. Tests
 * open the agenda through openAgenda, which clicks the list toolbar's today button, asserts that
 * an AgendaFragment fills overlay_holder, and returns the next started activity or null. Without
 * calendar access the first open starts the first run and a later open does not; with access,
 * nothing is started. Two tests first add alice to the calendar manager's pending accounts and
 * then move from page 1 to the pager's second page. One test recreates the activity first, and the
 * other checks that a pushed mail leaves alice listed.
 */
package com.garrobex.mobile.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.calendar.fte.CalendarFTEActivity;
import com.garrobex.mobile.mail.calendar.fte.CalendarFTEPage1Fragment;
import com.garrobex.mobile.mail.calendar.fte.CalendarFTEPage2Fragment;
import com.garrobex.mobile.mail.calendar.ui.AgendaFragment;
import com.garrobex.mobile.mail.event.MessageLoadedEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The agenda opened without calendar access first shows the calendar's first run. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFirstRunTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    /** The list toolbar's today button opens the agenda; returns the screen started with it, if any. */
    private Intent openAgenda(MainActivity main) {
        // The holder is looked up inside listfrag_layout, so the click goes to the list toolbar's
        // today button.
        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_today_holder).performClick();
        // Idling lets the fragment transaction commit before overlay_holder is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder) instanceof AgendaFragment);
        // getNextStartedActivity takes the intent off the queue, so a second call does not see the
        // same start again.
        return shadowOf(app.app).getNextStartedActivity();
    }

    @Test
    public void withoutCalendarAccessTheAgendaOpensTheFirstRunOnce() {
        MainActivity main = app.launch();
        Intent firstRun = openAgenda(main);
        assertEquals(CalendarFTEActivity.class.getName(), firstRun.getComponent().getClassName());
        // The first run is taken through create, start and resume from the captured intent before
        // the agenda is closed.
        Robolectric.buildActivity(CalendarFTEActivity.class, firstRun).setup();

        // closed and opened again, the agenda shows alone
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder));
        // On the second opening no activity is started, which is the "once" in the test's name.
        assertNull(openAgenda(main));
    }

    @Test
    public void withCalendarAccessTheAgendaOpensAlone() {
        // Access is granted before launch, so the first opening of the agenda already starts
        // nothing.
        app.allowCalendar();
        assertNull(openAgenda(app.launch()));
    }

    /** The first run's page of the given class, as its activity's fragment manager holds it. */
    private static Fragment page(CalendarFTEActivity fte, Class<?> type) {
        // Returns the first fragment that matches the class, or null, in which case the caller's
        // getView fails.
        for (Fragment f : fte.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        return null;
    }

    @Test
    public void theFirstRunRecreatedStillMovesOnToTheAccountsWithoutCalendarScope() {
        // alice's calendar answered that it lacks scope
        app.session.getCalendarManager().getPendingAccounts().append(app.account.getEmail().hashCode(), app.account);
        ActivityController<CalendarFTEActivity> fte = Robolectric.buildActivity(CalendarFTEActivity.class).setup();
        // After recreate, fte.get() returns the new instance, so page() searches the fragments
        // that were restored into it.
        fte.recreate();

        TextView next = page(fte.get(), CalendarFTEPage1Fragment.class).getView().findViewById(R.id.fte_btn);
        // The click waits until the button shows calendar_fte_btn1_text.
        SignedInApp.await(() -> app.app.getString(R.string.calendar_fte_btn1_text).equals(next.getText().toString()));
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 is the pager's second page, the one listing accounts without calendar scope.
        assertEquals(1, ((ViewPager) fte.get().findViewById(R.id.upgrade_fte_pager)).getCurrentItem());
    }

    @Test
    public void newMailForAnAccountLeavesItListedWithoutCalendarScope() {
        // Push is registered before the pushed mail is sent below.
        app.registerForPush();
        app.session.getCalendarManager().getPendingAccounts().append(app.account.getEmail().hashCode(), app.account);
        CalendarFTEActivity fte = Robolectric.buildActivity(CalendarFTEActivity.class).setup().get();
        TextView next = page(fte, CalendarFTEPage1Fragment.class).getView().findViewById(R.id.fte_btn);
        SignedInApp.await(() -> app.app.getString(R.string.calendar_fte_btn1_text).equals(next.getText().toString()));
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View accounts = page(fte, CalendarFTEPage2Fragment.class).getView().findViewById(R.id.no_scope_calendars_list);
        assertEquals(Arrays.asList("alice@example.com"), SignedInApp.texts(accounts));

        // new mail for alice is pushed while the page is shown, and her inbox is refreshed
        boolean[] refreshed = { false };
        app.session.getEventBus().addListener(new EventListener<MessageLoadedEvent>(MessageLoadedEvent.class) {
            @Override
            public boolean onEvent(MessageLoadedEvent event) {
                refreshed[0] = true;
                return false;
            }
        });
        // The mail is pushed to alice's account while page 2 is still showing.
        AppStandIn.push(app.account, "9001", "Dinner on Saturday?");
        SignedInApp.await(() -> refreshed[0]);

        // After the refresh the first run is still open and alice is still listed.
        assertFalse(fte.isFinishing());
        assertEquals(Arrays.asList("alice@example.com"), SignedInApp.texts(accounts));
    }
}
