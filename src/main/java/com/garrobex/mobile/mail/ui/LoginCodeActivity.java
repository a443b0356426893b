/*
 * Shows a login code for another device to pick up, either as a QR image on screen or as an NFC
 * push message. Tapping an option shows progress and asks the session for a login code. The QR
 * response listener then shows the image or turns on the NFC push, and starts checking the login
 * status with the returned token. The auth listener checks again every two seconds while no login
 * token has arrived, asks for a new code when the current one expires, and finishes with the token
 * and email address once login completes. The flags useQrCode, selectionPending and cancelled are
 * shared by the click handler, Back and both listeners.
 */
package com.garrobex.mobile.mail.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.AuthEvent;
import com.garrobex.mobile.mail.event.QrCodeResponse;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class LoginCodeActivity extends BaseActivity implements NfcAdapter.CreateNdefMessageCallback {

    private static final String TAG = LoginCodeActivity.class.getSimpleName();

    private Handler handler;

    private ProgressBar progressBar;

    private NfcAdapter nfcAdapter;

    private View nfcOption;
    private View qrOption;

    private View nfcLayout;
    private View qrLayout;
    private View selectorLayout;

    private ImageView qrImage;

    /**
     * Set by which option was tapped; decides whether a code response shows the QR image or turns
     * on the NFC push.
     */
    private boolean useQrCode;
    /**
     * True from an option tap until the selector is shown again. While it is true, Back returns to
     * the selector instead of leaving the activity.
     */
    private boolean selectionPending;
    /**
     * Set by Back while a code is pending. It makes the QR listener ignore late responses and
     * stops the two-second status checks from being scheduled or run.
     */
    private boolean cancelled;

    /**
     * Token from the latest code response, used both for status checks and as the NFC payload.
     */
    private String loginToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_code_layout);

        handler = new Handler();

        progressBar = (ProgressBar)findViewById(R.id.loading_progress_bar);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        nfcOption = findViewById(R.id.nfc_option);

        // Without an NFC adapter the NFC option is hidden, so only the QR path can be chosen.
        if (nfcAdapter == null) {
            nfcOption.setVisibility(View.GONE);
        } else if (nfcOption != null) {
            nfcOption.setOnClickListener(optionClickListener);
        }

        qrOption = findViewById(R.id.qr_code_option);

        if (qrOption != null) {
            qrOption.setOnClickListener(optionClickListener);
        }

        selectorLayout = findViewById(R.id.selector_layout);

        nfcLayout = findViewById(R.id.nfc_layout);
        qrLayout = findViewById(R.id.qr_code_layout);

        qrImage = (ImageView)findViewById(R.id.qr_code_view);

        // Both listeners stay registered for the activity's whole life and are removed in
        // onDestroy, so the session's event bus does not keep this activity.
        AppGlobals.getSession().getEventBus().addListener(qrListener);
        AppGlobals.getSession().getEventBus().addListener(loginListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppGlobals.getSession().getEventBus().removeListener(qrListener);
        AppGlobals.getSession().getEventBus().removeListener(loginListener);
    }

    @Override
    public void onBackPressed() {
        if (selectionPending) {
            showSelector();
            // The pending request is marked cancelled after the selector is shown, so a code
            // response or status check arriving later is ignored.
            cancelled = true;

            if (nfcAdapter != null) {
                // Clears the NFC push callback so the old token is no longer offered to a nearby
                // device.
                nfcAdapter.setNdefPushMessageCallback(null, this);
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showSelector() {
        progressBar.setVisibility(View.GONE);
        qrLayout.setVisibility(View.GONE);
        nfcLayout.setVisibility(View.GONE);

        selectorLayout.setVisibility(View.VISIBLE);
        selectionPending = false;
    }

    EventListener<QrCodeResponse> qrListener = new EventListener<QrCodeResponse>(QrCodeResponse.class) {

        @Override
        public boolean onEvent(QrCodeResponse event) {
            // Responses that arrive after Back has cancelled the request are ignored.
            if (cancelled) {
                return false;
            }

            // Needs both success and a non-empty token; anything else sends the screen back to the
            // selector.
            if (event.isSuccess() && !TextUtils.isEmpty(event.getToken())) {
                loginToken = event.getToken();
                cancelled = false;

                // Starts the status checks. Each AuthEvent without a login token then schedules
                // the next one.
                AppGlobals.getSession().checkLoginStatus(loginToken);

                progressBar.setVisibility(View.GONE);

                if (useQrCode) {
                    // The QR image arrives as a Base64 string, which is decoded into bytes and
                    // then into a bitmap.
                    byte[] image = Base64.decode(event.getQrCodeImage(), Base64.DEFAULT);
                    qrImage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                    qrLayout.setVisibility(View.VISIBLE);
                } else {
                    nfcLayout.setVisibility(View.VISIBLE);

                    // From here on, the NFC push calls createNdefMessage when another device comes
                    // within range.
                    nfcAdapter.setNdefPushMessageCallback(LoginCodeActivity.this, LoginCodeActivity.this);
                }
            } else {
                showSelector();
            }

            return false;
        }

    };

    private View.OnClickListener optionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            progressBar.setVisibility(View.VISIBLE);
            selectorLayout.setVisibility(View.GONE);

            AppGlobals.getSession().requestLoginCode();

            // Any view other than the QR option counts as choosing NFC.
            useQrCode = view.getId() == R.id.qr_code_option;

            // A new request clears any earlier cancel, so the listeners act on the response to
            // this one.
            cancelled = false;
            selectionPending = true;
        }

    };

    EventListener<AuthEvent> loginListener = new EventListener<AuthEvent>(AuthEvent.class) {

        @Override
        public boolean onEvent(AuthEvent event) {

            if (event.isSuccess()){
                // A successful status with an empty login token schedules another check after 2000
                // ms. The checks repeat until a token arrives, Back cancels the request, or the
                // status reports the code as expired.
                if (TextUtils.isEmpty(event.getLoginToken())) {
                    Logger2.debug(TAG, "Continue polling for the new token.");

                    // Keep polling the login status
                    if (handler != null && !cancelled) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again when the check runs, because Back may have
                                // cancelled the request during the delay.
                                if (!cancelled) {
                                    AppGlobals.getSession().checkLoginStatus(loginToken);
                                }
                            }
                        }, 2000);
                    }
                } else {
                    // The caller receives the new token and email address, together with flags
                    // telling it to show its login screen.
                    Intent intent = new Intent();
                    intent.putExtra("showLoginActivity", true);
                    intent.putExtra("loginCompleted", true);
                    intent.putExtra("loginToken", event.getLoginToken());
                    intent.putExtra("loginEmailAddress", event.getEmailAddress());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } else if (event.isExpired()) {
                Logger2.debug(TAG, "QR code expired. Requesting a new one.");
                Toast.makeText(LoginCodeActivity.this, R.string.qr_code_expired_message, Toast.LENGTH_SHORT).show();
                nfcLayout.setVisibility(View.GONE);
                qrLayout.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                AppGlobals.getSession().requestLoginCode();
            }

            return false;
        }

    };

    @Override
    public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
        // Pushes the token bytes as a MIME record for this app, followed by an application record
        // that directs the receiving device to this app. The bytes use the platform default
        // charset, which LoginScanActivity also uses when it rebuilds the string with new String.
        return new NdefMessage(
                new NdefRecord[] {
                        NdefRecord.createMime("application/com.garrobex.mobile.altomail", loginToken.getBytes()),
                        NdefRecord.createApplicationRecord("com.garrobex.mobile.altomail")
                }
        );
    }

}
