// Stand-in for Google Play services maps, which no registry serves for the support library
// (the registry has it only from 17.0.0, built on AndroidX). The stand-in map has no toolbar.
package com.google.android.gms.maps;

public class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {}
}
