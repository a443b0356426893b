/*
 * Drives each intent that reaches the main screen through a Robolectric app that the SignedInApp
 * rule has already signed in, and checks where the intent lands. Each test builds the first
 * activity with its intent, then passes the next started intent from the shadow application or
 * activity to the following activity. That runs the chain from StartActivity to MainActivity to
 * compose or the reader by hand, one step at a time. Helpers read provider inbox rows by subject,
 * wait for the reader's message, broadcast a push and find its notification, and turn a widget
 * row's fill-in into MainActivity's intent.
 */
package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.appwidget.MessageListWidgetProvider;
import com.garrobex.mobile.mail.notifications.UAReceiver;
import com.garrobex.mobile.mail.ui.compose.ComposeMessageActivity;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mail.ui.messagelist.FolderMessageListFragment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What starts the main screen reaches its screen: another app's share through StartActivity opens
 * compose filled; a mail notification, a widget row and a card notification's buttons open what
 * they name.
 */
@RunWith(RobolectricTestRunner.class)
public class MainIntentsTest {
    /**
     * JUnit applies the rule around each test; it supplies the application, the signed-in account
     * and the rpcAs channel that every helper here reads through app.
     */
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Before
    public void setUp() {
        app.registerForPush(); // the account's guid, which notifications and widget rows name
    }

    /** A column of the provider's inbox row with the subject. */
    private String column(String subject, String column) {
        // Only the one named column is projected; the subject is bound as a selection argument
        // while the Inbox folder is fixed in the SQL.
        try (Cursor c = app.app.getContentResolver().query(MessageColumns.updateUri, new String[] { column },
                "subject=? AND folder_name='Inbox'", new String[] { subject }, null)) {
            // Only the first matching row is read, so if two inbox rows share a subject, the
            // others are ignored; try-with-resources closes the cursor even if a read throws.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** MainActivity started with the intent, and the message its reader shows once it shows one. */
    private int reader(Intent intent) {
        // setup() takes the activity through create, start and resume, so the intent is handled as
        // on a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The reader fragment and its message appear asynchronously, so both are polled for before
        // either is dereferenced below.
        SignedInApp.await(() -> main.getSupportFragmentManager().findFragmentByTag("message_reader") != null
                && ((MessageContainerFragment) main.getSupportFragmentManager().findFragmentByTag("message_reader")).getCurrentMessage() != null);
        // The message id is returned for callers to compare with the provider's lid.
        return ((MessageContainerFragment) main.getSupportFragmentManager().findFragmentByTag("message_reader")).getCurrentMessage().getMessageId();
    }

    /** A push as the server sends it, broadcast to the app's receiver; the notification posted with the title. */
    private Notification push(Intent push, String title) {
        // setAction, setClass and putExtra change and return the caller's intent, so the broadcast
        // is that same object with the account's guid added as sn.
        app.app.sendBroadcast(push.setAction("com.urbanairship.push.RECEIVED").setClass(app.app, UAReceiver.class)
                .putExtra("sn", app.account.getGuid()));
        // Runs the main looper's queued work so the receiver has posted its notification before
        // the notification manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first posted notification whose title extra equals the title; String.valueOf
        // turns a missing title into the text null, so equals never gets a null argument.
        for (Notification n : shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                return n;
        throw new AssertionError("no notification " + title);
    }

    private boolean inbox(String user, String pass, String subject) {
        try {
            // Logs in as the given user, fetches that user's Inbox list and matches the subject as
            // a substring of the whole JSON reply.
            return new JSONArray(app.standIn.rpcAs(user, pass, "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}")).toString().contains(subject);
        } catch (Exception e) {
            // Rethrowing as AssertionError lets this helper run inside an await lambda, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aShareOpensComposeFilledAndItIsSent() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app.app, StartActivity.class)
                .putExtra(Intent.EXTRA_EMAIL, new String[] { "bob@example.com", "carol@example.net" })
                .putExtra(Intent.EXTRA_SUBJECT, "Trail plan").putExtra(Intent.EXTRA_TEXT, "Meet at the trailhead at 8.");
        // The intent that StartActivity starts is taken from the shadow application and used to
        // build MainActivity, as the system would deliver it.
        Robolectric.buildActivity(StartActivity.class, share).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app.app).getNextStartedActivity()).setup().get();

        // The test requires MainActivity to start compose with the composeType extra 10; a missing
        // extra reads as 0 and fails.
        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(10, compose.getIntExtra("com.garrobex.mobile.mail.ui.compose.composeType", 0));
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class, compose).setup().get();
        EditText subject = screen.findViewById(R.id.subject_field);
        // The subject field fills asynchronously, so the test waits for it before tapping send.
        SignedInApp.await(() -> "Trail plan".equals(subject.getText().toString()));
        screen.findViewById(R.id.send_button).performClick();
        // Sending counts only once the subject shows up in both recipients' server inboxes, each
        // checked by logging in as that recipient.
        SignedInApp.await(() -> inbox("bob@example.com", "bob-pass", "Trail plan") && inbox("carol@example.net", "carol-pass", "Trail plan"));
    }

    @Test
    public void aMailtoLinkWithoutExtrasOpensComposeToItsAddress() {
        // The intent has no extras, so the only address compose can get is the one in the mailto
        // URI.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:dan@example.org")).setClass(app.app, StartActivity.class);
        Robolectric.buildActivity(StartActivity.class, link).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app.app).getNextStartedActivity()).setup().get();
        ComposeMessageActivity screen = Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // the recipient's chip shows the address's name part
        SignedInApp.await(() -> SignedInApp.texts(screen.findViewById(R.id.to_container)).contains("dan"));
    }

    /** The widget's row (its fill-in intent filled into the list's template) tapped; MainActivity as the widget provider starts it. */
    private Intent widgetRow(Intent fillIn) {
        // The intent is a broadcast to MessageListWidgetProvider, carrying its widget action and
        // widget id 1 as the list's template.
        Intent template = new Intent(app.app, MessageListWidgetProvider.class)
                .setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_ACTION").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        // fillIn with flags 0 copies the row's extras, with both account guids added, into the
        // template, much as a tapped row's fill-in intent is merged.
        template.fillIn(fillIn.putExtra("AccountContextGUID", app.account.getGuid()).putExtra("AccountGUID", app.account.getGuid()), 0);
        app.app.sendBroadcast(template);
        // The provider handles the broadcast on the main looper; idling lets it start its activity
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void aWidgetRowOpensItsMessageAndMoreMessagesTheInbox() {
        // The provider returns lid as text, so it is parsed for the int extras and for the
        // comparison with the reader's id.
        String lid = column("Photos from the hike", "lid");
        assertEquals(Integer.parseInt(lid), reader(widgetRow(new Intent().putExtra("MessageLID", Integer.parseInt(lid))
                .putExtra("MessageGID", Integer.parseInt(column("Photos from the hike", "gid"))))));

        // the main screen shows the Sent folder; the widget's more-messages row brings the inbox
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Switching to Sent first means the Inbox assertion after newIntent passes only if the
        // more-messages intent changed the folder.
        main.get().onMessageChanged(app.account.findFolder("Sent"), false);
        shadowOf(Looper.getMainLooper()).idle();
        // This same fragment is read again after newIntent, so the test expects the existing list
        // to switch folders.
        FolderMessageListFragment list = (FolderMessageListFragment) main.get().getSupportFragmentManager().findFragmentByTag("message_list");
        assertEquals("Sent", list.getListModel().getFolderName());
        main.newIntent(widgetRow(new Intent().putExtra("MoreMessagesAction", true)));
        assertEquals("Inbox", list.getListModel().getFolderName());
    }

    /** A flight card notification's directions button opens maps on the airport the card names (a flight not under way: its arrival). */
    @Test
    public void aFlightCardNotificationsDirectionsButtonOpensMapsOnItsAirport() {
        // the user has seen the flight card on the dashboard, which stores the account's cards
        Robolectric.buildActivity(MainActivity.class).setup().get().showDashboard(true);
        // The await lambda can only write to an effectively final array, so the lid and gid come
        // out through its two slots.
        String[] lidGid = new String[2];
        SignedInApp.await(() -> {
            // The join matches cards to messages on aid and gid, so a row exists only after the
            // dashboard has stored the flight's card.
            try (Cursor c = app.app.getContentResolver().query(MessageColumns.contentUri, null, "SELECT messages.lid, messages.gid FROM messages"
                    + " JOIN cards ON cards.aid=messages.aid AND cards.gid=messages.gid WHERE subject=?", new String[] { "Your flight to Lisbon: booking QX7K2P" }, null)) {
                // Returning false while no row exists keeps the await polling.
                if (!c.moveToFirst())
                    return false;
                lidGid[0] = c.getString(0);
                lidGid[1] = c.getString(1);
                return true;
            }
        });
        String lid = lidGid[0], gid = lidGid[1];
        // The push carries the flight topic, the message's lid as mid and gid as uid, and card
        // JSON whose title is the one the notification is found by.
        Notification card = push(new Intent().putExtra("topic", "flight").putExtra("mid", lid).putExtra("uid", gid)
                .putExtra("cardInfo", "{\"assetId\":\"f1\",\"category\":\"landed_button_key\",\"title\":\"Welcome to Lisbon\","
                        + "\"text\":\"SK 214 landed\",\"cData\":{\"sellerIataCode\":\"SK\",\"flightNumber\":\"214\"}}"), "Welcome to Lisbon");
        // The first action's PendingIntent is unwrapped through its shadow to the intent it would
        // start, which must carry the action extra 1005.
        Intent directions = shadowOf(card.actions[0].actionIntent).getSavedIntent();
        assertEquals(1005, directions.getIntExtra("action", 0));

        // a maps app is installed
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        // An activity with a VIEW filter for geo URIs in the default category lets the package
        // manager resolve the maps intent MainActivity starts.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(maps, geo);

        // The directions intent is delivered straight to MainActivity, as tapping the button would
        // deliver it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, directions).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("geo:38.7742,-9.1342", opened.getDataString()); // Lisbon, the trip's arrival
    }
}
