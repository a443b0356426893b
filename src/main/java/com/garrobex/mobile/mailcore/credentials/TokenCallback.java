/*
 * Receives the outcome of refreshToken, which may retry first: a token, a connection error or a
 * service error.
 */
package com.garrobex.mobile.mailcore.credentials;

public interface TokenCallback {
    void onTokenReceived(int lid, String token, int errorCode);

    void onConnectionError(int reqId, int errorCode, String errorMsg, String strErrorCode);

    void onServiceError(int reqId, int errorCode, String errorMsg, String strErrorCode);
}
