package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.ui.message.MailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A row's snooze, from its swipe buttons in MainActivity's inbox, reaches the server when its
 * undo time is over, and the snoozed row leaves the inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeSnoozeUndoTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(android.R.id.list);
        // the inbox's cards stored (their messages' update re-binds the rows) before a row is swiped
        MailStandIn.await(() -> list.getChildCount() >= 3 && AlarmUtils.isCardsDailyAlarmSet(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @After
    public void tearDown() {
        MessageActionManager.getInstance().cancelPending();
    }

    private String column(int position, String column) {
        Cursor row = (Cursor) list.getItemAtPosition(position);
        return row.getString(row.getColumnIndex(column));
    }

    /** The row with the lid, -1 when the list has none. */
    private int row(String lid) {
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Cursor && lid.equals(column(i, "lid")))
                return i;
        return -1;
    }

    @Test
    public void aRowSnoozedFromItsSwipeButtonReachesTheServerWhenItsUndoTimeIsOverAndLeavesTheInbox() {
        String lid = column(2, "lid"), other = column(1, "lid");
        View row = list.getChildAt(2);
        MailStandIn.swipe(row, 0.85f, -0.038f, 100); // slowly, a third of the way to the left: the row parks half open on its buttons
        View snooze = row.findViewById(R.id.secondary_button_layout);
        assertEquals(9001, snooze.getTag());
        assertTrue(snooze.isShown());
        snooze.performClick();

        MailStandIn.snoozeOption(main, 4); // tomorrow
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("0", standIn.server(lid, 39)); // held for undo

        standIn.awaitServer(lid, 39, "2"); // 7 s on, with no other action
        assertTrue(Long.parseLong(standIn.server(lid, 41)) > System.currentTimeMillis());
        assertEquals("0", standIn.server(other, 39));
        MailStandIn.await(() -> row(lid) < 0); // gone from the inbox
        assertTrue(row(other) >= 0);
    }
}
