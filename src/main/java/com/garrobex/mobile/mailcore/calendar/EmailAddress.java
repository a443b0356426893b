/*
 * Holds one email contact as an address plus a display name, with alias and type carried only
 * through parceling. getName derives a name from the address when none is set and stores the
 * result back into the name field, so later calls to getName, getDisplayName and the comparison
 * all see the derived value. Ordering is by that name, ignoring case, while equals and hashCode
 * look only at the exact address string.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Email addressable contact model;
 */
public class EmailAddress implements Parcelable, Comparable {
    String address;
    String name;
	String alias;
	int type = 0;

    public EmailAddress() {
        address = "";
        name = "";
    }
    
    public EmailAddress(String name, String address) {
        this.name = name;
        this.address = address;
    }

	public String getAddress() {
		return address;
	}

	public String getName() {
		// The placeholder name "unname" counts as no name; fall back to the local part of the address.
		if (TextUtils.isEmpty(name) || name.equalsIgnoreCase("unname")) {
			if (!TextUtils.isEmpty(address)) {
				if (address.indexOf("@") >= 0) {
					// Keeps the part before the first '@', so an address whose local part is jo
					// yields jo; an address without '@' leaves the name empty, so the result is
					// never null.
					name = address.substring(0, address.indexOf("@"));
				} else {
					name = "";
				}
			} else {
				name = "";
			}
		}
		// Runs even for a name that was set: a name that itself looks like an address is cut at
		// its first '@', while a leading '@' at index 0 is left alone.
		if (name.indexOf("@") > 0) {
			name = name.substring(0, name.indexOf("@"));
		}
		return name;
	}

	public String getDisplayName() {
		// Does not rewrite the field, but once getName has replaced an empty name, the derived
		// local part is shown here instead of the full address.
		return TextUtils.isEmpty(name) || name.equalsIgnoreCase("unname") ? address : name;
	}

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeInt(type);
    }

    public static final Creator<EmailAddress> CREATOR = new Creator<EmailAddress>() {
        @Override
        public EmailAddress createFromParcel(Parcel in) {
            return new EmailAddress(in);
        }

        @Override
        public EmailAddress[] newArray(int size) {
            return new EmailAddress[size];
        }
    };

    protected EmailAddress(Parcel in) {
        address = in.readString();
        name = in.readString();
        alias = in.readString();
        type = in.readInt();
    }

	@Override
	public int compareTo(Object other) {
		return compareByDisplayName((EmailAddress) other);
	}

    public int compareByDisplayName(EmailAddress other) {
        String nameThis = this.getName();
        if (TextUtils.isEmpty(nameThis)) {
            nameThis = this.getAddress();
        }
        String nameOther = other.getName();
        if (TextUtils.isEmpty(nameOther)) {
            nameOther = other.getAddress();
        }
        // Upper-casing with Locale.US gives an order that ignores case and does not shift with the
        // device locale.
        return nameThis.toUpperCase(Locale.US).compareTo(nameOther.toUpperCase(Locale.US));
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((address == null) ? 0 : address.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EmailAddress other = (EmailAddress) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		return true;
	}
}
