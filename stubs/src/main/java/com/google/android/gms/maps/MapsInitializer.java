// Stand-in for Google Play services maps, which no registry serves for the support library
// (the registry has it only from 17.0.0, built on AndroidX). Nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {}
}
