/*
 * Holds one circular geofence: its request id, center, radius, expiration and transition types. It
 * converts the region into a Play services Geofence, or to and from an Android Bundle. The Bundle
 * constructor and toBundle use the same geoFence_ keys, so a region survives the round trip
 * through the intent extra read by LocationService.
 */
package com.garrobex.mobile.mail.geofences;

import android.os.Bundle;

import com.google.android.gms.location.Geofence;

public class GeoFenceRegion {

	// A unique identifier for this geofence
	private String requestId;
	private double latitude;

	private double longitude;

	// Radius of geofence in meters
	private float radius;

	// Expiration time in epoch milliseconds, -1 for none
	private long expiration;

	private int transitionType;

	public GeoFenceRegion(String requestId, double latitude, double longitude, float radius, long expiration, int transitionType) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expiration = expiration;
		this.transitionType = transitionType;
	}

	public GeoFenceRegion(Bundle bundle) {
		requestId = bundle.getString("geoFence_id");
		latitude = bundle.getDouble("geoFence_latitude");
		longitude = bundle.getDouble("geoFence_longitude");
		// Absent keys default to a radius of 1000 and an expiration of -1, while latitude,
		// longitude and transition type fall back to zero and the id to null.
		radius = bundle.getFloat("geoFence_radius", 1000);
		expiration = bundle.getLong("geoFence_expiration", -1);
		transitionType = bundle.getInt("geoFence_transitionType");
	}

	public String getRequestId() {
		return requestId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

    public long getExpiration() {
        return expiration;
    }

	public Geofence toGeofence() {
		Geofence.Builder builder = new Geofence.Builder()
				.setRequestId(requestId)
				.setTransitionTypes(transitionType)
				.setCircularRegion(latitude, longitude, radius);
		// With an expiration of -1 the geofence gets no duration. Otherwise the remaining time is
		// passed on: an expiration 10,000 ms after now gives a duration of 10,000 ms. An
		// expiration at or before now returns null, which callers must skip.
		if(expiration != -1) {
			long now = System.currentTimeMillis();
			if(now >= expiration) {
				return null;
			}else {
				builder.setExpirationDuration(expiration - now);
			}
		}
		return builder.build();
	}

	/**
	 * Writes the same keys that the Bundle constructor reads, so new
	 * GeoFenceRegion(region.toBundle()) restores every field.
	 */
	public Bundle toBundle(){
        Bundle bundle=new Bundle();
        bundle.putString("geoFence_id", requestId);
        bundle.putDouble("geoFence_latitude", latitude);
        bundle.putDouble("geoFence_longitude", longitude);
        bundle.putFloat("geoFence_radius", radius);
        bundle.putLong("geoFence_expiration", expiration);
        bundle.putInt("geoFence_transitionType", transitionType);
        return bundle;
    }
	
}
