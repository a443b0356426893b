/*
 * Builds a confirm dialog whose OK button opens a ride request through the ride app's own URL
 * scheme. When a location argument was given, its latitude and longitude are added as the pickup
 * point. If no installed app handles that scheme, the failed start is caught and the app's store
 * page opens instead. Cancel only closes the dialog.
 */
package com.garrobex.mobile.mail.l.lyft;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.garrobex.mobile.altomail.R;

/**
 * Asks to request a Lyft from the "location" argument (set by RideActions) and opens the Lyft app
 * at that pickup point; without the app it opens the app's store page.
 */
public class LyftRideDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or a missing "location" give a null origin, and the link then carries
        // no pickup point.
        final Location origin = getArguments() != null ? (Location) getArguments().getParcelable("location") : null;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.card_action_request_lyft)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "lyft://ridetype?id=lyft";
                        if (origin != null) {
                            // For example, a location at 37.5, -122.3 appends
                            // "&pickup[latitude]=37.5&pickup[longitude]=-122.3" to the base link.
                            url += "&pickup[latitude]=" + origin.getLatitude() + "&pickup[longitude]=" + origin.getLongitude();
                        }
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.lyft.android")));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
