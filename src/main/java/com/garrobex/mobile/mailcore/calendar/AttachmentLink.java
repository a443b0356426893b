/*
 * Holds one attachment's display label, folder and file location, part id, download URL and state
 * flags, and carries it between Android components as a Parcelable. The path field is derived from
 * folder and file by the constructors, setFile and copyFrom, while setFolder leaves it as it was,
 * so changing the folder after the file keeps the old path. writeToParcel and the private Parcel
 * constructor must keep the same field order. buildSaveUrl turns a link's part id and label into a
 * part download URL.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.config.AppConfig;

public class AttachmentLink implements Parcelable {
    String label; // label for the attachment
    String alias;
    String folder;
    String file; // filename
    String partId; // part id
    String tag;
    String altName;
    String token;
    String downloadUrl; // optional download URL
    /**
     * Derived rather than set directly; it stays null whenever folder is null.
     */
    String path; // folder and file joined with "/"
    int size;
    int accountId;
    /**
     * setSelected writes only 0 or 1, but any positive value read from a parcel or copied by
     * copyFrom also counts as selected.
     */
    int flags; // 1 when selected
    int fileSize;
    boolean downloaded; 
    boolean complete;
    boolean cached; //whether or not this link is cached

    public AttachmentLink(){
        flags = 0;
    }
    
    /**
     * Example: folder "Inbox" with file "a.pdf" gives path "Inbox/a.pdf", folder "Inbox" with a
     * null file gives "Inbox", and a null folder leaves path null whatever file is. alias and
     * token are not taken here and stay null.
     */
    public AttachmentLink(int fileSize, String label, String folder, String file, String partId, String downloadUrl, boolean downloaded, int size, int accountId, boolean cached, boolean complete, String tag, String altName){
        this.fileSize = fileSize;
        this.label = label;
        this.folder = folder;
        this.file = file;
        if (this.file != null && this.folder != null)
            this.path = folder + "/" + file;
        else if (this.folder != null && this.file == null)
            this.path = folder;
        this.partId = partId;
        this.downloadUrl = downloadUrl;
        this.downloaded = downloaded;
        this.size = size;
        this.accountId = accountId;
        this.cached = cached;
        this.complete = complete;
        this.tag = tag;
        this.altName = altName;
        flags = 0;
    }
    
    public int getFileSize() {
        return fileSize;
    }
    
    public void setFileSize(int i) {
        fileSize = i;
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String l) {
        label = l;
    }


    public String getPath() {
        return path;
    }

    public String getPartId() {
        return partId;
    }

    public void setPartId(String id) {
        partId = id;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String value) {
        downloadUrl = value;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int value) {
        size = value;
    }

    public boolean isSelected() {
        return flags > 0;
    }

    public void setSelected(boolean sel) {
        if (sel)
            flags = 1;
        else
            flags = 0;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
    
    public boolean isComplete() {
        return complete;
    }
    
    /**
     * The result is only ever null or the empty string. For example, partId "0" or a part not yet
     * downloaded gives null, while partId "2" with downloaded true gives "". TextUtils.isEmpty
     * handles a null partId before equalsIgnoreCase runs.
     */
    public String getCachePrefix() {
        // empty prefix only for a downloaded part with a real part id
        if (TextUtils.isEmpty(partId) || partId.equalsIgnoreCase("0") || !downloaded)
            return null;
        else
            return "";
    }
    
    public boolean isCached() {
        return cached;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The parameter flags shadows the field, so the selection state is written as this.flags. The
     * three booleans go out as one array that the reader expects to have length three.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(alias);
        dest.writeString(folder);
        dest.writeString(file);
        dest.writeString(partId);
        dest.writeString(tag);
        dest.writeString(altName);
        dest.writeInt(size);
        dest.writeInt(accountId);
        dest.writeInt(this.flags);
        dest.writeInt(fileSize);
        dest.writeBooleanArray(new boolean[] { downloaded, complete, cached });
        dest.writeString(downloadUrl);
        dest.writeString(token);
    }

    public static final Parcelable.Creator<AttachmentLink> CREATOR = new Parcelable.Creator<AttachmentLink>() {

        public AttachmentLink createFromParcel(Parcel in) {
            return new AttachmentLink(in);
        }

        public AttachmentLink[] newArray(int size) {
            return new AttachmentLink[size];
        }
    };

    
    /**
     * Reads values in the exact order writeToParcel wrote them, so a new field must be added at
     * the same position in both. path is not in the parcel; it is rebuilt at the end with the same
     * rules as the public constructor.
     */
    private AttachmentLink(Parcel in) {
        label = in.readString();
        alias = in.readString();
        folder = in.readString();
        file = in.readString();
        partId = in.readString();
        tag = in.readString();
        altName = in.readString();
        size = in.readInt();
        accountId = in.readInt();
        // This assigns the int field; the boolean array declared below reuses the name flags and
        // shadows the field for the rest of the constructor.
        flags = in.readInt();
        fileSize = in.readInt();
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        downloaded = flags[0];
        complete = flags[1];
        cached = flags[2];
        downloadUrl = in.readString();
        token = in.readString();
        if (this.file != null && this.folder != null)
            this.path = this.folder + "/" + this.file;
        else if (this.folder != null && this.file == null)
            this.path = this.folder;
    }

    public String getFullPath() {
        return path;
    }
    
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
    
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFile() {
        return file;
    }

    /**
     * Unlike the constructors, this joins folder and file unconditionally, and string
     * concatenation turns a null folder into the text "null" in the path.
     */
    public void setFile(String file) {
        this.file = file;
        this.path = this.folder + "/" + this.file;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getAltName() {
        return altName;
    }

    public void setAltName(String altName) {
        this.altName = altName;
    }

    /**
     * Copies every field except token, which keeps this object's own value, then rebuilds path
     * with the same unconditional join as setFile.
     */
    public void copyFrom(AttachmentLink source) {
        label = source.label;
        alias = source.alias;
        folder = source.folder;
        file = source.file;
        partId = source.partId;
        tag = source.tag;
        altName = source.altName;
        size = source.size;
        accountId = source.accountId;
        flags = source.flags;
        fileSize = source.fileSize;
        downloaded = source.downloaded;
        complete = source.complete;
        cached = source.cached;
        downloadUrl = source.downloadUrl;
        this.path = this.folder + "/" + this.file;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    
    /**
     * Example: uid 7, partId "2" and label "My File.pdf" give the configured part URL followed by
     * "&uid=7&partId=2&saveAs=My%20File.pdf". Only the label goes through Uri.encode; the part id
     * is appended as it is.
     */
    public static String buildSaveUrl(AttachmentLink link, int uid) {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.getInstance().getPartUrl());
        url.append("&uid=");
        url.append(uid);
        url.append("&partId=");
        url.append(link.getPartId());
        String saveAs = Uri.encode(link.getLabel());
        url.append("&saveAs=");
        url.append(saveAs);
        return url.toString();
    }
}
