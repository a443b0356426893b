package com.garrobex.mobile.mail.ui.cards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CardColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.List;

/**
 * Alice's two deal mails: deal cards in her inbox, and the dashboard's deals card, whose "View all deals" opens the deals list;
 * a deal card's "View message" opens its mail.
 */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /** Scrolls the list down, as a finger does, until the text shows; false at its end. */
    private static boolean scrollTo(View list, String text) {
        for (int i = 0; i < 30 && !TestApp.texts(list).contains(text); i++) {
            if (list instanceof ListView)
                ((ListView) list).scrollListBy(200);
            else
                ((RecyclerView) list).scrollBy(0, 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return TestApp.texts(list).contains(text);
    }

    /** The overflow menu's "View message" of the list's card that shows the offer; the reader then shows the subject. */
    private static void viewMessage(MainActivity main, ViewGroup list, String offer, String subject) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (TestApp.texts(list.getChildAt(i)).contains(offer))
                list.getChildAt(i).findViewById(R.id.card_overflow_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = null;
        for (int i = 0; i < popup.getMenu().size(); i++)
            if ("View message".contentEquals(popup.getMenu().getItem(i).getTitle()))
                item = popup.getMenu().getItem(i);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the menu acts 2 ms after the tap
        AppStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("message_reader") != null && TestApp.texts(
                main.getSupportFragmentManager().findFragmentByTag("message_reader").getView()).contains(subject));
    }

    @Test
    public void theDealsShowInTheInboxAndTheDashboardsDealsCardOpensTheOtherDeals() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the inbox shows each deal mail as a deal card: the offer and its seller
        ListView inbox = (ListView) main.findViewById(android.R.id.list);
        AppStandIn.await(() -> scrollTo(inbox, "30% off all rain jackets"));
        assertTrue(TestApp.texts(inbox).toString(), TestApp.texts(inbox).contains("Trail Outfitters"));
        assertTrue(scrollTo(inbox, "Buy one latte, get one free"));
        assertTrue(TestApp.texts(inbox).contains("Lakeside Coffee"));
        viewMessage(main, inbox, "Buy one latte, get one free", "Buy one latte, get one free: code LATTE2030");
        main.onBackPressed();
        TestApp.settle();

        // the dashboard's deals card shows the deal that ends first, and "View all deals"
        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_dropdown).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the button acts 200 ms after the tap
        RecyclerView dashboard = (RecyclerView) main.findViewById(R.id.dashboard_card_holder);
        AppStandIn.await(() -> scrollTo(dashboard, "View all deals"));
        assertTrue(TestApp.texts(dashboard).contains("Buy one latte, get one free"));
        View viewAll = null;
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            View action = dashboard.getChildAt(i).findViewById(R.id.card_action_holder);
            if (action != null && TestApp.texts(action).contains("View all deals"))
                viewAll = action;
        }
        viewAll.performClick();
        TestApp.settle();

        // the deals list shows the other deal, with its seller and discount
        MultiDealsFragment deals = (MultiDealsFragment) main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder);
        AppStandIn.await(() -> {
            TestApp.settle();
            return TestApp.texts(deals.getView()).contains("30% off all rain jackets");
        });
        List<String> shown = TestApp.texts(deals.getView());
        assertTrue(shown.toString(), shown.contains("Deals") && shown.contains("Trail Outfitters") && shown.contains("30% Ends Jul 31"));
        assertFalse(shown.toString(), shown.contains("Buy one latte, get one free"));
        viewMessage(main, (ViewGroup) deals.getView().findViewById(R.id.dashboard_card_holder), "30% off all rain jackets",
                "30% off rain jackets with code RAIN30");
    }

    /** The deals list reloads when its last deal is hidden: the list empties instead of keeping the hidden deal. */
    @Test
    public void theDealsListEmptiesWhenItsLastDealIsHidden() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_dropdown).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        RecyclerView dashboard = (RecyclerView) main.findViewById(R.id.dashboard_card_holder);
        AppStandIn.await(() -> scrollTo(dashboard, "View all deals"));
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            View action = dashboard.getChildAt(i).findViewById(R.id.card_action_holder);
            if (action != null && TestApp.texts(action).contains("View all deals"))
                action.performClick();
        }
        TestApp.settle();
        MultiDealsFragment deals = (MultiDealsFragment) main.getSupportFragmentManager().findFragmentById(R.id.overlay_holder);
        AppStandIn.await(() -> {
            TestApp.settle();
            return TestApp.texts(deals.getView()).contains("30% off all rain jackets");
        });

        // the deals are hidden, and the messages' listeners are told, as a sync does
        ContentValues hidden = new ContentValues();
        hidden.put("hide", 1);
        main.getContentResolver().update(CardColumns.contentUri, hidden, "card_type=1001", null);
        main.getContentResolver().notifyChange(MessageColumns.contentUri, null);
        for (int i = 0; i < 25 && TestApp.texts(deals.getView()).contains("30% off all rain jackets"); i++) {
            Thread.sleep(200); // the loader queries off the main thread
            TestApp.settle();
        }
        assertFalse(TestApp.texts(deals.getView()).toString(), TestApp.texts(deals.getView()).contains("30% off all rain jackets"));
    }
}
