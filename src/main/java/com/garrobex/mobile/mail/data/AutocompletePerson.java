/*
 * Extends Person with an optional photo Uri and carries it through a Parcel. writeToParcel writes
 * the Person fields through super and then the Uri as a string, and the Parcel constructor reads
 * them back in that same order, so the two must change together.
 */
package com.garrobex.mobile.mail.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.data.Person;

public class AutocompletePerson extends Person
{
	Uri photoUri;

	public static final Parcelable.Creator<AutocompletePerson> CREATOR = new AutocompletePersonCreator();

	public AutocompletePerson(String name, String email, Uri photoUri)
	{
		super(name, email);
		this.photoUri = photoUri;
	}

	AutocompletePerson(Parcel in)
	{
		super(in);
		String photoUriStr = in.readString();
		if (!TextUtils.isEmpty(photoUriStr))
		{
			photoUri = Uri.parse(photoUriStr);
		}
		else
		{
			photoUri = null;
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		// A null Uri is written as an empty string, because the Parcel constructor maps an empty
		// string back to null.
		out.writeString((photoUri != null) ? photoUri.toString() : "");
	}

	static class AutocompletePersonCreator implements Parcelable.Creator<AutocompletePerson>
	{
		@Override
		public AutocompletePerson createFromParcel(Parcel in)
		{
			return new AutocompletePerson(in);
		}

		@Override
		public AutocompletePerson[] newArray(int size)
		{
			return new AutocompletePerson[size];
		}
	}
}
