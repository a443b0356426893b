package com.garrobex.mobile.mail.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.webkit.WebView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AccountColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in job: LoginActivity, as StartActivity opens it for the stand-in's provider (pointed at
 * the stand-in server through the free-URL server environment), loads the sign-in page; the test
 * does the browser's part (posts the form and hands the redirect to the WebView's client), answers
 * the collection question yes, and the signed-in account lands in the provider and the session's
 * collection.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivitySignInTest {

    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Test
    public void signInThroughTheWebPageAddsTheAccount() throws Exception {
        assertEquals(standIn.server.baseUrl() + "CredentialsService/api/exchangeCode",
                standIn.session.getSyncListener().getExchangeCodeUrl());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        LoginActivity activity = standIn.signIn(start, "alice@example.com", "alice-pass", true);
        assertEquals(standIn.session.getSyncListener().getSignInUrl(null),
                shadowOf((WebView) activity.findViewById(R.id.signin_webview)).getLastLoadedUrl().replaceFirst("\\?.*", "")); // with the sign-in params

        // yes opens the inbox
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("loginSucceededGotoInbox", false));
        assertEquals("alice@example.com", standIn.session.getAccountManager().getPrimaryAccount().getEmail());
        try (Cursor c = standIn.app.getContentResolver().query(AccountColumns.contentUri, null, "email=?",
                new String[] {"alice@example.com"}, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
