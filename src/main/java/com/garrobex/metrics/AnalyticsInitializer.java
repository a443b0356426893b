package com.garrobex.metrics;

import com.adobe.mobile.Config;
import com.garrobex.mobile.mailcore.logging.Logger2;

/**
 * One-time set-up of the Adobe Mobile SDK that needs no context: the SDK's own logging follows the
 * app's debug logging switch. Safe to call on every broadcast; only the first call does anything.
 */
public class AnalyticsInitializer {

    private static boolean initialized = false;

    public static synchronized void initialize() {
        if (!initialized) {
            Config.setDebugLogging(Logger2.debugEnabled);
            initialized = true;
        }
    }
}
