/*
 * Holds a name/value pair with a primary flag and lets it cross process boundaries as a Parcelable
 * or be Java-serialized. writeToParcel and the private Parcel constructor must stay in step: three
 * strings in the order name, value, primary, with primary carried as the text "true" or "false".
 */
package com.garrobex.mobile.mailcore.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Attribute implements Parcelable, java.io.Serializable {
    private String name = "";

    private String value = "";

    private boolean primary;

    public Attribute() {}

    /**
     * Reached only through CREATOR; a null, empty or unrecognised third string yields primary
     * false, while "TRUE" or "true" both yield true.
     */
    private Attribute(Parcel in) {
        name = in.readString();
        value = in.readString();
        final String primaryString = in.readString();
        primary = (!TextUtils.isEmpty(primaryString) && primaryString.equalsIgnoreCase("true"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(primary ? "true" : "false");
    }

    public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {
        public Attribute createFromParcel(final Parcel in) {
            return new Attribute(in);
        }

        public Attribute[] newArray(final int size) {
            return new Attribute[size];
        }
    };
}
