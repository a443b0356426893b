package com.garrobex.mobile.mail.notifications;

import static org.junit.Assert.assertEquals;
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

import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A mail push for the signed-in account, broadcast to the app's UAReceiver, posts a notification. */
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
        return push(mid, sender, subject, body, app.account.getGuid());
    }

    /** The push as above for the account of the given guid; returns the notification posted, if any. */
    private Notification push(String mid, String sender, String subject, String body, String guid) {
        Intent push = new Intent("com.urbanairship.push.RECEIVED").setClass(app.app, UAReceiver.class)
                .putExtra("mid", mid).putExtra("senderName", sender).putExtra("subject", subject)
                .putExtra("body", body).putExtra("folder", "Inbox").putExtra("sn", guid)
                .putExtra("count", "1");
        app.app.sendBroadcast(push);
        Notification mail = null;
        for (Notification n : posted())
            if (sender.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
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

    @Test
    public void aMailPushPostsANotification() {
        Notification mail = push("9001", "Bob Baker", "Are you in?", "Lunch at 12:30");
        assertNotNull(mail);
        assertEquals("Are you in?", mail.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Lunch at 12:30", mail.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // a tap opens MainActivity with the push's extras
        Intent open = shadowOf(mail.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("9001", open.getStringExtra("mid"));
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
        assertNull(push("9002", "Bob Baker", "Not yours", "hi", "g-not-on-this-device"));

        app.session.setGeneralNotificationEnabled(app.account.getAccountId(), false);
        assertNull(push("9003", "Bob Baker", "Muted", "hi"));
    }
}
