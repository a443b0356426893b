package com.garrobex.mobile.mail.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AccountColumns;
import com.garrobex.mobile.mailcore.provider.Provider;
import com.garrobex.stubs.server.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sign-in job: LoginActivity, pointed at the stand-in server through the free-URL server
 * environment, loads the sign-in page; the test does the browser's part (posts the form and hands
 * the redirect to the WebView's client) and the signed-in account lands in the provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginActivitySignInTest {

    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signInThroughTheWebPageAddsTheAccount() throws Exception {
        server = new StubServer("stubs/server/seed.json").start(0);
        Application app = RuntimeEnvironment.getApplication();
        String authority = app.getString(R.string.mail_content_authority);
        if (app.getContentResolver().acquireContentProviderClient(authority) == null) {
            Robolectric.setupContentProvider(Provider.class, authority);
        }
        AppGlobals.init(app);
        DataModel session = AppGlobals.getSession();

        // The developer screen's free-URL environment, as ServerSelectionFragment stores it.
        session.getPreferences().setJasVagrantHost(server.baseUrl());
        session.resetEnvironment(14);
        assertEquals(server.baseUrl() + "CredentialsService/api/exchangeCode",
                session.getSyncListener().getExchangeCodeUrl());

        String signInUrl = session.getSyncListener().getSignInUrl(null);
        Intent intent = new Intent(app, LoginActivity.class);
        intent.putExtra("loginServiceUrl", signInUrl);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.signin_webview);
        assertEquals(signInUrl, shadowOf(webView).getLastLoadedUrl());

        // The browser's part: submit the page's form and follow its redirect in the WebView.
        HttpURLConnection post = (HttpURLConnection) new URL(signInUrl).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "username=" + URLEncoder.encode("alice@example.com", "UTF-8") + "&password="
                + URLEncoder.encode("alice-pass", "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String redirect = post.getHeaderField("Location");
        assertTrue(redirect, redirect.contains("m-signin-result?token="));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

        // The account is stored on a background thread.
        boolean stored = false;
        for (int i = 0; i < 200 && !stored; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = app.getContentResolver().query(AccountColumns.contentUri, null, "email=?",
                    new String[] {"alice@example.com"}, null);
            stored = c != null && c.getCount() == 1;
            if (c != null) {
                c.close();
            }
            if (!stored) {
                Thread.sleep(50);
            }
        }
        assertTrue("account row in the provider", stored);
        assertNotNull(session.getAccountManager().getAccountByAddress("alice@example.com"));
    }
}
