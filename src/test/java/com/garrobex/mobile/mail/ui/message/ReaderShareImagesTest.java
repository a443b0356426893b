package com.garrobex.mobile.mail.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The reader's Share hands the message's subject and plain text (an HTML mail's without its markup)
 * to ACTION_SEND; a mail with a remote image opens with its images held back under a "show images"
 * banner, whose tap loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderShareImagesTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    /** Taps the list's row with the subject (not the first row); the reader once its page shows the text. */
    private static MessageContainerFragment open(MainActivity activity, String subject, String text) {
        ListView list = activity.findViewById(android.R.id.list);
        MailStandIn.await(() -> MailStandIn.row(list, subject) >= 0);
        assertTrue(MailStandIn.row(list, subject) > list.getHeaderViewsCount());
        MessageContainerFragment reader = MailStandIn.tap(activity, subject);
        MailStandIn.await(() -> reader.getCurrentMessage() != null && page(reader).contains(text));
        return reader;
    }

    /** The html last given to the shown message's web view. */
    private static String page(MessageContainerFragment reader) {
        View view = reader.getCurrentMessage().getView();
        WebView body = view == null ? null : view.findViewById(R.id.message_webview);
        return body == null || shadowOf(body).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(body).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void shareInTheReaderSendsTheSubjectAndText() throws Exception {
        // an app on the device that takes shared text
        ComponentName target = new ComponentName("org.example.notes", "org.example.notes.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(standIn.app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(standIn.app.getPackageManager()).addIntentFilterForActivity(target, filter);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent sent = share(activity, open(activity, "Photos from the hike", "Two photos"));
        assertEquals("Photos from the hike", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Two photos from Saturday's hike.", sent.getStringExtra(Intent.EXTRA_TEXT));

        // an HTML mail without an <html> tag shares its text, not its markup
        activity.onBackPressed();
        TestApp.settle();
        sent = share(activity, open(activity, "Q3 report", "Q3 report is attached"));
        assertEquals("Q3 report", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi Alice,\n\nthe Q3 report is attached. Numbers are up 4% on Q2.\n\nCarol", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Chooses Share in the reader's toolbar; the ACTION_SEND intent the app started. */
    private static Intent share(MainActivity activity, MessageContainerFragment reader) {
        MailStandIn.choose(reader, R.id.action_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (sent != null && Intent.ACTION_CHOOSER.equals(sent.getAction()))
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent == null ? null : sent.getAction());
        return sent;
    }

    @Test
    public void aRemoteImageWaitsForShowImages() {
        standIn.session.getPreferences(standIn.app).setHideImageFromUnknownSender(true); // alice's setting: hide images from unknown senders
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the drawer's Archive folder
        MailStandIn.choose(activity, "Archive");

        MessageContainerFragment reader = open(activity, "Trail map for the spring walks", "spring walks");
        View message = reader.getCurrentMessage().getView();
        View showImages = message.findViewById(R.id.message_header_show_embeded_imgs);
        MailStandIn.await(() -> showImages.isShown());
        assertFalse(page(reader).contains("src=\"https://trails.example/map.png\""));

        showImages.performClick();
        MailStandIn.await(() -> page(reader).contains("src=\"https://trails.example/map.png\""));
        assertFalse(showImages.isShown());
        assertTrue(((WebView) message.findViewById(R.id.message_webview)).getSettings().getLoadsImagesAutomatically());
    }
}
