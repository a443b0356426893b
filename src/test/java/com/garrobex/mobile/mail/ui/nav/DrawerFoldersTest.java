/*
 * Signs in, builds the MainActivity that StartActivity launches, and collects the visible texts of
 * the rows in the drawer's folder ListView. The first test signs in through StartActivity with the
 * inbox preload. The second restarts the process, points the app back at the server and launches
 * StartActivity as the launcher would. Both tests wait until a Spam row appears before they read
 * the rows.
 */
package com.garrobex.mobile.mail.ui.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The drawer of the MainActivity that sign-in opens lists the account's folders, without a restart and after one. */
@RunWith(RobolectricTestRunner.class)
public class DrawerFoldersTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /** The texts of the drawer's folder rows. */
    private static List<String> folderRows(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // The adapter builds each row with no recycled view; with no adapter the loop does not run
        // and the list comes back empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            texts(adapter.getView(i, null, list), out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        // A view that is not visible is skipped along with its whole subtree, so hidden labels in
        // a row do not count.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out; a row can add several texts, one per non-empty TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The drawer's folder rows of the MainActivity that StartActivity opens, once its folders are listed. */
    private static List<String> drawerOf(StartActivity start) {
        // The application's next started activity must be MainActivity, and its intent is reused
        // so MainActivity gets whatever that intent carries.
        Intent opened = shadowOf(start.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();

        ListView folders = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView()
                .findViewById(R.id.folders_listview);
        // Spam is the readiness marker: each poll settles pending work until the folder list
        // includes it, and the rows are then read once more for the caller.
        AppStandIn.await(() -> {
            TestApp.settle();
            return folderRows(folders).contains("Spam");
        });
        return folderRows(folders);
    }

    @Test
    public void theDrawerListsTheAccountsFoldersRightAfterSignIn() throws Exception {
        // sign-in from StartActivity; it preloads the inbox and opens MainActivity at once
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AppStandIn.giveBack(standIn.signIn(start, "alice@example.com", "alice-pass", true), start);
        List<String> rows = drawerOf(start);
        assertTrue(rows.toString(), rows.contains("Inbox") && rows.contains("Drafts") && rows.contains("Sent") && rows.contains("Spam"));
    }

    @Test
    public void theDrawerListsTheInboxAfterARestart() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        // the process started again, and the app opened from the launcher
        TestApp.restart();
        // After the restart the app is pointed at the server again before StartActivity is built,
        // so the folder fetch reaches the same server.
        TestApp.pointAt(standIn.server.baseUrl());
        List<String> rows = drawerOf(Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(standIn.app, StartActivity.class)).setup().get());
        assertTrue(rows.toString(), rows.contains("Inbox") && rows.contains("Spam"));
        // Neither NewMail nor OldMail may appear among the rows after the restart.
        assertFalse(rows.toString(), rows.contains("NewMail") || rows.contains("OldMail"));
    }
}
