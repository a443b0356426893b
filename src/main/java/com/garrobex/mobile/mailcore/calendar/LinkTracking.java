/*
 * Holds one tracked link as a Parcelable record: node, number and tracking url, fixed after
 * construction because the setters are private. Links sort by number and are equal when all three
 * fields match. They are rebuilt from a Parcel through CREATOR, which reads the fields in the
 * order writeToParcel writes them.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class LinkTracking implements Parcelable, Comparable {

    private String node;
    // Stays -1 only for the no-argument constructor.
    private int    number = -1;
    private String trackUrl;

    @Override
    public int compareTo(Object another) {
        // Casting means comparing with any other type throws ClassCastException.
        return compareByNumber((LinkTracking) another);
    }

    public LinkTracking() {
    }

    public LinkTracking(String node, int number, String trackUrl) {
        setNode(node);
        setNumber(number);
        setTrackUrl(trackUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order node, number, url must match the reads in the Parcel constructor;
        // changing one requires changing the other.
        dest.writeString(getNode());
        dest.writeInt(getNumber());
        dest.writeString(getTrackUrl());
    }

    public static final Parcelable.Creator<LinkTracking> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        public LinkTracking fromParcel(Parcel in) {
            return new LinkTracking(in);
        }

        public LinkTracking[] newArrayOf(int i) {
            return new LinkTracking[i];
        }
    };

    private LinkTracking(Parcel in) {
        setNode(in.readString());
        setNumber(in.readInt());
        setTrackUrl(in.readString());
    }

    public int compareByNumber(LinkTracking another) {
        // Uses comparisons rather than subtraction, so extreme values such as Integer.MIN_VALUE
        // against 1 still give -1. Links with the same number compare as 0 even when node or url
        // differ.
        return getNumber() == another.getNumber() ? 0 : (getNumber() > another.getNumber() ? 1 : -1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        LinkTracking other = (LinkTracking) obj;
        return (equalsNullSafe(this.getNode(), other.getNode()) && (this.getNumber() == other.getNumber()) && equalsNullSafe(this.getTrackUrl(), other.getTrackUrl()));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, and a null string hashes as 0, so equal links
        // always have equal hashes.
        int result = getNode() != null ? getNode().hashCode() : 0;
        result = 31 * result + getNumber();
        result = 31 * result + (getTrackUrl() != null ? getTrackUrl().hashCode() : 0);
        return result;
    }

    // Returns false when only one string is null, and true when both are. So two links with a null
    // node or url can still be equal.
    public static boolean equalsNullSafe(String str1, String str2) {
        if (str1 != null && str2 != null) {
            return str1.equals(str2);
        }
        return str1 == str2;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    private void setTrackUrl(String trackUrl) {
        this.trackUrl = trackUrl;
    }

    public String getNode() {
        return node;
    }

    private void setNode(String node) {
        this.node = node;
    }

    public int getNumber() {
        return number;
    }

    private void setNumber(int number) {
        this.number = number;
    }

}
