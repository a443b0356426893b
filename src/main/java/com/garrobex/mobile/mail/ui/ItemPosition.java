/*
 * Holds a section type and section id pair that can travel through a Parcel. It can be built from
 * raw ints, copied from another instance, or derived from a StackFilter, where view type 6 takes
 * its id from the color of the custom stack named by the filter's folder. Every constructor except
 * the null-filter case stores both values through initSection.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.CustomStackData;
import com.garrobex.mobile.mail.cards.StackFilter;

public class ItemPosition implements Parcelable
{

    public ItemPosition(int sectionType, int sectionId)
    {
        initSection(sectionType, sectionId);
    }

    /**
     * The section id defaults to -1 when only a type is given.
     */
    public ItemPosition(int sectionType)
    {
        initSection(sectionType, -1);
    }

    /**
     * With a null filter nothing is assigned, so both fields keep Java's int default of 0 rather
     * than -1.
     */
    public ItemPosition(StackFilter filter) {
        if (filter != null) {
            int sectionType = filter.getViewType();
            int sectionId = -1;
            // for view type 6 the section id is the color of the matching custom stack
            if (sectionType ==  6) {
                CustomStackData csd = AppGlobals.getSession().getCustomStack(filter.getFolderName());
                // If the session has no custom stack for the folder name, the id stays -1.
                if (csd != null)
                    sectionId = csd.getColor();

            }
            setSection(sectionType, sectionId);
        }

    }

    public ItemPosition(ItemPosition other)
    {
        setSection(other.getSectionType(), other.getSectionId());
    }

    public void setSection(int sectionType, int sectionId)
    {
        initSection( sectionType, sectionId );
    }

    public int getSectionType()
    {
        return sectionType;
    }

    public int getSectionId()
    {
        return sectionId;
    }

    private void initSection( int sectionType, int sectionId )
    {
        this.sectionType = sectionType;
        this.sectionId = sectionId;
    }

    public static final Creator<ItemPosition> CREATOR = new Creator<ItemPosition>() {
        public ItemPosition createFromParcel(Parcel in) {
            return new ItemPosition(in);
        }


        public ItemPosition[] newArray(int size) {
            return new ItemPosition[size];
        }
    };

    /**
     * Reads the type and then the id, the same order writeToParcel writes them; changing one order
     * without the other swaps the two values.
     */
    protected ItemPosition(Parcel in) {
        sectionType = in.readInt();
        sectionId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sectionType);
        dest.writeInt(sectionId);
    }

    /**
     * Package-private, so code in this package can change these fields without going through
     * setSection.
     */
    int sectionType, sectionId;
}
