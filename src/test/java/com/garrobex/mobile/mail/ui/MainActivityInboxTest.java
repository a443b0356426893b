/*
 * Checks that MainActivity lists a signed-in account's inbox after the app starts again. The test
 * signs in, restarts the app, points a new session at the server's base URL and waits until the
 * reloaded account has a primary folder. It then builds the activity and polls the list adapter
 * until its set of subjects equals the seeded inbox. Last, it reads the on-screen texts to check
 * that rows run newest first and that a reply's snippet is plain text.
 */
package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** MainActivity, with a signed-in account in the provider, shows the account's inbox from it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityInboxTest {
    /**
     * Thirteen subjects, compared as a set, so row order does not matter and two rows with one
     * subject would count once.
     */
    private static final Set<String> SEEDED_INBOX = new HashSet<>(Arrays.asList("Lunch on Friday?", "Re: Lunch on Friday?",
            "Q3 report", "Photos from the hike", "Invitation: Project sync", "Weekly deals: 20% off hiking boots",
            "Reservation confirmed: Harborview Hotel Porto", "Your table at Casa Azul is booked",
            "Your tickets: Harbor Lights Orchestra, Summer Gala", "30% off rain jackets with code RAIN30",
            "Buy one latte, get one free: code LATTE2030", "Invitation: Quarterly planning", "Invitation: Design review"));

    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /** The subjects of the list's rows. */
    private static Set<String> rows(ListView list) {
        Set<String> subjects = new HashSet<String>();
        // An empty set while no adapter is attached lets the polling wait go on instead of
        // failing.
        if (list.getAdapter() == null)
            return subjects;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not cursors are skipped; getColumnIndexOrThrow throws if a cursor
            // lacks a "subject" column.
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                subjects.add(c.getString(c.getColumnIndexOrThrow("subject")));
            }
        }
        return subjects;
    }

    @Test
    public void theInboxListShowsTheSignedInAccountsMessages() throws Exception {
        // signed in, with the inbox the sign-in's preload brings
        Account signedIn = standIn.signIn("alice@example.com", "alice-pass");

        // the app started again, pointed at the stand-in, loads the account from the provider
        TestApp.restart();
        DataModel session = TestApp.pointAt(standIn.server.baseUrl());
        assertTrue(session.isSessionReady());
        Account account = session.getAccountManager().findAccountById(signedIn.getAccountId());
        // The activity is built only after this, so it starts with the account's primary folder
        // already loaded from the provider.
        AppStandIn.await(() -> account.getPrimaryFolder() != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(standIn.app, MainActivity.class).putExtra("first_load", false)).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Waiting on the size first lets the list fill; the equality check then shows the set
        // holds the same subjects, not just the same count.
        AppStandIn.await(() -> rows(list).size() == SEEDED_INBOX.size());
        assertEquals(SEEDED_INBOX, rows(list));

        // the rows on screen show them, newest first
        AppStandIn.await(() -> {
            // Settling inside the poll lets each round run pending work before the screen's texts
            // are read.
            TestApp.settle();
            return TestApp.texts(main).contains("Invitation: Project sync");
        });
        TestApp.show("Inbox", main);
        List<String> shown = TestApp.texts(main);
        assertTrue(shown.toString(), shown.contains("Invitation: Project sync") && shown.contains("Q3 report"));
        // Both texts were shown to be present just above, so neither index is -1 and a smaller
        // index means an earlier row.
        assertTrue(shown.indexOf("Invitation: Project sync") < shown.indexOf("Q3 report"));
        // a reply's snippet is its plain text, not its HTML body
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Great, see you there. I'll book a table.")));
    }
}
