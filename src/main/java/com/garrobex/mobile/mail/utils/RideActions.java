/*
 * Opens a ride-booking dialog either for a known Location or for an address that is geocoded
 * first. Both paths run canRequestRide, which shows an offline toast or, when fine location
 * permission is missing, dispatches a StartEvent. Both give the dialog a Bundle with the origin
 * under "location" and the aid value under "aid". createRideDialog picks the dialog class from the
 * session's taxi service setting.
 */
package com.garrobex.mobile.mail.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.StartEvent;
import com.garrobex.mobile.mail.l.lyft.LyftRideDialog;
import com.garrobex.mobile.mail.l.uber.UberRideDialog;
import com.google.android.gms.maps.model.LatLng;

public class RideActions {

	/**
	 * Checks run in order. A dead or non-FragmentActivity context returns silently before any
	 * toast; offline state or missing permission then stops with its own feedback; a null origin
	 * ends with the unknown-location toast.
	 */
	public static void requestRide(Context context, Location origin, int aid_){

        if (!Utils.isActivityAlive(context) || !(context instanceof FragmentActivity))
            return;

        else if(!RideActions.canRequestRide(context)){
           return;
        }

        else if(origin != null) {
            FragmentActivity activity = (FragmentActivity) context;
            DialogFragment rideDialog = createRideDialog();

            Utils.logIfEnabled("CardActions:requestRide(), args.putParcelable(Location)", 2);

            Bundle args = new Bundle();
            args.putParcelable("location", origin);
            args.putInt("aid", aid_);
            rideDialog.setArguments(args);

            // Shown under the tag "ride_dialog_fragment", the same tag the address path uses.
            rideDialog.show(activity.getSupportFragmentManager(), "ride_dialog_fragment");

        }
        else{
            Utils.showToast(context, context.getResources().getString(R.string.ride_unknown_location_msg));
        }
    };


    /**
     * Providers 0 and 1 each map to their own dialog class; any other value returns null.
     */
    static DialogFragment createRideDialog(){

        int rideProvider = AppGlobals.getSession().getTaxiService();

        switch (rideProvider){
            case 0:
                return new LyftRideDialog();

            case 1:
                return new UberRideDialog();

            default:
                break;
        }

        return null;
    }

	/**
	 * Online state and permission are checked before geocoding starts, while the activity's state
	 * is checked inside the callback, at the time the result arrives.
	 */
	public static void requestRideForAddress(final Context context, String semantics, final int aid_){

        if(RideActions.canRequestRide(context)){
            final GeoCoder.GeocodeCallback onGeocodingComplete = new GeoCoder.GeocodeCallback() {
                @Override
                public void onResult(boolean resultAvailable, boolean autocomplete, String label, LatLng rawLatLng) {

                    // With no result, a context that is not a FragmentActivity, or an activity
                    // that is finishing or stopped, nothing is shown. The toast appears only
                    // when a result is flagged available but has no coordinates.
                    if(resultAvailable && context != null && (context instanceof FragmentActivity)
                            && Utils.isActivityAlive(context)
                            && !((FragmentActivity) context).getSupportFragmentManager().isStateSaved()){

                        if(rawLatLng != null) {
                            FragmentActivity activity = (FragmentActivity) context;
                            DialogFragment rideDialogFragment = RideActions.createRideDialog();

                            Bundle args = new Bundle();

                            Location origin = new Location("");
                            origin.setLatitude(rawLatLng.latitude);
                            origin.setLongitude(rawLatLng.longitude);

                            Utils.logIfEnabled("CardActions:onGeoCodingComplete(), args.putParcelable(Location)", 2);

                            args.putParcelable("location", origin);
                            args.putInt("aid", aid_);
                            rideDialogFragment.setArguments(args);
                            // show commits a fragment transaction, which the fragment manager
                            // rejects with IllegalStateException once state is saved; the
                            // isStateSaved test above guards against that.
                            rideDialogFragment.show(activity.getSupportFragmentManager(), "ride_dialog_fragment");
                        }
                        else {
                            Utils.showToast(context, context.getResources().getString(R.string.ride_unknown_location_msg));
                        }
                    }           }
            };

            GeoCoder.geocode(semantics, context, onGeocodingComplete);
        }
    }

    /**
     * Returns true when ACCESS_FINE_LOCATION is granted. Otherwise it posts a StartEvent on the
     * session event bus and returns false without requesting the permission here.
     */
    static boolean checkLocationPermission(Context context){

        boolean locationPermissionOff = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;

        boolean permissionGranted = true;
        if(locationPermissionOff){
            StartEvent startEvent = new StartEvent();
            AppGlobals.getSession().getEventBus().dispatchEvent(startEvent);
            permissionGranted = false;
        }

        return permissionGranted;
    };


    /**
     * When offline, shows a long toast with the offline message and skips the permission check, so
     * no StartEvent is sent; when online, defers to checkLocationPermission.
     */
    static boolean canRequestRide(Context context){

        boolean online = AppGlobals.getSession().isOnline();
        boolean canRequestRide = false;

        if (!online) {
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.action_get_message_list_error_offline),
                    Toast.LENGTH_LONG).show();
        }
        else if(checkLocationPermission(context)) {
            canRequestRide = true;
        }

        return canRequestRide;

    }
}
