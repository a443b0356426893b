/*
 * Checks, end to end through AppStandIn, that a stack created in the app from one sender shows
 * only that sender's photos, and that each photo opens in the viewer and gets downloaded. Two
 * server RPCs first make bob forward dan's two photos back to alice, and only then does alice sign
 * in. The drawer's editor saves a stack named Bob, and the local stack table and the server's
 * stack list are then compared with the seeded Travel stack. The stack's Photos tab is scanned for
 * photo cells, and each cell is tapped, checked in the viewer and closed before the next.
 */
package com.garrobex.mobile.mail.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.nav.AccountsNavigationFragment;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackColumns;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stack made in the app from a sender (bob, who sent alice two PNGs; dan's hike photos are in the
 * inbox too) lists only bob's photos, and the seeded Travel stack stays; a tapped photo opens in the
 * main screen's photo viewer, which downloads its image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StackJobsTest.RealTabHost.class, StackJobsTest.RealTabSpec.class })
public class StackPhotoViewerTest {
    // Each test method gets its own AppStandIn through this rule, and its app, session, rpcAs and
    // signIn calls are what the test drives.
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /** The lid of the user's Inbox mail with the subject. */
    private int inboxLid(String user, String pass, String subject) throws Exception {
        // The reply is a JSON array whose first object holds "rows", and each row is an array with
        // the lid at index 0 and the subject at index 3.
        JSONArray rows = new JSONArray(standIn.rpcAs(user, pass, "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}"))
                .getJSONObject(0).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++)
            if (subject.equals(rows.getJSONArray(i).getString(3))) return rows.getJSONArray(i).getInt(0);
        // Returns -1 when no Inbox mail has that subject, and sendPhotos would then send -1 as
        // SourceMsgUID.
        return -1;
    }

    /** The user's other client sends the two photos of its Inbox mail on. */
    private void sendPhotos(String user, String pass, String subject, String to, String newSubject) throws Exception {
        // Forwards attachment IDs "2" and "3" of the mail that inboxLid finds, so the new mail
        // carries the two photos.
        standIn.rpcAs(user, pass, "{\"action\":\"SendMessage\",\"To\":\"" + to + "\",\"Subject\":\"" + newSubject + "\",\"PlainBody\":\"photos\","
                + "\"SourceMsgUID\":" + inboxLid(user, pass, subject) + ",\"SourceAttachmentIDs\":[\"2\",\"3\"]}");
    }

    // Reads the local stack table and returns the stack_id of the first row with that name, or
    // null when there is none; try-with-resources closes the cursor.
    private String stackId(String name) {
        try (Cursor c = standIn.app.getContentResolver().query(StackColumns.contentUri, null, "name=?", new String[] { name }, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("stack_id")) : null;
        }
    }

    /** The tappable photo cells (each cell's info area) under the view. */
    private static void cells(View v, List<View> out) {
        // A view counts only when it carries a MailAttachment under the photo data key and has an
        // id whose entry name ends in info_container; the NO_ID check comes first, so
        // getResourceEntryName never sees a view without an id.
        if (v.getTag(R.id.photo_stack_photo_data_key) instanceof MailAttachment && v.getId() != View.NO_ID
                && v.getResources().getResourceEntryName(v.getId()).endsWith("info_container"))
            out.add(v);
        // The walk is depth-first, so cells are added in view-tree order, and it also descends
        // into a matching view.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void aStackFromASenderListsItsPhotosWhichOpenInTheViewer() throws Exception {
        // dan's two photos reach bob through alice, and bob sends them back to alice
        sendPhotos("alice@example.com", "alice-pass", "Photos from the hike", "bob@example.com", "Dan's photos");
        // bob sends "Dan's photos", the mail alice forwarded to him, back to alice as "Our hike",
        // so alice's inbox now holds a mail from bob with the two photos.
        sendPhotos("bob@example.com", "bob-pass", "Dan's photos", "alice@example.com", "Our hike");
        Account account = standIn.signIn("alice@example.com", "alice-pass");
        // Travel's id is read before the new stack exists, so the asserts below can show it is
        // kept and differs from Bob's id.
        String travel = stackId("Travel");
        assertNotNull(travel);

        // the drawer's create tile: a stack of bob's mail
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountsNavigationFragment drawer = (AccountsNavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        // The editor fragment is added later, so the test polls for its tag before reading its
        // view.
        drawer.onCreateRequested();
        AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("stack_editor") != null);
        View editor = main.getSupportFragmentManager().findFragmentByTag("stack_editor").getView();
        ((EditText) ((ViewGroup) editor.findViewById(R.id.from_container)).getChildAt(0)).setText("bob@example.com ");
        ((EditText) editor.findViewById(R.id.stack_name)).setText("Bob");
        // Saving counts as finished only once the local table has a Bob row and the session's
        // custom stack for that id has a non-empty query.
        editor.findViewById(R.id.stack_manager_add).performClick();
        AppStandIn.await(() -> {
            String bob = stackId("Bob");
            return bob != null && standIn.session.getCustomStack(bob).getQuery() != null
                    && !standIn.session.getCustomStack(bob).getQuery().isEmpty();
        });
        // the seeded Travel stack is still there, on the server too, beside the new one
        assertEquals(travel, stackId("Travel"));
        assertNotEquals(travel, stackId("Bob"));
        String stacks = standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"GetCustomStacks\"}");
        // The server's list must name Travel and hold the bob query, so the new stack reached the
        // server without replacing the seeded one.
        assertTrue(stacks, stacks.contains("\"Travel\"") && stacks.contains("from:bob@example.com"));

        // the stack's Photos tab: bob's two photos only
        AccountsNavigationFragment drawer2 = (AccountsNavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        // Only the filter named Bob is selected, and its fragment appears under the tag
        // "user_stack".
        for (StackFilter stack : standIn.session.getStackFilters(main, account.getAccountId(), 0))
            if ("Bob".equals(stack.getName())) drawer2.onStackSelected(stack);
        AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("user_stack") != null
                && main.getSupportFragmentManager().findFragmentByTag("user_stack").getView() != null);
        UserStackFragment bob = (UserStackFragment) main.getSupportFragmentManager().findFragmentByTag("user_stack");
        ((TabHost) bob.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 is the Photos tab, whose child fragment is looked up by the tag
        // "userstack.photo.tab".
        AppStandIn.await(() -> bob.getChildFragmentManager().findFragmentByTag("userstack.photo.tab") != null);
        PhotoStackFragment photos = (PhotoStackFragment) bob.getChildFragmentManager().findFragmentByTag("userstack.photo.tab");
        List<View> cells = new ArrayList<>();
        // The shared list is cleared on each poll, so cells left over from an earlier, partly
        // built view tree are not counted twice.
        AppStandIn.await(() -> {
            cells.clear();
            if (photos.getView() != null) cells(photos.getView(), cells);
            return cells.size() >= 2;
        });
        // The cells are collected once more after the wait, so the asserts run on the settled
        // tree.
        cells.clear();
        cells(photos.getView(), cells);
        Set<String> senders = new HashSet<>();
        // The set collapses duplicates, so size 1 together with contains proves that every cell's
        // sender is bob.
        for (View cell : cells) senders.add(((MailAttachment) cell.getTag(R.id.photo_stack_photo_data_key)).getSenderEmail());
        assertEquals(2, cells.size());
        assertEquals(1, senders.size());
        assertTrue(senders.contains("bob@example.com"));

        // each tapped photo opens in the viewer, which downloads its image
        Set<String> files = new HashSet<>();
        // Each cell is tapped in turn, and its viewer is checked and closed before the next tap.
        for (View cell : cells) {
            MailAttachment tapped = (MailAttachment) cell.getTag(R.id.photo_stack_photo_data_key);
            cell.performClick();
            AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("PHOTO_STACK_IMAGE_VIEWER_FRAGMENT") != null);
            PhotoStackImageViewerWithToolbarFragment viewer = (PhotoStackImageViewerWithToolbarFragment)
                    main.getSupportFragmentManager().findFragmentByTag("PHOTO_STACK_IMAGE_VIEWER_FRAGMENT");
            // The viewer's pager adapter and current position are read directly and are ready once
            // the position is at least 0.
            AppStandIn.await(() -> viewer.pagerAdapter != null && viewer.currentPosition >= 0);
            AttachmentLink page = viewer.pagerAdapter.getPageStack(viewer.currentPosition);
            // The shown page must be the tapped photo, compared by file name through the page's
            // asset record.
            assertEquals(tapped.getFileName(), ((AssetRecordAttachment) page).getAssetRecord().getFileName());
            // the shown page's download ends (its progress bar goes), and its file is in the cache
            AppStandIn.await(() -> {
                // Looks for a download progress bar under the pager; the download counts as ended
                // when none is found or it is not VISIBLE.
                View shown = viewer.getView().findViewById(R.id.image_viewpager).findViewById(R.id.download_progressbar);
                return shown != null && shown.getVisibility() != View.VISIBLE;
            });
            // The same page is requested again from AttachmentDownloadManager, and the alias it
            // returns is used as the path of a cached file, which must be non-empty.
            AttachmentLink cached = AttachmentDownloadManager.getInstance().downloadAttachment2(main, page, page.getAccountId(), false);
            assertNotNull(cached);
            assertTrue(new File(cached.getAlias()).length() > 0);
            files.add(cached.getAlias());
            // The test waits for the viewer to go before the next tap, so the next lookup by tag
            // finds the new viewer and not this one.
            main.onBackPressed();
            AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("PHOTO_STACK_IMAGE_VIEWER_FRAGMENT") == null);
        }
        // Two distinct paths show that each photo was cached to its own file.
        assertEquals(2, files.size());
    }
}
