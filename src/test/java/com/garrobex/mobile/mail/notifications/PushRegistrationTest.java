package com.garrobex.mobile.mail.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.calendar.SignedInApp;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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

    /**
     * Four times over, alice's other client removes this device from her account and Urban Airship
     * reports the channel again: each report registers the device for alice anew, and the reply
     * gives her account the new push tag.
     */
    @Test
    public void eachChannelReportRegistersAlicesDeviceAgain() throws Exception {
        app.registerForPush();
        String device = app.session.getPushManager().getChannelId();
        String packageName = app.app.getPackageName();
        for (int i = 0; i < 4; i++) {
            String tag = app.account.getPushTag();
            assertTrue(new JSONArray(app.standIn.rpcAs("alice@example.com", "alice-pass",
                    "{\"action\":\"UnregisterDevice\",\"id\":\"" + device + "\"}")).getJSONObject(0).getBoolean("isSuccess"));
            app.app.sendBroadcast(new Intent("com.urbanairship.push.CHANNEL_UPDATED").addCategory(packageName).setPackage(packageName));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
            AppStandIn.await(() -> !tag.equals(app.account.getPushTag()));
        }
        String held = new JSONArray(app.standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"RegisterDevice\",\"id\":\"" + device + "\"}")).getJSONObject(0).getString("tag");
        assertEquals(app.account.getPushTag(), held);
    }
}
