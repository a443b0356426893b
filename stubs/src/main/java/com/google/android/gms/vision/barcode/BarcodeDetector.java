// Stand-in for Google Play services vision, which no registry serves for the support
// library (the registry has it only at 19.0.0, built on AndroidX). Plain: it detects nothing.
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {}

    public static class Builder {

        public Builder(Context context) {}

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
