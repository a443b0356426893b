/*
 * Builds MainActivity several times with two accounts stored and reads the account rows that the
 * drawer's RecyclerView binds. It then follows a captcha-flagged account from the drawer's icon
 * through CaptchaWebViewActivity. The AppStandIn rule supplies the session, the application,
 * sign-in and server calls. The second test posts the captcha page's form itself over
 * HttpURLConnection and hands the resulting redirect to the WebView's client, as a browser would.
 * Each test checks the app's state, and the second also checks what the server answers afterwards.
 */
package com.garrobex.mobile.mail.ui.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.oauth.CaptchaWebViewActivity;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The drawer's account rows: each account once, however often the drawer is built; a captcha account's icon leads to the captcha page. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAccountsCaptchaTest {
    /**
     * Supplies the session, application and sign-in helpers that both tests use; as a JUnit rule
     * it wraps each test.
     */
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /**
     * The view of the fragment held in the left_drawer container; if no fragment is there, getView
     * is called on null and the test fails.
     */
    private static View drawer(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView();
    }

    @Test
    public void eachAccountIsListedOnceAfterSeveralOpenings() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        // bob added as LoginActivity.completeLogin stores an added account
        Uri redirect = Uri.parse(standIn.postSignIn("bob@example.com", "bob-pass"));
        // The token read from the sign-in redirect's query string feeds the config that addAccount
        // stores for the second account.
        ClientConfig config = new ClientConfig(redirect.getQueryParameter("token"), -1, null);
        config.setUser("bob@example.com");
        config.setDisplayName("bob@example.com");
        config.setEmail("bob@example.com");
        // Stored through the session's account manager, so the drawers built below read both
        // accounts from the same manager the final assertion queries.
        standIn.session.getAccountManager().addAccount(standIn.app, config);

        RecyclerView rows = null;
        // Three fresh MainActivity instances are built and only the last one's list is kept, so
        // any duplicates left by the earlier builds would show in its adapter.
        for (int i = 0; i < 3; i++) {
            rows = (RecyclerView) drawer(Robolectric.buildActivity(MainActivity.class).setup().get())
                    .findViewById(R.id.account_list_recycler);
        }
        // the rows as the list binds them
        List<String> listed = new ArrayList<>();
        // Each position is bound by hand into a holder of view type 0, so the check does not
        // depend on which rows the RecyclerView has laid out; the tag of each row's description
        // view is collected.
        RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, 0);
            adapter.bindViewHolder(row, i);
            listed.add(((TextView) row.itemView.findViewById(R.id.account_description)).getTag().toString());
        }
        // Three rows: the all-accounts row tagged all_accounts_view_tag, then one per account; a
        // duplicate from repeated drawer builds would make this list longer.
        assertEquals("[all_accounts_view_tag, alice@example.com, bob@example.com]", listed.toString());
        // The manager's own list holds the same three entries, the first printing as All Inboxes.
        assertEquals("[All Inboxes, alice@example.com, bob@example.com]", standIn.session.getAccountManager().getAccounts().toString());
    }

    @Test
    public void theCaptchaIconOpensTheCaptchaPageAndPassingItClearsTheFlag() throws Exception {
        // erin is one the server asks for a captcha: her inbox preload answers so
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Passing true and handing the result back to StartActivity lets its inbox preload run,
        // which is where the server's captcha answer arrives.
        AppStandIn.giveBack(standIn.signIn(start, "erin@example.com", "erin-pass", true), start);
        Account erin = standIn.session.getAccountManager().getPrimaryAccount();
        // Polls until the preload has flagged the primary account, so the drawer built next
        // already sees the flag.
        AppStandIn.await(erin::isCaptcha);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View icon = drawer(main).findViewById(R.id.nav_captcha_icon);
        // The flagged account makes the drawer show its captcha icon.
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        Intent[] opened = new Intent[1];
        // Started activities are drained one at a time until a CaptchaWebViewActivity intent turns
        // up, and others started on the way are skipped; the one-element array lets the lambda
        // keep the match.
        AppStandIn.await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && CaptchaWebViewActivity.class.getName().equals(next.getComponent().getClassName()))
                opened[0] = next;
            return opened[0] != null;
        });

        // Built from the captured intent, so setup loads the captcha page into the activity's
        // WebView.
        CaptchaWebViewActivity captcha = Robolectric.buildActivity(CaptchaWebViewActivity.class, opened[0]).setup().get();
        WebView webView = (WebView) captcha.findViewById(R.id.signin_webview);
        // the browser's part: the page's form posted, its redirect handed to the WebView
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The page's address without its query is the form's target; redirects are not followed,
        // so the Location header stays readable.
        HttpURLConnection c = (HttpURLConnection) new URL(page.buildUpon().clearQuery().build().toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // dest is URL-encoded before it goes into the form body; t is sent exactly as read
            // from the query.
            out.write(("t=" + page.getQueryParameter("t") + "&dest=" + URLEncoder.encode(page.getQueryParameter("dest"), "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Passing the Location to the client's shouldOverrideUrlLoading is how a WebView
        // navigation reaches the activity, which should then finish and clear the flag.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c.getHeaderField("Location"));

        assertTrue(captcha.isFinishing());
        assertFalse(erin.isCaptcha());
        // and the server lets her read her mailbox again
        assertFalse(standIn.rpcAs("erin@example.com", "erin-pass", "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}").contains("ERR131"));
    }
}
