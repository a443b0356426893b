package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link Attachment} from the Parcel its writeToParcel wrote.
 */
public class AttachmentCreator implements Parcelable.Creator<Attachment> {

    @Override
    public Attachment createFromParcel(Parcel in) {
        return new Attachment(in);
    }

    @Override
    public Attachment[] newArray(int size) {
        return new Attachment[size];
    }
}
