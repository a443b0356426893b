package com.garrobex.mobile.mail.calendar.ui;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A new event, made from the mail list's add-event button in alice's server calendar and saved
 * (SetComponent), is kept by the stand-in and comes back into the app's events.
 */
@RunWith(RobolectricTestRunner.class)
public class NewEventJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp().allowCalendar();

    @Test
    public void aNewEventIsSavedInTheServerCalendar() throws Exception {
        MainActivity main = app.launch();
        main.showAgenda(); // the calendars come in with the agenda
        SignedInApp.await(() -> app.session.getCalendarManager().hasLargeCalendar());
        main.findViewById(R.id.toolbar_add_event).performClick();
        SignedInApp.await(() -> main.findViewById(R.id.event_title) != null);
        ((EditText) main.findViewById(R.id.event_title)).setText("Lunch with Bob");
        shadowOf(main).clickMenuItem(R.id.action_save_cal);

        SignedInApp.await(() -> serverEvents().contains("\"summary\":\"Lunch with Bob\""));
        // an event that runs past midnight is stored as a row per day it spans
        SignedInApp.await(() -> {
            try (Cursor c = app.app.getContentResolver().query(MailProviderContract.EventColumns.contentUri, null,
                    "name=? AND event_id LIKE 'ev%'", new String[] { "Lunch with Bob" }, null)) {
                return c != null && c.getCount() > 0;
            }
        });
    }

    /** The events of alice's main calendar as another client of hers reads them from the server. */
    private String serverEvents() {
        try {
            return StandIn.rpcAs(app.session.getSyncListener().getSignInUrl(null), "alice@example.com", "alice-pass",
                    AppConfig.getInstance().getCalendarUrl(), "{\"action\":\"GetComponents\",\"calid\":\"alice-main\"}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
