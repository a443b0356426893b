/*
 * Puts fake coordinates into the fused location provider through the given GoogleApiClient. The
 * constructor calls enableMockLocation, which, when the mock-location preference is on, asks for
 * mock mode and, once that succeeds, pushes the saved latitude and longitude. setMockLocation
 * pushes caller-supplied strings the same way; pushMockLocation builds a Location stamped with the
 * current wall-clock and elapsed-realtime times and hands it to the provider, which takes mock
 * locations only while mock mode is on.
 */
package com.garrobex.mobile.mail.utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.garrobex.mobile.mail.AppGlobals;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

/**
 * Feeds a mock location from the saved location preferences into the fused location provider.
 */
public class MockLocationSetter {

    private GoogleApiClient apiClient;
    private Context context;

    public MockLocationSetter(Context context, GoogleApiClient apiClient) {
        this.apiClient = apiClient;
        this.context = context;

        enableMockLocation();
    }

    public void enableMockLocation() {
        if (AppGlobals.getSession().getPreferences(context).isEnableMockLocation(false)) {
            LocationServices.FusedLocationApi.setMockMode(apiClient, true)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            onMockModeSet((Status) result);
                        }

                        public void onMockModeSet(Status status) {
                            if (status.isSuccess()) {
                                // Saved coordinates are strings; a non-numeric value makes
                                // Float.parseFloat throw inside this callback.
                                Float latitude = Float.parseFloat(AppGlobals.getSession().getPreferences(context).getMockLocationLatitude());
                                Float longitude = Float.parseFloat(AppGlobals.getSession().getPreferences(context).getMockLocationLongitude());
                                pushMockLocation(latitude, longitude);
                            }
                        }
                    });
        }
    }

    public void setMockLocation(String lat, String longitude) {

        // Each string must parse as a float, e.g. "37.42"; otherwise NumberFormatException is
        // thrown before anything is pushed.
        Float latitude = Float.parseFloat(lat);
        Float lon = Float.parseFloat(longitude);

        pushMockLocation(latitude, lon);
    }

    public void pushMockLocation(float latitude, float longitude) {
        Location location = buildLocation(latitude, longitude);
        LocationServices.FusedLocationApi.setMockLocation(apiClient, location);
    }

    private Location buildLocation(float latitude, float longitude) {
        Location location = new Location("TestProvider");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy in meters, a fixed 10 for every pushed location.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());

        // setElapsedRealtimeNanos exists only from API 17, so older versions get a location with
        // just the wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }

        return location;
    }
}
