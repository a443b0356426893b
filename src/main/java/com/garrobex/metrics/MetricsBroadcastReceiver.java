/*
 * Runs AnalyticsInitializer.initialize() on every broadcast, then hands install-referrer
 * broadcasts to the Adobe Analytics SDK; any other action stops after initialization.
 */
package com.garrobex.metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;

public class MetricsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	AnalyticsInitializer.initialize();
	    if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
	        Analytics.processReferrer(context, intent);
	    }
    }
}
