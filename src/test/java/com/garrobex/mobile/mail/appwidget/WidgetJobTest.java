/*
 * Exercises the message-list widget end to end against a signed-in account. A widget is created
 * through the shadow AppWidgetManager and configured by launching its configure activity. Its rows
 * come from the MessageListWidgetService factory. The tests then click the widget's views and
 * check which activity is started. One test feeds the factory's rows into the widget's ListView as
 * a launcher would. It then taps two rows and checks that MainActivity's reader opens the message
 * with the provider's local id for that subject.
 */
package com.garrobex.mobile.mail.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mail.ui.message.MessageFragment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The message-list widget: placed and configured for the signed-in account, its list shows the
 * account's inbox from the provider, a row opens its message, and its buttons open the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Before
    public void setUp() throws Exception {
        app.registerForPush();
    }

    /**
     * Field initialisers run in declaration order, so the rule's app is set before this line reads
     * app.app.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.app));

    /** A widget placed and configured: the launcher opens the configure screen, which with one account binds that one. */
    private int placed() {
        // createWidget only places the widget; binding it to an account is left to the configure
        // activity.
        int id = widgets.createWidget(MessageListWidgetProvider.class, R.layout.message_list_app_widget_layout);
        Activity configure = Robolectric.buildActivity(MessageListWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The activity must finish on its own with RESULT_OK, without any user input.
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }

    /** The list's rows, from the factory the widget's adapter intent asks for. */
    private RemoteViewsService.RemoteViewsFactory rows(int id) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(MessageListWidgetService.class)
                .onGetViewFactory(new Intent(app.app, MessageListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        // onDataSetChanged follows onCreate so the factory holds the provider's current rows
        // before they are counted.
        factory.onDataSetChanged();
        return factory;
    }

    @Test
    public void aConfiguredWidgetListsTheInboxAndItsComposeButtonOpensTheApp() {
        int id = placed();
        RemoteViewsService.RemoteViewsFactory factory = rows(id);
        // A set is used because only which subjects appear is checked, not their order.
        Set<String> subjects = new HashSet<String>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app.app, new FrameLayout(app.app));
            TextView subject = (TextView) row.findViewById(R.id.message_item_subject);
            // Rows without a subject view are left out of the comparison.
            if (subject != null)
                subjects.add(subject.getText().toString());
        }
        // one row per conversation: the lunch thread shows its latest message
        assertEquals(new HashSet<String>(Arrays.asList("Re: Lunch on Friday?", "Q3 report", "Photos from the hike",
                "Invitation: Project sync", "Weekly deals: 20% off hiking boots", "Reservation confirmed: Harborview Hotel Porto",
                "Your table at Casa Azul is booked", "Your tickets: Harbor Lights Orchestra, Summer Gala",
                "30% off rain jackets with code RAIN30", "Buy one latte, get one free: code LATTE2030")), subjects); // the widget's first 11 messages

        // compose on the widget opens the app to compose
        widgets.getViewFor(id).findViewById(R.id.message_list_widget_compose).performClick();
        // Idling the main looper lets the click's pending intent start its activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_COMPOSE_ACTION", started.getAction());
    }

    @Test
    public void aRowOpensItsMessageInTheReader() {
        int id = placed();
        RemoteViewsService.RemoteViewsFactory factory = rows(id);
        // the launcher shows the factory's rows in the widget's list
        RemoteViews.RemoteCollectionItems.Builder items = new RemoteViews.RemoteCollectionItems.Builder().setViewTypeCount(factory.getViewTypeCount());
        for (int i = 0; i < factory.getCount(); i++)
            items.addItem(i, factory.getViewAt(i));
        // A fresh RemoteViews that sets only the remote adapter is reapplied onto the widget's own
        // view. This keeps the widget's templates and click handling in place.
        RemoteViews shown = new RemoteViews(app.app.getPackageName(), R.layout.message_list_app_widget_layout);
        shown.setRemoteAdapter(R.id.message_list_view, items.build());
        View widget = widgets.getViewFor(id);
        // The widget's view gets an AppWidgetHostView parent, as it has on a launcher, before the
        // adapter is applied.
        new AppWidgetHostView(app.app).addView(widget);
        shown.reapply(app.app, widget);
        ListView list = widget.findViewById(R.id.message_list_view);
        // The ListView creates row children only once it is measured and laid out. The 4800-pixel
        // height lets the rows searched for be among them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4800);

        for (String subject : Arrays.asList("Q3 report", "Photos from the hike")) {
            // Scans the laid-out children until one's subject text equals the subject sought.
            int row = 0;
            while (!subject.equals(((TextView) list.getChildAt(row).findViewById(R.id.message_item_subject)).getText().toString()))
                row++;
            // the row tapped: the launcher fills the row's intent into the list's template and sends it
            list.performItemClick(list.getChildAt(row), row, row);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app.app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            // The reader appears asynchronously, so the test waits until MainActivity holds a
            // MessageContainerFragment with a current message.
            SignedInApp.await(() -> reader(main) != null);
            // The reader must show the message whose local id the provider holds for that Inbox
            // subject.
            assertEquals(lid(subject), reader(main).getMessageId());
        }
    }

    /** The message the main screen's reader shows, once it shows one. */
    private static MessageFragment reader(MainActivity main) {
        // Gives null until a fragment tagged message_reader exists and is a
        // MessageContainerFragment.
        Fragment reader = main.getSupportFragmentManager().findFragmentByTag("message_reader");
        return reader instanceof MessageContainerFragment ? ((MessageContainerFragment) reader).getCurrentMessage() : null;
    }

    /** The local id of the inbox message with the subject, as the provider holds it. */
    private int lid(String subject) {
        // The lookup requires an Inbox row, and moveToFirst fails the test when no message has the
        // subject.
        try (Cursor c = app.app.getContentResolver().query(MessageColumns.updateUri, new String[] { "lid" },
                "subject=? AND folder_name='Inbox'", new String[] { subject }, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void theAppIconOpensTheAppAndAddAccountsOpensSignIn() {
        // The widget is created but never configured. The app-icon and add-accounts buttons are
        // still expected to work.
        int id = widgets.createWidget(MessageListWidgetProvider.class, R.layout.message_list_app_widget_layout);
        View widget = widgets.getViewFor(id);

        widget.findViewById(R.id.message_list_app_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The launch action distinguishes this start from the compose button's start of the same
        // activity.
        assertEquals("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_LAUNCH_APP_ACTION", started.getAction());

        widget.findViewById(R.id.widget_add_accounts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
    }
}
