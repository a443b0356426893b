/*
 * Runs both sides of sign-in by code against the server that AppStandIn serves. In the first test,
 * LoginCodeActivity shows a code; the test reads that code from the session's event bus, confirms
 * it from another signed-in session with SetToken, and lets the activity's polling finish with the
 * token in its result. In the second, the test fetches a code as a new device would and beams it
 * in an NDEF message to a signed-in LoginScanActivity. It then polls getToken until the account's
 * token comes back.
 */
package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.event.QrCodeResponse;
import com.garrobex.mobile.mail.models.EventListener;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in by code: a new device shows a login code (LoginCodeActivity) and polls for it; a
 * signed-in device hands it its token (LoginScanActivity, here from an NFC beam).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInByCodeTest {

    @Rule
    public final AppStandIn standIn = new AppStandIn();
    private EventListener<QrCodeResponse> codeReader;

    /**
     * Reads the whole body as UTF-8 and returns the first object of the JSON array; any other
     * shape throws from the Gson casts.
     */
    private JsonObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonArray().get(0).getAsJsonObject();
        }
    }

    @Test
    public void theNewDeviceGetsTheTokenOnceAnotherDeviceConfirmsTheCode() throws Exception {
        // The code the screen shows, as the user reads it (the bus holds listeners weakly).
        String[] code = new String[1];
        // The listener only copies the event's token into the array so the SetToken call below can
        // name it; it returns false each time.
        codeReader = new EventListener<QrCodeResponse>(QrCodeResponse.class) {
            public boolean onEvent(QrCodeResponse event) {
                code[0] = event.getToken();
                return false;
            }
        };
        // The listener is registered before the activity is built so the code's event cannot be
        // missed.
        standIn.session.getEventBus().addListener(codeReader);
        LoginCodeActivity activity = Robolectric.buildActivity(LoginCodeActivity.class).setup().get();
        activity.findViewById(R.id.qr_code_option).performClick();
        AppStandIn.await(() -> activity.findViewById(R.id.qr_code_layout).getVisibility() == View.VISIBLE);

        // The user's other device, already signed in, confirms the code it scanned.
        String reply = standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"SetToken\",\"id\":\"" + code[0] + "\",\"token\":\"\",\"email\":\"alice@example.com\"}");
        // The raw reply is the assertion message, so a failed confirmation shows what the server
        // answered.
        assertTrue(reply, reply.contains("\"isSuccess\":true"));

        // The screen polls every two seconds.
        AppStandIn.await(() -> {
            // Each pass advances the main looper's clock by 500 ms, so about four passes cover one
            // two-second poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result must carry the completed flag, the confirming account's address and a
        // non-empty token.
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("loginCompleted", false));
        assertEquals("alice@example.com", result.getStringExtra("loginEmailAddress"));
        assertFalse(result.getStringExtra("loginToken").isEmpty());
    }

    @Test
    public void aSignedInDeviceHandsItsTokenToTheBeamedCode() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        // The new device's code, as it would beam it.
        String id = get(standIn.server.baseUrl() + "webmail/getQrCode/").get("id").getAsString();

        // The code's bytes go in a MIME record of the app's type, passed as a one-message array in
        // the NDEF extra.
        NdefMessage beam = new NdefMessage(NdefRecord.createMime("application/com.garrobex.mobile.altomail", id.getBytes()));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {beam});
        LoginScanActivity activity = Robolectric.buildActivity(LoginScanActivity.class, intent).setup().get();
        // LoginScanActivity must act on the beamed code and finish during setup.
        assertTrue(activity.isFinishing());

        // The new device's next poll gets the account's token.
        JsonObject[] got = new JsonObject[1];
        AppStandIn.await(() -> {
            try {
                // An empty token means the code is not confirmed yet; exceptions become
                // AssertionError because the lambda cannot throw checked ones.
                got[0] = get(standIn.server.baseUrl() + "webmail/getToken/?a=GetToken&id=" + id);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !got[0].get("token").getAsString().isEmpty();
        });
        assertEquals("alice@example.com", got[0].get("email").getAsString());
    }
}
