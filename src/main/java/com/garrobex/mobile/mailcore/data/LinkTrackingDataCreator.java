package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link LinkTrackingData} from the Parcel its writeToParcel wrote.
 */
public class LinkTrackingDataCreator implements Parcelable.Creator<LinkTrackingData> {

    @Override
    public LinkTrackingData createFromParcel(Parcel in) {
        return new LinkTrackingData(in);
    }

    @Override
    public LinkTrackingData[] newArray(int size) {
        return new LinkTrackingData[size];
    }
}
