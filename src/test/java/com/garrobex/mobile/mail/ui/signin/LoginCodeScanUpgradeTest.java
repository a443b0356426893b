/*
 * Tests three sign-in paths on Robolectric, each started from its own screen. The first signs in
 * with a code that a second, signed-in account confirms over RPC. The second opens the scanner
 * from Settings once camera permission is granted. The third shows the upgrade notice after
 * another device changes the collection's primary account. The next helper takes intents that the
 * application shadow recorded, in order, and checks each one's target class. The otherDevice and
 * token helpers act as the other device by posting forms to the CredentialsService endpoints with
 * sign-in tokens.
 */
package com.garrobex.mobile.mail.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.event.QrCodeResponse;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.LoginCodeActivity;
import com.garrobex.mobile.mail.ui.LoginScanActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.settings.SettingsActivity;
import com.garrobex.mobile.mail.ui.upgrade.UpgradeResultActivity;
import com.garrobex.mobile.mailcore.credentials.CredentialServiceProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The welcome screen's sign-in by code, Settings' "authorise another device", and the notice for
 * an account whose collection's primary was changed on another device, each reached from its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginCodeScanUpgradeTest {

    /**
     * AppStandIn provides the session, the server, RPC and sign-in helpers, and the await and
     * giveBack utilities used throughout.
     */
    @Rule
    public final AppStandIn standIn = new AppStandIn();
    /**
     * A field keeps the listener reachable for the whole test, so it can still receive the code
     * event.
     */
    private EventListener<QrCodeResponse> codeReader;

    /**
     * Takes started intents from the application, so it sees activities started by any activity,
     * and returns the first one that has a component, asserting its class name.
     */
    private Intent next(String type) {
        Intent intent = shadowOf(standIn.app).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) // permission requests on the way
            intent = shadowOf(standIn.app).getNextStartedActivity();
        // An empty queue fails with "nothing started" rather than a NullPointerException on the
        // class check.
        assertNotNull("nothing started", intent);
        assertEquals(type, intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theWelcomeScreensCodeButtonSignsInWithTheCodeAnotherDeviceConfirms() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AccountChooserActivity chooser = Robolectric.buildActivity(AccountChooserActivity.class,
                next(AccountChooserActivity.class.getName())).setup().get();
        View button = chooser.findViewById(R.id.existing_user_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The chooser's result is handed back to start, so start's next started activity is the
        // code screen.
        AppStandIn.giveBack(chooser, start);

        String[] code = new String[1]; // the code the screen shows (the bus holds listeners weakly)
        codeReader = new EventListener<QrCodeResponse>(QrCodeResponse.class) {
            public boolean onEvent(QrCodeResponse event) {
                // Only the token is kept; the array cell lets the anonymous listener write a value
                // the test thread can read.
                code[0] = event.getToken();
                return false;
            }
        };
        // The listener is registered before the code screen is built, so the first code event is
        // not missed.
        standIn.session.getEventBus().addListener(codeReader);
        LoginCodeActivity codeScreen = Robolectric.buildActivity(LoginCodeActivity.class,
                next(LoginCodeActivity.class.getName())).setup().get();
        codeScreen.findViewById(R.id.qr_code_option).performClick();
        // The code comes back asynchronously, so the test waits until the listener has stored it
        // before using it in the RPC.
        AppStandIn.await(() -> code[0] != null);
        // bob's other device, signed in, confirms the code
        String reply = standIn.rpcAs("bob@example.com", "bob-pass",
                "{\"action\":\"SetToken\",\"id\":\"" + code[0] + "\",\"token\":\"\",\"email\":\"bob@example.com\"}");
        // The reply text is passed as the message, so a failure shows the server's answer.
        assertTrue(reply, reply.contains("\"isSuccess\":true"));
        // Each poll advances the main looper's clock by 500 ms, so the screen's repeated checks
        // run without real waiting, until it finishes.
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // it polls every two seconds
            return codeScreen.isFinishing();
        });
        AppStandIn.giveBack(codeScreen, start);

        // The login intent must carry the confirming account's address and loginCompleted set to
        // true, which the false default rules out being met by a missing extra.
        Intent login = next(LoginActivity.class.getName());
        assertEquals("bob@example.com", login.getStringExtra("loginEmailAddress"));
        assertTrue(login.getBooleanExtra("loginCompleted", false));
    }

    @Test
    public void settingsAuthoriseAnotherDeviceOpensTheScannerOnceTheCameraIsAllowed() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        // A signed-in account is needed first; the authorise row is checked to be visible before
        // it is clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = settings.findViewById(R.id.authorize_another_device_button);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();

        // the system's permission prompt, answered yes
        PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        // The first permission the click requested must be CAMERA.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission is granted on the application shadow, and the result is then delivered,
        // so both the permission check and the callback see it allowed.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.CAMERA);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Once permission is granted, the scanner activity must be the next started activity with
        // a component.
        next(LoginScanActivity.class.getName());
    }

    /** alice's other device: a CredentialsService form post, as that device sends it; its status code. */
    private int otherDevice(String service, String form) throws Exception {
        // The URL comes from the sync listener's buildServiceUrl, so it reaches the same server
        // the app uses; writing to the output stream makes the request a POST.
        HttpURLConnection post = (HttpURLConnection) new URL(((CredentialServiceProvider) standIn.session.getSyncListener())
                .buildServiceUrl("CredentialsService/api/" + service, null)).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Only the HTTP status is returned; the body is not read.
        return post.getResponseCode();
    }

    private String token(String user, String password) throws Exception {
        // The sign-in result is a URL whose token query parameter is taken and URL-encoded so it
        // can go straight into a form body.
        return URLEncoder.encode(Uri.parse(standIn.postSignIn(user, password)).getQueryParameter("token"), "UTF-8");
    }

    @Test
    public void aPrimaryChangedOnAnotherDeviceShowsTheUpgradeResultFromSettings() throws Exception {
        // The account id, not the object, is kept, because the account is looked up again after
        // the server changes.
        int alice = standIn.signIn("alice@example.com", "alice-pass").getAccountId(); // her accounts as a collection
        // bob added from Settings, and taken into her collection by her other device
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.add_another_acct_layout).performClick();
        // The account chooser's answer is simulated with a result intent whose sign-in URL comes
        // from the sync listener, so Settings goes on to start LoginActivity.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("showLoginActivity", true).putExtra("loginServiceUrl", standIn.session.getSyncListener().getSignInUrl(null)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        // browse returning true means the second account's sign-in went through in the WebView;
        // the test then waits for the login screen to close.
        assertTrue(AppStandIn.browse(login, "bob@example.com", "bob-pass"));
        AppStandIn.await(login::isFinishing);
        // A token from a separate sign-in of the first account acts as the other device in the two
        // form posts, which join the second account to the collection and then make it primary.
        String elsewhere = token("alice@example.com", "alice-pass");
        assertEquals(200, otherDevice("joinCollection", "pToken=" + elsewhere + "&sToken1=" + token("bob@example.com", "bob-pass")));
        // there, bob is made the main account
        assertEquals(200, otherDevice("changePrimary", "token=" + elsewhere + "&email=bob%40example.com"));

        // here, Settings opened again: its refresh of the collection's rights hears of it; then alice's row
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A newly built Settings refreshes asynchronously; the first account's status going not-OK
        // shows the primary change has arrived.
        AppStandIn.await(() -> !standIn.session.getAccountManager().findAccountById(alice).isStatusOk());
        // settle lets pending work finish, so the account rows are built before they are searched.
        TestApp.settle();
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.account_list_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are tagged with their account id as an Integer, so the first account's row is
            // found by comparing the boxed id.
            if (Integer.valueOf(alice).equals(rows.getChildAt(i).getTag()))
                rows.getChildAt(i).performClick();
        }
        // The click's follow-up is posted on the main looper, and idling 200 ms lets it start the
        // notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        UpgradeResultActivity notice = Robolectric.buildActivity(UpgradeResultActivity.class,
                next(UpgradeResultActivity.class.getName())).setup().get();
        assertEquals(settings.getString(R.string.action_required),
                ((TextView) notice.findViewById(R.id.upgrade_result_title)).getText().toString());
        assertEquals(settings.getString(R.string.account_primary_changed_need_relogin),
                ((TextView) notice.findViewById(R.id.upgrade_result_text)).getText().toString());
        // Settings finishes once it has sent the user to the notice.
        assertTrue(settings.isFinishing());
    }
}
