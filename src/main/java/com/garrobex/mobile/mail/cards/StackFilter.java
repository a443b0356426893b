/*
 * A named stack entry in a filter list. It passes the title and stack id to NamedCount and adds
 * sort order, a second count, a query, a view type, colors, an enabled flag, a folder name and an
 * icon bitmap. Every constructor chains to the six-argument one. The parcel carries name, query,
 * count, sort order, second count, view type, colors and the enabled flag in a fixed order, and
 * getDisplayNameResId maps the view type to a string resource.
 */
package com.garrobex.mobile.mail.cards;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.NamedCount;

public class StackFilter extends NamedCount implements Parcelable {
    private int sortOrder;
    private int count2;
    /**
     * Defaults: a translucent black background and a white badge, kept unless the eight-argument
     * constructor overrides them.
     */
    private int color = 0x42000000;
    private int badgeColor = 0xFFFFFFFF;

    private int viewType;

    private String query;

    boolean enabled = true;
    private String folderName;
    private Bitmap icon;

    public StackFilter(int stackId, String categoryTitle, int sortOrder, int count2, String query, int viewType) {
        super(categoryTitle, stackId);
        this.sortOrder = sortOrder;
        this.count2 = count2;
        this.query = query;
        this.viewType = viewType;
    }

    public StackFilter(int stackId, String categoryTitle, int sortOrder, int viewType) {
        this(stackId, categoryTitle, sortOrder, 0, null, viewType);
    }

    /**
     * A null icon leaves the field null and a badgeColor of 0 keeps the white default, but color
     * is always replaced, even by 0.
     */
    public StackFilter(int stackId, String categoryTitle, int sortOrder, int viewType, String folderName, Bitmap icon, int badgeColor, int color) {
        this(stackId, categoryTitle, sortOrder, 0, null, viewType);
        this.folderName = folderName;

        if(icon != null)
            this.icon = icon;

        if(badgeColor != 0)
            this.badgeColor = badgeColor;

        this.color = color;
    }

    public StackFilter(int stackId, String categoryTitle, int sortOrder, String query, int viewType) {
        this(stackId, categoryTitle, sortOrder, 0, query, viewType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sets name and count through NamedCount's setters and reads the other fields in the order
     * writeToParcel writes them.
     */
    private StackFilter(Parcel in) {
        setName(in.readString());
        query = in.readString();
        setCount(in.readInt());
        sortOrder = in.readInt();
        count2 = in.readInt();
        viewType = in.readInt();
        color = in.readInt();
        badgeColor = in.readInt();
        enabled = in.readInt() == 1;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getQuery() {
        return query;
    }

    public int getColor() {
        return color;
    }

    public int getBadgeColor() { return badgeColor; }

    public int getViewType() {
        return viewType;
    }

    public String getFolderName() {
        return folderName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(query);
        dest.writeInt(getCount());
        dest.writeInt(sortOrder);
        dest.writeInt(count2);
        dest.writeInt(viewType);
        dest.writeInt(color);
        dest.writeInt(badgeColor);
        // Enabled travels as 1 or 0 and is read back as a comparison with 1.
        dest.writeInt(enabled ? 1 : 0);
    }

    public static final Parcelable.Creator<StackFilter> CREATOR = new Parcelable.Creator<StackFilter>() {
        public StackFilter createFromParcel(Parcel fc) {
            return new StackFilter(fc);
        }

        public StackFilter[] newArray(int size) {
            return new StackFilter[size];
        }
    };

    /**
     * View type 11 gives the social stack string and 13 gives snoozed. An unlisted type such as 12
     * is logged as an exception and returns the empty string resource instead of throwing.
     */
    public int getDisplayNameResId()
    {
        int nameResId;
        switch (viewType)
        {
            case 3:
                nameResId = R.string.unread;
                break;
            case 4:
                nameResId = R.string.flagged;
                break;
            case 1:
                nameResId = R.string.photo_stack;
                break;
            case 11:
                nameResId = R.string.social_stack;
                break;
            case 5:
                nameResId = R.string.promotions_stack;
                break;
            case 2:
                nameResId = R.string.file_stack;
                break;
            case 8:
                nameResId = R.string.travel_stack;
                break;
            case 9:
                nameResId = R.string.finance_stack;
                break;
            case 10:
                nameResId = R.string.conversation_stack;
                break;
            case 6:
                nameResId = R.string.user_stack;
                break;

            case 13:
                nameResId = R.string.snoozed;
                break;

            default:
                Utils.logException(new Exception("Filter.getDisplayNameResId() cannot handle view type with ID: " + viewType));
                nameResId = R.string.empty_string;
        }

        return nameResId;
    }
}
