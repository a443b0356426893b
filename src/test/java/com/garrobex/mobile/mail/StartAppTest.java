package com.garrobex.mobile.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.signin.AccountChooserActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.ui.signin.SyncInProgressActivity;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AccountColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start-up job, and the README's start command: the stand-in server, the app pointed at it,
 * StartActivity launched as the launcher does. The test does only the host's part (it creates each
 * activity the app starts and hands results back) and the browser's part of sign-in. With
 * -Dstart.show=true each screen's texts are printed and the screen is drawn to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Rule
    public final AppStandIn standIn = new AppStandIn();
    /** The controller of the activity follow created last. */
    private ActivityController<? extends Activity> top;

    private static void say(String line) {
        if (Boolean.getBoolean("start.show"))
            System.out.println(line);
    }

    /** StartActivity, as the launcher starts it. */
    private StartActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(standIn.app, StartActivity.class);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        TestApp.show("Start", start);
        return start;
    }

    /**
     * The activity the app started last, checked to be of this class, created as the host does,
     * and shown once it holds the given text (null: once it has settled).
     */
    private <T extends Activity> T follow(Class<T> type, String title, String holds) {
        Intent next = shadowOf(standIn.app).getNextStartedActivity();
        assertNotNull(title + " started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        top = controller;
        StandIn.await(() -> {
            TestApp.settle();
            return holds == null || TestApp.texts(controller.get()).contains(holds);
        });
        TestApp.show(title, controller.get());
        return controller.get();
    }

    /** From the account chooser StartActivity opened, with the stand-in's provider, to its sign-in page. */
    private LoginActivity toSignIn(StartActivity start) {
        AccountChooserActivity chooser = follow(AccountChooserActivity.class, "Welcome", null);
        StandIn.await(() -> chooser.findViewById(R.id.provider_container) != null);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.account_list_layout).getVisibility());
        chooser.findViewById(R.id.tos_checkbox).performClick();
        chooser.findViewById(R.id.get_started_button).performClick();
        TestApp.settle();
        TestApp.show("Account chooser", chooser);
        View provider = chooser.findViewById(R.id.provider_container);
        assertEquals("garrobex", provider.getContentDescription());
        provider.performClick();
        AppStandIn.giveBack(chooser, start);
        LoginActivity login = follow(LoginActivity.class, "Sign in", null);
        WebView page = (WebView) login.findViewById(R.id.signin_webview);
        assertEquals(standIn.server.baseUrl() + "CredentialsService/api/signin", shadowOf(page).getLastLoadedUrl().replaceFirst("\\?.*", "")); // with the sign-in params
        return login;
    }

    @Test
    public void aFreshStartSignsInThroughTheChooserAndOpensTheInbox() throws Exception {
        say("No account; stand-in server at " + standIn.server.baseUrl());
        StartActivity start = launch();
        assertFalse(standIn.session.isSessionReady());
        LoginActivity login = toSignIn(start);

        // the browser's part: post the page's form and hand its redirect to the WebView
        assertTrue(AppStandIn.browse(login, "alice@example.com", "alice-pass"));

        // not set up as a collection: the first sync follows, with the first-run pages
        StandIn.await(() -> !ShadowDialog.getShownDialogs().isEmpty());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.await(login::isFinishing);
        AppStandIn.giveBack(login, start);
        SyncInProgressActivity sync = follow(SyncInProgressActivity.class, "First sync", null);
        sync.findViewById(R.id.skip_button).performClick();
        AppStandIn.giveBack(sync, start);

        MainActivity main = follow(MainActivity.class, "Inbox", "Q3 report");

        // the user leaves with Back and starts the app again from the launcher: straight to the inbox
        main.onBackPressed();
        assertTrue(main.isFinishing());
        top.pause().stop().destroy();
        assertTrue(launch().isFinishing());
        follow(MainActivity.class, "Inbox again", "Q3 report");
    }

    @Test
    public void anEmptyPasswordIsRefusedByTheSignInPageAndNoAccountIsStored() throws Exception {
        StartActivity start = launch();
        LoginActivity login = toSignIn(start);

        // the browser's part: the form posted with no password, its redirect handed to the WebView
        AppStandIn.browse(login, "alice@example.com", "");
        TestApp.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.endsWith("\nWrong user name or password"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();

        // back at the account chooser, with no account stored
        AppStandIn.giveBack(login, start);
        follow(AccountChooserActivity.class, "Account chooser again", null);
        assertNull(standIn.session.getAccountManager().getPrimaryAccount());
        try (Cursor c = standIn.app.getContentResolver().query(AccountColumns.contentUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
