/*
 * Drives MessageActionManager's actions against alice's seeded mailbox and checks both sides of
 * each: the provider row, read through MailStandIn.column by subject, and the server's list row,
 * polled through MailStandIn.server by lid. Each test first picks its messages with
 * MailStandIn.select, because the manager acts on the session's EditMessagesManager selection
 * rather than on an argument. The archive test shows that a move reaches the server only after
 * commitPending. The manager is reached through getInstance, so anything it still holds outlives a
 * single test; tearDown cancels it.
 */
package com.garrobex.mobile.mail.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.cards.FolderInfo;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.MoveToFolderActivity;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mail.models.ScheduledTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The reader's and the list's message actions, through MessageActionManager as the toolbar calls
 * it: the provider row and the server's copy both change.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    @After
    public void tearDown() {
        // Drops any action still waiting to be committed, for example from a test that failed
        // before its commitPending.
        MessageActionManager.getInstance().cancelPending();
    }

    @Test
    public void markUnreadThenRead() {
        // The lid is read first because server() finds the message by lid on the server, while the
        // provider row is found by subject.
        String lid = standIn.column("Lunch on Friday?", "lid");
        // The selection is rebuilt before each action: select reads the seen flag from the
        // provider, so the second select picks up the unread state that the first action left.
        standIn.select("Lunch on Friday?");
        MessageActionManager.getInstance().markReadUnread(false);
        // Polls the seen field until the server reports 0, and only then checks that the provider
        // agrees.
        standIn.awaitServer(lid, 8, "0");
        assertEquals("0", standIn.column("Lunch on Friday?", "seen"));

        standIn.select("Lunch on Friday?");
        MessageActionManager.getInstance().markReadUnread(true);
        standIn.awaitServer(lid, 8, "1");
        assertEquals("1", standIn.column("Lunch on Friday?", "seen"));
    }

    @Test
    public void starAndUnstar() {
        String lid = standIn.column("Photos from the hike", "lid");
        standIn.select("Photos from the hike");
        MessageActionManager.getInstance().starMessages(false, true); // toolbar star with its state
        // Waits for the flagged field to read 1; the second call, with false, sets it back to 0.
        standIn.awaitServer(lid, 13, "1");
        assertEquals("1", standIn.column("Photos from the hike", "flagged"));

        standIn.select("Photos from the hike");
        MessageActionManager.getInstance().starMessages(false, false);
        standIn.awaitServer(lid, 13, "0");
        assertEquals("0", standIn.column("Photos from the hike", "flagged"));
    }

    @Test
    public void archiveGoesToTheArchiveOnceCommitted() {
        String lid = standIn.column("Photos from the hike", "lid");
        standIn.select("Photos from the hike");
        MessageActionManager.getInstance().archive();
        assertEquals("Inbox", standIn.server(lid, 20)); // undo window: nothing sent yet
        // The move is sent only now, and awaitServer polls the folder field until it reads
        // Archive.
        MessageActionManager.getInstance().commitPending();
        standIn.awaitServer(lid, 20, "Archive");
    }

    @Test
    public void deleteGoesToTheTrashOnceCommitted() {
        String lid = standIn.column("Photos from the hike", "lid");
        standIn.select("Photos from the hike");
        // Acts on the whole selection, which select(subject) left holding one message.
        MessageActionManager.getInstance().deleteSelected();
        MessageActionManager.getInstance().commitPending();
        standIn.awaitServer(lid, 20, "Deleted");
        assertEquals("Inbox", standIn.server(standIn.column("Q3 report", "lid"), 20)); // only the selected one
    }

    @Test
    public void spamGoesToTheSpamFolder() {
        String lid = standIn.column("Weekly deals: 20% off hiking boots", "lid");
        standIn.select("Weekly deals: 20% off hiking boots");
        // With the message in Inbox, the commit moves it to the Spam folder on the server.
        MessageActionManager.getInstance().updateSpamStatus(true, "Inbox", false);
        MessageActionManager.getInstance().commitPending();
        standIn.awaitServer(lid, 20, "Spam");
    }

    @Test
    public void moveToAFolderPickedOnTheMoveToFolderScreen() {
        String lid = standIn.column("Q3 report", "lid");
        // A real MainActivity is needed because the folder picker is started from it and its
        // result is handed back to it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        standIn.select("Q3 report");
        main.openMoveToFolder(standIn.account.getAccountId());
        // Robolectric does not start the activity; the intent is taken from the shadow and the
        // picker is built from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MoveToFolderActivity.class.getName(), open.getComponent().getClassName());
        MoveToFolderActivity picker = Robolectric.buildActivity(MoveToFolderActivity.class, open).setup().get();
        // The picker row is built from the account's own /Receipts folder, so its display and
        // internal names match what the server has.
        MailFolder receipts = standIn.account.findFolder("/Receipts");
        picker.onDataChanged(35, new FolderInfo(0, receipts.getName2(), null, receipts.getInternalName(), 0)); // the row tap
        // Delivers the picker's result code and intent to MainActivity, which queues the move for
        // the selected message.
        shadowOf(main).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MessageActionManager.getInstance().commitPending();
        standIn.awaitServer(lid, 20, "/Receipts");
        // The provider row changes after the server does, so it is polled rather than checked
        // once.
        MailStandIn.await(() -> "/Receipts".equals(standIn.column("Q3 report", "folder_name")));
    }

    @Test
    public void snoozeUntilTomorrowThenUnsnooze() {
        String lid = standIn.column("Q3 report", "lid");
        standIn.select("Q3 report");
        ScheduledTime tomorrow = new ScheduledTime();
        // 24 * 3600 * 1000 = 86,400,000 ms, one day ahead of now.
        tomorrow.timeInMillis = System.currentTimeMillis() + 24 * 3600 * 1000L;
        // A snooze goes through moveToFolder with a ScheduledTime, and it too waits for
        // commitPending.
        MessageActionManager.getInstance().moveToFolder(tomorrow);
        MessageActionManager.getInstance().commitPending();
        standIn.awaitServer(lid, 39, "2"); // snoozed
        // The provider keeps its own snoozed flag, which is 1 while the server's snooze state
        // reads 2.
        assertEquals("1", standIn.column("Q3 report", "snoozed"));

        standIn.select("Q3 report");
        MessageActionManager.getInstance().unsnooze();
        // No commitPending follows unsnooze; the wait only needs the server state to leave 2,
        // whatever value it takes.
        MailStandIn.await(() -> !"2".equals(standIn.server(lid, 39)));
        assertEquals("0", standIn.column("Q3 report", "snoozed"));
    }

    @Test
    public void bulkArchiveOfTwoSelectedMessages() {
        // Both lids are read first; the second select passes false, so the first message stays
        // selected and the count is 2.
        String a = standIn.column("Q3 report", "lid"), b = standIn.column("Photos from the hike", "lid");
        standIn.select("Q3 report");
        standIn.select("Photos from the hike", false);
        assertEquals(2, standIn.session.getEditMessagesManager().getCount());
        MessageActionManager.getInstance().archive();
        MessageActionManager.getInstance().commitPending();
        standIn.awaitServer(a, 20, "Archive");
        standIn.awaitServer(b, 20, "Archive");
        // A third inbox message must stay put, showing that the bulk archive touched only the two
        // selected.
        assertEquals("Inbox", standIn.server(standIn.column("Invitation: Project sync", "lid"), 20));
    }

    /** The reader's snooze action opens the snooze dialog; its custom option asks a day, then a time. */
    @Test
    public void snoozeFromTheReaderToACustomDayAndTime() {
        String lid = standIn.column("Q3 report", "lid");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the reader directly from a MessageRecord built on the provider's lid, with no tap
        // on the list.
        main.openMessage(new MessageRecord(standIn.account.getAccountId(), Integer.parseInt(lid), null, 0), RowItem.TYPE_QUATERNARY, "Inbox", null, 0);
        MailStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("message_reader") != null);
        MessageContainerFragment reader = (MessageContainerFragment) main.getSupportFragmentManager().findFragmentByTag("message_reader");
        // The fragment and then its message appear on later looper turns, so each is awaited
        // before the toolbar is used.
        MailStandIn.await(() -> reader.getCurrentMessage() != null && reader.getCurrentMessage().getMessages().size() > 0);
        // choose waits for the snooze item to show and idles past the action's 200 ms delay, so
        // the dialog exists by the next lookup.
        MailStandIn.choose(reader, R.id.action_snooze);

        MailStandIn.snoozeOption(main, 8); // custom
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Picks 08:30 three days from now; pick confirms the date dialog first, because the time
        // dialog is looked up only after that.
        MailStandIn.pick(main, day, 8, 30);

        MessageActionManager.getInstance().commitPending();
        standIn.awaitServer(lid, 39, "2"); // snoozed
        // The expected snoozeDate is that day at local 08:30:00.000 in epoch millis; the seconds
        // and millis are cleared because Calendar.getInstance carried the current ones.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 8, 30, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(String.valueOf(day.getTimeInMillis()), standIn.column("Q3 report", "snoozeDate"));
    }
}
