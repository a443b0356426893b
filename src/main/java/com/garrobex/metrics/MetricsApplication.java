package com.garrobex.metrics;

import android.app.Activity;
import android.app.Application;

import com.garrobex.mobile.mail.metrics.Metrics;

import java.util.Hashtable;

/**
 * Application base of the metrics SDK. Page tracks go to the app's analytics client. Lifecycle
 * collection belongs to the Adobe Mobile SDK, which this build does not have, so the lifecycle
 * dispatches have nothing to hand on to.
 */
public class MetricsApplication extends Application {

    public static void dispatchStart(Activity activity) {
    }

    public static void dispatchStop(Activity activity) {
    }

    public static void dispatchPause() {
    }

    public static void dispatchResume(Activity activity) {
    }

    /**
     * Called from the metrics dispatch thread, so it runs off the main thread.
     */
    public static void dispatchTrack(String pageName, Hashtable<String, String> params) {
        Metrics.recordEvent(pageName, params);
    }
}
