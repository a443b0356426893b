package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link AssetRecord} from the Parcel its writeToParcel wrote.
 */
public class AssetRecordCreator implements Parcelable.Creator<AssetRecord> {

    @Override
    public AssetRecord createFromParcel(Parcel in) {
        return new AssetRecord(in);
    }

    @Override
    public AssetRecord[] newArray(int size) {
        return new AssetRecord[size];
    }
}
