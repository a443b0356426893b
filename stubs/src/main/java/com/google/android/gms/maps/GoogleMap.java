// Stand-in for Google Play services maps, which no registry serves for the support library
// (the registry has it only from 17.0.0, built on AndroidX). Plain: no map tiles; a marker is
// shown as its icon in the middle of the MapView.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {}

    public void addMarker(MarkerOptions options) {
        ImageView pin = new ImageView(mapView.getContext());
        if (options.getIcon() != null) {
            pin.setImageResource(options.getIcon().resourceId);
        }
        pin.setTag(options.getPosition());
        mapView.addView(pin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setMapType(int type) {}
}
