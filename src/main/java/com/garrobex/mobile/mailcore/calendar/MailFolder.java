package com.garrobex.mobile.mailcore.calendar;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.R;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.cache.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

/**
 * Represents the metadata of a given mailfolder returned by the server.
 */
public class MailFolder extends NamedCount {

    /**
     * The names of all system (permanent) folders supported by the mail
     * server
     */
    public static String[] SYSTEM_FOLDER_NAMES = {
            "INBOX",
            "DELETED",
            "DRAFTS",
            "SENT",
            "SPAM",
            "Priority",
            "ARCHIVE"
    };

    /**
     * The names of standard system (permanent) folders supported by the
     * mail server
     */
    public static String[] STANDARD_FOLDER_NAMES = {
            "INBOX",
            "DELETED",
            "DRAFTS",
            "SENT",
            "SPAM",
            "ARCHIVE"
    };
    int folderId;
    String name2;
    String displayName;
    String parentName;
    int depth;
    boolean permanent;
    boolean deleted;
    int unreadCount;
    int totalCount;
    String folderType;
    boolean canBeMoved;
    String serverName;
    int sortOrder;
    int messageCount;
    boolean system;
    boolean hidden;
    boolean synced;
    boolean noSelect;
    boolean noDisplay;
    HashMap<String, Long> folderCounts = new HashMap<String, Long>();
    boolean localCounts;
    boolean ready = true;
    public long updatedTime;
    ArrayList<MailFolder> subFolders = new ArrayList<MailFolder>();
    Context context;

    public String providerName;

    public MailFolder() {

    }

    /**
     * Construct a mail folder of the given folder type whose unread counts
     * are computed locally
     * 
     * @param name
     *            Folder type of the new folder
     */
    public MailFolder(Context context, int folderId, int count,

            int reserved, String name, boolean isSync, boolean hasCounts) {
        setFolderId(folderId);
        setCount(count);
        setInternalName(getFolderName(name, null));
        setName2(getLocalizedName(context, name));
        setParentName("");
        setDepth(1);
        setPermanent(0);
        setDeleted(0);
        setUnreadCount(0);
        setTotalCount(0);
        setFolderType("");
        setCanBeMoved(0);
        setSystem(isSync);
        setHidden(false);
        // With local counts on, getUnreadCount queries by folder type instead of using the stored
        // unread count.
        setLocalCounts(true);
        setUpdatedTime(0);
        setReady(true);
        setProviderName(null);
        // This later call is the one that counts; the empty type set above is overwritten with the
        // folder type passed as name.
        setFolderType(name);
        // The context is kept for the query-backed counts, which stay 0 while it is null.
        this.context = context;
        setNoSelect(0);
        setNoDisplay(0);
        subFolders = new ArrayList<MailFolder>();
    }

    /**
     * Construct a mail folder from a Cursor
     */
    public MailFolder(Cursor cursor, String accountManager) {
        super();
        // The inherited count holds the account id, as in the other constructors.
        setCount(cursor.getInt(cursor.getColumnIndex("aid")));
        setInternalName(

        cursor.getString(cursor
                .getColumnIndex("internal_name")));
        setName2(cursor.getString(cursor.getColumnIndex("name")));
        setParentName(

        cursor.getString(cursor
                .getColumnIndex("parent_name")));
        setDepth(cursor.getInt(cursor.getColumnIndex("depth")));
        setPermanent(cursor.getInt(cursor
                .getColumnIndex("is_permanent")));
        setDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
        setUnreadCount(

        cursor.getInt(cursor
                .getColumnIndex("unread_Count")));
        setTotalCount(

        cursor.getInt(cursor
                .getColumnIndex("total_Count")));
        setFolderType(

        cursor.getString(cursor
                .getColumnIndex("folder_type")));
        setCanBeMoved(

        cursor.getInt(cursor
                .getColumnIndex("can_be_moved")));
        // Hidden, system and ready are true only for a column value of exactly 1, while the int
        // setters treat any positive value as true.
        setHidden(cursor.getInt(cursor.getColumnIndex("is_hidden")) == 1);
        setFolderId(cursor.getInt(cursor
                .getColumnIndex("_id")));
        setSystem(cursor.getInt(cursor.getColumnIndex("is_system")) == 1);
        setReady(cursor.getInt(cursor.getColumnIndex("more")) == 1);
        setUpdatedTime(cursor.getLong(cursor
                .getColumnIndex("updated")));
        setNoSelect(cursor.getInt(cursor
                .getColumnIndex("no_select")));
        setNoDisplay(cursor.getInt(cursor
                .getColumnIndex("no_display")));
        // This is passed only to correctly show system folders
        setProviderName(accountManager);

        subFolders = new ArrayList<MailFolder>();
    }

    /**
     * Construct a mail folder from another mail folder
     */
    public MailFolder(MailFolder folder) {
        super();
        // Only the fields below are copied. Ready stays true, and provider, update time, context
        // and the no-select and no-display flags keep their defaults.
        setCount(folder.getCount());
        setInternalName(folder.getInternalName());
        setName2(folder.getName2());
        setParentName(folder.getParentName());
        setDepth(folder.getDepth());
        setPermanent(folder.isPermanent() ? 1 : 0);
        setDeleted(folder.isDeleted() ? 1 : 0);
        setUnreadCount(folder.getUnreadCount());
        setTotalCount(folder.getTotalCount());
        setFolderType(folder.getFolderType());
        setCanBeMoved(folder.canBeMoved() ? 1 : 0);
        setHidden(folder.isHidden());
        setFolderId(folder.getFolderId());
        setSystem(folder.isSystem());
        // This merges only positive counts into this folder's own map.
        setFolderCounts(folder.getFolderCounts());
        // The child list is copied, but the child folders themselves are shared with the source.
        setSubFolders(folder.getSubFolders());
    }

    /**
     * Construct a mail folder from a json array
     * 
     * @param jmf
     */
    public MailFolder(JSONArray jmf, int accountId, String accountAuthority) {
        super();
        try {
            setCount(accountId);
            setInternalName(jmf.getString(0)); // Internal Name
            setParentName(jmf.getString(2));
            setDepth(jmf.getInt(3));
            setPermanent(jmf.getInt(4));
            setDeleted(jmf.getInt(5));
            setUnreadCount(jmf.getInt(6));
            setTotalCount(jmf.getInt(7));
            setFolderType(jmf.getString(8));
            setCanBeMoved(jmf.getInt(9));
            setNoSelect(jmf.getInt(12));
            setNoDisplay(jmf.getInt(13));
            setProviderName(accountAuthority);
            String folderName = jmf.getString(1);
            // Set appropriate folder names
            if (isAllMail()) {
                setFolderType("ARCHIVE");
                folderName = "All Mail";
            }
            setName2(folderName); // Display Name

            /**
             * The Yahoo drafts folder always gets DRAFTS as folder type
             */
            if (!TextUtils.isEmpty(accountAuthority)
                    && accountAuthority.equals("Yahoo")
                    && getInternalName().equals("/Draft")) {
                setFolderType("DRAFTS");
            }

            // By default, we will assign a system flag to only Drafts,
            // Inbox, Trash etc.
            for (String systemFolderNames : SYSTEM_FOLDER_NAMES) {
                if (getFolderType().equalsIgnoreCase(systemFolderNames)) {
                    setSystem(true);
                }
            }

            setHidden(false);
            setUpdatedTime(0);
        } catch (Exception e) {
            Logger2.debug("FOLDER", "invalid folder data");
            e.printStackTrace();
        }
        subFolders = new ArrayList<MailFolder>();
    }

    /**
     * Creates a folder, flagged as system folder when its type is one of the
     * system folder types
     * 
     * @param account
     * @param folderName
     *            - internal name of folder
     * @param folderDisplay
     *            - Display name of folder
     * @param folderType
     *            - Type of folder
     */
    public static MailFolder createSystemFolder(Account account,
            String folderName, String folderDisplay, String folderType) {
        MailFolder folder = new MailFolder();
        folder.setCount(account.getAccountId());
        folder.setInternalName(folderName);
        folder.setName2(folderDisplay);
        boolean isSystem = false;
        // Matching is case-sensitive here, unlike the JSON constructor.
        for (String systemFolderName : SYSTEM_FOLDER_NAMES) {
            if (folderType.equals(systemFolderName)) {
                isSystem = true;
            }
        }
        // System folders are top level, permanent and fixed in place. Any other type is created
        // one level down and movable.
        folder.setDepth(isSystem ? 1 : 2);
        folder.setPermanent(isSystem ? 1 : 0);
        folder.setDeleted(0);
        folder.setUnreadCount(0);
        folder.setTotalCount(0);
        folder.setFolderType(folderType);
        folder.setCanBeMoved(isSystem ? 0 : 1);
        folder.setHidden(false);
        folder.setSystem(isSystem);
        // Created folders start not ready, unlike the default of true.
        folder.setReady(false);
        folder.setProviderName(account.getMailAuthority());
        folder.setNoSelect(0);
        folder.setNoDisplay(0);
        return folder;
    }

    /**
     * A null folderType throws. SENT, SPAM and STARRED must match case exactly, while the other
     * types ignore case. Anything unmatched, INBOX included, maps to "Inbox". With a null
     * authority, DRAFTS gives "Drafts" and ARCHIVE gives "Archive".
     */
    public static String getFolderName(String folderType, String AccountAuthority) {
        if (folderType.equalsIgnoreCase("DRAFTS")) {
            if (AccountAuthority != null
                    && AccountAuthority.equalsIgnoreCase("AOL"))
                return "Drafts";
            else if (AccountAuthority != null
                    && AccountAuthority.equalsIgnoreCase("Yahoo"))
                return "/Draft";
            else
                return "Drafts";
        } else if (folderType.equals("SENT")) {
            return "Sent";
        } else if (folderType.equals("SPAM")) {
            return "Spam";
        } else if (folderType.equals("STARRED")) {
            return "STARRED";
        } else if (folderType.equalsIgnoreCase("DELETED")) {
            return "Deleted";
        } else if (folderType.equalsIgnoreCase("Priority")) {
            return "Priority";
        } else if (folderType.equalsIgnoreCase("ARCHIVE")) {
            if (AccountAuthority != null
                    && AccountAuthority.equalsIgnoreCase("AOL"))
                return "Archive";
            else if (AccountAuthority != null
                    && AccountAuthority.equalsIgnoreCase("Gmail"))
                return "AllMail";
            else
                return "Archive";
        } else {
            // Inbox
            return "Inbox";
        }
    }

    /**
     * Unmatched types fall back to the all-inboxes string. ARCHIVE, SENT, SPAM and STARRED must
     * match case exactly.
     */
    private String getLocalizedName(Context context, String folderType) {
        if (folderType.equals("ARCHIVE")) {
            return context.getString(R.string.all_archived);
        } else if (folderType
                .equalsIgnoreCase("DRAFTS")) {
            return context.getString(R.string.all_drafts);
        } else if (folderType.equals("SENT")) {
            return context.getString(R.string.all_sent);
        } else if (folderType.equals("SPAM")) {
            return context.getString(R.string.all_spam);
        } else if (folderType.equals("STARRED")) {
            return context.getString(R.string.all_starred);
        } else if (folderType.equalsIgnoreCase("DELETED")) {
            return context.getString(R.string.all_trash);
        } else if (folderType.equalsIgnoreCase("INBOX")) {
            return context.getString(R.string.all_inboxes);
        } else if (folderType
                .equalsIgnoreCase("Priority")) {
            return context.getString(R.string.all_priority);
        } else {
            return context.getString(R.string.all_inboxes);
        }
    }

    public void setLocalCounts(boolean hasCounts) {
        localCounts = hasCounts;
    }

    /**
     * 0 when the unread count is counted locally by folder type (setLocalCounts), 1 when the
     * folder's own stored count is used.
     */
    public int getUnreadCountMode() {
        return localCounts ? 0 : 1;
    }

    public void setInternalName(String serverName) {
        setName(serverName);
    }

    public String getInternalName() {
        return getName();
    }

    public boolean isAllMail() {
        // The internal name must be exactly "AllMail", the name getFolderName returns for a Gmail
        // archive.
        return !TextUtils.isEmpty(providerName)
                && providerName.equalsIgnoreCase("Gmail")
                && getInternalName().equals("AllMail");
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        // An empty display name falls back to the internal name.
        return !TextUtils.isEmpty(displayName) ? displayName : getName();
    }

    public void setName2(String name) {
        name2 = name;
    }

    public String getName2() {
        return name2;
    }

    public void setParentName(String name) {
        this.parentName = name;
    }

    public String getParentName() {
        return parentName;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setUnreadCount(int count) {
        this.unreadCount = count;
    }

    public int getUnreadCount() {

        return localCounts ? (isDrafts() ? getServerUnreadCount()
                : getLocalUnreadCount()) : (isDrafts() ? getTotalCount()
                : unreadCount);
    }

    int getServerUnreadCount() {
        // Counts come from the source selected by localCounts. Locally counted drafts use the
        // server unread count and other local folders the local unread count, both 0 while context
        // is null. Otherwise drafts report their total count and other folders the stored unread
        // count.
        return context != null ? QueryHelper.getTotalCountByType(context, folderType) : 0;
    }

    int getLocalUnreadCount() {
        return context != null ? QueryHelper.getUnreadCountByType(context, folderType) : 0;
    }

    public void setTotalCount(int count) {
        this.totalCount = count;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setPermanent(int value) {
        // Any positive value means true, while 0 and negatives mean false.
        this.permanent = (value > 0);
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setDeleted(int value) {
        this.deleted = (value > 0);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setFolderType(String type) {
        this.folderType = type;
    }

    public String getFolderType() {
        return folderType;
    }

    public void setCanBeMoved(int value) {
        this.canBeMoved = (value > 0);
    }

    public boolean canBeMoved() {
        return canBeMoved;
    }

    public void setNoSelect(int noSelect) {
        this.noSelect = noSelect > 0;
    }

    public boolean isNoDisplay() {
        return noDisplay;
    }

    public void setNoDisplay(int noDisplay) {
        this.noDisplay = noDisplay > 0;
    }

    public boolean isNoSelect() {
        return noSelect;
    }

    public String getServerName() {
        return serverName;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public boolean isNested() {
        return getDepth() > 1;
    }

    public void setSystem(boolean value) {
        this.system = value;
    }

    public boolean isSystem() {
        return system;
    }

    public void setHidden(boolean value) {
        this.hidden = value;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isInboxFolder() {
        // This goes by display name, so a folder with no display name is judged by its internal
        // name.
        return isInboxName(getDisplayName());
    }

    /**
     * Check if folder is a spam folder
     */
    public boolean isSpam() {
        return "SPAM".equalsIgnoreCase(getFolderType());
    }

    /**
     * Check if folder is a drafts folder
     */
    public boolean isDrafts() {
        return "DRAFTS".equalsIgnoreCase(getFolderType());
    }

    public boolean isTrash() {
        return "DELETED".equalsIgnoreCase(getFolderType());
    }

    /**
     * Check if folder is a sent folder
     */
    public boolean isSent() {
        return "SENT".equalsIgnoreCase(getFolderType());
    }

    public boolean isArchive() {
        return "ARCHIVE"
                .equalsIgnoreCase(getFolderType());
    }

    /**
     * This is not retrieved from the server.
     * Used to show the folders under the folders
     */
    public ArrayList<MailFolder> getSubFolders() {
        // This returns the live list, so changes made by callers change this folder.
        if (subFolders == null) {
            subFolders = new ArrayList<MailFolder>();
        }
        return subFolders;
    }

    public void setSubFolders(ArrayList<MailFolder> subFolders) {
        if (this.subFolders == null) {
            this.subFolders = new ArrayList<MailFolder>();
        }
        // Existing children are replaced. Passing null throws from addAll after the clear.
        this.subFolders.clear();
        this.subFolders.addAll(subFolders);
    }

    public void addSubFolder(MailFolder subFolder) {
        if (subFolders == null) {
            subFolders = new ArrayList<MailFolder>();
        }
        subFolders.add(subFolder);
    }

    public boolean hasSubFolders() {
        return subFolders != null && !subFolders.isEmpty();
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getUpperName() {
        return getInternalName().toUpperCase();
    }

    public static boolean isTrashName(String serverName) {
        return !TextUtils.isEmpty(serverName) ? "DELETED"
                .equalsIgnoreCase(serverName) : false;
    }

    public static boolean isSpamName(String serverName) {
        return !TextUtils.isEmpty(serverName) ? "SPAM"
                .equalsIgnoreCase(serverName) : false;
    }

    public static boolean isInboxName(String serverName) {
        // Besides "Inbox", the names "NewMail" and "OldMail" also count as inbox names, ignoring
        // case.
        return !TextUtils.isEmpty(serverName) ? ("Inbox"
                .equalsIgnoreCase(serverName)
                || "NewMail"
                        .equalsIgnoreCase(serverName) || "OldMail"
                .equalsIgnoreCase(serverName)) : false;
    }

    public static boolean isSentName(String serverName) {
        return !TextUtils.isEmpty(serverName) ? "SENT"
                .equalsIgnoreCase(serverName) : false;
    }

    public static boolean isDraftsName(String serverName) {
        return !TextUtils.isEmpty(serverName) ? "DRAFTS"
                .equalsIgnoreCase(serverName) : false;
    }

    public static boolean isArchiveFor(String serverName, Account account) {
        String archiveName = null;
        // An empty or null name is never an archive.
        if (!TextUtils.isEmpty(serverName)) {
            // Gmail archives are named "AllMail", while AOL and all other providers use "ARCHIVE".
            // The match ignores case.
            if (Account.matchesAuthority(account, "AOL")) {
                archiveName = "ARCHIVE";
            } else if (Account.matchesAuthority(account, "Gmail")) {
                archiveName = "AllMail";
            } else {
                // For other providers, show the generic name
                archiveName = "ARCHIVE";
            }
            return archiveName.equalsIgnoreCase(serverName);
        } else
            return false;
    }

    public static boolean isArchiveName(String serverName) {
        return !TextUtils.isEmpty(serverName) ? "ARCHIVE"
                .equalsIgnoreCase(serverName) : false;
    }

    public static boolean isStarredName(String serverName) {
        return !TextUtils.isEmpty(serverName) ? "STARRED"
                .equalsIgnoreCase(serverName) : false;
    }

    public static boolean isOutboxName(String serverName) {
        return !TextUtils.isEmpty(serverName) ? "OUTBOX"
                .equalsIgnoreCase(serverName) : false;
    }

    public static String getInboxName() {
        return "Inbox";
    }

    public static String getDefaultDisplayName(Context context) {
        return getDisplayNameFor(context, null, false);
    }

    public static String getDisplayNameFor(Context context, Account account,
            boolean hasInbox) {
        // A null account, or one where sync is not allowed, gets the plain inbox label.
        return account != null
                && Utils.isSyncAllowed(account, hasInbox) ? context
                .getString(R.string.new_folder_displayname) : context
                .getString(R.string.inbox);
    }

    public void setFolderCounts(HashMap<String, Long> folderCounts) {
        Set<String> keys;
        // Entries are added to the existing map and never removed. Null, zero and negative counts
        // are skipped, so an absent key reads as 0.
        if (folderCounts != null && (keys = folderCounts.keySet()) != null) {
            for (String accountId : keys) {
                Long count = folderCounts.get(accountId);
                if (count != null) {
                    long counts = count;
                    if (counts > 0) {
                        this.folderCounts.put(accountId, counts);
                    }
                }
            }
        }
    }

    public HashMap<String, Long> getFolderCounts() {
        return folderCounts;
    }

    public long getCount2() {
        // This reads the entry stored under account id "0".
        return getCountFor(0);
    }

    public long getCountFor(int accountId) {
        Long count;
        // Keys are account ids as decimal strings; for example, account 7 is looked up under "7".
        String accountId2 = String.valueOf(accountId);
        count = folderCounts.get(accountId2);
        return count != null ? count : 0;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean more) {
        // A true value marks the folder as ready, read from the "more" column in the cursor
        // constructor.
        this.ready = more;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public boolean isInbox() {
        // Unlike isInboxFolder, this checks only the internal name, ignoring case, and throws if
        // it is null.
        return getName().equalsIgnoreCase("Inbox");
    }

}
