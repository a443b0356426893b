package com.garrobex.mobile.mailcore.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.ErrorReporter;
import com.garrobex.mobile.mailcore.cache.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailMessage implements Parcelable, Comparable {
    int localId;
    /**
     * Both JSON constructors fall back to localId when the source gives no unique id.
     */
    int uniqueId = 0;
    EmailAddress sender;
    EmailAddress recipient;
    String subject;
    long receivedTime;
    /**
     * Created here so the JSON constructors can set bits directly; the Parcel constructor replaces
     * it with a fresh instance.
     */
    Capabilities flags = new Capabilities();
    String fragment;
    String folder;
    String conversationId;
    int rank;
    boolean pending;

    ArrayList<Integer> intIds;
    ArrayList<Integer> labelIds;
    ArrayList<Integer> classificationIds;
    ArrayList<ContactSummary> links;
    ArrayList<LinkTracking> attachments;

    String accountId;
    String accountEmail;
    String accountName;
    int accountIndex;
    int hasAttachments;

    int conversationCount;

    String tag;

    /**
     * snoozed and popped hold 0 or 1, and together with the two dates they are set only by the
     * JSON array constructor.
     */
    int snoozed;
    int popped;
    long snoozeDate;
    long popDate;

    /**
     * Android uses this to rebuild messages through the private Parcel constructor, which reads
     * fields in the same order writeToParcel writes them.
     */
    public static final Creator<MailMessage> CREATOR = new Creator<MailMessage>() {
        public MailMessage createFromParcel(Parcel in)
        { return new MailMessage(in); }

        public MailMessage[] newArray(int size)
        { return new MailMessage[size]; }
    };

    @Override
    public int compareTo(Object another) {
        // Passing anything that is not a MailMessage throws ClassCastException at this cast.
        return compareByReceivedTime((MailMessage)another);
    }

    public MailMessage() {
    }

    /**
     * index becomes accountIndex and imapId becomes localId; a null json leaves every field at its
     * default.
     */
    public MailMessage(int index, int imapId, JSONObject json) {
        if (json != null) {
            try {
                localId = imapId;
                // A JSON object without "uniqueId" gets uniqueId equal to localId, for example 42
                // and 42.
                uniqueId = json.optInt("uniqueId", localId);

                sender = new EmailAddress();
                sender.address=json.optString("senderEmail");
                // getString throws when the key is missing, which ends parsing at this point (see
                // the catch below).
                sender.name=Utils.reverseName(json.getString("senderName"));
                subject = json.getString("subject");
                receivedTime = json.getLong("receivedTime");
                hasAttachments = json.getInt("hasAttachments");

                flags.seen = json.getInt("isSeen") > 0;
                flags.deleted = json.getInt("isDeleted") > 0;
                flags.draft = json.getInt("isDraft") > 0;
                flags.answered = json.getInt("isAnswered") > 0;
                flags.flagged = json.getInt("isFlagged") > 0;
                flags.forwarded = json.getInt("isForwarded")>0;
                // The sense is reversed here: isRead 0 gives unread true. The array constructor
                // instead reads unread directly from index 9.
                flags.unread = json.getInt("isRead")==0;
                flags.official=json.getInt("isAOLOffical")>0;
                flags.bulk=json.getInt("isBulk")>0;
                flags.goodMail=json.getInt("isGoodMail")>0;
                flags.filtered=json.getInt("isToFromTopContact")>0;
                flags.voicemail=json.getInt("isVoicemail")>0;
                flags.fromMe=json.getInt("isFromMe")>0;
                flags.hasEmbeddedImages=json.getInt("hasEmbeddedImages")>0;
                fragment = json.getString("fragment");

                folder = json.getString("folder");
                conversationId=json.getString("cid");
                if (conversationId.equals("null")) conversationId = "-" + localId;
                accountIndex=index;

                intIds = new ArrayList<Integer>();
                labelIds = new ArrayList<Integer>();
                classificationIds = new ArrayList<Integer>();
                // A bad element stops the loop, but the ids already added stay in the list and the
                // rest of parsing goes on.
                try {
                    JSONArray jsonArray = json.optJSONArray("classificationIds");
                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        for (int i=0; i<len; i++){
                            int val=jsonArray.getInt(i);
                            classificationIds.add(val);
                        }
                    }
                } catch(JSONException e)
                {
                }
                recipient = new EmailAddress();
                // The recipient keys are optional and default to empty strings, unlike the sender
                // name and subject, which are required.
                recipient.address=json.optString("toAddress", "");
                recipient.name=Utils.reverseName(json.optString("toDescription", ""));

                // A negative count from the server is clamped to 0.
                conversationCount = json.getInt("convCount");
                if (conversationCount < 0)
                    conversationCount = 0;

                // Drafts can lack a sender, so they are not reported.
                if(!flags.draft) {
                    logMissingSender(sender.address, sender.name, folder, localId, uniqueId, true);
                }
            } catch(Exception e) {
                // Any missing required key lands here; fields set before the failure keep their
                // values, and later ones stay at their defaults.
                e.printStackTrace();
            }
        }
    }

    /**
     * Positional form: 0 local id, 1–2 sender address and name, 3 subject, 4 time, 6 attachments,
     * 7–19 and 25 and 33 flags, 20 folder, 21 fragment, 22 cid, 30–31 recipient, 32 count, 34
     * unique id, 35 classification ids, 39–41 pop type, pop date and snooze date.
     */
    public MailMessage(int index, JSONArray jsonArray) {
        if (jsonArray != null) {
            try {
                localId = jsonArray.getInt(0);
                // An empty string at index 34 means there is no unique id, so localId is used.
                if(TextUtils.isEmpty(jsonArray.getString(34)))
                    uniqueId = localId;
                else
                    uniqueId = jsonArray.getInt(34);

                sender = new EmailAddress();
                sender.address=jsonArray.getString(1);
                sender.name=Utils.reverseName(jsonArray.getString(2));

                subject = jsonArray.getString(3);
                receivedTime = jsonArray.getLong(4);
                hasAttachments = jsonArray.getInt(6);
                if (jsonArray.getInt(8)>0) {
                    flags.seen = true;
                } else {
                    flags.seen = false;
                }
                flags.deleted = jsonArray.getInt(10)>0;
                flags.draft = jsonArray.getInt(11)>0;
                flags.answered = jsonArray.getInt(12)>0;
                flags.flagged = jsonArray.getInt(13)>0;
                flags.forwarded = jsonArray.getInt(25)>0;
                flags.unread = jsonArray.getInt(9)>0;
                flags.official=jsonArray.getInt(14)>0;
                flags.bulk=jsonArray.getInt(17)>0;
                flags.goodMail=jsonArray.getInt(18)>0;
                flags.filtered=jsonArray.getInt(19)>0;
                flags.voicemail=jsonArray.getInt(16)>0;
                flags.spam=jsonArray.getInt(15)>0;
                flags.fromMe=jsonArray.getInt(33)>0;
                flags.hasEmbeddedImages=jsonArray.getInt(7)>0;
                fragment = jsonArray.getString(21);
                folder = jsonArray.getString(20);
                conversationId=jsonArray.getString(22);
                if (conversationId.equals("null")) conversationId = "-" + localId;
                accountIndex=index;

                intIds = new ArrayList<Integer>();
                labelIds = new ArrayList<Integer>();
                classificationIds = new ArrayList<Integer>();
                try {
                    // optJSONArray returns null when index 35 is absent or not an array, and the
                    // list then stays empty.
                    JSONArray jsonArray2 = jsonArray.optJSONArray(35);
                    if (jsonArray2 != null) {
                        int len = jsonArray2.length();
                        for (int i=0; i<len; i++){
                            int val=jsonArray2.getInt(i);
                            classificationIds.add(val);
                        }
                    }
                } catch(JSONException e)
                {
                }
                recipient = new EmailAddress();

                // JSON nulls at 30 and 31 give empty strings instead of the text "null".
                if(jsonArray.isNull(30))
                    recipient.address="";
                else
                    recipient.address=jsonArray.getString(30);

                if(jsonArray.isNull(31))
                    recipient.name="";
                else
                    recipient.name=Utils.reverseName(jsonArray.getString(31));

                conversationCount = jsonArray.getInt(32);
                if (conversationCount < 0)
                    conversationCount = 0;

                // Snooze state is read only when both dates are present. With a future snooze
                // date, pop type 0 gives popped 0 and snoozed 0; type 1 gives popped 1 and snoozed
                // 0; type 2 first gives popped 1 and snoozed 1, then popped is reset to 0.
                if(!jsonArray.isNull(41) && !jsonArray.isNull(40)) {
                    snoozeDate = jsonArray.getLong(41);
                    popDate = jsonArray.getLong(40);

                    if(snoozeDate > System.currentTimeMillis()){
                        int popType = jsonArray.getInt(39);

                        popped = (popType == 0) ? 0 : 1;
                        snoozed = (popType == 2) ? 1 :0;

                        if(snoozed == 1)
                            popped = 0;
                    }
                    else if(snoozeDate > 0){
                        // A snooze date that has already passed but is positive still marks the
                        // message snoozed, and popped stays 0.
                        snoozed = 1;
                    }
                }

                if(!flags.draft) {
                    logMissingSender(sender.address, sender.name, folder, localId, uniqueId, false);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reports only when the sender address is null or empty. The message names the folder and both
     * ids, for example ", folderName:Inbox, lid:5, gid:5", and whenListingAssets adds a suffix.
     */
    private void logMissingSender(String fromEmail, String fromName, final String folderName, int lid, int gid, boolean whenListingAssets) {
        if (TextUtils.isEmpty(fromEmail)) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("Postbox").append(" - ").append("MailMessage")
                        .append("+++ +++ got empty fromEmail")
                        .append(", folderName:").append(folderName)
                        .append(", lid:").append(lid)
                        .append(", gid:").append(gid)
                        .append(whenListingAssets ? ", when listingAssets" : "");
                String msg = sb.toString();
                Logger2.error("Postbox - MailMessage", msg);
                // The message goes both to the log and to the error reporter, and any failure
                // there is swallowed so parsing never fails because of reporting.
                ErrorReporter.getInstance().logException(new Exception(msg));
            } catch (Exception e) {
            }
        }
    }

    public int getConversationCount() {
        return conversationCount;
    }

    public boolean hasConversationId() {
        return !TextUtils.isEmpty(conversationId) && conversationId.charAt(0) != '-';
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setLocalId(int id) {
        this.localId = id;
    }

    public int getLocalId() {
        return this.localId;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int id) {
        this.uniqueId = id;
    }

    public void setReceivedTime(long time) {
        this.receivedTime = time;
    }

    public long getReceivedTime() {
        return this.receivedTime;
    }

    /**
     * A receivedTime of 0 yields the current time, so in compareByReceivedTime such a message
     * sorts as the newest.
     */
    public Date getReceivedDate() {
        Date date = new Date();

        if (this.receivedTime != 0) {
            try {
                date.setTime(this.receivedTime);
            } catch (NumberFormatException e) {
            }
        }

        return date;
    }

    public void setAccountIndex(int accountId) {
        this.accountIndex = accountId;
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public EmailAddress getSender() {
        return sender;
    }

    public void setSender(EmailAddress sender) {
        this.sender = sender;
    }

    /**
     * Creates an empty address on first use; writeToParcel relies on this so that it always writes
     * a recipient object.
     */
    public EmailAddress getRecipient() {
        if (recipient==null)
            recipient = new EmailAddress();
        return recipient;
    }

    public void setRecipient(EmailAddress recipient) {
        this.recipient = recipient;
    }

    public ArrayList<Integer> getLabelIds() {
        if (this.labelIds==null)
            this.labelIds = new ArrayList<Integer>();
        return this.labelIds;
    }

    public ArrayList<Integer> getClassificationIds() {
        if (this.classificationIds==null)
            this.classificationIds = new ArrayList<Integer>();
        return this.classificationIds;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public Capabilities getFlags() {
        return flags;
    }

    public boolean isFlagged() {
        return flags.flagged;
    }

    public void setFlagged(boolean flags) {
        this.flags.flagged = flags;
    }

    public boolean isSeen() {
        return flags.seen;
    }

    public void setSeen(boolean seen) {
        this.flags.seen = seen;
    }

    /**
     * Answers from the goodmail check of flags, not from the bulk field that isBulk reads.
     */
    public boolean isBulkCategory() {
        return flags.isGoodmail();
    }

    public boolean isGoodMailCheck() {
        return flags.isShowImages();
    }

    public boolean isMarketing() {
        return flags.isLinksEnabled();
    }

    public void setGoodMail(boolean isGoodmail) { this.flags.goodMail = isGoodmail;}

    public void setMarketing(boolean isPending) { this.flags.showImages = isPending;}

    public boolean isPromotion() { return flags.hasEmbeddedImages();}

    public void setPromotion(boolean isDirty) { this.flags.enableLinks = isDirty;}

    public boolean isBulk() {
        return flags.bulk;
    }

    public void setHasEmbeddedImages(boolean bool) { this.flags.hasEmbeddedImages=bool;}

    public void setBulk(boolean result) {
        this.flags.bulk = result;
    }

    public boolean isOther() {
        return flags.spam;
    }

    public boolean isAolOfficial() {
        return flags.official;
    }

    public boolean isFromMe() {
        return flags.fromMe;
    }

    public void setHasAttachments(int hasAttachments){this.hasAttachments = hasAttachments;}

    public int getHasAttachments(){return hasAttachments;}

    public void setAccountId(String accountId) { this.accountId=accountId; }

    public String getAccountId() { return this.accountId; }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    public void setAccountName(String accountName) {this.accountName = accountName;}

    public String getAccountEmail() {
        return accountEmail;
    }
    public String getAccountName() {return accountName;}


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(localId);
        dest.writeLong(receivedTime);
        dest.writeString(conversationId);
        dest.writeInt(uniqueId);
        dest.writeInt(accountIndex);
        dest.writeList(labelIds);
        dest.writeList(classificationIds);
        dest.writeParcelable(sender, flags);
        dest.writeParcelable(getRecipient(), flags);
        dest.writeString(subject);
        // Only these five flags travel in the parcel, in this order; the other flags, the folder,
        // the account fields and the snooze values are lost across it.
        dest.writeBooleanArray(new boolean[]{this.flags.seen, this.flags.draft,
                this.flags.answered, this.flags.deleted, this.flags.flagged });
        dest.writeString(fragment);
        dest.writeBooleanArray(new boolean[]{ pending });
        dest.writeInt(hasAttachments);
    }

    /**
     * Reads in the same order as writeToParcel; the flags array length 5 and the pending array
     * length 1 must match what was written.
     */
    private MailMessage(Parcel in) {
        localId = in.readInt();
        receivedTime = in.readLong();
        conversationId=in.readString();
        uniqueId = in.readInt();
        accountIndex = in.readInt();

        // getLabelIds and getClassificationIds first create the lists, because readList fills an
        // existing list.
        in.readList(getLabelIds(), Integer.class.getClassLoader());
        in.readList(getClassificationIds(), Integer.class.getClassLoader());
        sender = in.readParcelable(EmailAddress.class.getClassLoader());
        recipient = in.readParcelable(EmailAddress.class.getClassLoader());
        subject = in.readString();

        // A fresh Capabilities, so every flag not carried in the parcel is at its default.
        flags = new Capabilities();
        boolean[] fgs = new boolean[5];
        in.readBooleanArray(fgs);
        flags.seen = fgs[0];
        flags.draft = fgs[1];
        flags.answered = fgs[2];
        flags.deleted = fgs[3];
        flags.flagged = fgs[4];

        fragment = in.readString();

        boolean[] pgs = new boolean[1];
        in.readBooleanArray(pgs);
        pending = pgs[0];

        hasAttachments = in.readInt();
    }

    /**
     * Orders newest first: this at 100 and the other at 200 gives 1, so this one sorts after;
     * equal times give 0.
     */
    public int compareByReceivedTime(MailMessage another) {
        Date dateOne = getReceivedDate();
        Date dateTwo = another.getReceivedDate();
        long timeOne = dateOne.getTime();
        long timeTwo = dateTwo.getTime();

        int value = 0;
        if (timeOne < timeTwo) {
            value = 1;
        }
        else if (timeOne > timeTwo) {
            value = -1;
        }

        return value;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Created on first access so callers can add to it directly.
     */
    public ArrayList<LinkTracking> getAttachments() {
        if (attachments==null)
            attachments = new ArrayList<LinkTracking>();
        return attachments;
    }

    public ArrayList<ContactSummary> getLinks() {
        if (links==null)
            links = new ArrayList<ContactSummary>();
        return links;
    }

    public String getTag() {
        return tag;
    }

    public int getRank(){ return rank; }

    public void setRank(int rank){ this.rank = rank; }

    public int getPopped(){ return popped; }

    public int getSnoozed(){ return snoozed; }

    public long getPopDate(){ return popDate; }
    public long getSnoozeDate(){ return snoozeDate; }

    // Name and content type of the asset a message row stands for ("assetname",
    // "asset_content_type"); list rows carry none, so both stay null.
    String assetName;
    String assetContentType;

    public String getAssetName() { return assetName; }

    public String getAssetContentType() { return assetContentType; }
}
