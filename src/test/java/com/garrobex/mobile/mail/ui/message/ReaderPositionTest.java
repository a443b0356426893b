package com.garrobex.mobile.mail.ui.message;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader over MainActivity's inbox stays on the message it shows when the list under it
 * changes, and leaves without a crash when back is pressed at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPositionTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    @After
    public void tearDown() {
        MessageActionManager.getInstance().cancelPending();
    }

    /** Taps the inbox row with the subject; the reader it opens. */
    private static MessageContainerFragment tap(MainActivity activity, String subject) {
        ListView list = activity.findViewById(android.R.id.list);
        MailStandIn.await(() -> MailStandIn.row(list, subject) >= 0);
        assertTrue(MailStandIn.row(list, subject) > 0); // not the first row
        return MailStandIn.tap(activity, subject);
    }

    @Test
    public void deleteTakesTheShownMessageAfterARowAboveItLeftTheInbox() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageContainerFragment reader = tap(activity, "Q3 report");
        MailStandIn.await(() -> reader.getCurrentMessage() != null && reader.getCurrentMessage().getMessages().size() > 0);
        TestApp.settle();

        // alice's other client archives the newest inbox row, above the one shown, and the
        // provider's row moves with it, as a sync stores it
        standIn.rpc("{\"action\":\"MessageAction\",\"messageAction\":\"archive\",\"folder\":\"Inbox\",\"uids\":{\"Inbox\":["
                + standIn.column("Invitation: Project sync", "lid") + "]}}");
        ContentValues archived = new ContentValues();
        archived.put("folder_name", "Archive");
        standIn.app.getContentResolver().update(MessageColumns.contentUri, archived, "subject=?", new String[] { "Invitation: Project sync" });
        ViewPager pages = reader.getView().findViewById(R.id.messages_viewpager);
        MailStandIn.await(() -> pages.getAdapter().getCount() == 12); // the reader's new cursor
        TestApp.settle();

        choose(reader, R.id.action_delete);
        TestApp.settle(); // the reader slides out
        // the next action, an archive in a reader opened on another row, sends the held delete
        MessageContainerFragment next = tap(activity, "Photos from the hike");
        MailStandIn.await(() -> next.getCurrentMessage() != null && next.getCurrentMessage().getMessages().size() > 0);
        choose(next, R.id.action_archive);
        MailStandIn.await(() -> "Deleted".equals(standIn.server(standIn.column("Q3 report", "lid"), 20)));
        assertEquals("Inbox", standIn.server(standIn.column("Weekly deals: 20% off hiking boots", "lid"), 20));
    }

    @Test
    public void backRightAfterOpeningTheReaderLeavesTheList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Q3 report");
        activity.onBackPressed();
        TestApp.settle(); // the slide-in ends and the neighbours' prefetch comes due
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("message_reader"));
        assertTrue(activity.findViewById(android.R.id.list).isShown());
    }
}
