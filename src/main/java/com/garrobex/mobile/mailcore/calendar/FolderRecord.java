/*
 * Describes one account's mail folder, filled either from a JSON object or from a database cursor
 * row. The JSON path copies name into displayName, while the cursor path reads a separate
 * display_name column, so the two can differ.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderRecord {
    String type;
    String name;
    String displayName;
    int id;
    int count;
    int unreadCount;
    int accountId;
    boolean noMove;
    boolean noRename;

    public FolderRecord(int accountid, JSONObject folderJson) {
        accountId = accountid;
        if (folderJson != null) {
            // Each getX call throws JSONException on a missing or mistyped key, and the empty
            // catch keeps whatever was assigned before it; for example, a missing type leaves id
            // and name set but type null and both counts 0.
            try {
                id = folderJson.getInt("id");
                name = folderJson.getString("name");
                displayName = name;
                type = folderJson.getString("type");
                count = folderJson.getInt("numOfMessages");
                unreadCount = folderJson.getInt("numOfUnreadMessages");
                JSONArray attributes = folderJson.getJSONArray("attributes");
                // Only the exact strings noMove and noRename set flags; other attributes,
                // including differently cased ones, are ignored.
                if (attributes != null && attributes.length() > 0)
                    for (int i = 0; i < attributes.length(); i++) {
                        String attr = attributes.getString(i);

                        if (attr.equals("noMove"))
                            noMove = true;
                        if (attr.equals("noRename"))
                            noRename = true;
                    }


            } catch (JSONException e) {
            }
        }
    }

    /**
     * Leaves every field at its default: null strings, zero numbers and false flags.
     */
    public FolderRecord() {

    }

    public int getId() {
        return id;
    }


    public int getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public int getUnreadCount() {
        return unreadCount;
    }


    public boolean isNoMove() {
        return noMove;
    }

    public boolean isNoRename() {
        return noRename;
    }

    /**
     * A null cursor leaves the same defaults as the empty constructor; id is read from the tid
     * column.
     */
    public FolderRecord(Cursor c) {
        if (c != null) {
            accountId = c.getInt(c.getColumnIndex("aid"));
            id = c.getInt(c.getColumnIndex("tid"));
            type = c.getString(c.getColumnIndex("type"));
            name = c.getString(c.getColumnIndex("name"));
            displayName = c.getString(c.getColumnIndex("display_name"));
            count = c.getInt(c.getColumnIndex("count"));
            unreadCount = c.getInt(c.getColumnIndex("count_unread"));
            // Any positive stored value counts as true.
            noMove = c.getInt(c.getColumnIndex("no_move")) > 0;
            noRename = c.getInt(c.getColumnIndex("no_rename")) > 0;
        }
    }

}
