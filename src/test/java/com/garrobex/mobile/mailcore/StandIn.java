package com.garrobex.mobile.mailcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.credentials.CredentialServiceProvider;
import com.garrobex.mobile.mailcore.credentials.LoginCallback;
import com.garrobex.mobile.mailcore.provider.Provider;
import com.garrobex.stubs.server.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stand-in server on a free loopback port, the app's base-URL settings pointed at
 * it, a mail host with its account manager, and sign-in the way the app's code does it. As a
 * JUnit rule it stops the server after the test.
 */
public final class StandIn extends ExternalResource {
    public final Context context = RuntimeEnvironment.getApplication();
    public final StubServer server;
    public final CredentialServiceProvider credentials;
    public final TestMailProvider host;
    public final AccountManager accounts;
    /** The RightsAction of the last signIn. */
    public RightsActionCommand rights;

    public StandIn() {
        server = newProcess();
        AppConfig config = AppConfig.getInstance();
        config.setWebmailBaseUrl(server.baseUrl());
        config.setCardsBaseUrl(server.baseUrl());
        config.setCalBaseUrl(server.baseUrl());
        credentials = new CredentialServiceProvider(CommandQueue.getInstance(context), server.baseUrl(), AppConfig.appId, "alto-android");
        host = new TestMailProvider(context, credentials);
        accounts = new AccountManager(host);
    }

    /**
     * What a new process of the app starts with, where an earlier test's threads may still be at
     * work: an idle command queue and the manifest's provider; and the stand-in server on a free port.
     */
    public static StubServer newProcess() {
        try {
            Constructor<CommandQueue> newQueue = CommandQueue.class.getDeclaredConstructor();
            newQueue.setAccessible(true);
            Field queue = CommandQueue.class.getDeclaredField("instance");
            queue.setAccessible(true);
            queue.set(null, newQueue.newInstance());
            Robolectric.setupContentProvider(Provider.class, RuntimeEnvironment.getApplication().getString(R.string.mail_content_authority));
            return new StubServer("stubs/server/seed.json").start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop();
    }

    @Override
    protected void after() {
        stop();
    }

    /** The browser's part of sign-in: posts the sign-in form and returns where it redirects. */
    public String postSignIn(String user, String password) throws IOException {
        return postSignIn(credentials.getSignInUrl(null), user, password);
    }

    /** The browser's part of sign-in on the page at this URL: posts its form, returns where it redirects. */
    public static String postSignIn(String page, String user, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        return post(c, "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                .getHeaderField("Location");
    }

    /**
     * One request from another client of the user, the way that client would send it: signed in on
     * the page at signInUrl, the request posted to the RPC URL (webmail's, or the calendar's).
     */
    public static String rpcAs(String signInUrl, String user, String password, String rpcUrl, String request) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(rpcUrl).openConnection();
        c.setRequestProperty("Authorization", Uri.parse(postSignIn(signInUrl, user, password)).getQueryParameter("token"));
        return new String(post(c, "requests=" + URLEncoder.encode("[" + request + "]", "UTF-8")).getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
    }

    /** As rpcAs above, to the webmail RPC URL. */
    public String rpcAs(String user, String password, String request) throws IOException {
        return rpcAs(credentials.getSignInUrl(null), user, password, AppConfig.getInstance().getRpcUrl(), request);
    }

    private static HttpURLConnection post(HttpURLConnection c, String form) throws IOException {
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }

    /**
     * Sign-in as the app does it: the redirect goes to the credentials provider's callback, the
     * account is made from its token, and RightsAction's list brings the account into service.
     */
    public Account signIn(String user, String password) throws IOException {
        String[] got = new String[2];
        credentials.processCallbackUrl(postSignIn(user, password), new LoginCallback() {
            public void onLoginFailure(String errorCode, String errorMessage) {
            }

            public void onLoginSuccess(String token, String userName) {
                got[0] = token;
                got[1] = userName;
            }
        });
        if (got[0] == null) return null;
        ClientConfig config = new ClientConfig(got[0], -1, null);
        config.setEmail(got[1]);
        config.setUser(got[1]);
        Account account = accounts.addAccount(context, config);
        rights = new RightsActionCommand(host, account, got[0], "", 0, true);
        host.getCommandQueue().execute(rights, false);
        if (!(Boolean) result(rights)[0]) return null;
        accounts.enterCollectionMode(got[0], rights.getRightsMap());
        return account;
    }

    /** Waits for the result the command reports to the host: {success, status, error code}. */
    public Object[] result(BaseCommand cmd) {
        await(() -> host.results.containsKey(cmd));
        return host.results.get(cmd);
    }

    /** Runs the main looper, where commands deliver their results, until the condition holds. */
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
