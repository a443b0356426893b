/*
 * A navigation drawer entry with a label, kind, variant and selected state. Colors come from the
 * custom color when it is non-zero and otherwise from StackColors by kind and variant; the icon is
 * a back arrow while the entry is selected. The parcel carries variant, kind, label and selected.
 */
package com.garrobex.mobile.mail.cards;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.Utils;

public class DrawerItem  implements Parcelable {

    private String label;
    private int kind;
    private int variant;

    //state
    private boolean selected;

    /**
     * A selected entry shows the back arrow whatever its kind.
     */
    public int getIconRes() {
        return selected ? R.drawable.arrow_back_white : StackColors.getSmallIconRes(kind);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Zero means no custom color, so a custom value of exactly 0 cannot be told apart from none.
     */
    private int customColor;

    public DrawerItem(int variant, String label, int kind, int color) {
        this.variant = variant;
        this.label = label;
        this.kind = kind;
        selected = false;
        this.customColor = color;
    }

    /**
     * Leaves customColor at 0, so the StackColors colors are used.
     */
    public DrawerItem(int variant, String label, int kind) {
        this.variant = variant;
        this.label = label;
        this.kind = kind;
        selected = false;
    }



    public DrawerItem(int variant, String label, int kind, boolean state) {
        this.variant = variant;
        this.label = label;
        this.kind = kind;
        selected = state;
    }

    public int getColor()
    {
        return hasCustomColor() ? customColor : StackColors.getToolbarColorForAccount(kind, variant);
    }

    public int getTint() {
        // The tint of a custom color is a darker form of that color; without one it is the status
        // bar color from StackColors.
        return hasCustomColor() ? Utils.darkenColor(customColor) : StackColors.getStatusBarColorForAccount(kind, variant);
    }

    public boolean hasCustomColor()
    {
        return customColor != 0;
    }

    public int getKind() {
        return kind;
    }

    public int getVariant() {
        return variant;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in writeToParcel's order; selected travels as byte 1 or 0.
     */
    protected DrawerItem(Parcel in) {
        variant = in.readInt();
        kind = in.readInt();
        label = in.readString();
        selected = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(variant);
        dest.writeInt(kind);
        dest.writeString(label);
        dest.writeByte(selected ? (byte)1 : (byte)0);
    }

    public static final Creator<DrawerItem> CREATOR = new Creator<DrawerItem>() {
        @Override
        public DrawerItem createFromParcel(Parcel in) {
            return new DrawerItem(in);
        }

        @Override
        public DrawerItem[] newArray(int size) {
            return new DrawerItem[size];
        }
    };

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns customColor only for kind 6 and -1 for every other kind.
     */
    public int getUserColor() {
        return kind == 6 ? customColor : -1;
    }
}
