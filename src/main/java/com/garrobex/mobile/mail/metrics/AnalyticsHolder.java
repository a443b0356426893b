/*
 * Creates one shared MetricsClient from AppGlobals.appContext on first use and hands it out.
 * Building a holder replaces the shared client, so getAnalytics does this only while none exists.
 */
package com.garrobex.mobile.mail.metrics;

import com.garrobex.metrics.MetricsClient;
import com.garrobex.mobile.mail.AppGlobals;

class AnalyticsHolder
{
    static MetricsClient analytics;

    public AnalyticsHolder()
    {
        analytics = new MetricsClient(AppGlobals.appContext);
    }

    public static MetricsClient getAnalytics()
    {
        if (analytics == null)
        {
            // the constructor sets the shared client
            new AnalyticsHolder();
        }

        return analytics;
    }
}
