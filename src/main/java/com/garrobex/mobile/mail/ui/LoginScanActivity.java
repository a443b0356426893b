/*
 * Receives a login code and submits it to the session, then closes. The code comes either from an
 * NFC message that started or reached this activity, or from a QR code scanned with the camera.
 * onResume checks the current intent first and shows the camera preview only when the intent is
 * not an NDEF discovery; the preview then reports codes through onBarcodeScanned. The preview is
 * stopped on pause, and its camera is released on destroy.
 */
package com.garrobex.mobile.mail.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;

public class LoginScanActivity extends BaseActivity implements CameraPreview.ScanListener {

    private CameraPreview cameraPreview;

    @Override
    protected void onResume() {
        super.onResume();

        String action = getIntent().getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equalsIgnoreCase(action)) {
            Parcelable[] rawMessages = this.getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first record of the first message is read, and its payload bytes are used
            // as the login code.
            NdefMessage message = (NdefMessage) rawMessages[0];

            completeLogin(new String(message.getRecords()[0].getPayload()));
        } else if (hasCamera()) {
            setContentView(R.layout.login_scan_layout);

            cameraPreview = (CameraPreview) findViewById(R.id.camera_view);
            cameraPreview.setScanListener(this);
        }
    }

    private boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent lets the next onResume see an NFC delivery that reaches an
        // activity which is already running.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (cameraPreview != null) {
            cameraPreview.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cameraPreview != null) {
            cameraPreview.releaseCamera();
        }
    }

    @Override
    public void onBarcodeScanned(String result) {
        completeLogin(result);
    }

    private void completeLogin(String result) {
        AppGlobals.getSession().submitLoginCode(result);
        // Finishes right after submitting, without waiting for the login result.
        finish();
    }
}
