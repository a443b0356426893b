/*
 * Holds one email alias with an address, a display name and an enabled flag, and parcels them as
 * three strings.
 */
package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Alias implements Parcelable
{
    private String email;

    private String name;

    private boolean enabled;

    public Alias()
    {

    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String s)
    {
        this.email = s;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String s)
    {
        this.name = s;
    }

    public void setEnabled(boolean b)
    {
        this.enabled = b;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i)
    {
        out.writeString(email);
        out.writeString(name);
        // The flag travels as the string "true" or "false"; the Parcel constructor reads the
        // fields back in this same order.
        out.writeString(enabled ? "true" : "false");
    }

    public static final Parcelable.Creator<Alias> CREATOR = new AliasCreator();

    Alias(Parcel in)
    {
        email = in.readString();
        name = in.readString();
        String es = in.readString();

        // A null or empty string, or anything but "true" ignoring case, reads back as disabled.
        enabled = !TextUtils.isEmpty(es) && es.equalsIgnoreCase("true");
    }
}
