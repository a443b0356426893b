/*
 * Holds a view's type and id, built from explicit values, from a filter, from a copy of another
 * instance, or from a parcel. The other constructors set both fields through assign, directly or
 * by way of update. The parcel constructor reads the two ints in the order writeToParcel writes
 * them, type then id.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.data.CustomStackData;
import com.garrobex.mobile.mail.data.Filter;

public class ViewInfo implements Parcelable
{
	int type, id;

	public ViewInfo (int type, int id)
	{
		assign(type, id);
	}

	public ViewInfo (int type)
	{
		assign(type, -1);
	}
	
	public ViewInfo (Filter filter)
	{
		// A null filter leaves both fields at zero, not -1, because update is never reached.
		if (filter != null)
		{
			// The id stays -1 unless the type is 6 and the session returns a stack for the
			// filter's id.
			int id = -1;
			int fType = filter.getType();

			// custom stack filters take the id of their stack
			if (fType == 6)
			{
				CustomStackData csd = AppGlobals.getSession().getCustomStack(filter.getId());

				if (csd != null)
					id = csd.getId();
			}
			
			update(fType, id);
		}
	}

	public ViewInfo(ViewInfo rhs)
	{
		update(rhs.getType(), rhs.getId());
	}
	
	public void update(int type, int id)
	{
		assign(type, id);
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getId()
	{
		return id;
	}
	
	private void assign(int type, int id)
	{
		this.type = type;
		this.id = id;
	}
	
	// +++ PARCELABLE OVERRIDES
	
	protected ViewInfo(Parcel in) 
	{
    	type = in.readInt();
    	id = in.readInt();
    }
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(type);
		dest.writeInt(id);
	}

	public static final Parcelable.Creator<ViewInfo> CREATOR = new Parcelable.Creator<ViewInfo>()
	{
	    public ViewInfo createFromParcel(Parcel in) 
	    {
	        return new ViewInfo(in);
	    }

	    public ViewInfo[] newArray(int size) 
	    {
	        return new ViewInfo[size];
	    }
	};
}
