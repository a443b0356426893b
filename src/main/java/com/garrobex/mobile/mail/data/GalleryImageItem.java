/*
 * Holds a gallery image's path, title and PhotoInfo details, and passes the item through a Parcel.
 * Only path and title are written and read, in that order.
 */
package com.garrobex.mobile.mail.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.mobile.mail.cards.PhotoInfo;

public class GalleryImageItem implements Parcelable
{
	public static final Parcelable.Creator<GalleryImageItem> CREATOR = new GalleryImageItemCreator();
	public String path;
	public String title;
	/**
	 * Set only by the public constructor. An item rebuilt from a Parcel has null details.
	 */
	public PhotoInfo details;

	public GalleryImageItem(String path, String title, PhotoInfo details)
	{
		this.path = path;
		this.title = title;
		this.details = details;
	}

	protected GalleryImageItem(Parcel in)
	{
		this.path = in.readString();
		this.title = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.path);
		out.writeString(this.title);
	}

	static class GalleryImageItemCreator implements Parcelable.Creator<GalleryImageItem>
	{
		@Override
		public GalleryImageItem createFromParcel(Parcel in)
		{
			return new GalleryImageItem(in);
		}

		@Override
		public GalleryImageItem[] newArray(int size)
		{
			return new GalleryImageItem[size];
		}
	}
}
