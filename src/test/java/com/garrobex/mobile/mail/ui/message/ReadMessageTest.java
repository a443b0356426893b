package com.garrobex.mobile.mail.ui.message;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageBodyColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Reading a message: a tap on an inbox row of MainActivity opens the reader over the list, and the
 * reader fetches the body from the server into the provider.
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

    @Test
    public void tappingARowOpensTheReaderWhichFetchesTheBody() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        MailStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++)
            if (list.getAdapter().getItem(i) instanceof Cursor && "Q3 report".equals(column((Cursor) list.getAdapter().getItem(i), "subject")))
                row = i;
        assertTrue(row >= 0);
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));

        MailStandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("message_reader") != null);
        MessageContainerFragment reader = (MessageContainerFragment) activity.getSupportFragmentManager().findFragmentByTag("message_reader");
        MailStandIn.await(() -> reader.getCurrentMessage() != null);
        String gid = standIn.column("Q3 report", "gid");
        MailStandIn.await(() -> {
            try (Cursor c = standIn.app.getContentResolver().query(MessageBodyColumns.contentUri, null, "gid=?", new String[] { gid }, null)) {
                return c != null && c.moveToFirst();
            }
        });
    }
}
