package com.garrobex.metrics;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics client: session and request-timing events go to the Adobe Mobile SDK as
 * actions whose context data are the event's parameters.
 */
public class MetricsClient {

    public MetricsClient(Context context) {
        Config.setContext(context.getApplicationContext());
        AnalyticsInitializer.initialize();
    }

    public void trackEvent(String eventName, Map<String, String> params) {
        Analytics.trackAction(eventName, params != null ? new HashMap<String, Object>(params) : null);
    }
}
