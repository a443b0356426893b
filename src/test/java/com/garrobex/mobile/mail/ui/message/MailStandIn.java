package com.garrobex.mobile.mail.ui.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.garrobex.mobile.altomail.R;

import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.EditMessagesManager;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the mail jobs: AppStandIn's stand-in server and session, with alice signed in
 * as AppStandIn signs in, her inbox loaded by the app's preload, and her folders listed. As a JUnit
 * rule it stops the server after the test.
 */
public final class MailStandIn extends ExternalResource {
    private final AppStandIn standIn = new AppStandIn();
    public final Application app = standIn.app;
    public final StubServer server = standIn.server;
    public final DataModel session = standIn.session;
    public Account account;

    /** Signs alice in and loads her inbox. */
    public Account signIn() throws Exception {
        account = standIn.signIn("alice@example.com", "alice-pass");
        account.loadFolders(app);
        return account;
    }

    public void stop() {
        standIn.stop();
    }

    @Override
    protected void after() {
        stop();
    }

    /** One RPC request to the server as alice's other client; returns element 0 of the reply. */
    public JSONObject rpc(String request) throws Exception {
        return new JSONArray(standIn.rpcAs("alice@example.com", "alice-pass", request)).getJSONObject(0);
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

    /** An item of the reader's toolbar chosen once it shows; its action runs 200 ms later. */
    public static void choose(MessageContainerFragment reader, int item) {
        Menu menu = ((Toolbar) reader.getView().findViewById(R.id.message_toolbar)).getMenu();
        await(() -> menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper, where commands deliver their results, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        AppStandIn.await(condition);
    }
}
