/*
 * Tracks which ids have a request in flight and builds request ids; CredentialServiceProvider uses
 * the pending set to drop duplicate token refreshes.
 */
package com.garrobex.mobile.mailcore.credentials;

import android.util.SparseBooleanArray;

public class RequestTracker {
    /**
     * Every read and write locks this array itself.
     */
    final SparseBooleanArray pendingRequests = new SparseBooleanArray();
    String appId;
    String clientName;

    public RequestTracker(String appId, String clientName) {
        this.appId = appId;
        this.clientName = clientName;
    }

    protected boolean isPending(int lid) {
        synchronized (pendingRequests) {
            return pendingRequests.get(lid, false);
        }
    }

    protected void markPending(int lid) {
        synchronized (pendingRequests) {
            if (!pendingRequests.get(lid, false))
                pendingRequests.put(lid, true);
        }
    }

    protected void clearPending(int lid) {
        synchronized (pendingRequests) {
            pendingRequests.delete(lid);
        }
    }

    /**
     * Combines appId, clientName and the current millisecond, so appId "a" and clientName "c" at
     * 1000 give "a..c-1000"; calls within one millisecond repeat the id.
     */
    public String nextRequestId() {
        return appId + ".." + clientName + "-" + System.currentTimeMillis();
    }
}
