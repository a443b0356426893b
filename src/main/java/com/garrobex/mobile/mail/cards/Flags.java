/*
 * A Parcelable holder for three card states (enabled, visible, locked) that Android can pass
 * between components; writeToParcel and the private Parcel constructor must agree on field order.
 */
package com.garrobex.mobile.mail.cards;

import android.os.Parcel;
import android.os.Parcelable;

public class Flags implements Parcelable {

	public static final Parcelable.Creator<Flags> CREATOR
    		= new Parcelable.Creator() {
		public Flags createFromParcel(Parcel in) {
			return readFromParcel(in);
		}
		
		public Flags[] newArray(int size) {
			return newArrayOf(size);
		}
			
		public Flags readFromParcel(Parcel in) {
			return new Flags(in);
		}
		
		public Flags[] newArrayOf(int size) {
			return new Flags[size];
		}
	};	

	private boolean isLocked;
	private boolean isVisible;
	private boolean isEnabled;
	
	/**
	 * The parameter order is enabled, visible, locked, which differs from the parcel order, so
	 * callers must keep the arguments in this sequence.
	 */
	public Flags(boolean isEnabled, boolean isVisible, boolean isLocked)
	{
		this.isVisible = isVisible;
		this.isEnabled = isEnabled;
		this.isLocked = isLocked;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	
	public boolean isLocked() {
		return isLocked;
	}
	
	@Override
    public int describeContents() {
        return 0;
    }
    
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written as 1 or 0 in the order visible, enabled, locked, and the Parcel
		// constructor reads them back in that same order.
		out.writeInt(this.isVisible ? 1 : 0);
		out.writeInt(this.isEnabled ? 1 : 0);
		out.writeInt(this.isLocked ? 1 : 0);
	}
	
	private Flags(Parcel in) {
		// Any stored value other than 1 reads back as false.
		this.isVisible = in.readInt() == 1;
		this.isEnabled = in.readInt() == 1;
		this.isLocked = in.readInt() == 1;
	}
}
