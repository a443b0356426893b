/*
 * Abstracts the sign-in service. It builds the sign-in and code-exchange URLs and the request
 * headers for a token. It also refreshes tokens through either callback type, looks up captcha
 * URLs and parses sign-in redirect URLs.
 */
package com.garrobex.mobile.mailcore.credentials;

import com.garrobex.mobile.mailcore.account.Account;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public interface CredentialProvider {
    boolean supportsTokenRefresh();

    void refreshToken(int lid, String token, TokenCallback tokenCallback);

    void refreshTokenAsync(int lid, String token, AsyncTokenCallback tokenCallback);

    String getSignInUrl(HashMap<String, String> paramMap);

    void fetchCaptchaUrl(CaptchaListener captchaListener, String token, Account account, Locale locale);

    String getExchangeCodeUrl();

    Map<String, String> getAuthHeaders(String token);

    boolean processCallbackUrl(String targerUrl, LoginCallback loginCallback);
}
