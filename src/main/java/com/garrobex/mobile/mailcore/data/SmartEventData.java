/*
 * Holds one event's type, title, action URL, label and timestamp, written to and read from a
 * Parcel in a fixed order. The setters are private, so values come only from the constructors.
 * Equality and hashing use type, title and action URL and ignore label and timestamp. In ordering,
 * every pair of events compares as equal.
 */
package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartEventData implements Parcelable, Comparable
{

    @Override
    public int compareTo(Object another)
    {
        // The cast throws ClassCastException for any other type before compareByOrder runs.
        return compareByOrder((SmartEventData) another);
    }

    private String eventType;
    private String title;
    private String actionUrl;
    private String label;
    private long timestamp;

    /**
     * All strings stay null and timestamp stays 0, so such an event equals only itself, because
     * stringsEqual rejects nulls.
     */
    public SmartEventData()
    {
    }

    public SmartEventData(String eventType, String title, String actionUrl, String label, long timestamp)
    {
        this.setEventType(eventType);
        this.setTitle(title);
        this.setActionUrl(actionUrl);
        this.setLabel(label);
        this.setTimestamp(timestamp);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Written in the order the Parcel constructor reads them.
        out.writeString(getEventType());
        out.writeString(getTitle());
        out.writeString(getActionUrl());
        // label has no getter, so the field is written directly.
        out.writeString(label);
        out.writeLong(getTimestamp());
    }

    SmartEventData(Parcel in)
    {
        setEventType(in.readString());
        setTitle(in.readString());
        setActionUrl(in.readString());
        setLabel(in.readString());
        setTimestamp(in.readLong());
    }

    public static final Parcelable.Creator<SmartEventData> CREATOR = new SmartEventDataCreator();


    /**
     * The argument is never read, so even null returns 0.
     */
    public int compareByOrder(SmartEventData obj)
    {
        // all events compare as equal, keeping the received order
        return 0;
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
            SmartEventData other = (SmartEventData) obj;
            // Events that differ only in label or timestamp are equal; a null in any compared
            // field makes them unequal unless they are the same object.
            if (!stringsEqual(this.getEventType(), other.getEventType()) || !stringsEqual(this.getTitle(), other.getTitle()) || !stringsEqual(this.getActionUrl(), other.getActionUrl()))
            {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Starts from eventType's hash rather than a seed, then folds in title and action URL with
        // 31, matching the fields equals compares; a null adds 0.
        int result = getEventType() == null ? 0 : getEventType().hashCode();
        result = 31 * result + (getTitle() == null ? 0 : getTitle().hashCode());
        result = 31 * result + (getActionUrl() == null ? 0 : getActionUrl().hashCode());
        return result;
    }

    public static boolean stringsEqual(String s1, String s2)
    {
        // True only when both are non-null and equal; two nulls give false.
        return ((s1 != null && s2 != null) ? s1.equals(s2) : false);
    }

    public String getActionUrl()
    {
        return actionUrl;
    }

    private void setActionUrl(String actionUrl)
    {
        this.actionUrl = actionUrl;
    }

    public String getEventType()
    {
        return eventType;
    }

    private void setEventType(String eventType)
    {
        this.eventType = eventType;
    }

    public String getTitle()
    {
        return title;
    }

    private void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * label and timestamp are set only through the constructors.
     */
    private void setLabel(String label)
    {
        this.label = label;
    }

    private void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

}
