// Stand-in for Google Play services maps, which no registry serves for the support library
// (the registry has it only from 17.0.0, built on AndroidX).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
