/*
 * Drives MainActivity end to end over the stub server. Each test opens an inbox message through
 * the private open helper, which taps the row and waits until the reader's page holds a known
 * sentence of the body. It then works the reader's toolbar or web view, or checks the intents the
 * activity started. Started intents are read from the activity's shadow rather than launched, and
 * the compose or picker activity is built from them when its contents matter. Time is advanced
 * only through TestApp.settle, MailStandIn.await and explicit looper idling, since slide-ins,
 * background loads and toolbar actions finish on later looper turns.
 */
package com.garrobex.mobile.mail.ui.message;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.MoveToFolderActivity;
import com.garrobex.mobile.mail.ui.compose.ComposeMessageActivity;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Reading a message: a tap on an unread inbox row of MainActivity opens the reader over the list,
 * which puts the body it fetches from the server in its page, keeps it on screen once the slide-in
 * has ended, and marks the message read in the provider and on the server. The reader's toolbar and
 * links go through MainActivity (MailView).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMessageTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        // Every test reads the account or its seeded messages, so alice signs in before each one.
        standIn.signIn();
    }

    /** Taps the inbox row with the subject; the reader once its page shows the text. */
    private static MessageContainerFragment open(MainActivity activity, String subject, String text) {
        // Each step exists only after the previous one: the fragment, then its current message,
        // then the body in the page. Passing false to page lets a page still hidden during the
        // slide-in count.
        MessageContainerFragment reader = MailStandIn.tap(activity, subject);
        MailStandIn.await(() -> reader.getCurrentMessage() != null);
        MailStandIn.await(() -> MailStandIn.page(reader.getCurrentMessage().getView(), false).contains(text));
        return reader;
    }

    @Test
    public void tappingAnUnreadRowLoadsItsBodyAndMarksItRead() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("0", standIn.column("Q3 report", "seen")); // seeded unread
        MessageContainerFragment reader = open(activity, "Q3 report", "Numbers are up 4% on Q2.");
        // The slide-in ends and the reader settles (its background loads done): the body is on screen.
        TestApp.settle();
        // Waits until no task is running on the AsyncTask pool, between two settles, so work those
        // tasks post to the looper also runs.
        MailStandIn.await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        TestApp.settle();
        // With true, page now skips hidden views, so this checks that the body is on screen and
        // not only loaded.
        assertTrue(MailStandIn.page(reader.getCurrentMessage().getView(), true).contains("Numbers are up 4% on Q2."));
        // Read state is checked on both sides, each polled: first the provider flag, then the
        // server's seen field.
        MailStandIn.await(() -> "1".equals(standIn.column("Q3 report", "seen")));
        standIn.awaitServer(standIn.column("Q3 report", "lid"), 8, "1");
    }

    @Test
    public void mailsReadBeforeShowTheirStoredBodiesWithTheServerOutOfReach() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(activity, "Photos from the hike", "Two photos from Saturday"); // plain text
        // Back closes the reader, and settle lets it leave before the next row is tapped.
        activity.onBackPressed();
        TestApp.settle();
        open(activity, "Q3 report", "Numbers are up 4% on Q2."); // html
        // With the server stopped before the restart, the second pass can show only the bodies
        // stored during the first, plain text and html alike.
        standIn.stop();
        TestApp.restart(); // the app started again, with the server out of reach
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(again, "Photos from the hike", "Two photos from Saturday");
        again.onBackPressed();
        TestApp.settle();
        open(again, "Q3 report", "Numbers are up 4% on Q2.");
    }

    @Test
    public void theReadersToolbarOffersWhatFitsTheMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageContainerFragment reader = open(activity, "Q3 report", "Numbers are up 4% on Q2.");
        // Item visibility is set after the message loads, so the first pair is polled and the
        // later pairs are asserted straight after.
        Menu menu = ((Toolbar) reader.getView().findViewById(R.id.message_toolbar)).getMenu();
        // read now, and not in the spam folder
        MailStandIn.await(() -> menu.findItem(R.id.action_mark_as_unread).isVisible() && !menu.findItem(R.id.action_mark_as_read).isVisible());
        assertTrue(menu.findItem(R.id.action_spam).isVisible() && !menu.findItem(R.id.action_unspam).isVisible());
        // seeded starred
        assertTrue(menu.findItem(R.id.action_unstar).isVisible() && !menu.findItem(R.id.action_star).isVisible());
    }

    @Test
    public void archivingInTheReaderClosesItOverTheList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageContainerFragment reader = open(activity, "Q3 report", "Numbers are up 4% on Q2.");
        // The archive runs after choose's delay. The reader's removal then needs repeated 100 ms
        // looper steps while it slides out, so the idling sits inside the polled condition.
        choose(reader, R.id.action_archive);
        MailStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the reader slides out
            return activity.getSupportFragmentManager().findFragmentByTag("message_reader") == null;
        });
        // isShown also requires every parent to be visible, so this checks that the list is back
        // on screen.
        assertTrue(activity.findViewById(android.R.id.list).isShown());
        // The archive is never committed; cancelling it keeps it from reaching the server or the
        // next test.
        MessageActionManager.getInstance().cancelPending();
    }

    @Test
    public void replyInTheReaderOpensComposeWithTheReply() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(open(activity, "Q3 report", "Numbers are up 4% on Q2."), R.id.action_reply);
        // The reply's intent is read from the shadow, and the compose activity built from it fills
        // its subject later, hence the wait for RE: Q3 report.
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        ComposeMessageActivity reply = Robolectric.buildActivity(ComposeMessageActivity.class, compose).setup().get();
        EditText subject = reply.findViewById(R.id.subject_field);
        MailStandIn.await(() -> "RE: Q3 report".equals(subject.getText().toString()));
    }

    @Test
    public void aMailtoLinkInTheMessageOpensComposeToItsAddress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView body = MailStandIn.first(WebView.class, open(activity, "Q3 report", "Numbers are up 4% on Q2.").getCurrentMessage().getView());
        // The link is fed straight to the body web view's client, as a tap would do; the resulting
        // compose intent shows that the reader routes it there.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "mailto:bob@example.com?subject=Q3%20numbers");
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        ComposeMessageActivity mail = Robolectric.buildActivity(ComposeMessageActivity.class, compose).setup().get();
        // The mailto query's subject Q3%20numbers arrives decoded as Q3 numbers.
        assertEquals("Q3 numbers", ((EditText) mail.findViewById(R.id.subject_field)).getText().toString());
        // The address is carried in the toRecipient extra as a list of EmailAddress; the first one
        // is checked.
        assertEquals("bob@example.com", compose.<EmailAddress>getParcelableArrayListExtra("com.garrobex.mobile.mail.ui.compose.toRecipient").get(0).getAddress());
    }

    @Test
    public void moveInTheReaderOpensTheFolderPicker() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(open(activity, "Q3 report", "Numbers are up 4% on Q2."), R.id.action_move);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoveToFolderActivity.class.getName(), picker.getComponent().getClassName());
        // The account reaches the picker through the account_id extra; the -1 default makes a
        // missing extra fail the comparison.
        assertEquals(standIn.account.getAccountId(), picker.getIntExtra("account_id", -1));
    }

    @Test
    public void theAttachmentListShowsEachFileOfTheMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(open(activity, "Photos from the hike", "Two photos from Saturday"), R.id.action_show_attachment_list);
        // The attachment list opens as a fragment under the tag MESSAGE_ATTACHMENTS_FRAGMENT, on a
        // later looper turn.
        MailStandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("MESSAGE_ATTACHMENTS_FRAGMENT") != null);
        RecyclerView files = activity.getSupportFragmentManager().findFragmentByTag("MESSAGE_ATTACHMENTS_FRAGMENT").getView()
                .findViewById(R.id.message_attachments_list);
        // The seeded hike message has two files, so the adapter holds two rows.
        assertEquals(2, files.getAdapter().getItemCount());
    }

    @Test
    public void createEventInTheReaderOpensANewEventNamedAfterTheMessage() {
        // Read and write calendar permissions are granted on the application's shadow before any
        // calendar work starts.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        standIn.session.getCalendarManager().refreshCalendars(false, false); // alice's calendars, for the new event
        SignedInApp.await(() -> standIn.session.getCalendarManager().hasLargeCalendar()); // with its delayed posts
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(open(activity, "Q3 report", "Numbers are up 4% on Q2."), R.id.action_create_event);
        EditText title = activity.findViewById(R.id.event_title);
        // The event editor opens inside MainActivity, so its title field is found there by id,
        // with the message subject as the title.
        assertEquals("Q3 report", title.getText().toString());
    }
}
