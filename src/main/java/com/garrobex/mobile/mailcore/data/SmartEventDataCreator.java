package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link SmartEventData} from the Parcel its writeToParcel wrote.
 */
public class SmartEventDataCreator implements Parcelable.Creator<SmartEventData> {

    @Override
    public SmartEventData createFromParcel(Parcel in) {
        return new SmartEventData(in);
    }

    @Override
    public SmartEventData[] newArray(int size) {
        return new SmartEventData[size];
    }
}
