package com.garrobex.mobile.mail.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The reader checks a tapped link with the link checker that the server's app config names, and
 * a sender trusted from the reader's remote-images banner goes on the server's trusted list.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkCheckTrustTest {
    private static final String DEALS = "Weekly deals: 20% off hiking boots";

    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    /** Taps the inbox row with the subject; the reader's message view once its page shows the text. */
    private static View open(MainActivity activity, String subject, String text) {
        MessageContainerFragment reader = MailStandIn.tap(activity, subject);
        MailStandIn.await(() -> reader.getCurrentMessage() != null && MailStandIn.page(reader.getCurrentMessage().getView(), false).contains(text));
        return reader.getCurrentMessage().getView();
    }

    /** The link tapped in the message body, as the reader's WebView hands it to its client. */
    private static void tap(View message, String url) {
        WebView body = MailStandIn.first(WebView.class, message);
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, url);
    }

    @Test
    public void aLinkToAHostTheCheckerFlagsIsNotOpenedButWarnedAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View message = open(activity, DEALS, "20% off hiking boots");

        tap(message, "https://shop.example/boots"); // the mail's own link, a shop
        MailStandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/boots", opened.getDataString());

        tap(message, "http://login.account-verify.example/reset?user=alice");
        MailStandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // past the reader's wait for the check
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("This link may be unsafe."));
    }

    @Test
    public void aSenderTrustedFromTheReaderIsOnTheServersListAndItsImagesShow() throws Exception {
        standIn.session.getPreferences(standIn.app).setHideImageFromUnknownSender(true); // Settings: hide images from unknown senders
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View message = open(activity, DEALS, "20% off hiking boots");
        String getMessage = "{\"action\":\"GetMessage\",\"uid\":\"" + standIn.column(DEALS, "lid") + "\",\"folder\":\"Inbox\",\"peek\":true}";
        assertFalse(standIn.rpc(getMessage).getBoolean("knownSender"));

        View trust = message.findViewById(R.id.message_header_donot_block_this_user);
        MailStandIn.await(() -> trust.isShown());
        assertFalse(MailStandIn.page(message, false).contains("src=\"https://shop.example/img/boots.jpg\"")); // blocked
        trust.performClick();

        MailStandIn.await(() -> {
            try {
                return standIn.rpc(getMessage).getBoolean("knownSender");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        MailStandIn.await(() -> MailStandIn.page(message, false).contains("src=\"https://shop.example/img/boots.jpg\""));
        assertFalse(trust.isShown());
    }
}
