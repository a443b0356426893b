/*
 * Models one mail attachment asset, built in one of three ways: from a server JSON object, from a
 * database Cursor row, or from a Parcel written by writeToParcel. Each source maps its own key or
 * column names onto the same private fields, and only the JSON path fills in defaults for threadId
 * and hash. Of the three sources, only the Parcel sets the public selected field. assetType is not
 * parceled, so it reads back as 0 after a round trip.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MailAttachment implements Parcelable {
    private int messageId;
    private String assetId;
    private int accountId;
    private String fileName;
    private int assetType;
    private String hash;
    private long size;
    private long date;
    private boolean hidden;
    private String sourcePart;
    private String senderEmail;
    private String senderName;
    private String subject;
    private String folder;
    private String contentId;
    private String partUrl;
    private int groupId;
    private String threadId;
   



    /**
     * Public and mutable; it travels through a parcel as a single byte.
     */
    public boolean selected;

    /**
     * Constructs the object when the asset list is received from the server to
     * which the attachment belongs
     * @param accountId
     * @param assetType
     * @param attachment
     */
    public MailAttachment(int accountId, int assetType, JSONObject attachment) {
        // A null attachment leaves every field at its default, including the accountId and
        // assetType passed in.
        if (attachment != null) {
            // mid, id and name are read with getInt and getString, which throw JSONException when
            // the key is missing. The catch below only logs, so fields assigned before the failure
            // keep their values and the rest stay at their defaults.
            try {
                messageId = attachment.getInt("mid");
                this.assetId = attachment.getString("id");
                this.accountId = accountId;
                this.assetType = assetType;
                this.fileName = attachment.getString("name");
                date = attachment.optLong("date");
                // optInt returns 0 when size is absent, and the value is widened to the long
                // field.
                size = attachment.optInt("size");
                hash = attachment.optString("hash", null);
                threadId = attachment.optString("threadId", null);
                // isEmpty covers both an absent key and an empty string. For example, assetId "42"
                // with no threadId gives "-42".
                if(TextUtils.isEmpty(threadId))
                    threadId = "-" + assetId;
                
                // After this, hash is non-null whenever assetId was read.
                if(hash == null){
                    hash = assetId;
                }
                // Without a fallback, optString returns "" rather than null when the key is
                // missing.
                sourcePart = attachment.optString("sourcePart"); 
                partUrl = attachment.optString("getPartUrl");
                JSONObject message = attachment.optJSONObject("message");
                if(message != null){
                    // Once message exists, these four keys are required; a missing one throws and
                    // skips groupId and the attrs scan.
                    senderEmail = message.getString("senderEmail");
                    senderName = message.getString("senderName");
                    subject = message.getString("subject");
                    folder = message.getString("folder");
                    
                    String gid = message.optString("uniqueId");
                    // A non-numeric uniqueId makes new Integer throw NumberFormatException; the
                    // outer catch swallows it, so hidden is then never read from attrs.
                    if(!gid.isEmpty())
                        groupId = new Integer(gid);
                }
               

                // retrieve the hidden flag
                JSONArray attrs = attachment.optJSONArray("attrs");

                if (attrs != null && attrs.length() > 0) {
                    // Each entry named hide, in any letter case, overwrites hidden, so the last
                    // such entry wins: value "1" means hidden and anything else means not hidden.
                    for (int i = 0; i < attrs.length(); i++) {
                        JSONObject val = attrs.getJSONObject(i);
                        String valueName = val.getString("name");
                        String value = val.getString("value");

                        if (valueName != null && valueName.equalsIgnoreCase("hide")) {
                            hidden = (value != null && value.equals("1"));
                        }
                    }
                }
            }
            catch (Exception oops) {
                oops.printStackTrace();
            }
        }
    }

    public MailAttachment() {
    }

    /**
     * Column names differ from the JSON keys, for example lid for mid and gid for uniqueId.
     * contentId and selected are not read and keep their defaults, and hide counts as true for any
     * positive value. The cursor must already be positioned on a row.
     */
    public static MailAttachment fromCursor(Cursor cur) {
        MailAttachment att = new MailAttachment();
        att.messageId = cur.getInt(cur.getColumnIndex("lid"));
        att.accountId = cur.getInt(cur.getColumnIndex("aid"));
        att.assetId = cur.getString(cur.getColumnIndex("asset_id"));
        att.fileName = cur.getString(cur.getColumnIndex("name"));
        att.assetType = cur.getInt(cur.getColumnIndex("asset_type"));
        att.size = cur.getInt(cur.getColumnIndex("size"));
        att.date = cur.getLong(cur.getColumnIndex("date"));
        att.sourcePart = cur.getString(cur.getColumnIndex("source_part"));
        att.hash = cur.getString(cur.getColumnIndex("hash"));
        att.hidden = cur.getInt(cur.getColumnIndex("hide")) > 0;
        att.senderEmail = cur.getString(cur.getColumnIndex("from_email"));
        att.senderName = cur.getString(cur.getColumnIndex("from_name"));
        att.subject = cur.getString(cur.getColumnIndex("subject"));
        att.folder = cur.getString(cur.getColumnIndex("folder"));
        att.partUrl = cur.getString(cur.getColumnIndex("part_url"));
        att.groupId = cur.getInt(cur.getColumnIndex("gid"));
        att.threadId = cur.getString(cur.getColumnIndex("thread_id"));
        

        return att;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getAssetId() {
        return assetId;
    }

    public int getAccountId() {
        return this.accountId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public String getHash() {
        return this.hash;
    }

    public long getSize() {
        return this.size;
    }

    public long getDate() {
        return this.date;
    }

    public String getSourcePart() {
        return this.sourcePart;
    }

    public String getSenderEmail() {
        return this.senderEmail;
    }

    public String getSenderName() {
        return this.senderName;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getFolder() {
        return this.folder;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String cid) {
        this.contentId = cid;
    }

    public String getPartUrl() {
        return this.partUrl;
    }

    public int getGroupId() {
        return this.groupId;
    }
    
    public String getThreadId(){
        return this.threadId;
    }

    public void setAccountId(int id) {
        this.accountId = id;
    }

    public void setAssetType(int type) {
        this.assetType = type;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setHash(String h) {
        this.hash = h;
    }

    /**
     * Reads in the exact order writeToParcel writes. selected comes as a byte and hidden as an
     * int, and reading either with the wrong width would shift every later field. assetType is not
     * in the stream.
     */
    public MailAttachment(Parcel parcel) {
        assetId = parcel.readString();
        sourcePart = parcel.readString();
        fileName = parcel.readString();
        contentId = parcel.readString();
        senderEmail = parcel.readString();
        senderName = parcel.readString();
        subject = parcel.readString();
        folder = parcel.readString();
        hash = parcel.readString();
        partUrl = parcel.readString();
        accountId = parcel.readInt();
        messageId = parcel.readInt();
        size = parcel.readLong();
        date = parcel.readLong();
        selected = parcel.readByte() != 0;
        hidden = parcel.readInt() == 1;
        groupId = parcel.readInt();
        threadId = parcel.readString();
        
    }

    public static final Parcelable.Creator<MailAttachment> CREATOR = new Parcelable.Creator<MailAttachment>() {

        @Override
        public MailAttachment createFromParcel(Parcel parcel) {
            return new MailAttachment(parcel);
        }

        @Override
        public MailAttachment[] newArray(int size) {
            return new MailAttachment[size];
        }

    };

    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(assetId);
        out.writeString(sourcePart);
        out.writeString(fileName);
        out.writeString(contentId);
        out.writeString(senderEmail);
        out.writeString(senderName);
        out.writeString(subject);
        out.writeString(folder);
        out.writeString(hash);
        out.writeString(partUrl);
        out.writeInt(accountId);
        out.writeInt(messageId);
        out.writeLong(size);
        out.writeLong(date);
        out.writeByte((byte) (selected ? 1 : 0));
        out.writeInt(hidden ? 1 : 0);
        out.writeInt(groupId);
        out.writeString(threadId);
    }
}
