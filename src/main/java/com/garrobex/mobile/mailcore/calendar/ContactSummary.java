/*
 * Immutable-from-outside value object for a contact entry: the public constructor or a Parcel
 * fills five fields through private setters, and only getters are public, so nothing outside
 * changes an instance after creation. writeToParcel and the private Parcel constructor form a pair
 * that must keep the same field order, with CREATOR linking them for Android. Equality and hashing
 * use only key, title and subtitle, so two summaries that differ only in thumbnail or timestamp
 * compare equal.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable summary of a contact entry;
 */
public class ContactSummary implements Parcelable, Comparable {
	private String key;
	private String title;
	private String subtitle;
	private String thumbnailUri;
	private long timestamp;

	public ContactSummary() {
	}

	public ContactSummary(String key, String title, String subtitle, String thumbnailUri, long timestamp) {
		setKey(key);
		setTitle(title);
		setSubtitle(subtitle);
		setThumbnailUri(thumbnailUri);
		setTimestamp(timestamp);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Values are read back by position, so adding, removing or reordering a write here needs
		// the same change in the Parcel constructor, or every later field is read into the wrong
		// slot.
		dest.writeString(getKey());
		dest.writeString(getTitle());
		dest.writeString(getSubtitle());
		dest.writeString(thumbnailUri);
		dest.writeLong(getTimestamp());
	}

	public static final Creator<ContactSummary> CREATOR = new Creator<ContactSummary>() {
		@Override
		public ContactSummary createFromParcel(Parcel in) {
			return new ContactSummary(in);
		}

		@Override
		public ContactSummary[] newArray(int size) {
			return new ContactSummary[size];
		}
	};

	/**
	 * Reads key, title, subtitle, thumbnailUri and timestamp in the same order writeToParcel writes them.
	 */
	private ContactSummary(Parcel in) {
		setKey(in.readString());
		setTitle(in.readString());
		setSubtitle(in.readString());
		setThumbnailUri(in.readString());
		setTimestamp(in.readLong());
	}

	@Override
	public int compareTo(Object other) {
		// Casts without checking, so comparing against anything that is not a ContactSummary
		// throws ClassCastException.
		return compareEntries((ContactSummary) other);
	}

	public int compareEntries(ContactSummary other) {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContactSummary other = (ContactSummary) obj;

		if (!(safeEquals(getKey(), other.getKey()))) {
			return false;
		}

		if (!(safeEquals(getTitle(), other.getTitle()))) {
			return false;
		}

		if (!(safeEquals(getSubtitle(), other.getSubtitle()))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals checks, with null counted as 0; with all
		// three null the result is 17*31*31*31 = 506447.
		int result = 17;
		result = 31 * result + (getKey() == null ? 0 : getKey().hashCode());
		result = 31 * result + (getTitle() == null ? 0 : getTitle().hashCode());
		result = 31 * result + (getSubtitle() == null ? 0 : getSubtitle().hashCode());
		return result;
	}

	public static boolean safeEquals(String str1, String str2) {
		if (str1 != null && str2 != null) {
			return (str1.equals(str2));
		} else {
			return false;
		}
	}


	public String getSubtitle() {
		return subtitle;
	}

	private void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getKey() {
		return key;
	}

	private void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	private void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	private void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
