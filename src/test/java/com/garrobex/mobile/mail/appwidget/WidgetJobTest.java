package com.garrobex.mobile.mail.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;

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
 * account's inbox from the provider, and its buttons open the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Before
    public void setUp() throws Exception {
        app.registerForPush();
    }

    @Test
    public void aConfiguredWidgetListsTheInboxAndItsComposeButtonOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.app));
        int id = widgets.createWidget(MessageListWidgetProvider.class, R.layout.message_list_app_widget_layout);

        // the launcher opens the configure screen; with one account it binds that one
        Activity configure = Robolectric.buildActivity(MessageListWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        // the list's rows, from the factory the widget's adapter intent asks for
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(MessageListWidgetService.class)
                .onGetViewFactory(new Intent(app.app, MessageListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        factory.onDataSetChanged();
        Set<String> subjects = new HashSet<String>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app.app, new FrameLayout(app.app));
            TextView subject = (TextView) row.findViewById(R.id.message_item_subject);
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
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_COMPOSE_ACTION", started.getAction());
    }

    @Test
    public void theAppIconOpensTheAppAndAddAccountsOpensSignIn() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.app));
        int id = widgets.createWidget(MessageListWidgetProvider.class, R.layout.message_list_app_widget_layout);
        View widget = widgets.getViewFor(id);

        widget.findViewById(R.id.message_list_app_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_LAUNCH_APP_ACTION", started.getAction());

        widget.findViewById(R.id.widget_add_accounts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
    }
}
