/*
 * Tests AccountChooserActivity on its own. Get Started is held back until the terms box is ticked,
 * and acceptance is recorded in the shared preferences file read here under tosAcceptedPrefKey.
 * The provider list fills asynchronously from AppStandIn's server. Tapping the only provider
 * finishes the activity with RESULT_OK and a result intent carrying that provider's sign-in URL
 * and its login flags.
 */
package com.garrobex.mobile.mail.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing a provider: the welcome screen's Get Started (after the terms box), the provider list
 * from the stand-in's getLoginPageConfig, and the chosen provider's sign-in URL handed back to
 * StartActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountChooserActivityTest {

    /**
     * AppStandIn supplies the application and a server whose baseUrl the expected sign-in URL is
     * built from.
     */
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Test
    public void theChosenProviderGoesBackWithItsSignInPage() {
        AccountChooserActivity activity = Robolectric.buildActivity(AccountChooserActivity.class,
                new Intent(standIn.app, AccountChooserActivity.class)).setup().get();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.account_list_layout);

        // Get Started without the terms box only pulses the box; with it, the list slides in.
        activity.findViewById(R.id.get_started_button).performClick();
        // A click before the box is ticked must leave the acceptance flag false, which the test
        // reads with a default of false.
        assertFalse(activity.getSharedPreferences("com.garrobex.mobile.mail.tossettings", 0)
                .getBoolean(activity.tosAcceptedPrefKey, false));
        // Ticking the terms container, then clicking again, sets the flag to true.
        activity.findViewById(R.id.tos_container).performClick();
        activity.findViewById(R.id.get_started_button).performClick();
        assertTrue(activity.getSharedPreferences("com.garrobex.mobile.mail.tossettings", 0)
                .getBoolean(activity.tosAcceptedPrefKey, false));

        // The list is filled in the background, so the test waits for the first child before
        // counting; exactly one provider is expected.
        AppStandIn.await(() -> list.getChildCount() > 0);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.provider_container).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result URL is the server's base URL plus CredentialsService/api/signin, so it points
        // at the test server.
        assertEquals(standIn.server.baseUrl() + "CredentialsService/api/signin", result.getStringExtra("loginServiceUrl"));
        // The defaults are the opposite of the expected values, so a missing extra fails the check
        // instead of passing.
        assertFalse(result.getBooleanExtra("externalLogin", true));
        assertTrue(result.getBooleanExtra("showLoginActivity", false));
    }
}
