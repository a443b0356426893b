package com.garrobex.mobile.mail.calendar.ui;

import android.support.v7.widget.RecyclerView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.Rule;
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
        SignedInApp.await(() -> main.findViewById(R.id.agenda_list) != null && SignedInApp.texts(main.findViewById(R.id.agenda_list)).contains("Dentist"));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.agenda_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (SignedInApp.texts(list.getChildAt(i)).contains("Dentist"))
                list.getChildAt(i).findViewById(R.id.agenda_item_view).performClick();
        SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentById(main.getViewEventHolderId()) instanceof EventFragment
                && SignedInApp.texts(main.getSupportFragmentManager().findFragmentById(main.getViewEventHolderId()).getView()).contains("Dentist"));
    }
}
