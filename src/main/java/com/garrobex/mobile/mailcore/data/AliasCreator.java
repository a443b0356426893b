package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link Alias} from the Parcel its writeToParcel wrote.
 */
public class AliasCreator implements Parcelable.Creator<Alias> {

    @Override
    public Alias createFromParcel(Parcel in) {
        return new Alias(in);
    }

    @Override
    public Alias[] newArray(int size) {
        return new Alias[size];
    }
}
