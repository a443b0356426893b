package com.garrobex.mobile.mail.calendar.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.config.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The agenda, opened from MainActivity, loads the signed-in account's calendars and events from
 * the stand-in (GetCalendars, GetComponents) and shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp().allowCalendar();

    @Test
    public void theAgendaShowsTheSeededEvents() {
        MainActivity main = app.launch();
        main.showAgenda();
        SignedInApp.await(() -> {
            List<String> shown = SignedInApp.texts(main.findViewById(main.getViewEventHolderId()).getRootView());
            return shown.contains("Dentist") && shown.contains("12 Main St") && shown.contains("Team stand-up");
        });
    }

    /** The agenda's own add button opens the new event screen over the agenda. */
    @Test
    public void theAgendasAddButtonOpensTheNewEventScreen() {
        MainActivity main = app.launch();
        main.showAgenda();
        SignedInApp.await(() -> app.session.getCalendarManager().hasLargeCalendar()); // the calendars come in with the agenda
        main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder).getView().findViewById(R.id.toolbar_add_event).performClick();
        SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentById(main.getViewEventHolderId()) instanceof EventFragment);
    }

    /** A tapped event opens its event screen, filled from the stored event. */
    @Test
    public void tappingAnEventOpensItsEventScreen() {
        MainActivity main = app.launch();
        main.showAgenda();
        tapEvent(main, "Dentist");
        SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentById(main.getViewEventHolderId()) instanceof EventFragment
                && SignedInApp.texts(main.getSupportFragmentManager().findFragmentById(main.getViewEventHolderId()).getView()).contains("Dentist"));
    }

    /**
     * Saving, for the whole series, the stand-up alice was invited to (Carol organizes it, so the
     * attendee row is hidden) keeps Bob and the other attendees on the server.
     */
    @Test
    public void savingAnInvitedEventKeepsItsAttendees() {
        MainActivity main = app.launch();
        main.showAgenda();
        tapEvent(main, "Team stand-up");
        SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentById(main.getViewEventHolderId()) instanceof EventFragment);
        shadowOf(main).clickMenuItem(R.id.action_save_cal);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // All events
        String request = "{\"action\":\"GetComponent\",\"calid\":\"alice-main\",\"id\":\"ev-standup\"}";
        SignedInApp.await(() -> aliceCalendar(request).contains("\"last-modified\""));
        String standUp = aliceCalendar(request);
        assertTrue(standUp, standUp.contains("\"email\":\"bob@example.com\""));
    }

    /** Taps the first agenda row showing the title, once the agenda lists it. */
    private static void tapEvent(MainActivity main, String title) {
        SignedInApp.await(() -> main.findViewById(R.id.agenda_list) != null && SignedInApp.texts(main.findViewById(R.id.agenda_list)).contains(title));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.agenda_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (SignedInApp.texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).findViewById(R.id.agenda_item_view).performClick();
                break;
            }
    }

    /** The answer to a calendar request that another client of alice's sends to the server. */
    private String aliceCalendar(String request) {
        try {
            return StandIn.rpcAs(app.session.getSyncListener().getSignInUrl(null), "alice@example.com", "alice-pass",
                    AppConfig.getInstance().getCalendarUrl(), request);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new all-day event saved with the "on the day" reminder keeps it: the server holds an alarm
     * 9 hours (the default all-day time) after the event's midnight start.
     */
    @Test
    public void anAllDayEventKeepsItsOnTheDayReminder() {
        MainActivity main = app.launch();
        main.showAgenda();
        SignedInApp.await(() -> app.session.getCalendarManager().hasLargeCalendar());
        main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder).getView().findViewById(R.id.toolbar_add_event).performClick();
        SignedInApp.await(() -> main.findViewById(R.id.event_title) != null);
        ((EditText) main.findViewById(R.id.event_title)).setText("Field trip");
        main.findViewById(R.id.all_day_switch).performClick();
        main.findViewById(R.id.add_alert).performClick();
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1); // on the day
        shadowOf(main).clickMenuItem(R.id.action_save_cal);

        String request = "{\"action\":\"GetComponents\",\"calid\":\"alice-main\"}";
        SignedInApp.await(() -> aliceCalendar(request).contains("\"summary\":\"Field trip\""));
        String events = aliceCalendar(request);
        assertTrue(events, events.contains("\"VALUE\":\"PT9H\""));
    }
}
