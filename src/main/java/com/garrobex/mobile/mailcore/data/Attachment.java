/*
 * Holds one message attachment's metadata (name, MIME parts, part id, download URL, local storage
 * path, size and flags) and carries it between Android components as a Parcelable. The MIME type
 * has no setter: the full and Parcel constructors, copyFrom and setSubType rebuild it from
 * baseType and subType. writeToParcel and the Parcel constructor must keep the same field order.
 * buildDownloadUrl turns an instance's part id and name into a download link using the
 * application's part URL.
 */
package com.garrobex.mobile.mailcore.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.config.AppConfig;

/**
 * Class represents attachment
 * 
 */
public class Attachment implements Parcelable
{

    
    String  name;
    String  contentId;
    String  messageCid;
    /**
     * Derived field, never written to a Parcel; it is rebuilt from baseType and subType, so it can
     * lag behind a later setBaseType call.
     */
    String  mimeType;
    String  baseType;
    String  subType;
    String  partId;
    String  storagePath;
    String  url;
    String  tag;
    boolean inline;
    boolean forwarded;
    boolean hasViews;

    int     size;
    int     position;
    /**
     * Download state: 0 means not loaded and any positive value means loaded; setLoaded only ever
     * writes 0 or 1.
     */
    int     state;
    /**
     * An int carried through opaquely; the full constructor fills it from its messageKey argument,
     * and the parcel round trip preserves it.
     */
    int     flags;

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag
     *        the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public Attachment() {
        this.state = 0;
    }

    /**
     * MIME type derivation: baseType "image" with subType "png" gives "image/png", "image" with a
     * null subType gives "image", and a null baseType leaves mimeType null. state starts at 0, so
     * a new attachment reports not loaded.
     */
    public Attachment(int position,
                      String name, String baseType, String subType, String partId,
                      String url, boolean hasViews, int size, int messageKey, boolean isForwarded,
                      boolean isInline, String contentId, String messageCid)
    {
        this.position = position;
        this.name = name;
        this.baseType = baseType;
        this.subType = subType;
        if ((this.subType != null) && (this.baseType != null)) mimeType = this.baseType + "/" + this.subType;
        else if ((this.baseType != null) && (this.subType == null)) mimeType = this.baseType;

        this.partId = partId;
        this.url = url;
        this.hasViews = hasViews;
        this.size = size;
        // The argument named messageKey is stored here; getFlags returns it and writeToParcel
        // writes it.
        this.flags = messageKey;
        this.forwarded = isForwarded;
        this.inline = isInline;
        this.contentId = contentId;
        this.messageCid = messageCid;
        this.state = 0;
    }

    /**
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * @param position
     *        the position to set
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *        the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * getter for file mime type
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the partId
     */
    public String getPartId() {
        return partId;
    }

    /**
     * @param partId
     *        the partId to set
     */
    public void setPartId(String partId) {
        this.partId = partId;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Setter for attachment url
     * @param url URL of download
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the size
     */
    public int getSize() {
        return size;
    }

    public void setSize(int value) {
        size = value;
    }

    public boolean isLoaded() {
        return state > 0;
    }

    public void setLoaded(boolean loaded) {
        if (loaded) state = 1;
        else state = 0;
    }

    public boolean hasViews() {
        return hasViews;
    }

    public boolean isInline() {
        return inline;
    }

    /**
     * Returns null when partId is empty, equals "0" in any letter case, or hasViews is false;
     * otherwise returns a non-null value.
     */
    public String getInlineRef() {
        if (TextUtils.isEmpty(partId) || partId.equalsIgnoreCase("0") || !hasViews) return null;

        return "";
    }

    public boolean isForwarded() {
        return forwarded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in Attachment(Parcel) field for field; moving
        // one write on either side shifts every later value. mimeType is left out because the
        // reader rebuilds it.
        dest.writeString(name);
        dest.writeString(storagePath);
        dest.writeString(baseType);
        dest.writeString(subType);
        dest.writeString(partId);
        dest.writeString(contentId);
        dest.writeString(messageCid);
        dest.writeInt(size);
        dest.writeInt(this.flags);
        dest.writeInt(state);
        dest.writeInt(position);
        // The three booleans travel as one array of length 3 in the order hasViews, inline,
        // forwarded.
        boolean[] booleanFlags = { hasViews, inline, forwarded };
        dest.writeBooleanArray(booleanFlags);
        dest.writeString(url);
        dest.writeString(tag);
    }

    /**
     * Android looks up this static field by name to rebuild Attachment objects from a Parcel.
     */
    public static final Parcelable.Creator<Attachment> CREATOR = new AttachmentCreator();

    Attachment(Parcel in)
    {
        name = in.readString();
        storagePath = in.readString();
        baseType = in.readString();
        subType = in.readString();
        partId = in.readString();
        contentId = in.readString();
        messageCid = in.readString();
        size = in.readInt();
        flags = in.readInt();
        state = in.readInt();
        position = in.readInt();
        // This local array shadows the int field flags, which was already read above; its length
        // of 3 must match the array writeToParcel wrote.
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        hasViews = flags[0];
        inline = flags[1];
        forwarded = flags[2];
        url = in.readString();
        tag = in.readString();

        // Same derivation as the full constructor, needed because mimeType is not part of the
        // parcel.
        if ((subType != null) && (baseType != null)) mimeType = baseType + "/" + subType;
        else if ((baseType != null) && (subType == null)) mimeType = baseType;
    }

    public String getFullMimeType() {
        return mimeType;
    }

    public void setHasViews(boolean hasViews) {
        this.hasViews = hasViews;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Only this setter refreshes mimeType, so setBaseType must come first: setBaseType("text")
     * then setSubType("html") yields "text/html", while the reverse order builds mimeType from the
     * old baseType.
     */
    public void setSubType(String subType) {
        this.subType = subType;
        this.mimeType = baseType + "/" + subType;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getMessageCid() {
        return messageCid;
    }

    public void setMessageCid(String messageCid) {
        this.messageCid = messageCid;
    }

    /**
     * Copies every field except tag, which keeps its current value, then rebuilds mimeType. Unlike
     * the constructors, a null subType or a null baseType both leave mimeType equal to baseType.
     */
    public void copyFrom(Attachment from) {
        name = from.name;
        storagePath = from.storagePath;
        baseType = from.baseType;
        subType = from.subType;
        partId = from.partId;
        contentId = from.contentId;
        messageCid = from.messageCid;
        size = from.size;
        flags = from.flags;
        state = from.state;
        position = from.position;
        hasViews = from.hasViews;
        inline = from.inline;
        forwarded = from.forwarded;
        url = from.url;
        if ((subType != null) && (baseType != null)) mimeType = baseType + "/" + subType;
        else mimeType = baseType;

    }

    /**
     * Function builds download url based on the parameters
     * @param att Attachments
     * @param uid Message uid
     * @return Full download URL
     */
    public static String buildDownloadUrl(Attachment att, int uid) {

        // Appends uid, partId and the URI-encoded name to AppConfig's part URL as parameters that
        // each begin with '&'; only the name is encoded. With uid 42, partId "2" and name "a
        // b.pdf" the appended text is "&uid=42&partId=2&saveAs=a%20b.pdf".
        StringBuilder sb = new StringBuilder();

        sb.append(AppConfig.getInstance().getPartUrl());
        sb.append("&uid=").append(uid);
        sb.append("&partId=").append(att.getPartId());
        String name = Uri.encode(att.getName());
        sb.append("&saveAs=").append(name);

        return sb.toString();

    }
}
