/*
 * Collects one or more folder keys under one display entry with an id, name, unread count, label
 * and description. The constructor starts the key list with the single key given. FolderKey
 * equality compares account name, folder name and folder type, ignoring case and the tag.
 */
package com.garrobex.mobile.mail.cards;

import java.util.ArrayList;

public class FolderGroup {

    public String label;
    public int unreadCount;
    public String displayName;
    public int folderId;
    public ArrayList<FolderKey> keys;
    public String description;

    public FolderGroup(int dispId, String dispName, int unreadCount, String label, FolderKey key, String description) {
        this.folderId = dispId;
        this.displayName = dispName;
        this.unreadCount = unreadCount;
        this.label = label;

        this.keys = new ArrayList<FolderKey>();
        this.keys.add(key);
        this.description = description;
    }

    public static class FolderKey {
        public String accountName;
        public String folderName;
        public String folderType;
        public String tag;

        public FolderKey(String accountName, String folderName, String folderType, String tag) {
            this.accountName = accountName;
            this.folderName = folderName;
            this.folderType = folderType;
            this.tag = tag;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;

            if(obj != null && obj instanceof FolderKey) {
                FolderKey key = (FolderKey)obj;
                // ("A","Inbox","mail","x") equals ("a","INBOX","MAIL","y"). A null field in the
                // other key throws NullPointerException. ArrayList.contains and indexOf on keys
                // use this comparison.
                if(key.accountName.equalsIgnoreCase(accountName) && key.folderName.equalsIgnoreCase(folderName) && key.folderType.equalsIgnoreCase(folderType)) {
                    result = true;
                }
            }

            return result;
        }
    }
}
