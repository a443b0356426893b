package com.garrobex.mobile.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.notifications.UAReceiver;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.stubs.server.StubServer;

import org.json.JSONArray;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the app's jobs: the stand-in server, the app's session (MainApplication) pointed
 * at it through the free-URL environment, and sign-in the way a user does it. As a JUnit rule it
 * stops the server after the test.
 */
public final class AppStandIn extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;
    public final DataModel session;

    public AppStandIn() {
        server = StandIn.newProcess();
        TestApp.restart(); // the app started on the new process's provider
        session = TestApp.pointAt(server.baseUrl());
    }

    public void stop() {
        TestApp.finishCommands();
        server.stop();
    }

    @Override
    protected void after() {
        stop();
    }

    /** The sign-in page's redirect after the browser posts the form. */
    public String postSignIn(String user, String password) throws IOException {
        return StandIn.postSignIn(session.getSyncListener().getSignInUrl(null), user, password);
    }

    /** The browser's part of sign-in: LoginActivity's page posted, its redirect handed to the WebView; whether the app took it. */
    public static boolean browse(LoginActivity login, String user, String password) throws IOException {
        WebView page = (WebView) login.findViewById(R.id.signin_webview);
        String redirect = StandIn.postSignIn(shadowOf(page).getLastLoadedUrl(), user, password);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
    }

    /**
     * Sign-in as a user does it, from the chooser's result (the stand-in's provider) handed to the
     * StartActivity that opened the chooser: LoginActivity as StartActivity starts it, the browser's
     * part, and the collection question answered (yes opens the inbox, no the first sync).
     * Returns LoginActivity, finished with its result.
     */
    public LoginActivity signIn(StartActivity start, String user, String password, boolean collection) throws IOException {
        shadowOf(start).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("showLoginActivity", true).putExtra("loginServiceUrl", session.getSyncListener().getSignInUrl(null)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(browse(login, user, password));
        // the account is stored on a background thread, then RightsAction leads to the question
        await(() -> !ShadowDialog.getShownDialogs().isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(collection ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // yes finishes 150 ms later
            return login.isFinishing() && (!collection || session.getAccountManager().isInCollection());
        });
        return login;
    }

    /**
     * A fresh start's sign-in as above, answered yes: StartActivity, given LoginActivity's result,
     * preloads the inbox and opens MainActivity. Returns the signed-in account.
     */
    public Account signIn(String user, String password) throws IOException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        giveBack(signIn(start, user, password, true), start);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Account account = session.getAccountManager().getPrimaryAccount();
        preloadInbox(account);
        return account;
    }

    /** The inbox preload that follows sign-in: waits until the account's inbox rows are in the provider. */
    public void preloadInbox(Account account) {
        await(() -> {
            try (Cursor c = app.getContentResolver().query(MessageColumns.updateUri, new String[] { "lid" },
                    "aid=? AND folder_name='Inbox'", new String[] { "" + account.getAccountId() }, null)) {
                return c.getCount() > 0;
            }
        });
    }

    /** A finished activity's result, handed back to the activity that started it, as the host does. */
    public static void giveBack(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** One request from another client of the user, the way that client would send it. */
    public String rpcAs(String user, String password, String request) throws IOException {
        return StandIn.rpcAs(session.getSyncListener().getSignInUrl(null), user, password, AppConfig.getInstance().getRpcUrl(), request);
    }

    /**
     * Another client of the user mails `to` the named files, each holding content: a draft, an
     * AddPart upload of each file to it, then SendMessage with the draft's parts.
     */
    public void sendFilesAs(String user, String password, String to, String subject, String type, byte[] content,
            String... names) throws Exception {
        int draft = new JSONArray(rpcAs(user, password, "{\"action\":\"SaveMessage\",\"To\":\"" + to + "\",\"Subject\":\""
                + subject + "\"}")).getJSONObject(0).getInt("savedMsgUID");
        JSONArray parts = new JSONArray();
        for (String name : names) {
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getInstance().getRpcUrl()).openConnection();
            c.setRequestProperty("Authorization", Uri.parse(StandIn.postSignIn(session.getSyncListener().getSignInUrl(null),
                    user, password)).getQueryParameter("token"));
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("--b0\r\nContent-Disposition: form-data; name=\"requests\"\r\n\r\n[{\"action\":\"AddPart\",\"SourceMsgUID\":" + draft
                        + "}]\r\n--b0\r\nContent-Disposition: form-data; name=\"file0\"; filename=\"" + name + "\"\r\nContent-Type: " + type
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
            }
            parts = new JSONArray(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0)
                    .getJSONArray("attachments");
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < parts.length(); i++) ids.put(parts.getJSONObject(i).getString("id"));
        rpcAs(user, password, "{\"action\":\"SendMessage\",\"DraftMsgUID\":" + draft + ",\"To\":\"" + to + "\",\"Subject\":\""
                + subject + "\",\"SourceAttachmentIDs\":" + ids + "}");
    }

    /** The app's own push registration, after RegisterDeviceHelper's delay: the account gets its guid. */
    public static void registerForPush(Account account) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> !TextUtils.isEmpty(account.getGuid()));
    }

    /** Bob's new mail pushed to the account, as the push service hands it to the app. */
    public static void push(Account account, String mid, String subject) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.urbanairship.push.RECEIVED").setClass(app, UAReceiver.class)
                .putExtra("mid", mid).putExtra("senderName", "Bob Baker").putExtra("subject", subject)
                .putExtra("folder", "Inbox").putExtra("sn", account.getGuid()));
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) {
        StandIn.await(condition);
    }
}
