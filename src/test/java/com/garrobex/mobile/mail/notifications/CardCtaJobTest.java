package com.garrobex.mobile.mail.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.cards2.CardAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A card notification's map button opens the maps app on the card's address and clears the notification. */
@RunWith(RobolectricTestRunner.class)
public class CardCtaJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void theMapButtonOpensMapsOnTheAddress() {
        NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app.app).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Dentist");
        LocalNotificationUtils.addCardCtaAction(new CardAction("Directions", 2, "12 Main St"), "alice_t1", 5, builder, app.app);
        Notification card = builder.build();
        notifications.notify("alice_t1", 5, card);

        // a maps app is installed
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.MapActivity";
        shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=12+Main+St")), maps);

        Intent tapped = shadowOf(card.actions[0].actionIntent).getSavedIntent();
        Activity cta = Robolectric.buildActivity(CardNotificationActivity.class, tapped).create().get();

        Intent opened = shadowOf(cta).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("geo:0,0?q=12+Main+St", opened.getDataString());
        assertTrue(cta.isFinishing());
        assertEquals(0, shadowOf(notifications).size());
    }
}
