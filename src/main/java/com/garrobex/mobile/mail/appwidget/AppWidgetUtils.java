/*
 * Resolves, stores and displays which mail account each home-screen widget is bound to. A widget's
 * choice is kept as an account guid under a per-widget preference key. getAccountForWidget reads
 * that guid, looks it up in the account provider and falls back to the first account when the guid
 * is missing or unknown. updateWidgetWithAccount turns the result into header, empty-state or
 * setup views. notifyWidgetsUpdated reaches the widgets indirectly, by broadcasting to
 * MessageListWidgetProvider, which then refreshes their list data.
 */
package com.garrobex.mobile.mail.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class AppWidgetUtils
{

    /**
     * Every column read by name here and in the configure activity's account query must be listed,
     * because the cursors only carry these columns.
     */
    public final static String[] ACCOUNT_PROJECTION = new String[]{"guid", "username", "_id"};

    /**
     * Returns accountId -1 when no account exists or the provider query returns null, 0 for the
     * all-accounts choice, and a provider row id otherwise. Example: a stored guid whose account
     * was deleted leaves accountId at -1, so the fallback picks the first row of the unfiltered
     * query and returns its guid. That substituted guid is not written back to preferences here.
     */
    public static AccountInfo getAccountForWidget(Context context, int widgetId)
    {
        String accountGuid = null, username = null;
        int accountId = -1;

        accountGuid = getWidgetAccountGuid(context, widgetId);
        if (!TextUtils.isEmpty(accountGuid))
        {
            // This is the sentinel guid of the combined entry that the configure activity appends
            // when there is more than one account; it maps to id 0 without any query.
            if ("#all_accounts#".equalsIgnoreCase(accountGuid))
            {
                username = context.getString(R.string.all_accounts);
                accountId = 0;
            }
            else
            {
                Cursor accQuery = context.getContentResolver().query(MailProviderContract.AccountColumns.contentUri, ACCOUNT_PROJECTION, "guid=?", new String[]{accountGuid}, null);
                if (accQuery != null)
                {
                    // A guid with no matching row leaves accountId at -1, so the fallback below
                    // runs.
                    if (accQuery.getCount() > 0 && accQuery.moveToFirst())
                    {
                        username = accQuery.getString(accQuery.getColumnIndex("username"));
                        accountId = accQuery.getInt(accQuery.getColumnIndex("_id"));
                    }

                    accQuery.close();
                }
            }
        }


        //fall back to the first available account, or all accounts
        if (accountId <= 0)
        {
            Cursor accQuery = context.getContentResolver().query(MailProviderContract.AccountColumns.contentUri, ACCOUNT_PROJECTION, null, null, null);

            if (accQuery != null)
            {
                int count = accQuery.getCount();
                // An all-accounts choice (id 0) is kept only while two or more accounts exist;
                // with exactly one left, the next branch replaces it with that account.
                if (count > 1 && accountId == 0)
                {
                    // keep the all accounts selection
                }
                else if (count > 0 && accQuery.moveToFirst())
                {
                    accountId = accQuery.getInt(accQuery.getColumnIndex("_id"));
                    username = accQuery.getString(accQuery.getColumnIndex("username"));
                    accountGuid = accQuery.getString(accQuery.getColumnIndex("guid"));
                }
                else
                {
                    // With no accounts at all, -1 makes updateWidgetWithAccount show the account
                    // setup views.
                    accountGuid = username = null;
                    accountId = -1;
                }

                accQuery.close();
            }
            else
            {
                accountGuid = username = null;
                accountId = -1;
            }
        }

        return new AccountInfo(accountGuid, username, accountId);
    }

    /**
     * Triggers the provider's UPDATE_WIDGET_ACTION branch, which calls
     * notifyAppWidgetViewDataChanged for every placed widget; it uses the global app context, so
     * callers need no context of their own.
     */
    public static void notifyWidgetsUpdated()
    {
        Logger2.debug("AppWidgetUtils", "AppWidgetUtils.updateAppWidget");
        Intent intent = new Intent(AppGlobals.appContext, MessageListWidgetProvider.class);
        intent.setAction("com.garrobex.mobile.altomail.MessageListWidgetProvider.UPDATE_WIDGET_ACTION");
        AppGlobals.appContext.sendBroadcast(intent);
    }

    /**
     * Only visibility and text are changed; partiallyUpdateAppWidget applies them on top of the
     * widget's current views, so the list adapter and click intents set by
     * MessageListWidgetProvider.buildRemoteViews stay in place.
     */
    public static void updateWidgetWithAccount(Context context, int widgetId, AccountInfo accountInfo)
    {
        Logger2.debug("AppWidgetUtils", "AppWidgetUtils.updateAppWidgetWithAccountInfo");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.message_list_app_widget_layout); // get the remote views object of the widget

        if (accountInfo.accountId < 0)//account is empty, setup
        {
            remoteViews.setViewVisibility(R.id.message_list_widget_header, View.GONE);
            remoteViews.setViewVisibility(R.id.loading_container, View.GONE);
            remoteViews.setViewVisibility(R.id.empty_list_container, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_account_setup_container, View.VISIBLE);
        }
        else //an account is selected
        {
            remoteViews.setViewVisibility(R.id.widget_account_setup_container, View.GONE);
            remoteViews.setViewVisibility(R.id.message_list_widget_header, View.VISIBLE);

            remoteViews.setTextViewText(R.id.message_list_widget_title, accountInfo.username);

            remoteViews.setViewVisibility(R.id.loading_container, View.GONE);

            String folder = context.getResources().getString(R.string.folder);

            // Id 0 means all accounts, so the empty state names the all-inboxes string followed by
            // the folder string; any positive id names the inbox instead.
            String currentFolder = accountInfo.accountId > 0 ? context.getString(R.string.inbox) : context.getString(R.string.all_inboxes) + " " + folder;

            remoteViews.setViewVisibility(R.id.empty_list_container, View.VISIBLE);
            remoteViews.setTextViewText(R.id.empty_state_text, context.getString(R.string.no_messages_folder, currentFolder));
        }

        // update the widget
        appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    public static String getWidgetPrefKey(int widgetId)
    {
        // Example: widget 17 stores its account guid under pref_widget_message_list_17.
        return "pref_widget_message_list_" + widgetId;
    }

    public static String getWidgetAccountGuid(Context context, int widgetId)
    {
        String widgetPrefKey = getWidgetPrefKey(widgetId);
        // Returns null when the widget was never configured; getAccountForWidget treats null and
        // empty alike as unset.
        return AppGlobals.getSession().getPreferences(context)
                .getString(widgetPrefKey, null);
    }

    public static void saveWidgetAccountGuid(Context context, int widgetId, String accountGuid)
    {
        String widgetPrefKey = getWidgetPrefKey(widgetId);
        DataModel model = AppGlobals.getSession();
        // With no session or no preferences, the guid is silently not saved, and the widget later
        // resolves through the first-account fallback.
        if (model != null)
        {
            MailPreferences mprefs = model.getPreferences(context);
            if (mprefs != null)
                mprefs.putString(widgetPrefKey, accountGuid);
        }
    }
}
