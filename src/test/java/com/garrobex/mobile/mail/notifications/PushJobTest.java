package com.garrobex.mobile.mail.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A push for the signed-in account, broadcast to the app's UAReceiver, posts its notification; a mail
 * push brings the mail into the open inbox, and a tap on its notification opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Before
    public void setUp() throws Exception {
        app.registerForPush();
    }

    private List<Notification> posted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The mail push the server sends for a new message, as Urban Airship hands it to the app. */
    private Notification push(String mid, String sender, String subject, String body) {
        return push(mid, sender, subject, body, app.account.getGuid(), null);
    }

    /**
     * The push as above for the account of the given guid, of the topic (null a new mail, snz a snoozed
     * mail back); returns the notification posted, if any.
     */
    private Notification push(String mid, String sender, String subject, String body, String guid, String topic) {
        Intent push = new Intent("com.urbanairship.push.RECEIVED").setClass(app.app, UAReceiver.class)
                .putExtra("mid", mid).putExtra("senderName", sender).putExtra("subject", subject)
                .putExtra("body", body).putExtra("folder", "Inbox").putExtra("sn", guid)
                .putExtra("count", "1").putExtra("topic", topic);
        app.app.sendBroadcast(push);
        Notification mail = null;
        for (Notification n : posted())
            if (sender.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && subject.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                mail = n;
        return mail;
    }

    private String lid(String subject) {
        try (Cursor c = app.app.getContentResolver().query(MessageColumns.updateUri, new String[] { "lid" },
                "subject=? AND folder_name='Inbox'", new String[] { subject }, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** The lid of alice's inbox copy of the mail with the subject, as the server lists it (row field 0). */
    private int onServerInbox(String subject) {
        try {
            org.json.JSONArray rows = new org.json.JSONArray(app.standIn.rpcAs("alice@example.com", "alice-pass",
                    "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}")).getJSONObject(0).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (subject.equals(rows.getJSONArray(i).getString(3))) return rows.getJSONArray(i).getInt(0);
            throw new AssertionError("not on the server: " + subject);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The message the reader over the main screen shows, else 0. */
    private static int reading(MainActivity main) {
        Fragment reader = main.getSupportFragmentManager().findFragmentByTag("message_reader");
        return reader instanceof MessageContainerFragment && ((MessageContainerFragment) reader).getCurrentMessage() != null
                ? ((MessageContainerFragment) reader).getCurrentMessage().getMessageId() : 0;
    }

    @Test
    public void twoMailsPushedFromBobShowInTheOpenInboxAndTheirNotificationsOpenThem() throws Exception {
        // the screen in touch mode, as the user's tap leaves it (out of it, the list would keep its selected top row in place)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity main = app.launch();
        String[] subjects = { "Dinner on Saturday?", "Tickets for the concert" };
        Notification[] mails = new Notification[2];
        for (int i = 0; i < 2; i++) {
            mails[i] = fromBob(main, subjects[i], "From bob.");
            assertEquals("From bob.", mails[i].extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }

        // each notification, tapped, opens its own mail in the reader; back leaves it
        for (int i = 0; i < 2; i++) {
            tap(main, mails[i]);
            int lid = onServerInbox(subjects[i]);
            SignedInApp.await(() -> reading(main) == lid);
            main.onBackPressed();
            SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentByTag("message_reader") == null);
        }
    }

    /** bob's mail to alice as his client sends it, pushed; its notification, once the open inbox lists the mail. */
    private Notification fromBob(MainActivity main, String subject, String body) throws Exception {
        app.standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\""
                + subject + "\",\"PlainBody\":\"" + body + "\"}");
        Notification mail = push(String.valueOf(onServerInbox(subject)), "Bob Baker", subject, body);
        SignedInApp.await(() -> SignedInApp.texts(main.findViewById(android.R.id.list)).contains(subject));
        return mail;
    }

    /** The notification tapped: its intent, as the app built it, goes to the main screen (singleTop) as the system delivers it. */
    private void tap(MainActivity main, Notification mail) throws Exception {
        mail.contentIntent.send();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void aNotificationTappedOverAnOpenReaderShowsItsMailInItsPlace() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity main = app.launch();
        String[][] mails = { { "Kayak trip Sunday", "Meet at the dock at eight." }, { "Budget draft v2", "Rent is up, food is down." } };
        Notification kayak = fromBob(main, mails[0][0], mails[0][1]), budget = fromBob(main, mails[1][0], mails[1][1]);
        View readers = main.findViewById(R.id.overlay_holder);
        // Kayak's notification tapped, then Budget's over its reader with no Back between: the reader shows each, and only it
        for (int i = 0; i < 2; i++) {
            tap(main, i == 0 ? kayak : budget);
            String[] shown = mails[i], gone = mails[1 - i];
            SignedInApp.await(() -> SignedInApp.texts(readers).contains(shown[0]) && MailStandIn.page(readers, true).contains(shown[1])
                    && !SignedInApp.texts(readers).contains(gone[0]) && !MailStandIn.page(readers, true).contains(gone[1]));
        }
    }

    /** The notification's quick action with the given code, run as the PendingIntentService the button starts. */
    private void quickAction(Notification mail, int code) {
        Intent button = null;
        for (Notification.Action a : mail.actions)
            if (shadowOf(a.actionIntent).getSavedIntent().getIntExtra("action", -1) == code)
                button = shadowOf(a.actionIntent).getSavedIntent();
        assertNotNull(button);
        Robolectric.buildService(PendingIntentService.class).create().get().onHandleIntent(button);
    }

    @Test
    public void markAsReadFromTheNotificationMarksTheMessageReadOnTheServer() {
        Notification mail = push(lid("Q3 report"), "Carol Chen", "Q3 report", "Numbers attached");
        assertNotNull(mail);
        assertEquals("0", onServer(lid("Q3 report"), 8));
        quickAction(mail, 1007);
        StandIn.await(() -> "1".equals(onServer(lid("Q3 report"), 8)));
    }

    /** A field of the server's list row of the message (GetMessageList by mid): 8 seen, 20 folder; as alice's other client asks it. */
    private String onServer(String lid, int field) {
        try {
            return new org.json.JSONArray(app.standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"GetMessageList\",\"mid\":\""
                    + lid + "\"}")).getJSONObject(0).getJSONArray("rows").getJSONArray(0).getString(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deleteAndArchiveFromTheNotificationMoveTheMessageOnTheServer() {
        String q3 = lid("Q3 report"), hike = lid("Photos from the hike");
        quickAction(push(q3, "Carol Chen", "Q3 report", "Numbers attached"), 1002);
        app.session.getPreferences().setUseArchiveOnSwipe(true); // the button then archives
        quickAction(push(hike, "Dan Diaz", "Photos from the hike", "Two photos"), 1003);
        StandIn.await(() -> "Deleted".equals(onServer(q3, 20)) && "Archive".equals(onServer(hike, 20)));
        assertEquals("Inbox", onServer(lid("Invitation: Project sync"), 20)); // only the notified ones
    }

    @Test
    public void pushesForAnotherAccountOrWithNotificationsOffShowNothing() {
        assertNull(push("9002", "Bob Baker", "Not yours", "hi", "g-not-on-this-device", null));

        app.session.setGeneralNotificationEnabled(app.account.getAccountId(), false);
        assertNull(push("9003", "Bob Baker", "Muted", "hi"));
    }

    /** The user swipes the notification away: the system takes it off and sends its delete intent. */
    private void swipe(Notification n) throws Exception {
        NotificationManager manager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications())
            if (shown.getNotification() == n)
                manager.cancel(shown.getTag(), shown.getId());
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One mail and then a shipment card swiped away; the other mail's Mark as read still takes its notification off. */
    @Test
    public void swipingOneNotificationAwayLeavesTheOthersTracked() throws Exception {
        Notification q3 = push(lid("Q3 report"), "Carol Chen", "Q3 report", "Numbers attached");
        swipe(push(lid("Photos from the hike"), "Dan Diaz", "Photos from the hike", "Two photos"));
        String invite = lid("Invitation: Project sync");
        app.app.sendBroadcast(new Intent("com.urbanairship.push.RECEIVED").setClass(app.app, UAReceiver.class)
                .putExtra("sn", app.account.getGuid()).putExtra("topic", "shipment").putExtra("mid", invite).putExtra("uid", "g" + invite)
                .putExtra("cardInfo", "{\"assetId\":\"a1\",\"category\":\"orderintransit_button_key\",\"title\":\"Your boots ship\","
                        + "\"text\":\"On the way\",\"cData\":{\"trackingUrl\":\"https://track.example/1Z999\"}}"));
        Notification card = null;
        for (Notification n : posted())
            if ("Your boots ship".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                card = n;
        swipe(card);
        assertTrue(posted().contains(q3));

        quickAction(q3, 1007);
        assertFalse(posted().contains(q3));
    }

    @Test
    public void aSnoozePushPostsItsNotification() {
        assertNotNull(push(lid("Q3 report"), "Carol Chen", "Q3 report", "Numbers attached", app.account.getGuid(), "snz"));
        assertNotNull(push(lid("Photos from the hike"), "Dan Diaz", "Photos from the hike", "Two photos", app.account.getGuid(), "snz"));
    }
}
