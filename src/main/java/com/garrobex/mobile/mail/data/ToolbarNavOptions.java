/*
 * Three flags tell a toolbar whether to show back, drawer and search controls. Each flag crosses a
 * Parcel as the int 1 or 0. writeToParcel writes drawer, back, search, an order different from the
 * constructor's arguments, and the Parcel constructor must read them in that same order.
 */
package com.garrobex.mobile.mail.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ToolbarNavOptions implements Parcelable
{
	private boolean showBack;
	private boolean showDrawer;
	private boolean showSearch;

	public static final Parcelable.Creator<ToolbarNavOptions> CREATOR = new ToolbarNavOptionsCreator();

	public ToolbarNavOptions(boolean showBack, boolean showDrawer, boolean showSearch)
	{
		this.showDrawer = showDrawer;
		this.showBack = showBack;
		this.showSearch = showSearch;
	}

	public boolean isShowBack()
	{
		return showBack;
	}

	public boolean isShowDrawer()
	{
		return showDrawer;
	}

	public boolean isShowSearch()
	{
		return showSearch;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(showDrawer ? 1 : 0);
		out.writeInt(showBack ? 1 : 0);
		out.writeInt(showSearch ? 1 : 0);
	}

	ToolbarNavOptions(Parcel in)
	{
		// Any value other than 1 reads as false.
		showDrawer = (in.readInt() == 1);
		showBack = (in.readInt() == 1);
		showSearch = (in.readInt() == 1);
	}

	static class ToolbarNavOptionsCreator implements Parcelable.Creator<ToolbarNavOptions>
	{
		@Override
		public ToolbarNavOptions createFromParcel(Parcel in)
		{
			return new ToolbarNavOptions(in);
		}

		@Override
		public ToolbarNavOptions[] newArray(int size)
		{
			return new ToolbarNavOptions[size];
		}
	}
}
