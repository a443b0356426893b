/*
 * Receives the result of a captcha URL lookup: success with the URL, not signed in, or an error.
 */
package com.garrobex.mobile.mailcore.credentials;

public interface CaptchaListener {
    void onNotAuthenticated();

    void onSuccess(String strUrl);

    void onError(String strErrorCode, String strError);
}
