/*
 * Holds a snapshot of one message's ids, folder, flags, sender text and date for a selection,
 * built from raw values, a FullMailMessage or a MessageInfo. Each constructor sets a different
 * subset of fields, and fields it does not set keep Java defaults (0, false or null). validateCid
 * only logs an error for an empty cid or one starting with "--"; it never throws or changes the
 * value. Only the folder and date can be changed after construction.
 */
package com.garrobex.mobile.mailcore.account;

import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.MessageInfo;

public class SelectedMessage
{
    final public String label = "SelectedMessage";

    int localId;
    int groupId;

    int accountId;

    String folder;
    boolean read;
    boolean spam;
    boolean starred;
    boolean important;
    boolean pinned;
    boolean deleted;

    String cid;

    String fromName;

    String fromAddress;

    long date;

    /**
     * accountId is stored as given. The cid is checked only for logging.
     */
    public SelectedMessage(int messageId, int groupIndex, int accountId, String folder, boolean read, String cid, boolean important, boolean pinned)
    {
        this.localId = messageId;
        this.groupId = groupIndex;
        this.folder = folder;
        this.read = read;
        this.cid = cid;
        this.important = important;
        this.pinned = pinned;
        this.accountId = accountId;
        validateCid(cid);
    }

    /**
     * Delegates with accountId 0.
     */
    public SelectedMessage(int messageId, int groupIndex, String folder, boolean read, String cid, boolean important, boolean pinned)
    {
        this(messageId, groupIndex, 0, folder, read, cid, important, pinned);
    }

    /**
     * Sets only the ids, cid and fromName, and does not validate the cid.
     */
    public SelectedMessage(int groupIndex, int messageId, String cid, String fromName)
    {
        this.localId = messageId;
        this.groupId = groupIndex;
        this.fromName = fromName;
        this.cid = cid;
    }

    /**
     * A null message leaves every field at its default.
     */
    public SelectedMessage(FullMailMessage msg)
    {
        if(msg == null)
            return;

        EmailAddress sender = msg.getSender();
        if(sender != null)
        {
            this.fromName = sender.getAddress();

            this.fromAddress = sender.getDisplayName();

        }

        this.read = msg.isSeen();

        this.folder = msg.getFolder();

        // spam is true only when the folder equals "SPAM", ignoring case. An empty folder leaves
        // spam false.
        if(!TextUtils.isEmpty(folder))
        {
            this.spam = folder.equalsIgnoreCase("SPAM");
        }

        this.starred = msg.isFlagged();

        this.localId = msg.getLocalId();
        // groupId and accountId both take the message's account index.
        this.groupId = msg.getAccountIndex();
        this.cid = msg.getConversationId();

        this.accountId = msg.getAccountIndex();

        // An empty conversation id is replaced by "-" and the local id. For localId 42 this gives
        // "-42", which passes validateCid. A negative localId such as -5 gives "--5", which is
        // logged as invalid.
        if(TextUtils.isEmpty(cid))
        {
            cid = "-" + localId;
        }

        this.important = msg.getFlags().fromMe;
        this.date = msg.getReceivedTime();
        validateCid(cid);
    }

    /**
     * A null info leaves every field at its default. Unlike the FullMailMessage constructor, an
     * empty cid is kept as is and only logged.
     */
    public SelectedMessage(MessageInfo msgInfo)
    {
        if(msgInfo == null)
            return;

        this.fromName = msgInfo.getFromEmail();

        this.fromAddress = msgInfo.getFromName();

        this.read = msgInfo.isSeen();

        this.folder = msgInfo.getFolderName();

        if(!TextUtils.isEmpty(folder))
        {
            this.spam = folder.equalsIgnoreCase("SPAM");
        }

        this.starred = msgInfo.isFlagged();

        this.localId = msgInfo.getLid();
        this.groupId = msgInfo.getAid();
        this.cid = msgInfo.getCid();

        this.important = msgInfo.isFromMe();
        this.accountId = msgInfo.getAid();

        this.date = msgInfo.getDate();

        // deleted takes the info's popped flag.
        this.deleted = msgInfo.isPopped();

        validateCid(cid);
    }

    /**
     * The check is only for logging. The cid is stored either way, and an empty cid or one
     * starting with "--" produces an error log line.
     */
    void validateCid(String cid)
    {
        if(TextUtils.isEmpty(cid) || cid.startsWith("--"))
            Logger2.error("SelectedMessage", "Invalid Cid=" + cid);
    }

    public String getCid()
    {
        return cid;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public int getLocalId()
    {
        return localId;
    }

    /**
     * Returns the same value as getLocalId.
     */
    public int getMessageId()
    {
        return localId;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public String getFolder()
    {
        return folder;
    }

    public boolean isRead()
    {
        return read;
    }

    public String getFromName()
    {
        return fromName;
    }

    public boolean isStarred()
    {
        return starred;
    }

    public boolean isImportant()
    {
        return important;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public void setFolder(String folder)
    {
        this.folder = folder;
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public boolean isDeleted()
    {
        return deleted;
    }
}
