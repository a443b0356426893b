/*
 * Describes one asset of a message in an account: its ids, name, size, date, message sender,
 * subject and folder, content hash, thread id and hidden flag. A record comes from a server JSON
 * object, from a database cursor row with snake_case column names, or from a Parcel. writeToParcel
 * and the Parcel constructor must keep the same field order. Neither the JSON constructor nor
 * fromCursor sets contentType or cached.
 */
package com.garrobex.mobile.mailcore.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class AssetRecord implements Parcelable
{
    private int messageId;
    private String assetId;
    private int accountId;
    private int assetType;
    private String name;
    private long size;
    private long date;
    private String sourcePart;
    private String hash;
    private boolean hidden;
    private String fromEmail;
    private String fromName;
    private String subject;
    private String folder;
    private String contentType;

    /**
     * Public flag that no constructor but the Parcel one sets.
     */
    public boolean cached;

    private String partUrl;
    private int groupId;

    private String threadId;

    public AssetRecord()
    {

    }

    /**
     * aid and type come from the caller and everything else from json, while a null json leaves
     * all defaults. mid, id and name are required: getInt and getString throw when they are
     * missing, and the catch below keeps whatever fields were set before the failure.
     */
    public AssetRecord(int aid, int type, JSONObject json)
    {
        if (json != null)
        {
            try
            {
                messageId = json.getInt("mid");
                assetId = json.getString("id");
                accountId = aid;
                assetType = type;

                name = json.getString("name");
                date = json.optLong("date");
                size = json.optInt("size");

                hash = json.optString("hash", null);
                threadId = json.optString("threadId", null);

                // Example: asset id "42" with no threadId gives "-42".
                if (TextUtils.isEmpty(threadId)) threadId = "-" + assetId;

                // hash falls back to the asset id, so it is non-null once the id has been read.
                if (hash == null) hash = assetId;
                sourcePart = json.optString("sourcePart");
                partUrl = json.optString("getPartUrl");

                JSONObject messageAttributes = json.optJSONObject("message");

                // Inside message, senderEmail, senderName, subject and folder are required; a
                // missing one throws and skips groupId and the attrs loop.
                if (messageAttributes != null)
                {
                    fromEmail = messageAttributes.getString("senderEmail");
                    fromName = messageAttributes.getString("senderName");
                    subject = messageAttributes.getString("subject");
                    folder = messageAttributes.getString("folder");

                    String groupId = messageAttributes.optString("uniqueId");
                    // A non-numeric uniqueId throws NumberFormatException, which the catch below
                    // absorbs, leaving groupId 0 and hidden false.
                    if (!groupId.isEmpty()) this.groupId = new Integer(groupId);
                }

                JSONArray attributes = json.optJSONArray("attrs");

                if (attributes != null && attributes.length() > 0)
                {
                    for (int i = 0; i < attributes.length(); i++)
                    {
                        JSONObject att = attributes.getJSONObject(i);
                        String attName = att.getString("name");
                        String attValue = att.getString("value");

                        // Each attr named hide, ignoring case, overwrites hidden, so the last one
                        // wins; only the exact value "1" hides the record.
                        if (attName != null && attName.equalsIgnoreCase("hide"))
                            hidden = attValue != null && attValue.equals("1");
                    }
                }
            }
            catch (Exception ex)
            {
                // Any JSON or parse failure is only printed; the partly filled record is still
                // what the caller gets.
                ex.printStackTrace();
            }
        }

    }

    public int getMessageId()
    {
        return messageId;
    }

    public String getAssetId()
    {
        return assetId;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public String getName()
    {
        return name;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public String getHash()
    {
        return hash;
    }

    public long getSize()
    {
        return size;
    }

    public long getDate()
    {
        return date;
    }

    public String getSourcePart()
    {
        return sourcePart;
    }

    public String getFromEmail()
    {
        return fromEmail;
    }

    public String getFromName()
    {
        return fromName;
    }

    public String getSubject()
    {
        return subject;
    }
    
    public String getFolder()
    {
    	return folder;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String ct)
    {
        this.contentType = ct;
    }

    public String getPartUrl()
    {
        return partUrl;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public String getThreadId()
    {
        return threadId;
    }

    public void setAccountId(int aid)
    {
        this.accountId = aid;
    }

    public void setAssetType(int assetType)
    {
        this.assetType = assetType;
    }

    public void setAssetId(String id)
    {
        this.assetId = id;
    }

    public void setHash(String h)
    {
        this.hash = h;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * onto a row. The lid column fills messageId and gid fills groupId, and a hide value above 0
     * marks the record hidden.
     */
    public static AssetRecord fromCursor(Cursor cursor)
    {
        AssetRecord record = new AssetRecord();
        record.messageId = cursor.getInt(cursor.getColumnIndex("lid"));
        record.accountId = cursor.getInt(cursor.getColumnIndex("aid"));
        record.assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
        record.name = cursor.getString(cursor.getColumnIndex("name"));
        record.assetType = cursor.getInt(cursor.getColumnIndex("asset_type"));
        record.size = cursor.getInt(cursor.getColumnIndex("size"));
        record.date = cursor.getLong(cursor.getColumnIndex("date"));
        record.sourcePart = cursor.getString(cursor.getColumnIndex("source_part"));
        record.hash = cursor.getString(cursor.getColumnIndex("hash"));
        record.hidden = cursor.getInt(cursor.getColumnIndex("hide")) > 0;
        record.fromEmail = cursor.getString(cursor.getColumnIndex("from_email"));
        record.fromName = cursor.getString(cursor.getColumnIndex("from_name"));
        record.subject = cursor.getString(cursor.getColumnIndex("subject"));
        record.folder = cursor.getString(cursor.getColumnIndex("folder"));
        record.partUrl = cursor.getString(cursor.getColumnIndex("part_url"));
        record.groupId = cursor.getInt(cursor.getColumnIndex("gid"));
        record.threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
        return record;

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(assetId);
        out.writeString(sourcePart);
        out.writeString(name);
        out.writeString(contentType);
        out.writeString(fromEmail);
        out.writeString(fromName);
        out.writeString(subject);
        out.writeString(folder);
        out.writeString(hash);
        out.writeString(partUrl);
        out.writeInt(accountId);
        out.writeInt(messageId);
        out.writeLong(size);
        out.writeLong(date);
        // cached travels as a byte and hidden as an int; the Parcel constructor reads them back
        // with the same widths in the same order.
        out.writeByte((byte) (cached ? 1 : 0));
        out.writeInt(hidden ? 1 : 0);
        out.writeInt(groupId);
        out.writeString(threadId);
    }

    public static final Parcelable.Creator<AssetRecord> CREATOR = new AssetRecordCreator();

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change on one side must
     * be mirrored on the other.
     */
    public AssetRecord(Parcel in)
    {
        assetId = in.readString();
        sourcePart = in.readString();
        name = in.readString();
        contentType = in.readString();
        fromEmail = in.readString();
        fromName = in.readString();
        subject = in.readString();
        folder = in.readString();
        hash = in.readString();
        partUrl = in.readString();

        accountId = in.readInt();
        messageId = in.readInt();
        size = in.readLong();

        date = in.readLong();
        cached = in.readByte() != 0;
        hidden = in.readInt() == 1;

        groupId = in.readInt();
        threadId = in.readString();
    }
}
