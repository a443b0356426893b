/*
 * Checks that a widget update about half an hour after the first sync pulls two new mails into the
 * widget's rows. The test signs in through the MailStandIn rule and waits for the inbox to show
 * "Q3 report". It then places a message-list widget and configures it, and takes the widget's
 * RemoteViewsFactory. Bob sends two mails by RPC, the main looper is moved on 31 minutes, and an
 * update broadcast must start AlarmService, which the test runs itself. The same factory is then
 * reloaded until its rows show both subjects.
 */
package com.garrobex.mobile.mail.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.alarms.AlarmService;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.config.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The widget's periodic update, half an hour on, syncs the account and its rows show the mail that came in meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPeriodicSyncTest {
    @Rule
    public final MailStandIn mail = new MailStandIn();

    @Test
    public void thePeriodicUpdateBringsTwoNewMailsIntoTheWidgetsRows() throws Exception {
        // signed in, the app opens its inbox
        mail.signIn();
        // setup takes MainActivity through create, start and resume; idling the main looper then
        // runs the work those steps posted.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting for the first inbox row means bob's mails can only reach the widget through the
        // later periodic sync.
        MailStandIn.await(() -> mail.column("Q3 report", "lid") != null);
        // The permission is granted before the update below starts AlarmService.
        shadowOf(mail.app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // The returned widget id ties together the configure screen, the factory and the update
        // broadcast.
        int id = shadowOf(AppWidgetManager.getInstance(mail.app)).createWidget(MessageListWidgetProvider.class, R.layout.message_list_app_widget_layout);
        Robolectric.buildActivity(MessageListWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(MessageListWidgetService.class)
                .onGetViewFactory(new Intent(mail.app, MessageListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate must come first, because the polling loop below calls onDataSetChanged and
        // getCount on this factory.
        factory.onCreate();

        // bob, from his own client, sends alice two mails
        for (String subject : new String[] { "Tickets for Sunday", "Train times" })
            StandIn.rpcAs(mail.session.getSyncListener().getSignInUrl(null), "bob@example.com", "bob-pass", AppConfig.getInstance().getRpcUrl(),
                    "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\"" + subject + "\",\"PlainBody\":\"hi\"}");

        // the widget's period passes and the host delivers its update; AlarmReceiver's service runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        // Services started earlier would otherwise be returned first by getNextStartedService.
        shadowOf(mail.app).clearStartedServices();
        // The explicit component sends the update straight to the provider, and
        // EXTRA_APPWIDGET_IDS names only this widget.
        mail.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(mail.app, MessageListWidgetProvider.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start of a service, so the test builds AlarmService from
        // the recorded intent and runs its start command.
        Intent service = shadowOf(mail.app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);

        // Each poll reloads the factory and builds every row into a throwaway FrameLayout. Rows
        // without a subject view are skipped. Row order and any extra rows do not affect the
        // check.
        MailStandIn.await(() -> {
            factory.onDataSetChanged();
            Set<String> subjects = new HashSet<String>();
            for (int i = 0; i < factory.getCount(); i++) {
                View subject = factory.getViewAt(i).apply(mail.app, new FrameLayout(mail.app)).findViewById(R.id.message_item_subject);
                if (subject != null)
                    subjects.add(((TextView) subject).getText().toString());
            }
            return subjects.contains("Tickets for Sunday") && subjects.contains("Train times");
        });
    }
}
