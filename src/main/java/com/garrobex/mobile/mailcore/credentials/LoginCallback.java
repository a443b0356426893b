/*
 * Receives the sign-in outcome from a redirect URL: token and user name, or error text.
 */
package com.garrobex.mobile.mailcore.credentials;

public interface LoginCallback {
    void onLoginFailure(String errorCode, String errorMessage);

    public void onLoginSuccess(String token, String userName);
}
