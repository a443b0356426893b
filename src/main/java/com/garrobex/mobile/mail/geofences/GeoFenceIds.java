/*
 * Builds geofence request ids by joining a card prefix and four fields with underscores, and reads
 * them back. parseRequestId accepts an id only when it splits into exactly five parts. The getters
 * then read fixed positions from the resulting array, and the numeric ones return 0 for an empty
 * or missing part.
 */
package com.garrobex.mobile.mail.geofences;

import android.text.TextUtils;

public class GeoFenceIds {

    public static String buildRequestId(int accountId, int geoFenceId, int cardType, String threadId) {
        return "card_" + accountId + "_" + geoFenceId + "_" + cardType + "_" + threadId;
    }

    // Expected format card_[accountId]_[geoFenceId]_[cardType]_[threadId]
    public static String[] parseRequestId(String requestId) {
        String[] parts = null;
        if (!TextUtils.isEmpty(requestId)) {
            parts = TextUtils.split(requestId, "_");
            // Any other count returns null. For example, thread id "t_1" builds card_3_7_2_t_1,
            // which splits into six parts and cannot be parsed.
            if (parts != null && parts.length != 5) {
                parts = null;
            }
        }
        return parts;
    }

    public static int getAccountId(String[] parts) {
        String idStr = getPart(parts, 1);
        // An empty part yields 0; a non-numeric part makes Integer.parseInt throw
        // NumberFormatException.
        return !TextUtils.isEmpty(idStr) ? Integer.parseInt(idStr) : 0 ;
    }

    public static int getGeofenceId(String[] parts) {
        String idStr = getPart(parts, 2);
        return !TextUtils.isEmpty(idStr) ? Integer.parseInt(idStr) : 0 ;
    }

    public static int getCardType(String[] parts) {
        String idStr = getPart(parts, 3);
        return !TextUtils.isEmpty(idStr) ? Integer.parseInt(idStr) : 0 ;
    }

    public static String getThreadId(String[] parts) {
        return getPart(parts, 4);
    }

    public static String getPart(String[] parts, int index) {
        // A null or too-short array gives null instead of throwing.
        return (parts != null && parts.length > index) ? parts[index] : null;
    }

}
