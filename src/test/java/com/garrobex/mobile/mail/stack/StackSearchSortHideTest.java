/*
 * Drives alice's stacks through the UI and checks the results both in the lists and as asset
 * attributes on the server. setUp signs alice in and keeps an account with a positive id. The
 * document-stack test launches StackActivity directly and reads the list adapter's cursors through
 * column. The photo tests go through openHikesPhotos, which merges a custom stack on the server,
 * preloads the account and opens that stack's Photos tab from the drawer. Selection actions are
 * then run with thumb and longPress, and attr polls the server. The offline test swaps the active
 * network with a Robolectric shadow, checks the SyncUp table, then restores the network and
 * broadcasts the change.
 */
package com.garrobex.mobile.mail.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.nav.AccountsNavigationFragment;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SyncUpColumns;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search, sort by sender, and hide / show hidden / unhide / star of a stack's assets, as alice does them. */
@RunWith(RobolectricTestRunner.class)
public class StackSearchSortHideTest {
    /**
     * Each test method gets its own AppStandIn, whose session, app and rpcAs calls are used
     * throughout.
     */
    @Rule
    public final AppStandIn standIn = new AppStandIn();
    /**
     * Field initializers run in declaration order, so standIn already exists when its session is
     * read here.
     */
    private final DataModel session = standIn.session;
    private Account account;

    @Before
    public void setUp() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        // If several accounts have a positive id, the last one returned wins.
        for (Account a : session.getAccountManager().getAccounts()) if (a.getAccountId() > 0) account = a;
    }

    /**
     * Each adapter item is a Cursor positioned on row i, and the named column is read from it as a
     * string.
     */
    private static List<String> column(ListAdapter rows, String name) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            Cursor row = (Cursor) rows.getItem(i);
            out.add(row.getString(row.getColumnIndex(name)));
        }
        return out;
    }

    /** The document stack (compose's attach-a-file): its search item finds the matching files; sort by sender orders them by sender. */
    @Test
    public void theDocumentStackIsSearchedAndSortedBySender() {
        // The launch extras carry the account id and the stack type that StackActivity reads.
        StackActivity stack = Robolectric.buildActivity(StackActivity.class, new Intent(standIn.app, StackActivity.class)
                .putExtra("StackActivity.launchAccountId", account.getAccountId()).putExtra("StackActivity.launchStackType", 1)).setup().get();
        ListView list = (ListView) stack.findViewById(R.id.document_stack_listview);
        // The list starts with 4 rows, the total that the later sort check expects again.
        AppStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        Toolbar toolbar = (Toolbar) stack.findViewById(R.id.photo_stack_toolbar);

        // performIdentifierAction returns true only when the menu handled the item, and the search
        // item is expanded before its SearchView gets a query.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.asset_action_search, 0));
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.asset_action_search))).setQuery("report", true);
        // Submitting "report" narrows the list to a single row.
        AppStandIn.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("q3-report.pdf"), column(list.getAdapter(), "name"));

        // Collapsing the search view comes before sorting, and the wait below expects all 4 rows
        // again.
        toolbar.getMenu().findItem(R.id.asset_action_search).collapseActionView();
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.sort_by_sender, 0));
        // Polls until the list is reloaded with all 4 rows and Bob Baker first, since the sort
        // does not show at once.
        AppStandIn.await(() -> list.getAdapter().getCount() == 4 && "Bob Baker".equals(column(list.getAdapter(), "from_name").get(0)));
        // By sender, Bob Baker comes first and the three Carol Chen rows follow.
        assertEquals(Arrays.asList("Bob Baker", "Carol Chen", "Carol Chen", "Carol Chen"), column(list.getAdapter(), "from_name"));
    }

    /** The photo thumbnail (long-clickable) of the named asset under the view, or null. */
    private static View thumb(View view, String name) {
        // Only a long-clickable view carrying a MailAttachment with that file name matches, which
        // picks the thumbnail out of other views tagged with the same photo.
        Object asset = view.getTag(R.id.photo_stack_photo_data_key);
        if (view.isLongClickable() && asset instanceof MailAttachment && name.equals(((MailAttachment) asset).getFileName()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first, and the first match in tree order is returned.
                View found = thumb(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    /** A long press, and the moment the selection menu takes to settle. */
    private static void longPress(View thumb) {
        thumb.performLongClick();
        // Advancing the main looper by 100 ms runs the tasks that became due, so the selection
        // menu has settled before an action is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The server's attribute of the named photo of alice's ("" when it has none). */
    private String attr(String name, String attr) throws Exception {
        // The first 50 assets of the given type are listed, and the named one's "attrs" array is
        // searched for the attribute.
        JSONArray assets = new JSONArray(standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"ListAssets\",\"type\":2,\"limit\":50}")).getJSONObject(0).getJSONArray("assetList");
        for (int i = 0; i < assets.length(); i++)
            if (name.equals(assets.getJSONObject(i).getString("name"))) {
                JSONArray attrs = assets.getJSONObject(i).getJSONArray("attrs");
                for (int k = 0; k < attrs.length(); k++)
                    if (attr.equals(attrs.getJSONObject(k).getString("name"))) return attrs.getJSONObject(k).getString("value");
                // The asset exists but lacks the attribute, so "" stands for unset, as the hide
                // and star checks compare.
                return "";
            }
        // A missing asset is a failure, not "", so an unset attribute can't be mistaken for a lost
        // photo.
        throw new AssertionError("no " + name);
    }

    /** The Photos tab of alice's custom stack "Hikes" (dan's mail), opened from the drawer, showing hike.png and lake.png. */
    private UserStackFragment openHikesPhotos() throws Exception {
        // The stack is created on the server only, with a from filter on dan's address.
        standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"MergeCustomStacks\",\"stacks\":[{\"id\":\"s1\",\"name\":\"Hikes\","
                + "\"query\":\"from:dan@example.org\",\"category\":7,\"filters\":{\"from\":[\"dan@example.org\"]}}]}");
        session.preloadAccount(account, true); // as StartActivity does once signed in
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until the preload has written the Hikes row to the local stack table, before the
        // drawer's filters are listed.
        AppStandIn.await(() -> {
            try (Cursor c = standIn.app.getContentResolver().query(StackColumns.contentUri, null, "name=?", new String[] { "Hikes" }, null)) {
                return c.getCount() > 0;
            }
        });
        AccountsNavigationFragment drawer = (AccountsNavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        // Only the filter named Hikes is selected, which shows the fragment tagged "user_stack".
        for (StackFilter stack : session.getStackFilters(main, account.getAccountId(), 0))
            if ("Hikes".equals(stack.getName())) drawer.onStackSelected(stack);
        AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("user_stack") != null
                && main.getSupportFragmentManager().findFragmentByTag("user_stack").getView() != null);
        UserStackFragment hikes = (UserStackFragment) main.getSupportFragmentManager().findFragmentByTag("user_stack");
        ((TabHost) hikes.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The photo tab counts as ready only when both thumbnails exist, so the tests can press
        // them at once.
        AppStandIn.await(() -> hikes.getChildFragmentManager().findFragmentByTag("userstack.photo.tab") != null
                && thumb(hikes.getView(), "hike.png") != null && thumb(hikes.getView(), "lake.png") != null);
        return hikes;
    }

    /** A custom stack's Photos tab, opened from the drawer: a photo is hidden, shown again with show hidden and unhidden, and another starred. */
    @Test
    @Config(shadows = { StackJobsTest.RealTabHost.class, StackJobsTest.RealTabSpec.class })
    public void aPhotoIsHiddenUnhiddenAndStarred() throws Exception {
        UserStackFragment hikes = openHikesPhotos();
        Toolbar toolbar = (Toolbar) hikes.getView().findViewById(R.id.user_stack_toolbar);

        // hide hike.png: long-press it, then the selection menu's hide item
        longPress(thumb(hikes.getView(), "hike.png"));
        // The long press has selected hike.png, so the hide item acts on that photo alone.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_hide_assets, 0));
        // Polls the server until hike.png's hide attribute is "1".
        AppStandIn.await(() -> {
            try { return "1".equals(attr("hike.png", "hide")); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // lake.png has no hide attribute, so the hide touched only the selected photo.
        assertEquals("", attr("lake.png", "hide"));

        // show hidden, then unhide hike.png
        AppStandIn.await(() -> toolbar.getMenu().findItem(R.id.asset_show_hidden_assets) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.asset_show_hidden_assets, 0));
        // With hidden photos shown, hike.png's thumbnail comes back, and its MailAttachment
        // reports hidden.
        AppStandIn.await(() -> thumb(hikes.getView(), "hike.png") != null
                && ((MailAttachment) thumb(hikes.getView(), "hike.png").getTag(R.id.photo_stack_photo_data_key)).isHidden());
        longPress(thumb(hikes.getView(), "hike.png"));
        // The unhide item is visible only when the selection holds a hidden photo, which this
        // assert checks before using it.
        assertTrue(toolbar.getMenu().findItem(R.id.action_unhide_assets).isVisible());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_unhide_assets, 0));
        // Unhiding removes the attribute on the server, so attr returns "".
        AppStandIn.await(() -> {
            try { return "".equals(attr("hike.png", "hide")); } catch (Exception e) { throw new RuntimeException(e); }
        });

        // star lake.png
        AppStandIn.await(() -> thumb(hikes.getView(), "lake.png") != null);
        longPress(thumb(hikes.getView(), "lake.png"));
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_star, 0));
        AppStandIn.await(() -> {
            try { return "1".equals(attr("lake.png", "star")); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // hike.png has no star attribute, so the star reached only lake.png.
        assertEquals("", attr("hike.png", "star"));
    }

    /** Offline, hike.png and lake.png starred in the custom stack wait in the SyncUp table, and are starred on the server when the network returns. */
    @Test
    @Config(shadows = { StackJobsTest.RealTabHost.class, StackJobsTest.RealTabSpec.class })
    public void photosStarredOfflineAreStarredWhenTheNetworkReturns() throws Exception {
        UserStackFragment hikes = openHikesPhotos();
        Toolbar toolbar = (Toolbar) hikes.getView().findViewById(R.id.user_stack_toolbar);
        ConnectivityManager connectivity = (ConnectivityManager) standIn.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online NetworkInfo is kept so it can be restored later, after which the network is
        // reported as a disconnected Wi-Fi.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // long-press lake.png, tap hike.png, then the selection menu's star item
        longPress(thumb(hikes.getView(), "lake.png"));
        // A plain tap while the selection is open adds hike.png to it, so the star applies to both
        // photos.
        thumb(hikes.getView(), "hike.png").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the selection menu settles
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_star, 0));
        // Both starred photos wait in one SyncUp row, so the count is 1, not 2.
        AppStandIn.await(() -> {
            try (Cursor c = standIn.app.getContentResolver().query(SyncUpColumns.contentUri, null, null, null, null)) {
                return c.getCount() == 1;
            }
        });
        // While offline, the server shows neither photo as starred.
        assertEquals("", attr("lake.png", "star"));
        assertEquals("", attr("hike.png", "star"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network and broadcasting CONNECTIVITY_ACTION lets the queued SyncUp row go
        // out, after which both photos are starred on the server.
        standIn.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStandIn.await(() -> {
            try { return "1".equals(attr("lake.png", "star")) && "1".equals(attr("hike.png", "star")); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }
}
