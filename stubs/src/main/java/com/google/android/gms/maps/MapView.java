// Stand-in for Google Play services maps, which no registry serves for the support library
// (the registry has it only from 17.0.0, built on AndroidX). Plain: a view that shows the
// marker's icon in its middle, with no map tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {}

    /** Calls back on the main thread, once the view's queue runs. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(new GoogleMap(MapView.this));
            }
        });
    }
}
