package com.garrobex.mobile.mail.ui.messagelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The list's own actions, in MainActivity's inbox: a row's swipe, and the toolbar on rows long-pressed. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(android.R.id.list);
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

    /** The first two rows shown whose message is not starred. */
    private List<Integer> twoUnstarredRows() {
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < list.getChildCount() && rows.size() < 2; i++)
            if ("0".equals(column(i, "flagged")))
                rows.add(i);
        assertEquals(2, rows.size());
        return rows;
    }

    /** A row swiped to the right takes its action (read or unread, by default) to the server at once. */
    @Test
    public void aSwipedRowIsMarkedReadOrUnreadOnTheServer() {
        String lid = column(2, "lid"), seen = standIn.server(lid, 8), other = standIn.server(column(1, "lid"), 8);
        MailStandIn.swipe(list.getChildAt(2), 0.15f, 0.07f, 20); // left to right: the row slides out, then its button acts
        MailStandIn.await(() -> !seen.equals(standIn.server(lid, 8)));
        assertEquals(other, standIn.server(column(1, "lid"), 8));
    }

    /** Two rows long-pressed are starred from the selection toolbar. */
    @Test
    public void twoLongPressedRowsAreStarredFromTheToolbar() {
        List<Integer> rows = twoUnstarredRows();
        String a = column(rows.get(0), "lid"), b = column(rows.get(1), "lid");
        assertTrue(list.getChildAt(rows.get(0)).performLongClick());
        assertTrue(list.getChildAt(rows.get(1)).performLongClick());
        ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu().performIdentifierAction(R.id.menu_action_star, 0);
        MailStandIn.await(() -> "1".equals(standIn.server(a, 13)) && "1".equals(standIn.server(b, 13)));
    }

    /** Stack feedback from the selection toolbar: the server stores it for both long-pressed rows. */
    @Test
    public void stackFeedbackOnTwoRowsReachesTheServer() {
        String a = column(1, "lid"), b = column(2, "lid");
        list.getChildAt(1).performLongClick();
        list.getChildAt(2).performLongClick();
        ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu().performIdentifierAction(R.id.menu_action_stack_feedback, 0);
        MailStandIn.await(() -> feedbackStored().contains("\"mid\":\"" + a + "\"") && feedbackStored().contains("\"mid\":\"" + b + "\""));
    }

    /** The feedback requests the stand-in stored for alice; no request of its own reads them back. */
    private String feedbackStored() {
        try {
            Object store = field(standIn.server, "store");
            return field(((Map<?, ?>) field(store, "accounts")).get("alice@example.com"), "feedback").toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object of, String name) throws ReflectiveOperationException {
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }
}
