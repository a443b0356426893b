package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.ui.dialog.SnoozeOption;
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
        MailStandIn.await(() -> list.getChildCount() >= 3);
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

    private void pause(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger drawn slowly a third of the way across the row to the left: the row opens on its buttons. */
    private void swipeOpen(View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f, x = list.getWidth() * 0.85f, step = list.getWidth() * 0.038f;
        View window = main.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, MotionEvent.ACTION_MOVE, x - step * i, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, x - step * 10, y, 0));
        pause(1000); // the row parks half open
    }

    @Test
    public void aRowSnoozedFromItsSwipeButtonReachesTheServerWhenItsUndoTimeIsOverAndLeavesTheInbox() {
        String lid = column(2, "lid"), other = column(1, "lid");
        View row = list.getChildAt(2);
        swipeOpen(row);
        View snooze = row.findViewById(R.id.secondary_button_layout);
        assertEquals(9001, snooze.getTag());
        assertTrue(snooze.isShown());
        snooze.performClick();

        MailStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("snooze_dialog") != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("snooze_dialog")).getDialog() != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("snooze_dialog");
        ListView options = listIn(dialog.getDialog().getWindow().getDecorView());
        for (int i = 0; i < options.getCount(); i++)
            if (((SnoozeOption) options.getItemAtPosition(i)).getCode() == 4) // tomorrow
                options.performItemClick(options.getChildAt(i), i, i);
        pause(300);
        assertEquals("0", standIn.server(lid, 39)); // held for undo

        MailStandIn.await(() -> "2".equals(standIn.server(lid, 39))); // 7 s on, with no other action
        assertTrue(Long.parseLong(standIn.server(lid, 41)) > System.currentTimeMillis());
        assertEquals("0", standIn.server(other, 39));
        MailStandIn.await(() -> row(lid) < 0); // gone from the inbox
        assertTrue(row(other) >= 0);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (listIn(((ViewGroup) view).getChildAt(i)) != null)
                return listIn(((ViewGroup) view).getChildAt(i));
        return null;
    }
}
