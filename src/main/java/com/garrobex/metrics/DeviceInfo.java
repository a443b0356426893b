package com.garrobex.metrics;

import com.adobe.mobile.Analytics;

/**
 * Identifiers of this install as the analytics SDK knows them.
 */
public class DeviceInfo {

    /**
     * The visitor id the Adobe Mobile SDK reports under; null until the SDK has one. The SDK
     * call may block, so call it off the main thread.
     */
    public static String getDeviceId() {
        return Analytics.getTrackingIdentifier();
    }
}
