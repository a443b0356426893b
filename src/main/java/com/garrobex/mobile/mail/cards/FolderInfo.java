/*
 * An immutable record of a picked folder that travels between activities as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the same five fields in the same
 * order: count, the three names, then flags. CREATOR rebuilds instances through that constructor.
 */
package com.garrobex.mobile.mail.cards;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The folder picked on the move-to-folder screen, handed back to the caller as the "folder_info"
 * result extra: its message count, display name, upper-case and internal names, and flags.
 */
public class FolderInfo implements Parcelable {

    private final int count;
    private final String displayName;
    private final String upperName;
    private final String internalName;
    private final int flags;

    public FolderInfo(int count, String displayName, String upperName, String internalName, int flags) {
        this.count = count;
        this.displayName = displayName;
        this.upperName = upperName;
        this.internalName = internalName;
        this.flags = flags;
    }

    private FolderInfo(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow the write order; reordering
        // either side would shift values into the wrong fields.
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    public String getInternalName() {
        return internalName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        dest.writeInt(count);
        dest.writeString(displayName);
        dest.writeString(upperName);
        dest.writeString(internalName);
        dest.writeInt(flags);
    }

    public static final Parcelable.Creator<FolderInfo> CREATOR = new Parcelable.Creator<FolderInfo>() {
        public FolderInfo createFromParcel(Parcel in) {
            return new FolderInfo(in);
        }

        public FolderInfo[] newArray(int size) {
            return new FolderInfo[size];
        }
    };
}
