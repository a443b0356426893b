package com.garrobex.mobile.mail.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AccountColumns;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sign-in job: LoginActivity, pointed at the stand-in server through the free-URL server
 * environment, loads the sign-in page; the test does the browser's part (posts the form and hands
 * the redirect to the WebView's client), answers the collection question, and the signed-in
 * account lands in the provider and the session's collection.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivitySignInTest {

    private AppStandIn standIn;

    @Before
    public void setUp() throws Exception {
        TestApp.session();
        standIn = new AppStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void signInThroughTheWebPageAddsTheAccount() throws Exception {
        assertEquals(standIn.server.baseUrl() + "CredentialsService/api/exchangeCode",
                standIn.session.getSyncListener().getExchangeCodeUrl());
        String signInUrl = standIn.session.getSyncListener().getSignInUrl(null);
        Intent intent = new Intent(standIn.app, LoginActivity.class).putExtra("loginServiceUrl", signInUrl);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.signin_webview);
        assertEquals(signInUrl, shadowOf(webView).getLastLoadedUrl());

        // The browser's part: submit the page's form and hand its redirect to the WebView.
        String redirect = standIn.postSignIn("alice@example.com", "alice-pass");
        assertTrue(redirect, redirect.contains("m-signin-result?token="));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

        // The account is stored on a background thread, then RightsAction leads to the question
        // whether to set up the collection; yes opens the inbox.
        AppStandIn.await(() -> !ShadowDialog.getShownDialogs().isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return activity.isFinishing() && standIn.session.getAccountManager().isInCollection();
        });
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("loginSucceededGotoInbox", false));
        assertEquals("alice@example.com", standIn.session.getAccountManager().getPrimaryAccount().getEmail());
        try (Cursor c = standIn.app.getContentResolver().query(AccountColumns.contentUri, null, "email=?",
                new String[] {"alice@example.com"}, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
