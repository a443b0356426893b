package com.garrobex.mobile.mail.ui.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;

import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.EditMessagesManager;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.dialog.SnoozeOption;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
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

    /** One request to the server as another user's client, the way that client sends it; the whole reply. */
    public String rpcAs(String user, String password, String request) throws IOException {
        return standIn.rpcAs(user, password, request);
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

    /** Waits until the server's field of the message (see server) is the value. */
    public void awaitServer(String lid, int field, String value) {
        await(() -> value.equals(server(lid, field)));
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

    /** An item of the reader's toolbar (of a mail opened on its own: its own) chosen once it shows; its action runs 200 ms later. */
    public static void choose(Fragment reader, int item) {
        Menu menu = ((Toolbar) reader.getView().findViewById(reader instanceof MessageFragment ? R.id.single_message_toolbar : R.id.message_toolbar)).getMenu();
        await(() -> menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Opens the drawer, scrolls its folder list to the folder's row and taps it (again if the drawer rebuilt its list); the row acts 200 ms later. */
    public static void choose(MainActivity main, String folder) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ListView folders = main.findViewById(R.id.folders_listview);
        MailStandIn.await(() -> {
            for (int i = 0; i < folders.getCount(); i++)
                if (folders.getItemAtPosition(i) instanceof MailFolder && folder.equals(((MailFolder) folders.getItemAtPosition(i)).getName2()))
                    folders.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < folders.getChildCount(); i++) {
                TextView name = folders.getChildAt(i).findViewById(R.id.nav_folder_text);
                if (name != null && folder.equals(name.getText().toString()))
                    return folders.getChildAt(i).performClick();
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Opens the drawer's account list and taps the row tagged with the address ("all_accounts_view_tag" for All Inboxes). */
    public static void chooseAccount(MainActivity main, String tag) {
        View drawer = main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView();
        RecyclerView accounts = drawer.findViewById(R.id.account_list_recycler);
        if (accounts.getVisibility() != View.VISIBLE)
            drawer.findViewById(R.id.account_expand_collapse_icon).performClick();
        TestApp.settle();
        for (int i = 0; i < accounts.getChildCount(); i++)
            if (tag.equals(accounts.getChildAt(i).findViewById(R.id.account_description).getTag()))
                accounts.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list's row with the subject, -1 when the list has none. */
    public static int row(ListView list, String subject) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor && subject.equals(((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow("subject"))))
                return i;
        }
        return -1;
    }

    /** Taps the list row with the subject once it shows; the reader once it is there. */
    public static MessageContainerFragment tap(MainActivity main, String subject) {
        ListView list = main.findViewById(android.R.id.list);
        await(() -> row(list, subject) >= 0);
        int row = row(list, subject);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getAdapter().getItemId(row));
        await(() -> main.getSupportFragmentManager().findFragmentByTag("message_reader") != null);
        return (MessageContainerFragment) main.getSupportFragmentManager().findFragmentByTag("message_reader");
    }

    /** Taps the list row with the subject; the reader once its page has the message and it has slid in. */
    public static MessageContainerFragment open(MainActivity main, String subject) {
        MessageContainerFragment reader = tap(main, subject);
        await(() -> reader.getCurrentMessage() != null && reader.getCurrentMessage().getMessages().size() > 0);
        TestApp.settle();
        return reader;
    }

    /**
     * A finger drawn across the list row on the window, as the screen delivers it: from the part of the
     * list's width, ten moves of the step (a part of the width, negative to the left) the ms apart, then
     * a second for the row to settle.
     */
    public static void swipe(View row, float from, float step, long ms) {
        int width = ((View) row.getParent()).getWidth();
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f, x = width * from, by = width * step;
        View window = row.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * i, MotionEvent.ACTION_MOVE, x + by * i, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * 11, MotionEvent.ACTION_UP, x + by * 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** A finger put on the view and lifted, as the screen delivers it; then the time a single tap takes to be confirmed. */
    public static void touch(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The dialog shown under the tag, once the main looper has run. */
    public static Dialog dialog(MainActivity main, String tag) {
        await(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The snooze dialog's option with the code (1 unsnooze, 4 tomorrow, 8 custom), tapped. */
    public static void snoozeOption(MainActivity main, int code) {
        ListView options = first(ListView.class, dialog(main, "snooze_dialog").getWindow().getDecorView());
        for (int i = 0; i < options.getCount(); i++)
            if (((SnoozeOption) options.getItemAtPosition(i)).getCode() == code)
                options.performItemClick(options.getChildAt(i), i, i);
    }

    /** The custom snooze's day, then its time, as picked in their dialogs. */
    public static void pick(MainActivity main, Calendar day, int hour, int minute) {
        DatePickerDialog date = (DatePickerDialog) dialog(main, "snooze_date");
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog time = (TimePickerDialog) dialog(main, "snooze_time");
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The html the web views of the view tree were given; onScreen: only of those not hidden. */
    public static String page(View view, boolean onScreen) {
        if (onScreen && view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            return data == null ? "" : data.data;
        }
        String out = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out += page(((ViewGroup) view).getChildAt(i), onScreen);
        return out;
    }

    /** The first view of the type in the view tree, or null. */
    public static <T extends View> T first(Class<T> type, View view) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(type, ((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Runs the main looper, where commands deliver their results, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        AppStandIn.await(condition);
    }
}
