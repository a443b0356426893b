package com.garrobex.mobile.mail.ui.dashboard;

import static com.garrobex.mobile.mail.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.calendar.ui.AgendaFragment;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mail.ui.message.MessageFragment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The dashboard, opened from the main screen, against the stand-in's seeded flight card. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
    }

    /**
     * The toolbar's dashboard button: the account's upcoming flight card comes from the server
     * into the provider and shows under the weather card, which without location access shows
     * its failure state.
     */
    @Test
    public void theDashboardShowsTheUpcomingFlightCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_dropdown).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the button acts 200 ms after the tap
        assertTrue(main.isDashboardOpen());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.dashboard_card_holder);

        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // cards show 250 ms after their query
            return texts(list).contains("QX7K2P");
        });
        assertTrue(texts(list).contains(main.getString(R.string.dash_weather_location_permission_missing)));
    }

    /**
     * A tap on the flight card opens the reader over the dashboard on the card's booking message
     * (the server is asked first whether the card's thread is still active).
     */
    @Test
    public void tappingTheFlightCardOpensItsMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showDashboard(true);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.dashboard_card_holder);
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return texts(list).contains("QX7K2P");
        });
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains("QX7K2P"))
                list.getChildAt(i).findViewById(R.id.dashboard_card_container).performClick();

        AppStandIn.await(() -> reader(main) != null && reader(main).getCurrentMessage() != null);
        MessageFragment shown = reader(main).getCurrentMessage();
        assertEquals("/Travel", shown.getFolderName());
        try (Cursor c = main.getContentResolver().query(MessageColumns.contentUri, null,
                "SELECT lid FROM messages WHERE subject=?", new String[] { "Your flight to Lisbon: booking QX7K2P" }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getInt(0), shown.getMessageId());
        }
    }

    /**
     * The dashboard's today button opens the agenda over it; the agenda's close button returns to
     * the dashboard.
     */
    @Test
    public void theAgendaOpenedFromTheDashboardClosesBackToIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showDashboard(true);
        main.findViewById(R.id.dashboard_holder).findViewById(R.id.toolbar_today_holder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment agenda = main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder);
        assertTrue(agenda instanceof AgendaFragment);

        Toolbar toolbar = (Toolbar) agenda.getView().findViewById(R.id.agenda_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) // the navigation (close) button
                toolbar.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder));
        assertTrue(main.isDashboardOpen());
    }

    private static MessageContainerFragment reader(MainActivity main) {
        return (MessageContainerFragment) main.getSupportFragmentManager().findFragmentByTag("message_reader");
    }
}
