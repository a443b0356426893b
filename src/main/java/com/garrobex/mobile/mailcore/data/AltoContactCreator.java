package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link AltoContact} from the Parcel its writeToParcel wrote.
 */
public class AltoContactCreator implements Parcelable.Creator<AltoContact> {

    @Override
    public AltoContact createFromParcel(Parcel in) {
        return new AltoContact(in);
    }

    @Override
    public AltoContact[] newArray(int size) {
        return new AltoContact[size];
    }
}
