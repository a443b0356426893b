/*
 * Holds one link's URL, its tracking-parameter string and its position. The setters are private,
 * so values come only from the constructors or from a Parcel. Instances sort by position in
 * ascending order, while equality and hashing combine all three fields. writeToParcel and the
 * Parcel constructor must keep the same field order, because a Parcel is read back strictly in
 * sequence.
 */
package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkTrackingData implements Parcelable, Comparable
{

    private String          url;
    private String          trackingParams;
    private int             position;

    @Override
    public int compareTo(Object another)
    {
        // The cast throws ClassCastException for any other type, and a null argument fails inside
        // compareByPosition.
        return compareByPosition((LinkTrackingData) another);
    }

    public LinkTrackingData()
    {
        // -1 sorts ahead of every non-negative position; url and trackingParams stay null.
        position = -1;
    }

    public LinkTrackingData(String url, int position, String trackingParams)
    {
        this.setUrl(url);
        this.setPosition(position);
        this.setTrackingParams(trackingParams);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order url, position, trackingParams must match the reads in the Parcel constructor.
        out.writeString(getUrl());
        out.writeInt(getPosition());
        out.writeString(getTrackingParams());
    }

    LinkTrackingData(Parcel in)
    {
        setUrl(in.readString());
        setPosition(in.readInt());
        setTrackingParams(in.readString());
    }

    public static final Parcelable.Creator<LinkTrackingData> CREATOR = new LinkTrackingDataCreator();

    public int compareByPosition(LinkTrackingData obj)
    {
        // Compares rather than subtracts; e.g. positions 2 and 5 give -1, so 2 sorts first.
        return (this.getPosition() == obj.getPosition()) ? 0
                : (this.getPosition() > obj.getPosition() ? 1 : -1);
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = true;

        if (this == obj)
        {
            result = true;
        }
        else if (obj == null)
        {
            result = false;
        }
        else if (getClass() != obj.getClass())
        {
            result = false;
        }
        else
        {
            LinkTrackingData other = (LinkTrackingData) obj;
            // Any differing field gives false, and through stringsEqual a null string on either
            // side counts as differing.
            if (!stringsEqual(this.getUrl(), other.getUrl())
                    || this.getPosition() != other.getPosition()
                    || !stringsEqual(this.getTrackingParams(), other.getTrackingParams()))
            {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // Uses the same three fields as equals, so equal instances hash alike; a null string adds
        // 0.
        result = 31 * result + (getUrl() == null ? 0 : getUrl().hashCode());
        result = 31 * result + getPosition();
        result = 31 * result + (getTrackingParams() == null ? 0 : getTrackingParams().hashCode());
        return result;
    }

    public static boolean stringsEqual(String s1, String s2)
    {
        // True only when both are non-null and equal; two nulls give false.
        return ((s1 != null && s2 != null) ? s1.equals(s2) : false);
    }

    public String getTrackingParams()
    {
        return trackingParams;
    }

    private void setTrackingParams(String trackingParams)
    {
        this.trackingParams = trackingParams;
    }

    public String getUrl()
    {
        return url;
    }

    private void setUrl(String url)
    {
        this.url = url;
    }

    public int getPosition()
    {
        return position;
    }

    private void setPosition(int position)
    {
        this.position = position;
    }
}
