/*
 * Forwards user actions to the Adobe Mobile SDK. The constructor binds the SDK to the application
 * context and runs the one-time initializer. trackAction then passes params as a copied HashMap,
 * or null.
 */
package com.garrobex.metrics;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Sends the app's user actions to the Adobe Mobile SDK.
 */
public class AdobeAnalyticsListener {

    public AdobeAnalyticsListener(Context context) {
        Config.setContext(context.getApplicationContext());
        AnalyticsInitializer.initialize();
    }

    public void trackAction(String action, Hashtable<String, String> params) {
        Analytics.trackAction(action, params != null ? new HashMap<String, Object>(params) : null);
    }
}
