/*
 * Drives the home-screen message-list widget: it builds each widget's views and routes the
 * broadcasts its buttons and list rows send. buildRemoteViews wires the list to
 * MessageListWidgetService and points each clickable view at a broadcast back to this provider.
 * onReceive then maps each action to an activity launch. For UPDATE_WIDGET_ACTION, sent by
 * AppWidgetUtils.notifyWidgetsUpdated, it calls refreshWidgets instead, which tells every placed
 * widget to reload its list data. onUpdate rebuilds all given widgets and then sends AlarmReceiver
 * a sync broadcast.
 */
package com.garrobex.mobile.mail.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.AlarmReceiver;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.List;

public class MessageListWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent or an empty action skips the dispatch but still reaches super.onReceive
        // below.
        String action = intent !=null ? intent.getAction() : null;
        if(!TextUtils.isEmpty(action))
        {
            if (intent.getAction().equals("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_ACTION"))
            {
                handleWidgetAction(context, intent);
            }
            else if (intent.getAction().equals("com.garrobex.mobile.altomail.MessageListWidgetProvider.UPDATE_WIDGET_ACTION"))
            {
                refreshWidgets(context);
            }

            else if (intent.getAction().equals("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_COMPOSE_ACTION"))
            {
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity; the widget action string is copied unchanged onto the activity intent.
                Intent composeIntent = new Intent(context, MainActivity.class);
                composeIntent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_COMPOSE_ACTION");
                composeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(composeIntent);
            }
            else if (intent.getAction().equals("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_LAUNCH_APP_ACTION"))
            {
                Intent accountSetupIntent = new Intent(context, MainActivity.class);
                accountSetupIntent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_LAUNCH_APP_ACTION");
                accountSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(accountSetupIntent);
            }
            else if (intent.getAction().equals("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_ACCOUNT_SETUP_ACTION"))
            {
                // Unlike the other launch branches, account setup opens StartActivity with no
                // action set.
                Intent accountSetupIntent = new Intent(context, StartActivity.class);
                accountSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(accountSetupIntent);
            }
        }

        // Called for every intent, so the standard widget broadcasts still reach onUpdate and the
        // other AppWidgetProvider callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Runs when a list row is tapped. The host merges that row's fill-in intent into the template
     * set in buildRemoteViews, so the account and message extras read here come from the row.
     * Missing message ids default to 0.
     */
    private void handleWidgetAction(Context context, Intent intent)
    {
        Logger2.debug("MessageListWidgetProvider", "MessageListWidgetProvider - WIDGET_ACTION");

        if (intent != null)
        {
            String accountGuid = intent.getStringExtra("AccountGUID");
            String accountContextGuid = intent.getStringExtra("AccountContextGUID");

            Intent appLaunchIntent = new Intent(context, MainActivity.class);
            appLaunchIntent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_ACTION");
            appLaunchIntent.putExtra("AccountGUID", accountGuid);
            appLaunchIntent.putExtra("AccountContextGUID", accountContextGuid);
            appLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //to indicate more messages action
            boolean bIsMoreMessagesAction = intent.getBooleanExtra("MoreMessagesAction", false);
            appLaunchIntent.putExtra("MoreMessagesAction", bIsMoreMessagesAction);

            // The category joins the account guid with either the MoreMessagesAction suffix or the
            // message GID; for example, guid abc with GID 42 gives abc_42.
            if (bIsMoreMessagesAction)
            {
                appLaunchIntent.addCategory(accountGuid + "_MoreMessagesAction");
            }
            else
            {
                int messageGID = intent.getIntExtra("MessageGID", 0);
                int messageLID = intent.getIntExtra("MessageLID", 0);
                appLaunchIntent.putExtra("MessageGID", messageGID);
                appLaunchIntent.putExtra("MessageLID", messageLID);
                appLaunchIntent.addCategory(accountGuid + "_" + messageGID);
            }

            context.getApplicationContext().startActivity(appLaunchIntent);
        }

    }

    /**
     * Finds this provider among every installed provider on the device by class name, ignoring
     * case. For each of its placed widgets, it then asks the host to reload message_list_view,
     * which makes that list's RemoteViewsFactory refresh its data. Any exception is logged and
     * swallowed, so a failed refresh cannot crash the receiver.
     */
    private void refreshWidgets(Context context)
    {
        Logger2.debug("MessageListWidgetProvider", "MessageListWidgetProvider - UPDATE_WIDGET_ACTION");


        try
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            List<AppWidgetProviderInfo> list = appWidgetManager.getInstalledProviders();

            if (list != null && list.size() > 0)
            {
                for (AppWidgetProviderInfo appWidgetProviderInfo : list)
                {
                    if (appWidgetProviderInfo != null)
                    {
                        ComponentName componentName = appWidgetProviderInfo.provider;
                        String className = componentName.getClassName();
                        if (!TextUtils.isEmpty(className) && className.equalsIgnoreCase("com.garrobex.mobile.mail.appwidget.MessageListWidgetProvider"))
                        {
                            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                            if (appWidgetIds != null && appWidgetIds.length > 0)
                            {
                                for (int appWidgetId : appWidgetIds)
                                {
                                    Logger2.debug("MessageListWidgetProvider", "MessageListWidgetProvider updating app widget " + appWidgetId);
                                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.message_list_view);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utils.logException(e);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Logger2.debug("MessageListWidgetProvider", "MessageListWidgetProvider.onUpdate");

        if (appWidgetIds != null)
        {
            int count = appWidgetIds.length;
            for (int i = 0; i < count; i++)
            {
                Logger2.debug("MessageListWidgetProvider", "MessageListWidgetProvider.onUpdate " + appWidgetIds[i]);
                RemoteViews remoteViews = buildRemoteViews(context, appWidgetIds[i]);
                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
            }

            Logger2.debug("MessageListWidgetProvider", "sending broadcast event - WIDGET_PERIODIC_SYNC_ACTION");
            Intent broadcastIntent = new Intent(AppGlobals.appContext, AlarmReceiver.class);
            broadcastIntent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_PERIODIC_SYNC_ACTION");
            AppGlobals.appContext.sendBroadcast(broadcastIntent);
        }


        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static RemoteViews buildRemoteViews(final Context context, final int appWidgetId)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.message_list_app_widget_layout);

        Intent listViewIntent = new Intent(context, MessageListWidgetService.class);
        listViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Sets the intent's own URI, extras included, as its data, so intents for different widget
        // ids differ under Intent.filterEquals and each widget can get its own factory instead of
        // a shared one.
        listViewIntent.setData(Uri.parse(listViewIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.message_list_view, listViewIntent);
        // The empty-state container is shown while the list adapter reports no rows.
        remoteViews.setEmptyView(R.id.message_list_view, R.id.empty_state_container);

        /*
        set the view click listener for the compose button
         */
        Intent composeIntent = new Intent(context, MessageListWidgetProvider.class);
        composeIntent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_COMPOSE_ACTION");
        composeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // All four PendingIntents use request code 0 and differ only by action, so there is one
        // per action across all widgets. With FLAG_UPDATE_CURRENT, each rebuild overwrites its
        // extras, and the widget id extra reflects the most recent build.
        PendingIntent composePendingIntent = PendingIntent.getBroadcast(context, 0, composeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.message_list_widget_compose, composePendingIntent);


        /*
        set the view click listener for the app icon to open the app
         */
        Intent appLaunchIntent = new Intent(context, MessageListWidgetProvider.class);
        appLaunchIntent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_LAUNCH_APP_ACTION");
        appLaunchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent launchAppPendingIntent = PendingIntent.getBroadcast(context, 0, appLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.message_list_app_icon, launchAppPendingIntent);

        /*
        set the view click listener for the Add accounts
         */
        Intent addAccountsIntent = new Intent(context, MessageListWidgetProvider.class);
        addAccountsIntent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_ACCOUNT_SETUP_ACTION");
        // No widget id is attached here, because the setup action opens StartActivity regardless
        // of which widget was tapped.
        PendingIntent addAccountsPendingIntent = PendingIntent.getBroadcast(context, 0, addAccountsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_add_accounts, addAccountsPendingIntent);


        /*
        set the view click listener for the message list (for setPendingIntentTemplate)
         */
        Intent messageListIntent = new Intent(context, MessageListWidgetProvider.class);
        messageListIntent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_ACTION");
        messageListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent messageListPendingIntent = PendingIntent.getBroadcast(context, 0, messageListIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Acts as a template for list rows: each row supplies only a fill-in intent, which the
        // host merges into this one before broadcasting WIDGET_ACTION.
        remoteViews.setPendingIntentTemplate(R.id.message_list_view, messageListPendingIntent);

        return remoteViews;
    }

}
