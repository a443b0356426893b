/*
 * Builds a card notification with a map call-to-action, fires its saved intent into
 * CardNotificationActivity, and checks the maps intent, the finish and that the notification is
 * cleared. The second test registers alice for push and broadcasts two shipment pushes to
 * UAReceiver. It then finds each posted notification by title and fires its two buttons.
 * MainActivity is started from whatever each button launched, to check the tracking link and the
 * opened message.
 */
package com.garrobex.mobile.mail.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.cards2.CardAction;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A card notification's map button opens the maps app on the card's address and clears the
 * notification; two pushed card notifications of one account each open their own link and mail.
 */
@RunWith(RobolectricTestRunner.class)
public class CardCtaJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void theMapButtonOpensMapsOnTheAddress() {
        NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app.app).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Dentist");
        // Uses the same tag and id as the notify call below; the final check that no notification
        // remains depends on them matching.
        LocalNotificationUtils.addCardCtaAction(new CardAction("Directions", 2, "12 Main St"), "alice_t1", 5, builder, app.app);
        Notification card = builder.build();
        notifications.notify("alice_t1", 5, card);

        // a maps app is installed
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.MapActivity";
        // Only this exact geo intent resolves to the maps app; the address's spaces appear as '+'
        // in its query.
        shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=12+Main+St")), maps);

        // getSavedIntent reads the intent held in the action's PendingIntent without sending it,
        // so the activity can be built from it directly.
        Intent tapped = shadowOf(card.actions[0].actionIntent).getSavedIntent();
        // Only create runs; the asserts below expect the activity to start maps and finish from
        // that alone.
        Activity cta = Robolectric.buildActivity(CardNotificationActivity.class, tapped).create().get();

        Intent opened = shadowOf(cta).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("geo:0,0?q=12+Main+St", opened.getDataString());
        assertTrue(cta.isFinishing());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void twoShipmentCardsEachOpenTheirOwnLinkAndMail() throws Exception {
        // Push broadcasts name the account by its guid, which the account gets from registration.
        app.registerForPush(); // the account's guid, which pushes name
        String[] boots = shipped("Weekly deals: 20% off hiking boots", "Your boots ship", "https://track.example/1Z999");
        String[] jacket = shipped("30% off rain jackets with code RAIN30", "Your jacket ships", "https://track.example/1Z777");
        // Each array holds the message lid, the notification title and the tracking URL, as
        // shipped returns them.
        for (String[] card : new String[][] { boots, jacket }) {
            Notification n = null;
            // Matched by title; if several share it, the last one listed wins.
            for (Notification posted : shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                if (card[1].equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE))))
                    n = posted;
            // Action 0 opens the tracking link and action 1 the mail; the browser intent is the
            // one MainActivity starts next.
            MainActivity track = tapped(n.actions[0].actionIntent);
            Intent browser = shadowOf(track).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(card[2], browser.getDataString());

            MainActivity open = tapped(n.actions[1].actionIntent);
            SignedInApp.await(() -> reader(open) != null && reader(open).getCurrentMessage() != null);
            // The opened message id must equal the lid sent as mid in the push, so each card opens
            // its own mail.
            assertEquals(Integer.parseInt(card[0]), reader(open).getCurrentMessage().getMessageId());
        }
    }

    /** The server pushes a shipment card for alice's mail with the subject; its mail's lid, the card's title and tracking link. */
    private String[] shipped(String subject, String title, String trackingUrl) {
        // The lid and gid of the Inbox message with this subject become the push's mid and uid,
        // and the gid also forms the card's asset id.
        try (Cursor c = app.app.getContentResolver().query(MessageColumns.updateUri, new String[] { "lid", "gid" },
                "subject=? AND folder_name='Inbox'", new String[] { subject }, null)) {
            c.moveToFirst();
            app.app.sendBroadcast(new Intent("com.urbanairship.push.RECEIVED").setClass(app.app, UAReceiver.class)
                    .putExtra("sn", app.account.getGuid()).putExtra("topic", "shipment").putExtra("mid", c.getString(0)).putExtra("uid", c.getString(1))
                    .putExtra("cardInfo", "{\"assetId\":\"a" + c.getString(1) + "\",\"category\":\"orderintransit_button_key\",\"title\":\"" + title
                            + "\",\"text\":\"On the way\",\"cData\":{\"trackingUrl\":\"" + trackingUrl + "\"}}"));
            // Idling the main looper lets the receiver run and post the notification before the
            // caller looks for it.
            shadowOf(Looper.getMainLooper()).idle();
            return new String[] { c.getString(0), title, trackingUrl };
        }
    }

    /** The system fires the button's PendingIntent; MainActivity starts with what it started. */
    private MainActivity tapped(PendingIntent button) throws PendingIntent.CanceledException {
        button.send();
        // The started intent goes through full setup, so MainActivity handles it as on a real
        // launch.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app.app).getNextStartedActivity()).setup().get();
    }

    private static MessageContainerFragment reader(MainActivity main) {
        // Looked up by tag; before the fragment is added this is null, which the await treats as
        // not ready.
        return (MessageContainerFragment) main.getSupportFragmentManager().findFragmentByTag("message_reader");
    }
}
