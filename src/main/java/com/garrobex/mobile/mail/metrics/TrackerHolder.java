/*
 * Creates the shared tracker from AppGlobals.appContext on first use and returns the same instance
 * on later calls.
 */
package com.garrobex.mobile.mail.metrics;

import com.garrobex.metrics.AdobeAnalyticsListener;
import com.garrobex.mobile.mail.AppGlobals;

class TrackerHolder
{
    static AdobeAnalyticsListener tracker;

    public static AdobeAnalyticsListener getTracker()
    {
        if (tracker == null)
        {
            tracker = new AdobeAnalyticsListener(AppGlobals.appContext);
        }

        return tracker;
    }
}
