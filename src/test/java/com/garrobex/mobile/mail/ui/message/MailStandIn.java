package com.garrobex.mobile.mail.ui.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.EditMessagesManager;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.LazyLoaderHelper;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.credentials.LoginCallback;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.mobile.mailcore.provider.Provider;
import com.garrobex.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the mail jobs: the stand-in server, the app's session pointed at it through its
 * server setting, alice signed in the way LoginActivity and SignInHelper do it, and her inbox
 * loaded into the provider the way the inbox preload does it.
 */
public final class MailStandIn {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;
    public final DataModel session;
    public Account account;
    private String token;

    public MailStandIn() throws Exception {
        String authority = app.getString(R.string.mail_content_authority);
        if (app.getContentResolver().acquireContentProviderClient(authority) == null)
            Robolectric.setupContentProvider(Provider.class, authority);
        // Robolectric makes a new application per test but keeps statics: start the session again
        // as a new process would.
        if (AppGlobals.appContext != app) {
            AppGlobals.initialized = false;
            app.onCreate();
        }
        session = AppGlobals.getSession();
        server = new StubServer("stubs/server/seed.json").start(0);
        session.getPreferences().setJasVagrantHost(server.baseUrl());
        session.resetEnvironment(14);
    }

    /** Signs alice in and loads her inbox. */
    public Account signIn() throws Exception {
        String[] got = new String[2];
        session.getSyncListener().processCallbackUrl(postSignIn("alice@example.com", "alice-pass"), new LoginCallback() {
            public void onLoginFailure(String errorCode, String errorMessage) {
            }

            public void onLoginSuccess(String t, String userName) {
                got[0] = t;
                got[1] = userName;
            }
        });
        token = got[0];
        ClientConfig config = new ClientConfig(got[0], -1, null);
        config.setSecret(got[1]);
        config.setUser(got[1]);
        account = session.getAccountManager().addAccount(app, config);
        RightsActionCommand[] rights = new RightsActionCommand[1];
        session.requestSync(account, got[0], (cmd, ok, code, msg, err) -> rights[0] = (RightsActionCommand) cmd, true);
        await(() -> rights[0] != null);
        session.getAccountManager().enterCollectionMode(got[0], rights[0].getRightsMap());
        session.setSelectedAccountId(account.getAccountId());
        Boolean[] listed = new Boolean[1];
        new LazyLoaderHelper(session, (req, ok, code, tag, value) -> listed[0] = ok).preloadInbox(account, false);
        await(() -> listed[0] != null);
        account.loadFolders(app);
        return account;
    }

    public void stop() {
        server.stop();
    }

    private String postSignIn(String user, String password) throws Exception {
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

    /** One RPC request to the server as alice's other client; returns element 0 of the reply. */
    public JSONObject rpc(String request) throws Exception {
        String t = Uri.parse(postSignIn("alice@example.com", "alice-pass")).getQueryParameter("token");
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getInstance().getRpcUrl()).openConnection();
        c.setRequestProperty("Authorization", t);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("requests=" + URLEncoder.encode("[" + request + "]", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONArray(body.toString("UTF-8")).getJSONObject(0);
    }

    /**
     * A field of the server's list row of the message (GetMessageList by mid): 8 seen, 13 flagged, 20 folder,
     * 39 snooze state; null when the server no longer has it.
     */
    public String server(String lid, int field) {
        try {
            JSONArray rows = rpc("{\"action\":\"GetMessageList\",\"mid\":\"" + lid + "\"}").getJSONArray("rows");
            return rows.length() == 0 ? null : rows.getJSONArray(0).getString(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A column of the provider's message row with the subject, or null. */
    public String column(String subject, String column) {
        try (Cursor c = app.getContentResolver().query(MessageColumns.updateUri, new String[] { column },
                "subject=?", new String[] { subject }, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Selects the message with the subject the way the reader's toolbar does before an action
     * (EditMessagesManager, single message), with its folder as the current list.
     */
    public void select(String subject) {
        select(subject, true);
    }

    /** Adds the message to the selection, as a long press in the list does; alone clears it first. */
    public void select(String subject, boolean alone) {
        String folder = column(subject, "folder_name");
        session.setCurrentView(new MessageListModel(folder, account.getAccountId(), folder));
        EditMessagesManager edit = session.getEditMessagesManager();
        if (alone)
            edit.clearSelection(true);
        edit.addMessage(new SelectedMessage(Integer.parseInt(column(subject, "lid")), Integer.parseInt(column(subject, "lid")),
                account.getAccountId(), folder, "1".equals(column(subject, "seen")), column(subject, "cid"), false, false), 1);
        edit.setPerThreadAction(false);
    }

    /** Runs the main looper, where commands deliver their results, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
