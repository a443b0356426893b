/*
 * Keeps a map of GeoFenceRegion entries keyed by request id and registers them with Play services
 * geofencing through a GoogleApiClient. onCreate connects the client when Play services is
 * available. Each SET_GEO_FENCE_LIST start intent adds or replaces one region from its
 * geoFence_cardInfo bundle and then calls updateGeofences. That call acts only once the client is
 * connected, so onConnected runs it again. updateGeofences removes and then re-adds every
 * unexpired region, and entry events go to GeoFenceTransitionsIntentService. The map lives only in
 * this service instance, and START_NOT_STICKY means the system does not recreate the service on
 * its own after killing it.
 */
package com.garrobex.mobile.mail.geofences;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Null when Play services was unavailable at creation; every use of it checks for null first.
     */
    private GoogleApiClient client;
    /**
     * Last PendingIntent handed to addGeofences.
     */
    private PendingIntent geofencePendingIntent;

    /**
     * Regions are keyed by request id, so a region with the same id replaces the earlier one.
     * Entries are never removed from the map here; expired ones are only skipped when the list is
     * built.
     */
    private HashMap<String, GeoFenceRegion> geofences = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug("LocationService", "onCreate()");
        // Without Play services the client stays null, and the later add and remove paths return
        // without doing anything.
        if (isPlayServicesAvailable()) {
            client = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            client.connect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.debug("LocationService", "onStartCommand()");
        if(intent != null) {
            String action = intent.getAction();
            // The action match ignores case; other actions, or a missing geoFence_cardInfo bundle,
            // leave the map unchanged.
            if(!TextUtils.isEmpty(action) && action.equalsIgnoreCase("com.garrobex.mobile.altomail.SET_GEO_FENCE_LIST")) {
                Logger2.debug("LocationService", "onStartCommand() ACTION_ADD_TO_GEO_FENCE_LIST");
                Bundle data = intent.getBundleExtra("geoFence_cardInfo");
                if (data != null) {
                    if(geofences == null) {
                        geofences = new HashMap<>();
                    }
                    // The bundle must carry the keys that GeoFenceRegion reads; a missing
                    // geoFence_id becomes a null map key.
                    GeoFenceRegion geoFenceRegion = new GeoFenceRegion(data);
                    geofences.put(geoFenceRegion.getRequestId(), geoFenceRegion);
                    // Does nothing while the client is still connecting; onConnected registers the
                    // stored regions later.
                    updateGeofences();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger2.debug("LocationService", "onLocationChanged()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger2.debug("LocationService", "onConnectionFailed()");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger2.debug("LocationService", "onConnected()");
        // First point at which addGeofences can succeed, so regions received during connection are
        // registered here.
        updateGeofences();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger2.debug("LocationService", "onConnectionSuspended()");
        // Removes the currently unexpired regions but keeps the map, so a later onConnected can
        // add them again.
        removeGeofences(getActiveGeofences());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Logger2.debug("LocationService", "onDestroy()");
        if (client != null) {
            client.disconnect();
        }
        super.onDestroy();
    }

    /*
* Check to see if the Google Play services APK is available.
*/
    private boolean isPlayServicesAvailable() {
        // Any result other than SUCCESS counts as unavailable and is logged as an error.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            Logger2.debug("LocationService", "Google Play services is available.");
            return true;
        } else {
            Logger2.error("LocationService", "Google Play services is unavailable.");
            return false;
        }
    }

    private PendingIntent getGeofenceIntent() {
        Intent intent = new Intent(this, GeoFenceTransitionsIntentService.class);
        // The same target component, request code 0 and FLAG_UPDATE_CURRENT give back the same
        // PendingIntent on every update, so each re-add reuses one delivery target.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void updateGeofences() {
        Logger2.debug("LocationService", "setGeoFences ");
        // Adding requires a connected client; otherwise the regions wait in the map for
        // onConnected.
        if (isPlayServicesAvailable() && (client != null) && client.isConnected()) {
            List<Geofence> activeGeofenceList = getActiveGeofences();
            // Removing by request id first replaces earlier registrations. For example, with two
            // stored regions of which one has expired, only the unexpired one is removed and
            // re-added.
            removeGeofences(activeGeofenceList);
            if (activeGeofenceList != null && activeGeofenceList.size() > 0) {
                Logger2.debug("LocationService", "calling  LocationServices.GeofencingApi.addGeofences");
                geofencePendingIntent = getGeofenceIntent();
                // Without fine location permission, nothing is added and a preference flag records
                // that the permission should be requested; the regions stay in the map for the
                // next update.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    AppGlobals.getSession().getPreferences(this).setRequestLocationPermission(true);
                }else{
                    try {
                        // Any exception from addGeofences is reported through Utils.logException
                        // instead of ending the service.
                        LocationServices.GeofencingApi.addGeofences(client, buildGeofencingRequest(activeGeofenceList), geofencePendingIntent);
                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                }
            }
        }
    }

    private GeofencingRequest buildGeofencingRequest(List<Geofence> list) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER fires an enter event at once if the device is already inside a
        // region. Because every update re-adds all regions, such entries can recur; the version
        // check in GeoFenceTransitionsIntentService stops repeats.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(list);
        return builder.build();
    }

    private void removeGeofences(List<Geofence> geofenceList) {
        Logger2.debug("LocationService", "removeGeoFences ");
        // Nothing to do without a client or with an empty list.
        if ((client == null) || (geofenceList == null) || (geofenceList.size() <= 0)) {
            return;
        }
        List<String> requestIds = new ArrayList<>();
        for (Geofence geofence : geofenceList) {
            if (geofence == null) {
                continue;
            }
            String geofenceId = geofence.getRequestId();
            // Null geofences and empty request ids are left out of the removal request.
            if (!TextUtils.isEmpty(geofenceId)) {
                requestIds.add(geofenceId);
            }
        }
        if (requestIds != null && requestIds.size() > 0) {
            LocationServices.GeofencingApi.removeGeofences(client, requestIds);
        }
    }

    private List<Geofence> getActiveGeofences() {
        List<Geofence> activeGeofenceList = new ArrayList<>();
        if (geofences != null && geofences.size() > 0) {
            // toGeofence returns null for expired regions, which are left out, so the list can be
            // shorter than the map.
            for (GeoFenceRegion geoFenceRegion : geofences.values()) {
                if(geoFenceRegion != null) {
                    Geofence geofence = geoFenceRegion.toGeofence();
                    if (geofence != null) {
                        activeGeofenceList.add(geofence);
                    }
                }
            }
        }
        // Never null; the list is empty when the map holds nothing or only expired regions.
        return activeGeofenceList;
    }
}
