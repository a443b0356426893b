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

/**
 * A voice reply given on a mail notification's reply action (as a watch gives it) goes to the sender.
 * Its last step needs MainActivity to hand the started intent to ReplyForwardBuilder.handleVoiceReply.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceReplyTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    /** The row (subject 3, snippet 21) of bob's inbox message whose snippet holds the text, or null. */
    private JSONArray bobsInbox(String text) {
        try {
            JSONArray rows = new JSONArray(app.standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}"))
                    .getJSONObject(0).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONArray(i).getString(21).contains(text)) return rows.getJSONArray(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aVoiceReplyOnAMailNotificationReachesTheSender() throws Exception {
        app.registerForPush();
        String lid; // bob's older letter, below his newer one in alice's inbox
        try (Cursor c = app.app.getContentResolver().query(MessageColumns.updateUri, new String[] { "lid" },
                "subject='Lunch on Friday?' AND folder_name='Inbox'", null, null)) {
            c.moveToFirst();
            lid = c.getString(0);
        }
        app.app.sendBroadcast(new Intent("com.urbanairship.push.RECEIVED").setClass(app.app, UAReceiver.class)
                .putExtra("mid", lid).putExtra("senderName", "Bob Baker").putExtra("senderEmail", "bob@example.com")
                .putExtra("subject", "Lunch on Friday?").putExtra("body", "shall we have lunch on Friday")
                .putExtra("folder", "Inbox").putExtra("sn", app.account.getGuid()).putExtra("count", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification mail = null;
        for (Notification n : shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ("Bob Baker".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                mail = n;
        assertNotNull(mail);

        // the watch shows the notification's actions; the reply one takes the spoken text
        Notification.Action reply = null;
        for (Notification.Action a : new Notification.WearableExtender(mail).getActions())
            if (a.getRemoteInputs() != null && "extra_voice_reply".equals(a.getRemoteInputs()[0].getResultKey()))
                reply = a;
        assertNotNull(reply);
        Bundle spoken = new Bundle();
        spoken.putCharSequence("extra_voice_reply", "On my way");
        Intent results = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), results, spoken);
        reply.actionIntent.send(app.app, 0, results);

        Intent start = shadowOf(app.app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        Robolectric.buildActivity(StartActivity.class, start).setup();
        Intent main = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("On my way", main.getStringExtra("extra_voice_reply"));

        Robolectric.buildActivity(MainActivity.class, main).setup();
        SignedInApp.await(() -> bobsInbox("On my way") != null);
        assertEquals("RE: Lunch on Friday?", bobsInbox("On my way").getString(3));
    }
}
