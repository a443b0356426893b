/*
 * Shows the back camera's live image on a SurfaceView and scans it for QR codes, passing the first
 * decoded value to a ScanListener. Each constructor builds a detector that reads only QR codes and
 * a CameraSource that feeds frames to it, then registers the view for surface callbacks. The
 * camera starts only once the surface exists and the camera permission is granted. Detections
 * arrive in BarcodeProcessor, which vibrates and forwards the raw value. Callers set the listener
 * before results can arrive, call stopPreview when pausing and call releaseCamera when done.
 */
package com.garrobex.mobile.mail.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;
    /**
     * Built in setupCamera and set to null by releaseCamera. stopPreview and releaseCamera both
     * check for null, so after a release they do nothing.
     */
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private ScanListener scanListener;

    private static final String TAG = CameraPreview.class.getSimpleName();

    public CameraPreview(Context context) {
        super(context);
        setupCamera();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupCamera();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupCamera();
    }

    /**
     * Initializes the camera.
     */
    public void setupCamera() {

        // Detection is limited to QR codes, so other barcode formats in view are ignored.
        barcodeDetector =
                new BarcodeDetector.Builder(getContext())
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        BarcodeProcessor processor = new BarcodeProcessor();
        // Every detection batch from the camera frames goes to this processor, which is where the
        // listener callback runs.
        barcodeDetector.setProcessor(processor);

        // Frames come from the back camera with autofocus at the requested 15 fps and 1600x1024
        // preview size, and each frame is passed to the detector set up above.
        cameraSource = new CameraSource.Builder(getContext(), barcodeDetector)
                .setAutoFocusEnabled(true)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15.0f)
                .setRequestedPreviewSize(1600, 1024)
                .build();

        // Initializes preview holder and add callbacks when the surface is created.
        surfaceHolder = getHolder();
        // Registering this view as the callback is what makes surfaceCreated run, and
        // surfaceCreated is where the camera is started.
        surfaceHolder.addCallback(this);
    }


    /**
     * Sets the listener interested in barcode scanning results;
     */
    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * Sets the camera preview view once the surface is created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If the camera permission is missing, the preview is not started and no permission is
            // requested here. Granting it later has no effect until the surface is created again.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(surfaceHolder);
            }
        } catch (IOException e) {
            // A failed start is only logged, which leaves the preview blank and produces no scan
            // results.
            Logger2.debug(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Nothing to do when the surface changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    /**
     * Nothing to do when the surface is destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Stops the camera preview.
     */
    public void stopPreview() {
        if (cameraSource != null) {
            // stop keeps the source built, so a later surfaceCreated can start it again.
            cameraSource.stop();
        }
    }

    /**
     * Releases the camera source.
     */
    public void releaseCamera() {
        if (cameraSource != null) {
            cameraSource.release();
            // Clearing the field makes later stopPreview and releaseCamera calls do nothing.
            cameraSource = null;
        }
    }

    /**
     * Processor used to receive barcode detection events.
     */
    class BarcodeProcessor implements Detector.Processor<Barcode> {

        @Override
        public void release() {
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            // An empty batch is ignored. When several QR codes are seen at once, only the first
            // item is used.
            if (detections.getDetectedItems().size() > 0) {
                Barcode barcode = detections.getDetectedItems().valueAt(0);
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 500 ms as feedback that a code was read.
                vibrator.vibrate(500);
                String barcodeValue = barcode.rawValue;
                scanListener.onBarcodeScanned(barcodeValue);
            }
        }
    }

    /**
     * Listener interested in barcode scanning results.
     */
    interface ScanListener {
        public void onBarcodeScanned(String result);
    }
}
