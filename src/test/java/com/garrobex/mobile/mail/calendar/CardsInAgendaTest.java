package com.garrobex.mobile.mail.calendar;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.calendar.ui.CardDialogFragment;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.settings.SettingsSubActivity;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.EventColumns;
import com.garrobex.stubs.server.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Cards in the agenda: with "Cards in calendar" on (its default), alice's flight and hotel cards,
 * stored with her inbox after sign-in (the dashboard never opened), show in the agenda on their
 * days; a card row opens the card's dialog, whose tap opens the card's mail. The seed's flight and
 * hotel are moved from 2030 into the agenda's first two weeks. Turned off in the calendar settings,
 * the cards already written leave the agenda.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CardsInAgendaTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * The stand-in's seed with alice's Lisbon flight in two days and her Porto hotel stay from four
     * days on, the flight's mail filed in the Inbox beside the hotel's, and her Summer Gala ticket in
     * five days, its card naming neither a provider nor an organizer.
     */
    private static Path seedWithTripSoon() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        String seed = Files.readString(Path.of("stubs/server/seed.json"))
                .replaceFirst("\"Travel\",(\\s*\"from\": \"Skyways)", "\"Inbox\",$1")
                .replace("2030-05-12", today.plusDays(2).toString()).replace("2030-05-13", today.plusDays(3).toString())
                .replace("2030-06-18", today.plusDays(4).toString()).replace("2030-06-21", today.plusDays(7).toString())
                .replace("2030-06-22", today.plusDays(5).toString()).replaceFirst(",\\s*\"provider\": \\{\\s*\"name\": \"Ticket Hub\"[^}]*}", "");
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, seed);
        return file;
    }

    /** The number of card events (type 2) written to the provider. */
    private int cardEvents() {
        try (Cursor c = standIn.app.getContentResolver().query(EventColumns.contentUri, null, "type=?", new String[] { "2" }, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    private static void await(BooleanSupplier condition) {
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The subjects of the inbox list's rows. */
    private static List<String> subjects(ListView inbox) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < inbox.getCount(); i++) {
            Cursor c = (Cursor) inbox.getItemAtPosition(i);
            subjects.add(c.getString(c.getColumnIndex("subject")));
        }
        return subjects;
    }

    /** The agenda's shown rows in their list order (its children's order varies as rows come in). */
    private static List<View> rows(RecyclerView agenda) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < agenda.getChildCount(); i++)
            rows.add(agenda.getChildAt(i));
        rows.sort(Comparator.comparingInt(agenda::getChildAdapterPosition));
        return rows;
    }

    /** The agenda's first row showing the text, or null. */
    private static View row(RecyclerView agenda, String text) {
        for (View row : rows(agenda))
            if (TestApp.texts(row).contains(text))
                return row;
        return null;
    }

    /** The date of the day heading above the agenda's row (the last heading before it). */
    private static String dayOf(RecyclerView agenda, View row) {
        String day = null;
        List<View> rows = rows(agenda);
        for (View above : rows.subList(0, rows.indexOf(row)))
            if (above.findViewById(R.id.agenda_actual_date) != null)
                day = ((TextView) above.findViewById(R.id.agenda_actual_date)).getText().toString();
        return day;
    }

    /** The day of the instant on the device, as the agenda's headings end: "December 18". */
    private static String day(String instant) {
        return Instant.parse(instant).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMMM d", Locale.US));
    }

    /** Alice signed in on the trip seed, with calendar access, in the app's main screen. */
    private MainActivity signedIn() throws Exception {
        server = new StubServer(seedWithTripSoon()).start(0);
        TestApp.pointAt(server.baseUrl());
        standIn.signIn("alice@example.com", "alice-pass");
        shadowOf(standIn.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theCardsShowInTheAgendaOnTheirDaysAndOpenTheirMessage() throws Exception {
        MainActivity main = signedIn();

        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_today_holder).performClick(); // the agenda
        String flight = "1 seat Alice Archer     Flight SK 214", hotel = "Check in: Harborview Hotel Por"; // row texts
        await(() -> main.findViewById(R.id.agenda_list) != null
                && row(main.findViewById(R.id.agenda_list), flight) != null && row(main.findViewById(R.id.agenda_list), hotel) != null);
        RecyclerView agenda = main.findViewById(R.id.agenda_list);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        assertTrue(dayOf(agenda, row(agenda, flight)).endsWith(day(today.plusDays(2) + "T22:40:00Z"))); // leaves 18:40 at -04:00
        assertTrue(dayOf(agenda, row(agenda, hotel)).endsWith(day(today.plusDays(4) + "T14:00:00Z"))); // from 15:00 at +01:00

        // the flight's row opens its card, whose tap opens the flight's mail
        row(agenda, flight).findViewById(R.id.agenda_item_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View card = ((CardDialogFragment) main.getSupportFragmentManager().findFragmentByTag("lifecycle")).getDialog().getWindow().getDecorView();
        assertTrue(TestApp.texts(card).contains("QX7K2P"));
        card.findViewById(R.id.dashboard_card_container).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("message_reader") != null && TestApp.texts(
                main.getSupportFragmentManager().findFragmentByTag("message_reader").getView()).contains("Your flight to Lisbon: booking QX7K2P"));
    }

    @Test
    public void aTicketNamingNeitherOrganizerNorProviderShowsInTheInboxAndTheAgenda() throws Exception {
        MainActivity main = signedIn();
        ListView inbox = main.findViewById(android.R.id.list);
        await(() -> subjects(inbox).contains("Your tickets: Harbor Lights Orchestra, Summer Gala") && cardEvents() >= 3);

        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_today_holder).performClick(); // the agenda
        String gala = "Harbor Lights Orchestra: Summer Gala"; // the event, filed under the ticket's title
        await(() -> main.findViewById(R.id.agenda_list) != null && row(main.findViewById(R.id.agenda_list), gala) != null);
        RecyclerView agenda = main.findViewById(R.id.agenda_list);
        assertTrue(dayOf(agenda, row(agenda, gala)).endsWith(day(LocalDate.now(ZoneOffset.UTC).plusDays(5) + "T23:30:00Z"))); // 19:30 at -04:00
    }

    @Test
    public void withCardsInCalendarTurnedOffTheCardsLeaveTheAgenda() throws Exception {
        MainActivity main = signedIn();
        await(() -> cardEvents() >= 2); // the inbox's flight and hotel written to the agenda

        // the calendar settings' "Cards in calendar" switch turned off
        SettingsSubActivity settings = Robolectric.buildActivity(SettingsSubActivity.class,
                new Intent(standIn.app, SettingsSubActivity.class).putExtra("ACTIVITY_TYPE", 17)).setup().get();
        settings.findViewById(R.id.enable_cards_calendar_switch).performClick();
        settings.finish();

        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_today_holder).performClick(); // the agenda
        await(() -> main.findViewById(R.id.agenda_list) != null && row(main.findViewById(R.id.agenda_list), "Dentist") != null);
        RecyclerView agenda = main.findViewById(R.id.agenda_list);
        assertNull(row(agenda, "1 seat Alice Archer     Flight SK 214"));
        assertNull(row(agenda, "Check in: Harborview Hotel Por"));
    }
}
