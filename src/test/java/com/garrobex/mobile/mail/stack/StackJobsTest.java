/*
 * Signs alice in before each test and keeps her account, then exercises the stack screens. It
 * opens StackActivity by launch type for the photo and document stacks, and drives the drawer for
 * custom stacks. Most checks poll with AppStandIn.await until a fragment, adapter or provider row
 * appears, because stacks load asynchronously. Custom stack tests first merge a stack on the
 * server and preload the account, so that the provider holds the stack row before MainActivity
 * opens it from the drawer.
 */
package com.garrobex.mobile.mail.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.nav.AccountsNavigationFragment;
import com.garrobex.mobile.mail.ui.search.SearchMessageListFragment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackColumns;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stack jobs, opened as the app opens StackActivity, against the stand-in's seeded assets. */
@RunWith(RobolectricTestRunner.class)
public class StackJobsTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();
    /**
     * Field initializers run in declaration order, so standIn is already built when its session is
     * read here; moving this line above the rule would throw a NullPointerException.
     */
    private final DataModel session = standIn.session;
    /**
     * Set in setUp to the last account with a positive id; if none matches it stays null, and
     * open() then fails on getAccountId().
     */
    private Account account;

    @Before
    public void setUp() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        for (Account a : session.getAccountManager().getAccounts()) if (a.getAccountId() > 0) account = a;
    }

    /**
     * Launch type 2 yields the photo stack and type 1 the document stack, as the tests that use
     * them show. setup() takes the activity through create, start and resume before it is
     * returned.
     */
    private StackActivity open(int type) {
        Intent intent = new Intent(standIn.app, StackActivity.class)
                .putExtra("StackActivity.launchAccountId", account.getAccountId())
                .putExtra("StackActivity.launchStackType", type);
        return Robolectric.buildActivity(StackActivity.class, intent).setup().get();
    }

    /** Compose's "attach from stack": the photo stack lists the account's seeded photos, two to the first row. */
    @Test
    public void photoStackShowsTheAccountsPhotos() {
        StackActivity stack = open(2);
        PhotoStackFragment photos = stack.photoStackFragment;
        // The adapter is created and filled after the activity is up, so the test waits for both
        // before reading it.
        AppStandIn.await(() -> photos.photoAdapter != null && photos.photoAdapter.getCount() > 0);

        Set<String> names = new HashSet<>();
        // Each adapter item is a row: a list of attachments. Only the first row is read, and it
        // must hold exactly the two seeded photos.
        for (MailAttachment asset : (List<MailAttachment>) photos.photoAdapter.getItem(0)) names.add(asset.getFileName());
        assertEquals(new HashSet<>(Arrays.asList("hike.png", "lake.png")), names);
    }

    /** The document stack lists the account's documents. */
    @Test
    public void documentStackShowsTheAccountsDocuments() {
        StackActivity stack = open(1);
        // The fragment's view already exists here, because setup() brought the activity to resume.
        ListView list = (ListView) stack.documentStackFragment.getView().findViewById(R.id.document_stack_listview);
        AppStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item of this cursor adapter is its cursor moved to that position, so the name
            // is read for row i.
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndex("name")));
        }
        // Comparing sets ignores the order of the list, but it would also hide a document listed
        // twice.
        assertEquals(new HashSet<>(Arrays.asList("q3-report.pdf", "invite.ics")), names);
    }

    /** The photo viewer: the first photo's preview button opens ImagePreviewerActivity with that photo. */
    @Test
    public void aPhotosPreviewOpensTheViewer() {
        StackActivity stack = open(2);
        // The first thumb appears only after the photos load; findViewById returns null until
        // then.
        AppStandIn.await(() -> stack.findViewById(R.id.photo_stack_first_thumb_id) != null);
        View first = stack.findViewById(R.id.photo_stack_first_thumb_id);
        // The preview button is looked up inside the first thumb only, so the viewer opens with
        // one of that row's photos.
        first.findViewById(R.id.stack_two_thumbs_preview).performClick();

        Intent viewer = shadowOf(stack).getNextStartedActivity();
        assertEquals(ImagePreviewerActivity.class.getName(), viewer.getComponent().getClassName());
        MailAttachment photo = viewer.getParcelableExtra("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.ASSET_DATA");
        ImagePreviewerActivity activity = Robolectric.buildActivity(ImagePreviewerActivity.class, viewer).setup().get();
        // Either seeded photo is accepted, because the test doesn't fix which one comes first.
        assertTrue(Arrays.asList("hike.png", "lake.png").contains(photo.getFileName()));
        assertNotNull(activity.findViewById(R.id.attachment_imageview));
    }

    /** A stack row of the provider with the name, or null. */
    private String stackId(String name) {
        // With a null projection every column is returned. Only the first row matching the name is
        // read, and null is returned when no row matches.
        try (Cursor c = standIn.app.getContentResolver().query(StackColumns.contentUri, null, "name=?", new String[] { name }, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("stack_id")) : null;
        }
    }

    /** The drawer's create tile opens the stack editor; its save sends the stack to the server and closes the editor. */
    @Test
    public void aStackMadeFromTheDrawersCreateTile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AccountsNavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer)).onCreateRequested();
        // The editor fragment is added after the create request, so the test waits for its tag
        // before using its view.
        AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("stack_editor") != null);
        View editor = main.getSupportFragmentManager().findFragmentByTag("stack_editor").getView();
        ((EditText) ((ViewGroup) editor.findViewById(R.id.from_container)).getChildAt(0)).setText("carol@example.com ");
        ((EditText) editor.findViewById(R.id.stack_name)).setText("Hikes");
        // This saves the stack. The test then expects a provider row named Hikes and the editor
        // removed.
        editor.findViewById(R.id.stack_manager_add).performClick();

        AppStandIn.await(() -> stackId("Hikes") != null && main.getSupportFragmentManager().findFragmentByTag("stack_editor") == null);
        // A raw substring check: the server's GetCustomStacks reply must mention carol's address
        // from the from field.
        assertTrue(standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"GetCustomStacks\"}").contains("carol@example.com"));
    }

    /** Robolectric's own TabHost shadow looks for the tab bar among the activity's views only; these keep TabHost's code. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** A custom stack, fetched with the account's preload after sign-in, opens from its drawer tile; its tabs list what its query finds. */
    @Test
    @Config(shadows = { RealTabHost.class, RealTabSpec.class })
    public void aCustomStackOpensFromTheDrawer() throws Exception {
        // the seeded Travel stack (the flight message) also takes Dan's mail, which holds the photos
        standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"MergeCustomStacks\",\"stacks\":[{\"id\":\"s1\",\"name\":\"Travel\","
                + "\"query\":\"from:skyways.example OR subject:flight OR from:dan@example.org\",\"category\":7,"
                + "\"filters\":{\"from\":[\"skyways.example\",\"dan@example.org\"],\"subject\":[\"flight\"]}}]}");
        // The preload stores the server's custom stacks on the device; the next line waits until
        // the Travel row exists in the provider.
        session.preloadAccount(account, true); // as StartActivity does once signed in
        AppStandIn.await(() -> stackId("Travel") != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountsNavigationFragment drawer = (AccountsNavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        // The Travel filter of the account's stack list is handed to the drawer, which should add
        // the "user_stack" fragment.
        for (StackFilter stack : session.getStackFilters(main, account.getAccountId(), 0))
            if ("Travel".equals(stack.getName()))
                drawer.onStackSelected(stack);
        // The fragment and also its view are awaited, because the checks below read views inside
        // it.
        AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("user_stack") != null
                && main.getSupportFragmentManager().findFragmentByTag("user_stack").getView() != null);
        UserStackFragment travel = (UserStackFragment) main.getSupportFragmentManager().findFragmentByTag("user_stack");
        assertEquals(stackId("Travel"), travel.getStackId());
        assertEquals("Travel", ((TextView) travel.getView().findViewById(R.id.toolbar_title)).getText().toString());
        // Three tabs are expected: messages, photos and files.
        assertEquals(3, ((TabHost) travel.getView().findViewById(android.R.id.tabhost)).getTabWidget().getTabCount()); // messages, photos, files

        // the tabs list what the stack's query finds in any folder: messages, and photos once that tab is chosen
        SearchMessageListFragment messages = (SearchMessageListFragment) travel.getChildFragmentManager().findFragmentByTag("userstack.message.tab");
        // Exactly two messages match the query: Dan's hike mail and the flight booking.
        AppStandIn.await(() -> messages.getListAdapter().getCount() == 2);
        // getItem(0) hands back the adapter's cursor at row 0; moveToNext moves that same cursor
        // to row 1, so the asserted order is the adapter's order.
        Cursor rows = (Cursor) messages.getListAdapter().getItem(0);
        assertEquals("Photos from the hike", rows.getString(rows.getColumnIndex("subject")));
        rows.moveToNext();
        assertEquals("Your flight to Lisbon: booking QX7K2P", rows.getString(rows.getColumnIndex("subject")));
        ((TabHost) travel.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The photo tab's fragment is awaited only after switching to tab 1, then its adapter is
        // awaited as in the photo stack test.
        AppStandIn.await(() -> travel.getChildFragmentManager().findFragmentByTag("userstack.photo.tab") != null);
        PhotoStackFragment photos = (PhotoStackFragment) travel.getChildFragmentManager().findFragmentByTag("userstack.photo.tab");
        AppStandIn.await(() -> photos.photoAdapter != null && photos.photoAdapter.getCount() > 0);
        Set<String> names = new HashSet<>();
        for (MailAttachment asset : (List<MailAttachment>) photos.photoAdapter.getItem(0)) names.add(asset.getFileName());
        assertEquals(new HashSet<>(Arrays.asList("hike.png", "lake.png")), names);
    }

    /** A custom stack's Photos tab: two photos of Bob's, 9.5 MB each, are too big to share together; share says so and keeps them selected. */
    @Test
    @Config(shadows = { RealTabHost.class, RealTabSpec.class })
    public void photosTooBigToShareTogetherSaySo() throws Exception {
        // Bob's mail client sends alice two large photos
        standIn.sendFilesAs("bob@example.com", "bob-pass", "alice@example.com", "Panoramas", "image/png", new byte[9_500_000],
                "north.png", "south.png");
        // Replaces the custom stacks with a single stack, Bob, whose query and from filter match
        // only Bob's mail, so its Photos tab holds the two large photos.
        standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"MergeCustomStacks\",\"stacks\":[{\"id\":\"s1\",\"name\":\"Bob\","
                + "\"query\":\"from:bob@example.com\",\"category\":7,\"filters\":{\"from\":[\"bob@example.com\"]}}]}");
        session.preloadAccount(account, true); // as StartActivity does once signed in
        AppStandIn.await(() -> stackId("Bob") != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountsNavigationFragment drawer = (AccountsNavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        for (StackFilter stack : session.getStackFilters(main, account.getAccountId(), 0))
            if ("Bob".equals(stack.getName())) drawer.onStackSelected(stack);
        AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("user_stack") != null
                && main.getSupportFragmentManager().findFragmentByTag("user_stack").getView() != null);
        UserStackFragment bob = (UserStackFragment) main.getSupportFragmentManager().findFragmentByTag("user_stack");
        ((TabHost) bob.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Map<String, View> thumbs = new HashMap<>();
        // Like previews in the image test, the map is refilled on each poll until it holds the two
        // thumbnails.
        AppStandIn.await(() -> { thumbs(bob.getView(), thumbs); return thumbs.size() == 2; });

        // long-press north.png, tap south.png, then the selection menu's share item
        thumbs.get("north.png").performLongClick();
        // Runs the main looper for 100 ms so that the long press's posted work is done before the
        // tap adds the second photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        thumbs.get("south.png").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar toolbar = (Toolbar) bob.getView().findViewById(R.id.user_stack_toolbar);
        // performIdentifierAction returns true only when the menu handled the share item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.user_stack_action_share, 0));

        // The latest dialog must be showing the over-size-limit message from the app's strings.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(main.getString(R.string.compose_attachment_dialog_some_file_not_attached_over_size_limit),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the refusal both photos remain selected in the Photos tab.
        assertEquals(2, ((PhotoStackFragment) bob.currentFragment()).getSelectedAssets().size());
    }

    /** The long-clickable photo thumbnails under the view, by file name. */
    private static void thumbs(View view, Map<String, View> into) {
        Object asset = view.getTag(R.id.photo_stack_photo_data_key);
        // Long-clickable views tagged with a MailAttachment are the thumbnails; a later view with
        // the same file name replaces an earlier one.
        if (view.isLongClickable() && asset instanceof MailAttachment) into.put(((MailAttachment) asset).getFileName(), view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) thumbs(((ViewGroup) view).getChildAt(i), into);
    }
}
