/*
 * Signs alice in, sets her account's captcha flag, then asks the server through GetCaptchaURL for
 * a check page and opens CaptchaWebViewActivity on it. The test first confirms that the screen's
 * WebView loaded that page. It then feeds the page's own "dest" address to the WebView's client,
 * as a passed check would navigate. The screen should finish and the account's flag should be
 * cleared.
 */
package com.garrobex.mobile.mail.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A captcha challenge: the check page opens in the screen's WebView, and passing it lets the
 * account work again.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaWebViewActivityTest {

    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Test
    public void aPassedCheckClearsTheAccountsCaptcha() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        // The flag is set first so that the closing assertFalse proves the pass cleared it, rather
        // than finding it already false.
        alice.updateCaptcha(true);
        // the page GetCaptchaURL gives, handed over as BaseActivity's captcha listener does
        String reply = standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"GetCaptchaURL\",\"destUrl\":\"http://challenge.mailservice.example/CRAM/en/us/Spam/congrats.htm\"}");
        // The reply is a JSON array whose first object carries a "url" array; its first entry is
        // the page the screen must load.
        String page = com.google.gson.JsonParser.parseString(reply).getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonArray("url").get(0).getAsString();
        Intent intent = new Intent(standIn.app, CaptchaWebViewActivity.class).putExtra("captcha_url", page)
                .putExtra("account_id", alice.getAccountId());
        CaptchaWebViewActivity captcha = Robolectric.buildActivity(CaptchaWebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) captcha.findViewById(R.id.signin_webview);
        // Robolectric's WebView shadow records the last URL given to it, so this shows the page
        // was loaded exactly as the server gave it.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // the check page, once passed, goes on to its congratulations page
        String passed = android.net.Uri.parse(page).getQueryParameter("dest");
        // Robolectric loads no web content, so the test calls the client's
        // shouldOverrideUrlLoading itself with the page's dest address.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, passed);
        assertTrue(captcha.isFinishing());
        assertFalse(alice.isCaptcha());
    }
}
