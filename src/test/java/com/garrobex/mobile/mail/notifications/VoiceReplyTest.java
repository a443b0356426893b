package com.garrobex.mobile.mail.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.Reference;

/**
 * A voice reply given on a mail notification's reply action (as a watch gives it) goes to the sender,
 * also when it is given at once on a new mail the app hasn't stored yet.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceReplyTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    /** The row (0 lid, 3 subject, 21 snippet) of the user's inbox message whose subject or snippet holds the text, or null. */
    private JSONArray inbox(String user, String pass, String text) {
        try {
            JSONArray rows = new JSONArray(app.standIn.rpcAs(user, pass, "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}"))
                    .getJSONObject(0).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONArray(i).getString(3).equals(text) || rows.getJSONArray(i).getString(21).contains(text)) return rows.getJSONArray(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Bob's mail of the local id is pushed as the push SDK delivers it, and the text is spoken at once
     * on its notification's reply action; returns the intent StartActivity passes on to MainActivity.
     */
    private Intent voiceReply(String lid, String subject, String text) throws Exception {
        app.app.sendBroadcast(new Intent("com.urbanairship.push.RECEIVED").setClass(app.app, UAReceiver.class)
                .putExtra("mid", lid).putExtra("senderName", "Bob Baker").putExtra("senderEmail", "bob@example.com")
                .putExtra("subject", subject).putExtra("body", "from bob")
                .putExtra("folder", "Inbox").putExtra("sn", app.account.getGuid()).putExtra("count", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification mail = null;
        for (Notification n : shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (subject.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                mail = n;
        assertNotNull(mail);

        // the watch shows the notification's actions; the reply one takes the spoken text
        Notification.Action reply = null;
        for (Notification.Action a : new Notification.WearableExtender(mail).getActions())
            if (a.getRemoteInputs() != null && "extra_voice_reply".equals(a.getRemoteInputs()[0].getResultKey()))
                reply = a;
        assertNotNull(reply);
        Bundle spoken = new Bundle();
        spoken.putCharSequence("extra_voice_reply", text);
        Intent results = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), results, spoken);
        reply.actionIntent.send(app.app, 0, results);

        Intent start = shadowOf(app.app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(StartActivity.class, start).setup();
        Intent main = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(text, main.getStringExtra("extra_voice_reply"));
        return main;
    }

    @Test
    public void voiceRepliesOnMailNotificationsReachTheSender() throws Exception {
        app.registerForPush();
        // bob's new mail, on the server: the reply is given at once, before the device has it stored
        app.standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\"Dinner on Saturday?\",\"PlainBody\":\"7pm?\"}");
        String dinner = inbox("alice@example.com", "alice-pass", "Dinner on Saturday?").getString(0);
        String lunch; // bob's older letter, stored on the device
        try (Cursor c = app.app.getContentResolver().query(MessageColumns.updateUri, new String[] { "lid" },
                "subject='Lunch on Friday?' AND folder_name='Inbox'", null, null)) {
            c.moveToFirst();
            lunch = c.getString(0);
        }

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, voiceReply(dinner, "Dinner on Saturday?", "7pm is fine")).setup();
        screen.newIntent(voiceReply(lunch, "Lunch on Friday?", "On my way")); // the open screen (singleTop) takes the next one
        SignedInApp.await(() -> inbox("bob@example.com", "bob-pass", "On my way") != null
                && inbox("bob@example.com", "bob-pass", "7pm is fine") != null);
        assertEquals("RE: Dinner on Saturday?", inbox("bob@example.com", "bob-pass", "7pm is fine").getString(3));
        assertEquals("RE: Lunch on Friday?", inbox("bob@example.com", "bob-pass", "On my way").getString(3));
        Reference.reachabilityFence(screen); // the system keeps the open screen
    }
}
