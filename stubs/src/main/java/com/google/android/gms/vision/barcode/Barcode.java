// Stand-in for Google Play services vision, which no registry serves for the support
// library (the registry has it only at 19.0.0, built on AndroidX).
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String rawValue;
}
