/*
 * Holds one mail message's headers, flags and bodies, built empty, from a JSON object keyed by
 * name, from a positional JSON array, or from a Parcel. All flags live in one Capabilities object
 * that each constructor creates first, and most boolean accessors read or write its fields. Both
 * JSON constructors wrap parsing in one try block that only prints exceptions, so a missing
 * required entry leaves every later field at its default. Only part of the state crosses a Parcel,
 * and compareTo orders messages newest first by receivedTime.
 */
package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.calendar.Capabilities;

/**
 * Represents an email message with tracking data and metadata.
 */
public class MailMessage implements Parcelable, Comparable
{
    int serverId;
    /**
     * Zero until set; both JSON constructors fall back to serverId when no unique id is given.
     */
    int messageKey;
    long receivedTime; // received time
    /**
     * When the source gives the string "null", this becomes "-" followed by serverId, which
     * hasValidCid rejects.
     */
    String cid;

    int accountIndex;

    ArrayList<Integer> tagIds;
    ArrayList<Integer> labelIds;
    ArrayList<Integer> classificationIds;
    Person sender;
    Person recipient;
    String subject;
    /**
     * Set only by the array constructor, and only when both snooze entries are present.
     */
    long snoozeStart;
    long snoozeUntil;

    boolean starred;

    String fragment;
    String htmlBody;
    String plainBody;
    int attachmentCount;

    int convCount;

    int reminderType;
    int reminderState;

    String label;
    int priority;

    String folder;
    ArrayList<LinkTrackingData> links;
    ArrayList<SmartEventData> smartEvents;

    String preview;

    /**
     * Created in every constructor before anything else, so the flag accessors never see null.
     */
    Capabilities flags;

    @Override
    public int compareTo(Object another)
    {
        return compareByDate((MailMessage) another);
    }

    /**
     * Default constructor
     */
    public MailMessage()
    {
        messageKey = 0;
        flags = new Capabilities();
    }

    /**
     * JSON constructor
     */
    public MailMessage(int accountIndex, int serverId, JSONObject json)
    {
        messageKey = 0;

        flags = new Capabilities();
        // A null object leaves every field except flags and messageKey at its Java default.
        if (json == null)
            return;

        try
        {
            this.serverId = serverId;
            // optInt returns serverId when "uniqueId" is absent or not numeric.
            messageKey = json.optInt("uniqueId", this.serverId);

            sender = new Person();
            sender.email = json.optString("senderEmail");
            // getString throws on a missing key, and the outer catch then skips every later
            // assignment, so a message without "senderName" also lacks a subject, flags and
            // folder.
            sender.name = Utils.reverseName(json.getString("senderName"));

            subject = json.getString("subject");

            receivedTime = json.getLong("receivedTime");
            attachmentCount = json.getInt("hasAttachments");

            // Each getInt throws on a missing key; any positive value counts as true.
            flags.seen = json.getInt("isSeen") > 0;
            flags.deleted = json.getInt("isDeleted") > 0;
            flags.draft = json.getInt("isDraft") > 0;
            flags.answered = json.getInt("isAnswered") > 0;
            flags.flagged = json.getInt("isFlagged") > 0;
            flags.forwarded = json.getInt("isForwarded") > 0;
            // reversed: unread when isRead is 0
            flags.unread = (json.getInt("isRead") == 0);

            flags.official = json.getInt("isAOLOffical") > 0;
            flags.bulk = json.getInt("isBulk") > 0;
            flags.goodMail = json.getInt("isGoodMail") > 0;
            flags.filtered = json.getInt("isToFromTopContact") > 0;
            flags.voicemail = json.getInt("isVoicemail") > 0;
            flags.fromMe = json.getInt("isFromMe") > 0;
            flags.hasEmbeddedImages = json.getInt("hasEmbeddedImages")>0;

            fragment = json.getString("fragment");
            folder = json.getString("folder");

            cid = json.getString("cid");
            // Example: serverId 42 with cid "null" gives "-42".
            cid = cid.equals("null")?"-"+serverId:cid;

            this.accountIndex = accountIndex;

            tagIds = new ArrayList<Integer>();
            labelIds = new ArrayList<Integer>();
            classificationIds = new ArrayList<Integer>();

            // The inner try keeps a bad classification array from aborting the rest; ids read
            // before the bad entry stay in the list.
            try
            {
                JSONArray priorities = json.optJSONArray("classificationIds");
                if (priorities != null)
                {
                    for (int i = 0; i < priorities.length(); i++)
                    {
                        int priorityValue = priorities.getInt(i);
                        classificationIds.add(priorityValue);
                    }
                }
            }
            catch (JSONException e)
            {
                // ignore malformed classification ids
            }

            recipient = new Person();
            // optString with "" defaults, so missing recipient keys never abort parsing.
            recipient.email = json.optString("toAddress", "");
            recipient.name = Utils.reverseName(json.optString("toDescription", ""));

            convCount = json.getInt("convCount");
            convCount = convCount < 0 ? 0 : convCount; // don't allow negative counts

        }
        catch (Exception e)
        {
            // Failures are only printed, which leaves a partly filled object.
            e.printStackTrace();
        }
    }

    /**
     * JSON array constructor
     */
    public MailMessage(int accountIndex, JSONArray values)
    {
        messageKey = 0;

        flags = new Capabilities();
        if (values == null)
            return;

        try
        {
            // Fields come from fixed array positions, e.g. 0 server id, 1 and 2 sender email and
            // name, 3 subject, 4 received time; a missing or wrongly typed entry aborts the rest
            // through the outer catch.
            serverId = values.getInt(0);
            // An empty or null unique id falls back to serverId, as in the JSON form.
            if (values.isNull(34) || TextUtils.isEmpty(values.getString(34)))
                messageKey = serverId;
            else
                messageKey = values.getInt(34);

            sender = new Person();
            sender.email = values.getString(1);
            sender.name = Utils.reverseName(values.getString(2));

            subject = values.getString(3);

            receivedTime = values.getLong(4);
            attachmentCount = values.getInt(6);

            if (values.getInt(8) > 0)
                flags.seen = true;
            else
                flags.seen = false;

            flags.deleted = values.getInt(10) > 0;
            flags.draft = values.getInt(11) > 0;
            flags.answered = values.getInt(12) > 0;
            flags.flagged = values.getInt(13) > 0;
            flags.forwarded = values.getInt(25) > 0;
            // Unlike the JSON form, which reverses isRead, unread here is true simply when index 9
            // is positive.
            flags.unread = (values.getInt(9) > 0);

            flags.official = values.getInt(14) > 0;
            flags.bulk = values.getInt(17) > 0;
            flags.goodMail = values.getInt(18) > 0;
            flags.filtered = values.getInt(19) > 0;
            flags.voicemail = values.getInt(16) > 0;
            // spam is set only here; the JSON constructor leaves it false.
            flags.spam = values.getInt(15) > 0;
            flags.fromMe = (values.getInt(33) > 0);

            flags.hasEmbeddedImages = values.getInt(7) > 0;
            fragment = values.getString(21);
            folder = values.getString(20);

            cid = values.getString(22);
            cid = cid.equals("null")?"-"+serverId:cid;

            this.accountIndex = accountIndex;

            tagIds = new ArrayList<Integer>();
            labelIds = new ArrayList<Integer>();
            classificationIds = new ArrayList<Integer>();

            try
            {
                // optJSONArray returns null when entry 35 is absent or not an array, and then the
                // loop is skipped.
                JSONArray priorities = values.optJSONArray(35);
                if (priorities != null)
                {
                    for (int i = 0; i < priorities.length(); i++)
                    {
                        int priorityValue = priorities.getInt(i);
                        classificationIds.add(priorityValue);
                    }
                }
            }
            catch (JSONException e)
            {
                // ignore malformed classification ids
            }

            recipient = new Person();
            // Null entries become empty strings instead of being read with getString.
            if (values.isNull(30))
                recipient.email = "";
            else
                recipient.email = values.getString(30);

            if (values.isNull(31))
                recipient.name = "";
            else
                recipient.name = Utils.reverseName(values.getString(31));

            convCount = values.getInt(32);
            convCount = convCount < 0 ? 0 : convCount; // don't allow negative counts

            // Snooze data needs both entries 40 and 41; otherwise both snooze times and both
            // reminder fields stay 0.
            if (!values.isNull(41) && !values.isNull(40))
            {
                snoozeUntil = values.getLong(41);
                snoozeStart = values.getLong(40);

                if (snoozeUntil > System.currentTimeMillis())
                {
                    // Index 39 maps as follows: 0 gives state 0 and type 0, 2 gives type 1 and
                    // state 0, and any other value such as 1 gives state 1 and type 0.
                    int reminderStateInt = values.getInt(39);
                    reminderState = reminderStateInt == 0 ? 0 : 1;
                    reminderType = reminderStateInt == 2 ? 1 : 0;
                    if (reminderType == 1)
                        reminderState = 0;
                }
                else
                {
                    // A snooze that has already ended still sets type 1 when its end time is
                    // positive, and state stays 0.
                    if (snoozeUntil > 0)
                        reminderType = 1;
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the conversation count
     *
     * @return The count of messages in the thread
     */
    public int getConvCount()
    {
        return convCount;
    }

    /**
     * Let's check if the cid is valid, i.e. not auto-generated
     */
    public boolean hasValidCid()
    {
        // Example: "-42", made when the source cid was "null", fails this check, as do null and
        // "".
        return (!TextUtils.isEmpty(cid) && cid.charAt(0) != '-');
    }

    /**
     * Returns the name of the folder containing this message.
     */
    public String getFolder()
    {
        return folder;
    }

    public void setFolder(String aFolder)
    {
        folder = aFolder;
    }

    /**
     * Set the subject header for this message
     */
    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    /**
     * Returns the subject header for this message
     */
    public String getSubject()
    {
        return subject;
    }

    public void setServerId(int uid)
    {
        serverId = uid;
    }

    public int getServerId()
    {
        return serverId;
    }

    /**
     * Returns the internal message key
     *
     * @return The messageKey
     */
    public int getMessageKey()
    {
        return messageKey;
    }

    public void setMessageKey(int messageKey)
    {
        this.messageKey = messageKey;
    }

    /**
     * Sets the received time for the message.
     *
     * @param receivedTime
     */
    public void setReceivedTime(long receivedTime)
    {
        this.receivedTime = receivedTime;
    }

    /**
     * Returns the received time header for this message
     */
    public long getReceivedTime()
    {
        return receivedTime;
    }

    /**
     * Returns the received date header for this message
     */
    public Date getReceivedDate()
    {
        Date date = new Date();

        // With receivedTime 0 the Date keeps the time at which this method was called.
        if (this.receivedTime != 0)
        {
            try
            {
                date.setTime(this.receivedTime);
            }
            catch (NumberFormatException e)
            {
                // Do Nothing
            }
        }
        return date;
    }

    /**
     * Sets the account
     */
    public void setAccountIndex(int accountIndex)
    {
        this.accountIndex = accountIndex;
    }

    /**
     * Returns the account
     */
    public int getAccountIndex()
    {
        return accountIndex;
    }

    public Person getSender()
    {
        return sender;
    }

    public void setSender(Person person)
    {
        sender = person;
    }

    public Person getRecipient()
    {
        // Lazily creates an empty Person, so callers and writeToParcel never get null.
        if (recipient == null)
            recipient = new Person();
        return recipient;
    }

    public void setRecipient(Person person)
    {
        recipient = person;
    }

    public ArrayList<Integer> getLabelIds()
    {
        // Lazy creation also gives the Parcel constructor a list to read into.
        if (labelIds == null)
            labelIds = new ArrayList<Integer>();
        return labelIds;
    }

    public ArrayList<Integer> getClassificationIds()
    {
        if (classificationIds == null)
            classificationIds = new ArrayList<Integer>();
        return classificationIds;
    }

    public String getFragment()
    {
        return fragment;
    }

    public void setFragment(String fragment)
    {
        this.fragment = fragment;
    }

    public Capabilities getFlags()
    {
        return flags;
    }

    public boolean isFlagged()
    {
        return flags.flagged;
    }

    public void setFlagged(boolean val)
    {
        flags.flagged = val;
    }

    public boolean isSeen()
    {
        return flags.seen;
    }

    public void setSeen(boolean val)
    {
        flags.seen = val;
    }

    /**
     * These accessors use Capabilities fields with different names: isHighPriority reads goodMail,
     * isFiltered reads showImages (which setArchived writes), and setMuted writes enableLinks.
     */
    public boolean isHighPriority()
    {
        return flags.isGoodmail();
    }

    public boolean isFiltered()
    {
        return flags.isShowImages();
    }

    public void setGoodMail(boolean val)
    {
        flags.goodMail = val;
    }

    public void setArchived(boolean val)
    {
        flags.showImages = val;
    }

    public void setMuted(boolean val)
    {
        flags.enableLinks = val;
    }

    public void setHasEmbeddedImages(boolean val)
    {
        flags.hasEmbeddedImages = val;
    }

    public boolean isMarkedImportant()
    {
        // Shares the bulk flag, filled from "isBulk" or index 17, with setMarkedImportant.
        return flags.bulk;
    }

    public void setMarkedImportant(boolean val)
    {
        flags.bulk = val;
    }

    public boolean isSpam()
    {
        return flags.spam;
    }

    public boolean isOfficial()
    {
        return flags.official;
    }

    public boolean isFromMe()
    {
        return flags.fromMe;
    }

    public void setAttachmentCount(int attachmentCount)
    {
        this.attachmentCount = attachmentCount;
    }

    /**
     * Returns the count of attachments for this MailMessage
     *
     * @return int representing the attachment count
     */
    public int getAttachmentCount()
    {
        return attachmentCount;
    }

    public void setPreview(String preview)
    {
        this.preview = preview;
    }

    public String getPreview()
    {
        return preview;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setHtmlBody(String htmlBody)
    {
        this.htmlBody = htmlBody;
    }

    public void setPlainBody(String plainBody)
    {
        this.plainBody = plainBody;
    }

    public String getHtmlBody()
    {
        return htmlBody;
    }

    public String getPlainBody()
    {
        return plainBody;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only this subset is written; folder, bodies, preview, links, smart events, snooze,
        // reminder and most flags come back as defaults after a round trip. The order must match
        // the Parcel constructor's reads.
        dest.writeInt(this.serverId);
        dest.writeLong(this.receivedTime);
        dest.writeString(this.cid);
        dest.writeInt(this.messageKey);
        dest.writeInt(this.accountIndex);
        dest.writeList(labelIds);
        dest.writeList(classificationIds);
        dest.writeParcelable(sender, flags);
        // getRecipient turns a null recipient into an empty Person before it is written.
        dest.writeParcelable(getRecipient(), flags);
        dest.writeString(subject);
        // The Parcel constructor reads exactly five values in this order, and
        // Parcel.readBooleanArray rejects a length mismatch, so a new flag must be added on both
        // sides.
        dest.writeBooleanArray(new boolean[] { this.flags.seen, this.flags.draft, this.flags.answered, this.flags.deleted, this.flags.flagged });
        dest.writeString(fragment);
        dest.writeBooleanArray(new boolean[] { starred });
        dest.writeInt(this.attachmentCount);
    }

    /**
     * Parcelable constructor
     *
     * @param in
     */
    MailMessage(Parcel in)
    {
        this.messageKey = 0;
        this.flags = new Capabilities();
        this.serverId = in.readInt();
        this.receivedTime = in.readLong();
        this.cid = in.readString();
        this.messageKey = in.readInt();
        this.accountIndex = in.readInt();
        // getLabelIds creates the list when it is null, which gives readList a target.
        in.readList(getLabelIds(), java.lang.Integer.class.getClassLoader());
        in.readList(getClassificationIds(), java.lang.Integer.class.getClassLoader());
        sender = in.readParcelable(Person.class.getClassLoader());
        recipient = in.readParcelable(Person.class.getClassLoader());
        subject = in.readString();
        this.flags = new Capabilities();
        boolean[] boolsFlags = new boolean[5];
        in.readBooleanArray(boolsFlags);
        this.flags.seen = boolsFlags[0];
        this.flags.draft = boolsFlags[1];
        this.flags.answered = boolsFlags[2];
        this.flags.deleted = boolsFlags[3];
        this.flags.flagged = boolsFlags[4];
        this.fragment = in.readString();
        boolean[] starredFlag = new boolean[1];
        in.readBooleanArray(starredFlag);
        starred = starredFlag[0];
        attachmentCount = in.readInt();
    }

    public static final Parcelable.Creator<MailMessage> CREATOR = new MailMessageCreator();

    public int compareByDate(MailMessage obj)
    {
        // Descending, so the later time sorts first. A receivedTime of 0 reads as the latest time,
        // so such messages sort as the newest.
        long thisTime = this.receivedTime != 0 ? this.receivedTime : Long.MAX_VALUE;
        long objTime = obj.receivedTime != 0 ? obj.receivedTime : Long.MAX_VALUE;
        // Example: times 200 and 100 give -1, so the message at 200 comes first.
        return (thisTime < objTime) ? 1
                : thisTime > objTime ? -1 : 0;
    }

    public String getCid()
    {
        return cid;
    }

    public void setCid(String cid)
    {
        this.cid = cid;
    }

    public ArrayList<LinkTrackingData> getLinks()
    {
        // Created lazily, so callers can add to the returned list directly.
        if (links == null)
            links = new ArrayList<LinkTrackingData>();

        return links;
    }

    public ArrayList<SmartEventData> getSmartEvents()
    {
        if (smartEvents == null)
            smartEvents = new ArrayList<SmartEventData>();

        return smartEvents;
    }

    public String getLabel()
    {
        return label;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getReminderState()
    {
        return reminderState;
    }

    public int getReminderType()
    {
        return reminderType;
    }

    public long getSnoozeStart()
    {
        return snoozeStart;
    }

    public long getSnoozeUntil()
    {
        return snoozeUntil;
    }

}
