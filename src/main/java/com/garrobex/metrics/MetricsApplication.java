package com.garrobex.metrics;

import android.app.Activity;
import android.app.Application;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Application base of the metrics SDK. Page tracks and lifecycle data go to the Adobe Mobile SDK,
 * which collects lifecycle data between an activity's resume and pause.
 */
public class MetricsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Config.setContext(this);
    }

    public static void dispatchStart(Activity activity) {
    }

    public static void dispatchStop(Activity activity) {
    }

    public static void dispatchPause() {
        Config.pauseCollectingLifecycleData();
    }

    public static void dispatchResume(Activity activity) {
        Config.collectLifecycleData(activity);
    }

    /**
     * Called from the metrics dispatch thread, so it runs off the main thread.
     */
    public static void dispatchTrack(String pageName, Hashtable<String, String> params) {
        Analytics.trackState(pageName, params != null ? new HashMap<String, Object>(params) : null);
    }
}
