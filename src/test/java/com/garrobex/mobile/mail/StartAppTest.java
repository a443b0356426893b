package com.garrobex.mobile.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.signin.AccountChooserActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.LazyLoaderHelper;
import com.garrobex.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up job, and the README's start command: the stand-in server, the app pointed at it,
 * StartActivity launched as the launcher does. With no account it goes to the account chooser,
 * whose provider list comes from the server, and the chosen provider opens its sign-in page; with
 * a signed-in account it opens the inbox. With -Dstart.show=true each screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    private static void say(String line) {
        if (Boolean.getBoolean("start.show"))
            System.out.println(line);
    }

    /** The activity the last one started, checked to be of this class, created and shown. */
    private <T extends Activity> T follow(Class<T> type, String title) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(title + " started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        TestApp.settle();
        TestApp.show(title, activity);
        return activity;
    }

    @Test
    public void withNoAccountTheAppGoesThroughTheAccountChooserToSignIn() throws Exception {
        server = new StubServer("stubs/server/seed.json").start(0);
        TestApp.pointAt(server.baseUrl());
        say("No account; stand-in server at " + server.baseUrl());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        TestApp.show("Start", start);
        assertTrue(!AppGlobals.getSession().isSessionReady());

        AccountChooserActivity chooser = follow(AccountChooserActivity.class, "Welcome");

        // the provider list, asked of the server
        View list = chooser.findViewById(R.id.account_list_layout);
        StandIn.await(() -> chooser.findViewById(R.id.provider_container) != null);
        assertEquals(View.VISIBLE, list.getVisibility());

        // accept the terms, Get started, and pick the provider
        chooser.findViewById(R.id.tos_checkbox).performClick();
        chooser.findViewById(R.id.get_started_button).performClick();
        TestApp.settle();
        TestApp.show("Account chooser", chooser);
        chooser.findViewById(R.id.provider_container).performClick();
        assertTrue(chooser.isFinishing());

        // the chooser's result goes back to StartActivity, which opens the provider's sign-in page
        Intent chosen = shadowOf(chooser).getResultIntent();
        shadowOf(start).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), chosen);
        LoginActivity login = follow(LoginActivity.class, "Sign in");
        WebView page = (WebView) login.findViewById(R.id.signin_webview);
        assertEquals(server.baseUrl() + "CredentialsService/api/signin", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void withASignedInAccountTheAppOpensItsInbox() throws Exception {
        StandIn standIn = new StandIn();
        server = standIn.server;
        Account account = standIn.signIn("alice@example.com", "alice-pass");
        Boolean[] listed = new Boolean[1];
        new LazyLoaderHelper(standIn.host, (req, ok, code, tag, value) -> listed[0] = ok).preloadInbox(account, false);
        StandIn.await(() -> listed[0] != null);

        // the app started again, pointed at the stand-in
        TestApp.restart();
        TestApp.pointAt(server.baseUrl());
        Account loaded = AppGlobals.getSession().getAccountManager().findAccountById(account.getAccountId());
        StandIn.await(() -> loaded.getPrimaryFolder() != null);
        say("Signed in as alice@example.com; stand-in server at " + server.baseUrl());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertTrue(start.isFinishing());
        MainActivity main = follow(MainActivity.class, "Inbox");
        StandIn.await(() -> {
            TestApp.settle();
            return TestApp.texts(main).contains("Q3 report");
        });
    }
}
