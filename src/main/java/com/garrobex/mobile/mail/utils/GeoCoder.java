/*
 * Looks up the latitude and longitude of a postal address with the Google Geocoding web service,
 * sent through the app's shared Volley request queue. Each successful result is kept in a static
 * in-memory map keyed by the address string. A cache hit calls back at once with fromCache true.
 * Otherwise the callback runs later from the Volley listeners, with the first result's coordinates
 * or a failure.
 */
package com.garrobex.mobile.mail.utils;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.models.MailServices;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

public class GeoCoder
{
	private static final String      TAG            = GeoCoder.class.getSimpleName();

	/**
	 * Shared by all calls for the life of the process; entries are added on each successful lookup
	 * and never removed, so a repeated address skips the network.
	 */
	private static HashMap<String, LatLng> latLngCache    = new HashMap<String, LatLng>();

	private GeoCoder() {}
	
	
	public static void geocode(final String address, final Context context,
	    final GeocodeCallback callback) {	  
	    
		// A null or empty address returns at once without invoking the callback, so the caller
		// gets no result at all.
		if(TextUtils.isEmpty(address)) {
			return;
		}
				
        // Text from the first '(' on is dropped from the query, e.g. "5 Main St (Office)" sends "5
        // Main St "; a '(' at index 0 leaves i at 0, so the whole string is sent.
        int i = address.indexOf("(");
        String add = address;
        if( i>0 ) {
            add = address.substring(0,i);
        }
		
		// The cache key is the full original address, parenthesized part included, not the trimmed
		// query.
		if (latLngCache.containsKey(address)) {
			callback.onResult(true, true, address, latLngCache.get(address));
		} else {
		    
		    String urlStr = String.format("https://maps.googleapis.com/maps/api/geocode/json?address=%s&key=%s", URLEncoder.encode(add),
                    context.getString(R.string.google_geo_coding_key));
		    
		    // create the geocoding request
		    JsonObjectRequest jsObjRequest = new JsonObjectRequest(urlStr, null, 
				    new Response.Listener<JSONObject>() {
				        @Override
				        public void onResponse(JSONObject response) {
					    	if(response!=null) {
					    		try {
				            		// Only the first entry of results is used; an empty results
				            		// array makes getJSONObject(0) throw JSONException, which
				            		// reports failure below.
				            		double lat = ((JSONArray)response.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				            		double lng = ((JSONArray)response.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				            		final LatLng latLng = new LatLng(lat, lng);
	
				            		if (latLng != null) {
				            			latLngCache.put(address, latLng);
				            			callback.onResult(true, false, address, latLng);
				            		}
	
				            	} catch (JSONException e) {
			            			e.printStackTrace();
			            			callback.onResult(false, false, null, null);
				            	}
					    	}
				        }
				    }, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network and HTTP errors report failure with null address and
							// coordinates.
							callback.onResult(false, false, null, null);
						}
					}
				);
		    
		    MailServices.getRequestQueue().add(jsObjRequest);
		    
		}
	}

	/**
	 * A failure always comes with a null address and latLng; fromCache is true only for a cache
	 * hit.
	 */
	public interface GeocodeCallback {
		public void onResult(boolean success, boolean fromCache, String address, LatLng latLng);
	}
}
