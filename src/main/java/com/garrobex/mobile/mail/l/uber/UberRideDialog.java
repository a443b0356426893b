package com.garrobex.mobile.mail.l.uber;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.garrobex.mobile.altomail.R;

/**
 * Asks to request an Uber from the "location" argument (set by RideActions) and hands the pickup
 * point to Uber's universal link, which opens the Uber app or, without it, the Uber web page.
 */
public class UberRideDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Location origin = getArguments() != null ? (Location) getArguments().getParcelable("location") : null;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.card_action_request_uber)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "https://m.uber.com/ul/?action=setPickup";
                        if (origin != null) {
                            url += "&pickup[latitude]=" + origin.getLatitude() + "&pickup[longitude]=" + origin.getLongitude();
                        }
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
