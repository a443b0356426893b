package com.garrobex.mobile.mail.ui;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.choose;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.open;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.page;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.row;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.pick;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.snoozeOption;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/**
 * Actions held back for undo (archive, snooze) reach the server with no later action: when their
 * undo time is over or the main screen is left. Snoozing sets the alarm that brings the message
 * back; the snoozed stack lists what is snoozed and unsnoozes it. A reader opened while an action
 * is held stays open and shows Undo for it.
 */
@RunWith(RobolectricTestRunner.class)
public class HeldActionsTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    @After
    public void tearDown() {
        MessageActionManager.getInstance().cancelPending(); // nothing held into the next test
    }

    @Test
    public void anArchiveInTheReaderReachesTheServerWhenItsUndoTimeIsOver() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String lid = standIn.column("Q3 report", "lid");
        choose(open(main, "Q3 report"), R.id.action_archive);
        assertEquals("Inbox", standIn.server(lid, 20)); // held for undo
        standIn.awaitServer(lid, 20, "Archive"); // 7 s on, with no other action
        assertEquals("Inbox", standIn.server(standIn.column("Photos from the hike", "lid"), 20));
    }

    @Test
    public void aMailTappedWhileAnArchiveIsHeldOpensAndStaysOpenAndTheArchiveReachesTheServer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String lid = standIn.column("Q3 report", "lid");
        choose(open(main, "Q3 report"), R.id.action_archive);
        TestApp.settle(); // the reader slides out
        MessageContainerFragment next = open(main, "Weekly deals: 20% off hiking boots"); // within the undo time
        standIn.awaitServer(lid, 20, "Archive"); // 7 s on
        TestApp.settle();
        assertSame(next, main.getSupportFragmentManager().findFragmentByTag("message_reader"));
        assertEquals(standIn.column("Weekly deals: 20% off hiking boots", "lid"), "" + next.getCurrentMessage().getOriginalMessageId());
    }

    @Test
    public void theNextReaderShowsUndoForAHeldArchiveAndItsTapKeepsTheConversationInTheInbox() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        String lunch = standIn.column("Lunch on Friday?", "lid"), reply = standIn.column("Re: Lunch on Friday?", "lid");
        String q3 = standIn.column("Q3 report", "lid");
        choose(open(main, "Lunch on Friday?"), R.id.action_archive); // its conversation of three mails
        TestApp.settle(); // the reader slides out
        MessageContainerFragment reader = open(main, "Q3 report");
        View footer = reader.getCurrentMessage().getView().findViewById(R.id.message_undo_layout);
        TextView undo = MailStandIn.first(TextView.class, footer);
        assertTrue(undo.isShown() && footer.getHeight() > 0);
        assertEquals(main.getString(R.string.undo), undo.getText().toString());
        footer.performClick();

        choose(reader, R.id.action_archive); // the next action, on Q3 report alone
        screen.pause(); // the user leaves the main screen: what is held goes to the server
        standIn.awaitServer(q3, 20, "Archive");
        assertEquals("Inbox", standIn.server(lunch, 20));
        assertEquals("Inbox", standIn.server(reply, 20));
    }

    @Test
    public void aMailOpenedOnItsOwnFromItsConversationAndDeletedThereIsHiddenThereTillItsUndoKeepsItInTheInbox() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        String first = standIn.column("Lunch on Friday?", "lid");
        MessageContainerFragment reader = open(main, "Lunch on Friday?"); // its conversation, the newest mail expanded
        View mails = reader.getCurrentMessage().getView();
        touch(at(mails, "shall we have lunch")); // the first mail's collapsed row: it expands
        MailStandIn.await(() -> at(mails, "shall we have lunch") instanceof WebView);
        touch(at(mails, "shall we have lunch")); // one tap on its body opens nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(single(main));
        touch(at(mails, "shall we have lunch")); // the second opens it on its own, half a second on
        TestApp.settle();
        MailStandIn.await(() -> single(main) != null && page(single(main).getView(), true).contains("shall we have lunch"));
        assertTrue(!page(single(main).getView(), true).contains("book a table"));

        choose(single(main), R.id.action_delete);
        assertNull(single(main)); // it goes; the conversation stays, the mail hidden in it
        assertSame(reader, main.getSupportFragmentManager().findFragmentByTag("message_reader"));
        assertTrue(page(mails, true).contains("book a table") && !page(mails, true).contains("shall we have lunch"));
        View footer = mails.findViewById(R.id.message_undo_layout);
        assertTrue(footer.isShown());
        assertEquals(main.getString(R.string.undo), MailStandIn.first(TextView.class, footer).getText().toString());
        footer.performClick();
        assertTrue(page(mails, true).contains("shall we have lunch"));

        touch(at(mails, "shall we have lunch")); // on its own again, it is snoozed till tomorrow: hidden, Undo shows
        touch(at(mails, "shall we have lunch"));
        TestApp.settle();
        MailStandIn.await(() -> single(main) != null && page(single(main).getView(), true).contains("shall we have lunch"));
        choose(single(main), R.id.action_snooze);
        snoozeOption(main, 4);
        assertSame(reader, main.getSupportFragmentManager().findFragmentByTag("message_reader"));
        assertTrue(!page(mails, true).contains("shall we have lunch") && footer.isShown());
        screen.pause(); // the user leaves the main screen: what is held goes to the server
        standIn.awaitServer(first, 39, "2"); // snoozed, and kept in the Inbox: the delete was undone
        assertEquals("Inbox", standIn.server(first, 20));
    }

    /**
     * Where a tap on the text of the mails lands: the shown web view whose page has it, or the nearest
     * clickable view holding a shown text with it; null when no mail shows it.
     */
    private static View at(View mails, String text) {
        if (!mails.isShown())
            return null;
        if (mails instanceof WebView)
            return page(mails, true).contains(text) ? mails : null;
        if (mails instanceof TextView) {
            View tapped = ((TextView) mails).getText().toString().contains(text) ? mails : null;
            while (tapped != null && !tapped.hasOnClickListeners())
                tapped = (View) tapped.getParent();
            return tapped;
        }
        for (int i = 0; mails instanceof ViewGroup && i < ((ViewGroup) mails).getChildCount(); i++) {
            View tapped = at(((ViewGroup) mails).getChildAt(i), text);
            if (tapped != null)
                return tapped;
        }
        return null;
    }

    /** The reader of a mail opened on its own from its conversation, or null. */
    private static Fragment single(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("single_message_reader");
    }

    /** The reader's snooze item, then an option of the snooze dialog by its code (1 unsnooze, 8 custom). */
    private static void snooze(MainActivity main, MessageContainerFragment reader, int code) {
        choose(reader, R.id.action_snooze);
        snoozeOption(main, code);
    }

    @Test
    public void aCustomSnoozeSetsItsAlarmAndReachesTheServerWhenTheScreenIsLeft() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        String lid = standIn.column("Photos from the hike", "lid");
        snooze(main, open(main, "Photos from the hike"), 8);
        pick(main, Calendar.getInstance(), 0, 0); // today at midnight: already past, refused
        assertEquals(main.getString(R.string.snooze_option_custom),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        pick(main, day, 8, 30); // asked again
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 8, 30, 0);
        day.set(Calendar.MILLISECOND, 0);
        screen.pause(); // the user leaves the main screen
        standIn.awaitServer(lid, 41, String.valueOf(day.getTimeInMillis())); // snoozed till then
        assertEquals("0", standIn.server(standIn.column("Q3 report", "lid"), 39));
        boolean alarm = false; // that brings it back then
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fired = shadowOf(a.operation).getSavedIntent();
            alarm |= a.getTriggerAtMs() == day.getTimeInMillis() && AlarmUtils.ACTION_SNOOZE_CARD_ALARM.equals(fired.getAction())
                    && lid.equals("" + fired.getBundleExtra(AlarmUtils.CARD_INFO).getInt("lid"));
        }
        assertTrue(alarm);
    }

    @Test
    public void theSnoozedStackListsTheSnoozedMessagesAndUnsnoozesOne() throws Exception {
        String q3 = standIn.column("Q3 report", "lid"), photos = standIn.column("Photos from the hike", "lid");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView stacks = main.findViewById(R.id.left_drawer).findViewById(R.id.stacks_recycler);
        MailStandIn.await(() -> tile(stacks, main.getString(R.string.snoozed)) != null);
        TestApp.settle();
        // snoozed meanwhile on alice's other client
        standIn.rpc("{\"action\":\"SnoozeAction\",\"snoozeAction\":\"snooze\",\"expirationTime\":"
                + (System.currentTimeMillis() + 24 * 3600 * 1000L) + ",\"uids\":[\"" + q3 + "\",\"" + photos + "\"]}");
        tile(stacks, main.getString(R.string.snoozed)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the tile's action runs 200 ms later

        ListView list = main.findViewById(android.R.id.list);
        MailStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && row(list, "Q3 report") >= 0 && row(list, "Photos from the hike") >= 0);
        snooze(main, open(main, "Photos from the hike"), 1);
        standIn.awaitServer(photos, 39, "0");
        assertEquals("2", standIn.server(q3, 39));
    }

    /** The drawer's stack tile named so, or null. */
    private static View tile(RecyclerView stacks, String name) {
        for (int i = 0; i < stacks.getChildCount(); i++)
            if (name.equals(stacks.getChildAt(i).getContentDescription()))
                return stacks.getChildAt(i);
        return null;
    }
}
