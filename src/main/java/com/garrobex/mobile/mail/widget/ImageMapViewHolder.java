/*
 * Shows either a static image or a map pin inside one frame by switching which child view is
 * visible. The image setters first hide the map and then update the image view. The address setter
 * geocodes in the background and passes the coordinates to the LatLng setter, which creates the
 * map view and places the camera and a marker once the map is ready. The map view's tag holds the
 * most recent address or coordinates, so a callback from an older request is dropped or reads the
 * newest value.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.GeoCoder;
import com.garrobex.mobile.mail.utils.ImageUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ImageMapViewHolder extends FrameLayout
{
    /**
     * Cached from getContext() during inflation and used later for geocoding, maps initialization
     * and opening the maps app.
     */
    private Context context;
    private ImageView imageView;
    private MapView mapView;

    public ImageMapViewHolder(Context context)
    {
        super(context);
        initViews();
    }

    public ImageMapViewHolder(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public ImageMapViewHolder(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        context = getContext();
        LayoutInflater.from(context).inflate(R.layout.layout_image_map_holder, this, true);
        // The layout must provide an AolCustomImageView under this id or the cast throws; the map
        // view may be absent and is null-checked everywhere it is used.
        imageView = (AolCustomImageView) findViewById(R.id.entityImageView);
        mapView = (MapView) findViewById(R.id.googleMapView);

        // A new holder starts in image mode.
        setMapVisible(false);
    }

    /**
     * When there is no map view only the image view is toggled, so asking for the map hides the
     * image and leaves nothing visible.
     */
    private void setMapVisible(boolean mapVisible)
    {
        imageView.setVisibility(mapVisible ? View.GONE : View.VISIBLE);
        if(mapView != null) mapView.setVisibility(mapVisible ? View.VISIBLE : View.GONE);
    }

    public void setImageBitmap(Bitmap bitmap)
    {
        setMapVisible(false);
        imageView.setImageBitmap(bitmap);
    }

    public void setImageResource(int resId)
    {
        setMapVisible(false);
        imageView.setImageResource(resId);
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public void setImageDrawable(Drawable drawable)
    {
        setMapVisible(false);
        imageView.setImageDrawable(drawable);
    }

    public void setImageDrawableFromResource(Context context, int resId)
    {
        setMapVisible(false);
        // Uses the caller's context, not the view's own, for the drawable cache lookup.
        Drawable d = ImageUtils.getCachedDrawable(context, resId);
        imageView.setImageDrawable(d);
    }

    public void setScaleType(ImageView.ScaleType scaleType)
    {
        imageView.setScaleType(scaleType);
    }

    public void setMapResource(int resId)
    {
        // This shows the resource in the image view and hides the map.
        setMapVisible(false);
        imageView.setImageResource(resId);
    }

    public void setMapLocation(String address)
    {
        // The map is made visible before geocoding finishes, and it stays empty until coordinates
        // arrive.
        setMapVisible(true);
        if(mapView == null) return;

        // The tag records which address is current; calling setMapLocation again replaces it, and
        // the callback below compares it with the result's cache key.
        mapView.setTag(address);
        GeoCoder.geocode(address, context, new GeoCoder.GeocodeCallback() {
            @Override
            public void onResult(boolean success, boolean cache, String cacheKey, LatLng latLng) {
                if (success) {
                    Object tag = mapView.getTag();
                    // Ignore results for an address this view no longer shows
                    if (tag instanceof String) {
                        if (((String) tag).equals(cacheKey)) {
                            setMapLocation(latLng);
                        }
                    }
                } else {
                    // Failure hides the whole holder; setMapVisible only toggles the children, so
                    // later image setters do not make the holder visible again.
                    setVisibility(View.GONE);
                }
            }
        });
    }

    public void setMapLocation(Location location)
    {
        setMapVisible(true);
        // A null location leaves the map visible but never positioned.
        if(location != null) setMapLocation(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    public void setMapLocation(LatLng latLng)
    {
        if(latLng == null || mapView == null) return;
        // onCreate(null) runs on every call and passes no saved state.
        mapView.onCreate(null);

        // onMapReady reads this tag rather than a captured value, so when two calls overlap both
        // callbacks show the newer coordinates.
        mapView.setTag(latLng);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map)
            {
                if(map == null) return;
                MapsInitializer.initialize(context);

                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setMapToolbarEnabled(false);

                if (mapView.getTag() instanceof LatLng)
                {
                    final LatLng latLng = (LatLng) mapView.getTag();
                    // Centers the camera on the point at zoom level 13 and adds a marker that uses
                    // the app's pin drawable.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.0f));
                    map.addMarker(new MarkerOptions().position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin)));

                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // Tapping the map hands the coordinates, as decimal strings, to the external
                    // maps launcher.
                    mapView.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Utils.openMapsForCoordinates( context, String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
                        }
                    });
                }
            }
        });
    }
}
