/*
 * Hands the widget host a new MessageListWidgetFactory for each request, built on the application
 * context and on the intent from buildRemoteViews that carries the widget id.
 */
package com.garrobex.mobile.mail.appwidget;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

public class MessageListWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return (new MessageListWidgetFactory(getApplicationContext(), intent));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return super.onBind(intent);
    }
}
