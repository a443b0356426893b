/*
 * Extends EmailAddress with a Uri and makes it Parcelable. writeToParcel writes the parent's
 * fields and then the Uri as a string, and the private Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.garrobex.mobile.mail.cards;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.calendar.EmailAddress;

/*
 * Parcelable EmailAddress that also carries a Uri.
 */
public class ParcelableAttachment extends EmailAddress {

	Uri uri;
	
	public ParcelableAttachment(String name, String email, Uri uri) {
		super(name, email);
		this.uri = uri;
	}

	private ParcelableAttachment(Parcel in) {
		super(in);
		
		String path = in.readString();

		if (!TextUtils.isEmpty(path)) {
			uri = Uri.parse(path);
		} else {
			uri = null;
		}
	}

	public static final Parcelable.Creator<ParcelableAttachment> CREATOR = new Parcelable.Creator<ParcelableAttachment>() {
		@Override
		public ParcelableAttachment createFromParcel(Parcel in) {
			return new ParcelableAttachment(in);
		}

		@Override
		public ParcelableAttachment[] newArray(int size) {
			return new ParcelableAttachment[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		super.writeToParcel(out, flags);
		// A null Uri is written as an empty string, which the reading constructor turns back into
		// null.
		out.writeString(uri != null ? uri.toString() : ""); 
	}
}
