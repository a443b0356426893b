package com.garrobex.mobile.mail.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Reading a message: a tap on an unread inbox row of MainActivity opens the reader over the list,
 * which puts the body it fetches from the server in its page, keeps it on screen once the slide-in
 * has ended, and marks the message read in the provider and on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMessageTest {
    private MailStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new MailStandIn();
        standIn.signIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static String column(Cursor c, String name) {
        int i = c.getColumnIndex(name);
        return i < 0 ? null : c.getString(i);
    }

    /** The html the web views of the view tree were given; onScreen: only of those not hidden. */
    private static String page(View view, boolean onScreen) {
        if (onScreen && view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            return data == null ? "" : data.data;
        }
        String out = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out += page(((ViewGroup) view).getChildAt(i), onScreen);
        return out;
    }

    @Test
    public void tappingAnUnreadRowLoadsItsBodyAndMarksItRead() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        MailStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++)
            if (list.getAdapter().getItem(i) instanceof Cursor && "Q3 report".equals(column((Cursor) list.getAdapter().getItem(i), "subject")))
                row = i;
        assertTrue(row >= 0);
        assertEquals("0", standIn.column("Q3 report", "seen")); // seeded unread
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));

        MailStandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("message_reader") != null);
        MessageContainerFragment reader = (MessageContainerFragment) activity.getSupportFragmentManager().findFragmentByTag("message_reader");
        MailStandIn.await(() -> reader.getCurrentMessage() != null);
        MailStandIn.await(() -> page(reader.getCurrentMessage().getView(), false).contains("Numbers are up 4% on Q2."));
        // The slide-in ends and the reader settles (its background loads done): the body is on screen.
        TestApp.settle();
        MailStandIn.await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        TestApp.settle();
        assertTrue(page(reader.getCurrentMessage().getView(), true).contains("Numbers are up 4% on Q2."));
        MailStandIn.await(() -> "1".equals(standIn.column("Q3 report", "seen")));
        MailStandIn.await(() -> "1".equals(standIn.server(standIn.column("Q3 report", "lid"), 8)));
    }
}
