/*
 * Only menuId, type, label and showBack cross a Parcel. customColor is not written, so a copy
 * rebuilt from a Parcel reports hasCustomColor as false and takes its color and tint from
 * StackColors by type. The showBack flag replaces the type's icon with a back arrow.
 */
package com.garrobex.mobile.mail.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.Utils;

/**
 * Menu id, label and type for a toolbar entry. Type picks the icon, color and tint through
 * StackColors unless a custom color is set.
 */
public class CustomToolbarData implements Parcelable
{
	private int menuId;
	private String label;
	private int type;
	/**
	 * 0 means no custom color. Only the four-argument constructor sets it.
	 */
	private int customColor;
	private boolean showBack;

	public static final Parcelable.Creator<CustomToolbarData> CREATOR = new CustomToolbarDataCreator();

	public CustomToolbarData(int menuId, String label, int type)
	{
		this.menuId = menuId;
		this.label = label;
		this.type = type;
		showBack = false;
	}

	public CustomToolbarData(int menuId, String label, int type, int color)
	{
		this.menuId = menuId;
		this.label = label;
		this.type = type;
		showBack = false;
		this.customColor = color;
	}

	public CustomToolbarData(int menuId, String label, int type, boolean showBack)
	{
		this.menuId = menuId;
		this.label = label;
		this.type = type;
		this.showBack = showBack;
	}

	/**
	 * Reads menuId, type, label and showBack in the order writeToParcel writes them. showBack is
	 * stored as a byte, 1 for true.
	 */
	protected CustomToolbarData(Parcel in)
	{
		this.menuId = in.readInt();
		this.type = in.readInt();
		this.label = in.readString();
		this.showBack = (in.readByte() == 1);
	}

	/**
	 * The back arrow takes precedence over the type's icon.
	 */
	public int getIconResource()
	{
		if (showBack)
			return R.drawable.arrow_back_white;
		else
			return StackColors.getSmallIconRes(type);
	}

	public String getLabel()
	{
		return label;
	}

	public int getColor()
	{
		return hasCustomColor() ? customColor : StackColors.getToolbarColor(type);
	}

	/**
	 * With a custom color, the tint is that color darkened through Utils.darkenColor. Otherwise it
	 * is the type's status-bar color.
	 */
	public int getTint()
	{
		return hasCustomColor() ? Utils.darkenColor(customColor) : StackColors.getStatusBarColor(type);
	}

	public boolean hasCustomColor()
	{
		return customColor != 0;
	}

	public int getType()
	{
		return type;
	}

	public int getMenuId()
	{
		return menuId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(menuId);
		out.writeInt(type);
		out.writeString(label);
		out.writeByte((byte) (showBack ? 1 : 0));
	}

	public boolean isShowBack()
	{
		return showBack;
	}

	/**
	 * For type 6 this returns customColor, which is 0 when unset. Any other type gives -1.
	 */
	public int getCustomColorForType()
	{
		return (type == 6) ? customColor : -1;
	}

	static class CustomToolbarDataCreator implements Parcelable.Creator<CustomToolbarData>
	{
		@Override
		public CustomToolbarData createFromParcel(Parcel in)
		{
			return new CustomToolbarData(in);
		}

		@Override
		public CustomToolbarData[] newArray(int size)
		{
			return new CustomToolbarData[size];
		}
	}
}
