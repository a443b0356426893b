package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link MailMessage} from the Parcel its writeToParcel wrote.
 */
public class MailMessageCreator implements Parcelable.Creator<MailMessage> {

    @Override
    public MailMessage createFromParcel(Parcel in) {
        return new MailMessage(in);
    }

    @Override
    public MailMessage[] newArray(int size) {
        return new MailMessage[size];
    }
}
