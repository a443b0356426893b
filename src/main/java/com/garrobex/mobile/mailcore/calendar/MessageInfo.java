/*
 * Reads one message row from a cursor and then runs a second content-provider query for the text
 * fields, so it yields a summary with subject, snippet, addresses and asset name. The full
 * constructor reads the row's core columns, reads the optional columns only when the cursor has
 * them, and calls loadFromProvider, which hands the summary cursor to readSummary. Any failure
 * while reading is logged and leaves the remaining fields at their defaults. The lighter Cursor
 * constructor reads only ids, folder, subject and draft, and runs no second query.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;

public class MessageInfo {
    protected int messageId;
    protected int aid;
    protected int lid;
    protected String cid;
    protected int convCount;
    protected long date;
    protected int seen;
    protected int flagged;
    protected int draft;
    protected int answered;
    protected int forwarded;
    protected int attachmentCount;
    protected int isPending;
    protected int official;
    protected int certified;
    protected int fromMe;
    String folderName;
    protected int gid;
    protected String subject;
    protected String snippet;
    protected String fromName;
    protected String fromEmail;
    protected String toName;
    protected String toEmail;
    /**
     * Remains "Unknown" unless readSummary runs on a non-empty summary row, which may replace it
     * with a null.
     */
    protected String assetName = "Unknown";
    protected int threadId;
    protected int recordCardType;
    protected String category;
    protected ArrayList<Attachment> attachments;
    protected String contentType;

    protected String cardInfo;
    protected String label;

    protected int popped;
    protected int snoozed;
    protected long snoozeDate;
    protected long popDate;

    /**
     * Set when the folder name matches the drafts or sent folder as MailFolder's name checks
     * decide.
     */
    protected boolean isSpecialFolder;

    /**
     * Non-static, so an Attachment can only be created through an existing MessageInfo instance.
     */
    public class Attachment {
        String cardJson;
        int eventState;
        int cardType;
        String mimeType;

        public Attachment(String cardJson, int eventState, int cardType, String mimeType) {
            super();
            this.cardJson = cardJson;
            this.eventState = eventState;
            this.cardType = cardType;
            this.mimeType = mimeType;
        }
        public String getCardJson() {
            return cardJson;
        }
        public int getEventState() {
            return eventState;
        }
        public int getCardType() {
            return cardType;
        }
        public void setCardType(int cardType){
            this.cardType = cardType;
        }
        public String getMimeType() {
            return mimeType;
        }

    }

    public MessageInfo() {
        super();
        assetName = "Unknown";
        threadId = 0;
        recordCardType = 0;
    }

    /**
     * The try covers both the column reads and the provider query, so an exception in either one
     * skips everything after it and still reaches the special-folder check below.
     */
    public MessageInfo(Context context, Cursor cursor, boolean full) {
        super();
        threadId = 0;
        recordCardType = 0;
        int index;

        try {
            messageId=cursor.getInt(cursor.getColumnIndex("_id"));

            aid = cursor.getInt(cursor.getColumnIndex("aid"));
            lid = cursor.getInt(cursor.getColumnIndex("lid"));
            cid =  cursor.getString(cursor.getColumnIndex("cid"));
            convCount = cursor.getInt(cursor.getColumnIndex("convCount"));

            index = cursor.getColumnIndex("date");
            date = cursor.getLong(index);
            seen = cursor.getInt(cursor.getColumnIndex("seen"));
            flagged = cursor.getInt(cursor.getColumnIndex("flagged"));
            draft = cursor.getInt(cursor.getColumnIndex("draft"));
            answered = cursor.getInt(cursor.getColumnIndex("answered"));
            forwarded = cursor.getInt(cursor.getColumnIndex("forwarded"));
            isPending = cursor.getInt(cursor.getColumnIndex("is_pending"));
            official = cursor.getInt(cursor.getColumnIndex("official"));
            certified = cursor.getInt(cursor.getColumnIndex("certified"));
            fromMe = cursor.getInt(cursor.getColumnIndex("from_me"));
            folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
            gid = cursor.getInt(cursor.getColumnIndex("gid"));
            index = cursor.getColumnIndex("attachmentCount");

            // Optional columns are read only when getColumnIndex gives an index above 0; a missing
            // column gives -1 and keeps the default.
            if(index > 0){
                attachmentCount = cursor.getInt(index);
            }

            index = cursor.getColumnIndex("tid");
            // The presence of "tid" is taken to mean that "cat" is there too.
            if(index > 0) {
                threadId = cursor.getInt(index);
                category = cursor.getString(cursor.getColumnIndex("cat"));
            }

            index = cursor.getColumnIndex("popped");
            // The presence of "popped" is taken to mean that the snoozed and date columns are
            // there too.
            if(index > 0) {
                popped = cursor.getInt(index);
                snoozed = cursor.getInt(cursor.getColumnIndex("snoozed"));
                snoozeDate = cursor.getLong(cursor.getColumnIndex("snoozeDate"));
                popDate = cursor.getLong(cursor.getColumnIndex("popDate"));
            }

            loadFromProvider(context, cursor, full);
        } catch (Exception e) {
            Logger2.debug("MessageInfo", "Unable to read data from cursor");
            e.printStackTrace();
        }

        // Runs even after a read failure, using whatever folderName was reached; a null or empty
        // name is never special.
        if(!TextUtils.isEmpty(folderName) && (MailFolder.isDraftsName(folderName) || MailFolder.isSentName(folderName))) {
            isSpecialFolder = true;
        }
    }

    /**
     * There is no try here, so a missing required column or a bad read propagates to the caller;
     * only "subject" is optional, checked with index >= 0.
     */
    public MessageInfo(Cursor cursor) {
        super();
        int index;

        messageId=cursor.getInt(cursor.getColumnIndex("_id"));
        cid =  cursor.getString(cursor.getColumnIndex("cid"));
        convCount = cursor.getInt(cursor.getColumnIndex("convCount"));
        aid = cursor.getInt(cursor.getColumnIndex("aid"));
        folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
        lid = cursor.getInt(cursor.getColumnIndex("lid"));

        index = cursor.getColumnIndex("subject");
        if (index >= 0) {
            subject = cursor.getString(index);
        }

        draft = cursor.getInt(cursor.getColumnIndex("draft"));
    }

    public int getLid() {
        return lid;
    }

    public boolean isDraft() {
        return draft > 0;
    }

    public boolean isAnswered() {
        return answered > 0;
    }

    public boolean isForwarded() {
        return forwarded > 0;
    }

    public String getSubject() {
        return subject;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getFromName() {
        return fromName;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getToEmail() {
        return toEmail;
    }

    public String getToName() {
        return toName;
    }

    public int getAttachmentCount() { return attachmentCount; }

    public int getAid(){ return aid; }

    public String getFolderName() {
        return folderName;
    }

    public long getDate() { return date; }

    public int getConvCount() { return convCount; }

    public int getId() {
        return messageId;
    }

    public String getCid() {
        return cid;
    }

    public int getGid() {
        return gid;
    }

    public boolean isSeen() {
        return seen > 0;
    }

    public boolean isFlagged() {
        return flagged > 0;
    }

    public boolean isFromMe() { return fromMe > 0; }

    public boolean isOfficial(){ return official > 0; }

    public boolean isCertified() { return certified > 0; }

    public boolean isPopped(){ return popped == 1; }

    public boolean isSnoozed(){ return snoozed == 1; }

    public long getPopDate(){ return popDate;}

    public int getCardType() { return recordCardType; }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Skipped when messageId is 0 or less, which is also the case when reading "_id" failed, so
     * the text fields then stay null.
     */
    protected void loadFromProvider(Context context, Cursor cursor, boolean full){
        if(messageId > 0){
            // The LEFT JOIN keeps the message row even when it has no body row, and the snippet
            // then comes from messages. The constant card_info and card_type columns are not read
            // by readSummary. The id is an int, so concatenating it puts only digits into the SQL.
            String query = "SELECT DISTINCT " +
                    "messages.subject, " +
                    "case when messagebody.snippet is null then messages.snippet else messagebody.snippet end as snippet, " +
                    "messages.from_name, " +
                    "messages.from_email, " +
                    "messages.to_name, " +
                    "messages.to_email, " +
                    "messages.assetname, " +
                    "null as card_info, " +
                    "0 as card_type " +
                    "FROM messages " +
                    "LEFT JOIN messagebody ON " +
                    "messages.aid = messagebody.aid AND " +
                    "messages.gid = messagebody.gid " +
                    "WHERE messages._id = " + messageId;

            // The whole statement goes in as the selection argument; the shown code does not
            // depend on how the provider runs it.
            Cursor summaryCursor = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, query, null, null);

            readSummary(summaryCursor);

            if(summaryCursor != null){
                // Closed here after readSummary has copied the values out.
                summaryCursor.close();
            }
        }
    }

    /**
     * Reads only the first row; a null or empty cursor leaves every field unchanged.
     */
    protected void readSummary(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                subject = cursor.getString(cursor.getColumnIndex("subject"));
                snippet = cursor.getString(cursor.getColumnIndex("snippet"));
                fromEmail = cursor.getString(cursor.getColumnIndex("from_email"));
                fromName = cursor.getString(cursor.getColumnIndex("from_name"));
                toEmail = cursor.getString(cursor.getColumnIndex("to_email"));
                toName = cursor.getString(cursor.getColumnIndex("to_name"));
                assetName = cursor.getString(cursor.getColumnIndex("assetname"));
            }
        }
    }

    /**
     * Falls back to the email only when the name is empty and displayEmailOnly is true. For
     * example, a null name with false returns null, and a name of "Ann" is returned whatever the
     * flag is.
     */
    public String getDisplayFrom(boolean displayEmailOnly) {
        if(TextUtils.isEmpty(fromName) && displayEmailOnly) {
            return getFromEmail();
        } else {
            return fromName;
        }
    }
}
