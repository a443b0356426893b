package com.garrobex.mobile.mail.notifications;

import static org.junit.Assert.assertEquals;

import com.garrobex.mobile.mail.calendar.SignedInApp;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Push registration as the app does it by itself: Urban Airship, taken off when the app starts,
 * reports its channel, and the device is registered on the server for the account signed in since.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Rule
    public final SignedInApp app = new SignedInApp();

    @Test
    public void afterSignInTheServerHoldsAlicesDevice() throws Exception {
        app.registerForPush(); // only time passes
        String device = app.session.getPushManager().getChannelId();
        // alice's other client registering the same device id is given the tag the server holds for it
        String held = new JSONArray(app.standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"RegisterDevice\",\"id\":\"" + device + "\"}")).getJSONObject(0).getString("tag");
        assertEquals(app.account.getPushTag(), held);
    }
}
