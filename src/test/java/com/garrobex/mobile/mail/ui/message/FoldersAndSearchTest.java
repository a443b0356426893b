package com.garrobex.mobile.mail.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.folderlist.FoldersEditActivity;
import com.garrobex.mobile.mail.ui.settings.SettingsActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Managing folders (the drawer's Manage folders, FoldersEditActivity) and searching mail. */
@RunWith(RobolectricTestRunner.class)
public class FoldersAndSearchTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        // Each test relies on alice being signed in before any activity is built.
        standIn.signIn();
    }

    /** The display names of the server's folders of alice. */
    private String serverFolders() {
        // Checked exceptions from the RPC become AssertionError, so await lambdas can call this
        // without a throws clause.
        try {
            // Each folder entry is itself an array whose second element is the display name.
            JSONArray folders = standIn.rpc("{\"action\":\"ListFolders\"}").getJSONArray("folders");
            // Names are joined with a leading and trailing bar, e.g. "|Inbox|Receipts|", so
            // contains("|Trip|") cannot match inside "|Trips|".
            StringBuilder names = new StringBuilder("|");
            for (int i = 0; i < folders.length(); i++)
                names.append(folders.getJSONArray(i).getString(1)).append('|');
            return names.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The edit screen's row that shows the folder name, or null. */
    private static View row(FoldersEditActivity edit, String name) {
        // Without idling, rows added by the last server answer are not yet child views and would
        // be missed.
        shadowOf(Looper.getMainLooper()).idle(); // lays the list out
        ListView list = edit.findViewById(R.id.folders_list);
        // Only rows currently laid out as children are searched, not every adapter position.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.folder_list_item_text)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    /** The texts of the drawer's folder rows. */
    private static String drawer(MainActivity main) {
        ListView list = main.findViewById(R.id.folders_listview);
        StringBuilder names = new StringBuilder("|");
        // Every adapter position is built with getView, so rows scrolled out of view are counted
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.nav_folder_text);
            // Rows lacking the folder text view, such as headers, are skipped.
            if (name != null)
                names.append(name.getText()).append('|');
        }
        return names.toString();
    }

    /**
     * The drawer's Manage folders opens the edit screen, the main screen paused and stopped behind it; a name already
     * there is refused, two folders are created, one renamed, it and the seed's Receipts deleted there; back on the
     * main screen the drawer lists the folders as they are now.
     */
    @Test
    public void createFoldersOnTheEditScreenRenameAndDeleteAndTheDrawerShowsThemOnReturn() {
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        // Manage folders sits in the left drawer fragment's view, not the activity's own layout.
        main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView().findViewById(R.id.manage_folders).performClick();
        // Robolectric records the started intent without launching anything, so the edit screen is
        // built from it by hand below.
        Intent started = shadowOf(standIn.app).getNextStartedActivity();
        assertEquals(FoldersEditActivity.class.getName(), started.getComponent().getClassName());
        // The edit screen must be told which account's folders to manage; -1 signals the extra is
        // missing.
        assertEquals(standIn.account.getAccountId(), started.getIntExtra("ACCOUNT_ID", -1));
        // Pausing and stopping the main screen first mirrors a real launch, so its onRestart and
        // onResume run when it returns.
        mainScreen.pause().stop();
        ActivityController<FoldersEditActivity> editScreen = Robolectric.buildActivity(FoldersEditActivity.class, started).setup();
        FoldersEditActivity edit = editScreen.get();

        edit.findViewById(R.id.add_folder).performClick();
        EditText name = edit.findViewById(R.id.new_folder_name);
        name.setText("R"); // typing: the first key replaces the placeholder
        name.append("eceipts");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "Receipts" already exists in the seed, so submitting it shows a refusal dialog instead
        // of creating a folder.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.folder_exists), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        name.setText("Trips"); // the name stays open to be corrected
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ListView list = edit.findViewById(R.id.folders_list);
        // The current adapter is kept so the wait can tell when the server's answer has replaced
        // it.
        ListAdapter created = list.getAdapter();
        MailStandIn.await(() -> serverFolders().contains("|Trips|") && list.getAdapter() != created); // the server's answer redraws the list
        // The first and last index agree only if "Receipts" occurs at most once, showing the
        // refused name was not created a second time.
        assertEquals(serverFolders().indexOf("|Receipts|"), serverFolders().lastIndexOf("|Receipts|"));
        edit.findViewById(R.id.add_folder).performClick();
        name.setText("G");
        name.append("ear");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MailStandIn.await(() -> serverFolders().contains("|Gear|") && row(edit, "Gear") != null);

        View trips = row(edit, "Trips");
        // A row click puts that row into rename mode, exposing its own name editor.
        list.performItemClick(trips, list.getPositionForView(trips), 0);
        EditText editor = trips.findViewById(R.id.edit_folder_name);
        editor.setText("Journeys");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MailStandIn.await(() -> serverFolders().contains("|Journeys|") && !serverFolders().contains("|Trips|"));

        // Gear is one created here; Receipts comes from the seed, so both new and existing folders
        // are deleted the same way.
        for (String gone : new String[] {"Gear", "Receipts"}) {
            View row = row(edit, gone);
            // Deleting takes two taps on the row, the icon then the revealed delete button, and a
            // positive answer in the confirmation dialog.
            row.findViewById(R.id.delete_folder_icon).performClick();
            row.findViewById(R.id.delete_button_layout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MailStandIn.await(() -> !serverFolders().contains("|" + gone + "|") && row(edit, gone) == null);
        }
        // Travel, a seed folder never touched, must survive the deletions around it.
        assertTrue(row(edit, "Journeys") != null && row(edit, "Travel") != null && row(edit, "Trips") == null);

        edit.onBackPressed(); // Back: the editor pauses, the main screen comes back, then the editor is gone
        assertTrue(edit.isFinishing());
        editScreen.pause();
        mainScreen.restart().resume(); // restart() runs onRestart and onStart
        editScreen.stop().destroy();
        // Lets the returning main screen finish refreshing its drawer before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String folders = drawer(main);
        // The drawer text is the failure message, so a mismatch shows what the drawer held.
        assertTrue(folders, folders.contains("|Journeys|") && folders.contains("|Travel|") && !folders.contains("|Trips|") && !folders.contains("|Gear|") && !folders.contains("|Receipts|"));
    }

    /** The toolbar's search for "welcome": the Inbox tab lacks alice's archived welcome, Everywhere brings it in. */
    @Test
    public void searchBringsInAnArchivedMessage() {
        // A null lid means the archived welcome is not in the local provider yet, so any later
        // match must come from the server search.
        assertTrue(standIn.column("Welcome to your mailbox", "lid") == null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The search results live in their own fragment, found by its tag, with its own toolbar
        // and list.
        View search = main.getSupportFragmentManager().findFragmentByTag("search_list").getView();
        Toolbar bar = search.findViewById(R.id.message_list_toolbar);
        ((SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search))).setQuery("welcome", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // the toolbar hands the query on a moment later
        ListView list = search.findViewById(android.R.id.list);
        View everywhere = search.findViewById(R.id.search_everywhere_holder); // the Inbox tab found nothing
        MailStandIn.await(() -> everywhere.getVisibility() == View.VISIBLE);

        // The switch button inside the holder widens the search to every folder.
        everywhere.findViewById(R.id.switch_filter_button).performClick();
        MailStandIn.await(() -> MailStandIn.row(list, "Welcome to your mailbox") >= 0);
        // The match fetched from the server is stored locally under the folder it lives in.
        assertEquals("Archive", standIn.column("Welcome to your mailbox", "folder_name"));

        search.findViewById(R.id.folder_filter_layout).performClick(); // back to the Inbox tab
        // Returning to the Inbox scope drops the archived match; row returns a negative index when
        // the subject is absent.
        MailStandIn.await(() -> MailStandIn.row(list, "Welcome to your mailbox") < 0);
    }

    /**
     * bob added from Settings, alice's Archive opened once from the drawer, then the drawer's All Inboxes row: the
     * toolbar's search for "welcome" finds nothing in the inboxes, and Everywhere shows alice's archived welcome.
     */
    @Test
    public void searchEverywhereInAllInboxesShowsTheMatch() throws Exception {
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        main.findViewById(R.id.settings_button).performClick();
        // Settings is launched for a result, and the main screen is paused and stopped as it would
        // be behind it.
        mainScreen.pause().stop(); // Settings covers the main screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.add_another_acct_layout).performClick();
        // Stands in for the account picker's result, asking Settings to open the login screen at
        // the session's sign-in URL.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("showLoginActivity", true).putExtra("loginServiceUrl", standIn.session.getSyncListener().getSignInUrl(null)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(AppStandIn.browse(login, "bob@example.com", "bob-pass"));
        MailStandIn.await(login::isFinishing);
        AppStandIn.giveBack(login, settings);
        AppStandIn.giveBack(settings, main);
        mainScreen.restart().resume();
        // Opening alice's Archive once stores its messages locally, which the next line waits for.
        MailStandIn.choose(main, "Archive");
        MailStandIn.await(() -> standIn.column("Welcome to your mailbox", "lid") != null);

        MailStandIn.chooseAccount(main, "all_accounts_view_tag");
        // Choosing the all-accounts view leaves account id 0 active, the combined inboxes rather
        // than alice or bob.
        assertEquals(0, standIn.session.getActiveAccount(true).getAccountId());

        ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View search = main.getSupportFragmentManager().findFragmentByTag("search_list").getView();
        Toolbar bar = search.findViewById(R.id.message_list_toolbar);
        ((SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search))).setQuery("welcome", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        ListView list = search.findViewById(android.R.id.list);
        // As in the single-account search, the holder becomes visible once the scoped search comes
        // back empty.
        View everywhere = search.findViewById(R.id.search_everywhere_holder); // the inboxes have no match
        MailStandIn.await(() -> everywhere.getVisibility() == View.VISIBLE);

        // With both accounts combined, Everywhere must still reach alice's Archive.
        everywhere.findViewById(R.id.switch_filter_button).performClick();
        MailStandIn.await(() -> MailStandIn.row(list, "Welcome to your mailbox") >= 0);
    }
}
