package com.garrobex.mobile.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.ui.signin.SignInHelper;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.LazyLoaderHelper;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.credentials.LoginCallback;
import com.garrobex.mobile.mailcore.provider.Provider;
import com.garrobex.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the app's jobs: the stand-in server, the app's session (MainApplication) pointed
 * at it through the free-URL environment, and sign-in the way LoginActivity and SignInHelper do it.
 */
public final class AppStandIn {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;
    public final DataModel session;

    public AppStandIn() throws Exception {
        String authority = app.getString(R.string.mail_content_authority);
        android.content.ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority);
        if (client == null) {
            Robolectric.setupContentProvider(Provider.class, authority);
        } else {
            client.close();
        }
        server = new StubServer("stubs/server/seed.json").start(0);
        // AppGlobals is static and outlives the test's process; the app starts anew for each test
        if (AppGlobals.appContext != app) {
            AppGlobals.initialized = false;
            ((MainApplication) app).onCreate();
        }
        session = AppGlobals.getSession();
        session.getPreferences().setJasVagrantHost(server.baseUrl());
        session.resetEnvironment(14);
    }

    public void stop() {
        server.stop();
    }

    /** The sign-in page's redirect after the browser posts the form. */
    public String postSignIn(String user, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(session.getSyncListener().getSignInUrl(null)).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c.getHeaderField("Location");
    }

    /** Sign-in as LoginActivity.completeLogin does it for a first account, then the rights check. */
    public Account signIn(String user, String password) throws IOException {
        String[] got = new String[2];
        session.getSyncListener().processCallbackUrl(postSignIn(user, password), new LoginCallback() {
            public void onLoginFailure(String errorCode, String errorMessage) {
            }

            public void onLoginSuccess(String token, String userName) {
                got[0] = token;
                got[1] = userName;
            }
        });
        ClientConfig config = new ClientConfig(got[0], -1, null);
        config.setUser(got[1]);
        config.setDomain(got[1]);
        config.setSecret(got[1]);
        Account account = session.getAccountManager().addAccount(app, config);
        RightsActionCommand[] rights = new RightsActionCommand[1];
        SignInHelper.authenticate(account, got[0], (cmd, ok, code, status, msg) -> rights[0] = (RightsActionCommand) cmd, true);
        await(() -> rights[0] != null);
        session.getAccountManager().enterCollectionMode(got[0], rights[0].getRightsMap());
        return session.getAccountManager().getPrimaryAccount();
    }

    /** The inbox preload that follows sign-in: the account's inbox rows land in the provider. */
    public void preloadInbox(Account account) {
        Boolean[] listed = new Boolean[1];
        new LazyLoaderHelper(session, (req, ok, code, tag, value) -> listed[0] = ok).preloadInbox(account, false);
        await(() -> listed[0] != null);
    }

    /** One request from another client of the user, the way that client would send it. */
    public String rpcAs(String user, String password, String request) throws Exception {
        String token = Uri.parse(postSignIn(user, password)).getQueryParameter("token");
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getInstance().getRpcUrl()).openConnection();
        c.setRequestProperty("Authorization", token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("requests=" + URLEncoder.encode("[" + request + "]", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
