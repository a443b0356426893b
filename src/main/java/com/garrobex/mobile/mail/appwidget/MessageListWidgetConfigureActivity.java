/*
 * Lets the user pick which mail account a newly placed message-list widget shows, following the
 * launcher's widget-configuration protocol. onCreate reads the widget id and sets up the toolbar.
 * It then fills the accounts list through onBackground before setupAccountChooser decides what to
 * show: a setup prompt with no accounts, an immediate binding with one, and a list otherwise.
 * bindAccountToWidget saves the choice through AppWidgetUtils, pushes freshly built views and
 * returns RESULT_OK with the widget id. When an app passcode is set, a dialog from onForeground is
 * also shown, and cancelling it ends the activity.
 */
package com.garrobex.mobile.mail.appwidget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.List;

public class MessageListWidgetConfigureActivity extends BaseActivity
{
    /**
     * Holds the widget being configured; it is used as the preference key suffix and as the result
     * extra, and stays 0 if the launch intent has no extras.
     */
    private int widgetId;
    /**
     * Filled by onBackground and handed by reference to the chooser adapter, so list positions
     * match adapter positions; the all-accounts entry, when present, is last.
     */
    private List<AccountInfo> accounts = new ArrayList<>();
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_list_widget_configure_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        hideActionBar();
        ToolbarColors.setStatusBarColorRes(this, R.color.statusbar_bg_color_filter_none);
        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        toolbar.setTitle(getString(R.string.widget_configure_choose_account));
        toolbar.setNavigationIcon(R.drawable.stack_nav_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Must run after the toolbar is found, because an empty account list calls onCleared,
        // which retitles the toolbar. It must also run before setupAccountChooser, which reads the
        // filled list.
        onBackground();
        setupAccountChooser();

        // The dialog only informs: its OK button dismisses it and leaves the chooser usable, while
        // cancel, back or outside cancellation finish the activity.
        if(AppLockManager.getInstance().isPasscodeSet()){
            onForeground();
        }
    }

    void onForeground()
    {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.applock_on_with_widget);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                finish();
            }
        });

        View cancelView = dialog.findViewById(R.id.cancel_bt);
        BackgroundDrawables.setDefaultBackground(cancelView);
        cancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                finish();
            }
        });

        View okView = dialog.findViewById(R.id.ok_bt);
        BackgroundDrawables.setDefaultBackground(okView);
        okView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reads every account row into accounts. A null cursor leaves the list empty without showing
     * the setup prompt, while an empty cursor shows it through onCleared.
     */
    private void onBackground()
    {
        Cursor cursor;
        cursor = getContentResolver().query(MailProviderContract.AccountColumns.contentUri, AppWidgetUtils.ACCOUNT_PROJECTION, null, null, null);
        if (cursor != null)
        {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
            {
                do
                {
                    String guid = cursor.getString(cursor.getColumnIndex("guid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    int accountId = cursor.getInt(cursor.getColumnIndex("_id"));

                    accounts.add(new AccountInfo(guid, username, accountId));

                } while (cursor.moveToNext());

                // The all-accounts entry uses the sentinel guid and id 0 that
                // AppWidgetUtils.getAccountForWidget recognizes, and it is offered only with at
                // least two real accounts; for example, three accounts give four rows.
                if (accounts.size() > 1)
                    accounts.add(new AccountInfo("#all_accounts#", getString(R.string.all_accounts), 0));
            }
            else
                onCleared();

            cursor.close();
        }
    }

    /**
     * Turns the screen into an add-account prompt. Tapping it opens StartActivity and finishes
     * without calling setResult, so the launcher receives the default canceled result.
     */
    private void onCleared()
    {
        toolbar.setTitle(getString(R.string.widget_account_setup));
        View accountSetupView = findViewById(R.id.widget_account_setup_container);
        accountSetupView.setVisibility(View.VISIBLE);
        TextView accountSetupText = (TextView) findViewById(R.id.widget_add_accounts);
        accountSetupText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MessageListWidgetConfigureActivity.this, StartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void setupAccountChooser()
    {
        View accountChooserView = findViewById(R.id.widget_account_chooser_container);
        if (accounts != null && accounts.size() > 0)
        {

            // A single account needs no choice, so it is bound at once and the activity finishes
            // without showing the chooser.
            if (accounts.size() == 1)
            {
                bindAccountToWidget(accounts.get(0));
            }
            else
            {
                accountChooserView.setVisibility(View.VISIBLE);

                ListView chooserView = (ListView) findViewById(R.id.widget_account_chooser);

                AccountChooserAdapter accountChooserAdapter = new AccountChooserAdapter(MessageListWidgetConfigureActivity.this, R.layout.message_list_widget_configure_item_layout, R.id.account_name, accounts);

                chooserView.setAdapter(accountChooserAdapter);

                chooserView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        if (accounts != null && accounts.size() > 0)
                        {
                            // Guards against positions outside the list, which would otherwise
                            // make get throw.
                            if (position < accounts.size())
                            {
                                AccountInfo accountInfo = accounts.get(position);
                                bindAccountToWidget(accountInfo);
                            }
                        }
                    }
                });
            }
        }
        else//empty or null
        {
            accountChooserView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the guid before building and pushing the views, so anything that reads the widget's
     * preference afterwards sees the new account. For the all-accounts entry, the metrics lookup
     * receives id 0.
     */
    private void bindAccountToWidget(final AccountInfo accountInfo)
    {
        AppWidgetUtils.saveWidgetAccountGuid(MessageListWidgetConfigureActivity.this, widgetId, accountInfo.guid);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppGlobals.appContext);

        RemoteViews remoteViews = MessageListWidgetProvider.buildRemoteViews(AppGlobals.appContext, widgetId);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);

        Metrics.trackAction("Widget - Create", AppGlobals.getSession().getAccountManager().getAccountById(accountInfo.accountId));

        //returns the appWidgetId to the calling activity
        Intent resultValue = new Intent();
        // The launcher keeps a widget only when its configure activity returns RESULT_OK carrying
        // this widget id.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Shows each account's username in the given text view; positions index the activity's
     * accounts list directly.
     */
    class AccountChooserAdapter extends ArrayAdapter<AccountInfo>
    {
        private int layoutId;
        private int textViewId = 0;
        private Context context;

        public AccountChooserAdapter(Context context, int layoutId, int textViewId, List<AccountInfo> objects)
        {
            super(context, layoutId, textViewId, objects);
            this.context = context;
            this.layoutId = layoutId;
            this.textViewId = textViewId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when one is given and inflates a new row only otherwise.
            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(layoutId, parent, false);
            }

            TextView textView = (TextView) view.findViewById(textViewId);

            AccountInfo accountInfo = getItem(position);
            // A null item falls back to blank text and logs an exception instead of crashing.
            if (accountInfo != null)
                textView.setText(accountInfo.username);
            else
            {
                textView.setText("");
                Utils.logException(new Exception("AccountChooserAdapter::getView(),  objects.get(position) return null"));
            }

            return textView;
        }
    }
}
