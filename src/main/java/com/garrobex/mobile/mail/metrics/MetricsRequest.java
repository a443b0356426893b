/*
 * Holds one queued analytics call and, when the dispatcher thread runs it, sends it to the target
 * chosen by its type.
 */
package com.garrobex.mobile.mail.metrics;

import com.garrobex.metrics.MetricsApplication;

import java.util.Hashtable;

class MetricsRequest
{
    public static final int EVENT = 1;
    public static final int ACTION = 2;
    public static final int TRACK = 0;

    String eventName;
    Hashtable<String, String> params;
    int type;


    public MetricsRequest(int type, String eventName, Hashtable<String, String> params)
    {
        this.type = type;
        this.eventName = eventName;
        this.params = params;
    }

    public void dispatch()
    {
        // For example, type 2 goes to the tracker's trackAction. A type outside 0 to 2 matches no
        // case and sends nothing.
        switch(type)
        {
            case EVENT:
                AnalyticsHolder.getAnalytics().trackEvent(eventName, params);
                break;

            case ACTION:
                TrackerHolder.getTracker().trackAction(eventName, params);
                break;

            case TRACK:
                MetricsApplication.dispatchTrack(eventName, params);
        }

    }
}
