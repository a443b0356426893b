package com.garrobex.mobile.mail.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.stubs.server.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dashboard's cards on alice's hotel, restaurant and ticket mails (and a table booked for tonight): their details and actions. */
@RunWith(RobolectricTestRunner.class)
public class DashboardCardsTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    private StubServer server;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(seedWithTableTonight()).start(0);
        TestApp.pointAt(server.baseUrl());
        standIn.signIn("alice@example.com", "alice-pass");
        // apps on the device that take shared text and show places
        install("org.example.notes", new IntentFilter(Intent.ACTION_SEND), "text/plain", null);
        install("com.example.maps", new IntentFilter(Intent.ACTION_VIEW), null, "geo");

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_dropdown).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the button acts 200 ms after the tap
        list = (RecyclerView) main.findViewById(R.id.dashboard_card_holder);
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // cards show 250 ms after their query
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 3;
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stand-in's seed with a copy of alice's Casa Azul table, at Tasca Verde tonight at 23:59 on the device. */
    private static Path seedWithTableTonight() throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/server/seed.json"))).getAsJsonObject();
        JsonArray messages = seed.getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("messages");
        ZonedDateTime tonight = LocalDate.now().atTime(23, 59).atZone(ZoneId.systemDefault());
        String table = messages.asList().stream().map(JsonElement::toString).filter(m -> m.contains("Casa Azul")).findFirst().get()
                .replace("Casa Azul", "Tasca Verde").replace("TN-20418", "TN-20555")
                .replace("2030-06-19T19:00:00Z", tonight.toInstant().toString()).replace("2030-06-19", tonight.toLocalDate().toString());
        messages.add(JsonParser.parseString(table));
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, seed.toString());
        return file;
    }

    private void install(String pkg, IntentFilter filter, String type, String scheme) throws Exception {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(standIn.app.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(standIn.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The card that shows text, scrolled to. */
    private View card(String text) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            if (holder != null && texts(holder.itemView).contains(text)) return holder.itemView;
        }
        throw new AssertionError("no card shows " + text);
    }

    /** The card's overflow menu opened and its item named title chosen; what the app started. */
    private Intent choose(View card, String title) {
        card.findViewById(R.id.card_overflow_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem chosen = null;
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) chosen = popup.getMenu().getItem(i);
        assertNotNull(title + " is not in the card's menu", chosen);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(chosen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the menu acts 2 ms after the tap
        return shadowOf(main).getNextStartedActivity();
    }

    /** The card's action button tapped; the shared text it started. */
    private Intent share(View card) {
        card.findViewById(R.id.card_action_holder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(main).getNextStartedActivity();
        if (sent != null && Intent.ACTION_CHOOSER.equals(sent.getAction()))
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent == null ? null : sent.getAction());
        return sent;
    }

    /**
     * The hotel, restaurant and ticket cards show their own details; the hotel's menu gives
     * directions and a call, the restaurant's and the ticket's share buttons share their mail, and
     * the ticket's menu calls its venue.
     */
    @Test
    public void eachCardShowsItsOwnDetailsAndItsActionsDoWhatTheyName() {
        View hotel = card("Harborview Hotel Porto");
        assertTrue(texts(hotel).containsAll(Arrays.asList("CHECK IN", "Tue, Jun 18, 2030",
                "Rua do Infante D. Henrique 45, 4050-296 Porto, Portugal")));
        Intent directions = choose(hotel, "Get directions");
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("geo:0,0?q=Rua+do+Infante+D.+Henrique+45%2C+4050-296+Porto%2C+Portugal", directions.getDataString());
        Intent call = choose(hotel, "Contact customer service");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+351 22 555 0199", call.getDataString());

        View restaurant = card("Casa Azul");
        assertTrue(texts(restaurant).containsAll(Arrays.asList("Wed, Jun 19, 2030", "Rua das Flores 12, 4050-262 Porto, Portugal")));
        Intent shared = share(restaurant);
        assertEquals("Your table at Casa Azul is booked", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Table for 4 at Casa Azul, Rua das Flores 12, Porto"));

        View ticket = card("Symphony Hall");
        assertTrue(texts(ticket).containsAll(Arrays.asList("Sat, Jun 22, 2030 EDT", "+1 617 555 0142", "2 TICKETS")));
        shared = share(ticket);
        assertEquals("Your tickets: Harbor Lights Orchestra, Summer Gala", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("2 tickets for Harbor Lights Orchestra: Summer Gala, Symphony Hall"));
        Intent callTicket = choose(ticket, "Contact customer service");
        assertEquals("tel:+1 617 555 0142", callTicket.getDataString());
    }

    /**
     * Today's card, the table for tonight, shows (the pass that counts today's cards must not leave
     * them marked as shown for the pass that adds them).
     */
    @Test
    public void tonightsTableShowsAmongTheCards() {
        assertTrue(texts(card("Tasca Verde")).contains("Rua das Flores 12, 4050-262 Porto, Portugal"));
    }

    /** The flight card's "Add to calendar" opens the calendar's new event with the flight's title and departure. */
    @Test
    public void flightCardAddsItsFlightToTheCalendar() {
        Intent insert = choose(card("QX7K2P"), "Add to calendar");
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Flight: Lisbon", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(OffsetDateTime.parse("2030-05-12T18:40:00-04:00").toInstant().toEpochMilli(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }
}
