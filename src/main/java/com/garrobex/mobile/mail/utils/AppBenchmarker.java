package com.garrobex.mobile.mail.utils;

import android.os.SystemClock;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.HashMap;

/**
 * Start-up and screen timing. startSession(name) marks a start and endSession(name) logs the time
 * since; the cold activation runs from process start to the first screen that finishes it. Logged
 * only while the benchmark preference is on.
 */
public class AppBenchmarker {

    private static final String TAG = "AppBenchmarker";
    private static AppBenchmarker instance;

    private final HashMap<String, Long> sessions = new HashMap<String, Long>();
    private final long coldStart = SystemClock.elapsedRealtime();
    private boolean coldActivatePending = true;
    private boolean firstBindLogged;

    public static synchronized AppBenchmarker getInstance() {
        if (instance == null) {
            instance = new AppBenchmarker();
        }
        return instance;
    }

    public synchronized void startSession(String name) {
        sessions.put(name, SystemClock.elapsedRealtime());
    }

    public synchronized void endSession(String name) {
        Long start = sessions.remove(name);
        if (start != null) {
            log(name, SystemClock.elapsedRealtime() - start);
        }
    }

    public synchronized boolean isColdActivatePending() {
        return coldActivatePending;
    }

    /**
     * Ends the cold activation (once) and any warm activation started by StartActivity.
     */
    public synchronized void finishActivation() {
        if (coldActivatePending) {
            coldActivatePending = false;
            log("cold_activate", SystemClock.elapsedRealtime() - coldStart);
        }
        endSession("warm_activate");
    }

    public synchronized void logFirstBind() {
        if (!firstBindLogged) {
            firstBindLogged = true;
            log("first_bind", SystemClock.elapsedRealtime() - coldStart);
        }
    }

    private void log(String name, long millis) {
        if (AppGlobals.getSession() == null || AppGlobals.getSession().getPreferences().isBenchmarkEnabled()) {
            Logger2.info(TAG, name + ": " + millis + " ms");
        }
    }
}
