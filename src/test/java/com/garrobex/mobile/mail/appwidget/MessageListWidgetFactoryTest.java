/*
 * Inserts one account and two Inbox messages straight into the mail provider, then builds the
 * widget's RemoteViewsFactory and checks the rows it serves. The factory is obtained from
 * MessageListWidgetService for widget id 5 and loaded by onCreate alone. The test checks that both
 * messages come back and that the newer one is row 0.
 */
package com.garrobex.mobile.mail.appwidget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.models.MessageCache;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.Provider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget's list shows the Inbox rows the provider holds for the widget's account, newest first. */
@RunWith(RobolectricTestRunner.class)
public class MessageListWidgetFactoryTest {

    /** The rows cached for ids 1 and 2 would stand for other tests' messages with those ids. */
    @After
    public void clearCachedRows() {
        MessageCache.getInstance().clearCache();
    }

    @Test
    public void rowsComeFromTheProvidersInbox() {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered under the app's own authority string, so the resolver's
        // inserts below reach it.
        Robolectric.setupContentProvider(Provider.class, app.getString(R.string.mail_content_authority));
        TestApp.session();
        ContentResolver resolver = app.getContentResolver();

        ContentValues account = new ContentValues();
        // This _id is the aid each message and folder row refers to.
        account.put("_id", 1);
        account.put("email", "ann@example.com");
        account.put("username", "ann");
        account.put("guid", "g1");
        resolver.insert(MailProviderContract.AccountColumns.contentUri, account);

        for (int i = 1; i <= 2; i++) {
            ContentValues message = new ContentValues();
            message.put("_id", i);
            message.put("lid", i);
            message.put("aid", 1);
            message.put("gid", i);
            message.put("cid", "c" + i);
            // The dates are 1000 and 2000, so message 2 is the newer and is expected as row 0.
            message.put("date", 1000L * i);
            message.put("seen", 0);
            message.put("convCount", 1);
            message.put("subject", "Subject " + i);
            message.put("snippet", "Snippet " + i);
            message.put("from_name", "Bob");
            message.put("from_email", "bob@example.com");
            message.put("folder_name", "Inbox");
            resolver.insert(MailProviderContract.MessageColumns.contentUri, message);

            // A folder-message row files each message in Inbox. Its mid is the message's _id.
            ContentValues inInbox = new ContentValues();
            inInbox.put("mid", i);
            inInbox.put("fid", "Inbox");
            inInbox.put("lid", 0);
            inInbox.put("aid", 1);
            inInbox.put("date", 1000L * i);
            resolver.insert(MailProviderContract.FolderMessageColumns.contentUri, inInbox);
        }

        Intent intent = new Intent(app, MessageListWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(MessageListWidgetService.class).onGetViewFactory(intent);
        // Only onCreate runs before the rows are read. WidgetJobTest also calls onDataSetChanged.
        factory.onCreate();

        assertEquals(2, factory.getCount());
        // Applying the RemoteViews into a FrameLayout parent inflates real views whose text can be
        // read.
        View row = factory.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Subject 2", ((TextView) row.findViewById(R.id.message_item_subject)).getText().toString());
        assertEquals("Snippet 2", ((TextView) row.findViewById(R.id.message_item_snippet)).getText().toString());
    }
}
