package com.garrobex.mobile.mailcore.calendar;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.constants.CalendarType;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one calendar's settings, built from a local id, from server JSON or from a database row.
 * Which fields get set depends on the constructor used.
 */
public class CalendarRecord implements Serializable {
    public static String calIdKey = "calid";
    public static String nameKey = "name";
    public static String typeKey = "type";
    public static String colorKey = "color";
    public static String remindOptionsKey = "remindOptions";
    public static String availabilityKey = "availability";


    public static String displayValue = "DISPLAY";
    public static String emailValue = "EMAIL";


    private int accountId;
    private String calendarId;
    private String name;
    private int type;
    private int access;
    private int color;
    private int alertType;
    private boolean available;
    private boolean scheduling;
    private boolean sensitive;
    private boolean visible;
    private String source;

    private String owner;
    private int numericId;

    private int databaseId;  // unique ID in database


    /**
     * Constructor for a local calendar (cal_id is an int)
     *
     * @param accountid Account ID from database
     * @param calendarid Numeric calendar ID
     * @param name Calendar name
     * @param account Account name
     * @param color Calendar color
     * @param access Access type
     * @param remindOptions Comma-separated legacy remind options
     */
    public CalendarRecord(int accountid, int calendarid, String name, String account, int color, int access, String remindOptions) {
        this.accountId = accountid;
        this.owner = account;
        this.name = name;
        this.type = CalendarType.LOCAL;
        this.color = color;
        this.access = access;
        // The string id mirrors the numeric id; for example 12 gives "12". numericId is set only
        // by this constructor.
        this.calendarId = "" + calendarid;
        this.visible = true;
        this.numericId = calendarid;
        // A null or empty option string adds no reminder flags. Otherwise each comma-separated
        // entry is mapped on its own.
        if (!TextUtils.isEmpty(remindOptions)) {
            String[] options = remindOptions.split(",");
            if (options != null) {
                for (String option : options)
                    addLegacyRemindOption(option);
            }
        }


    }


    /**
     * Constructor for a remote calendar (cal_id is a string)
     *
     * @param accountid Account ID from database
     * @param account Account name
     * @param jsonCalendar JSON object
     * @param jsonProps Properties JSON object
     * @param source Calendar source
     */
    public CalendarRecord(int accountid, String account, JSONObject jsonCalendar, JSONObject jsonProps, String source) {
        this.type = CalendarType.REMOTE;
        this.accountId = accountid;
        this.owner = account;

        // getString throws if "calid" is absent, which skips every later field. Type, account id
        // and owner are already set above, so they survive.
        try {
            // Set the calendar id
            this.calendarId = jsonCalendar.getString(calIdKey);

            // Get the name
            this.name = jsonCalendar.optString(nameKey);

            // Get the access type
            String access = jsonCalendar.optString(typeKey);
            // When the type is missing or empty, access keeps its default of 0.
            if (!TextUtils.isEmpty(access)) {
                this.access = CalendarType.parseAccess(access);
            }

            // Get the color
            String color = jsonCalendar.optString(colorKey);
            if (!TextUtils.isEmpty(color)) {
                color = CalendarType.normalizeColor(color);
                int parsedColor = 0;
                try {
                    // Only the first seven characters are parsed, so "#3f72d0ff" is read as
                    // "#3f72d0". A string that is too short or unparseable is caught and gives
                    // color 0.
                    parsedColor = Color.parseColor(color.substring(0, 7));
                }
                catch (Exception e1) {
                    parsedColor = 0;
                }
                this.color = parsedColor;
            }

            // Set the source
            this.source = source;

            // Default visible to true
            this.visible = true;

            // Map the JSON properties to local instance variables
            if (jsonProps != null) {
                // Each flag is true only for exact lowercase "yes". A missing key falls back to
                // "no", so it reads false.
                String obj = jsonProps.optString(availabilityKey, "no");
                this.available = obj.equals("yes");

                obj = jsonProps.optString("scheduling", "no");
                this.scheduling = obj.equals("yes");

                obj = jsonProps.optString("sensitivity", "no");
                this.sensitive = obj.equals("yes");

                JSONArray props = jsonProps.optJSONArray(remindOptionsKey);
                if (props != null) {
                    int length = props.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            // A JSONException here jumps to the catch, so the remaining entries
                            // are never read.
                            String entry = props.getString(i);
                            addRemindOptionByName(entry);
                        }
                    }
                }
            }
        }
        catch (JSONException e) {

            // Update the log
            Logger2.error("CalendarRecord", "Error parsing calendar object : " + e.toString() + " object " + jsonCalendar.toString());
        }
    }


    /**
     * Constructor using cursor pointing to database for calendar record
     *
     * @param c Cursor
     */
    public CalendarRecord(Cursor c) {
        // The cursor must already sit on a row with every column read below.
        loadFromCursor(c);
    }


    /**
     * Load the calendar record data from the cursor
     *
     * @param c Cursor
     */
    private void loadFromCursor(Cursor c) {
        // The type comes from the row, so a row can describe either kind of calendar. numericId is
        // not read and stays 0.
        this.setAccountId(c.getInt(c.getColumnIndex("aid")));
        this.setCalendarId(c.getString(c.getColumnIndex("cal_id")));
        this.setName(c.getString(c.getColumnIndex("name")));
        this.setAccess(c.getInt(c.getColumnIndex("access")));
        this.setColor(c.getInt(c.getColumnIndex("color")));
        this.setAlertType(c.getInt(c.getColumnIndex("alert_type")));
        this.setSource(c.getString(c.getColumnIndex("source")));
        // Stored flags count as true only when exactly 1; any other value reads false.
        this.setAvailable(c.getInt(c.getColumnIndex("availability")) == 1);
        this.setScheduling(c.getInt(c.getColumnIndex("scheduling")) == 1);
        this.setOwner(c.getString(c.getColumnIndex("owner")));
        this.setType(c.getInt(c.getColumnIndex("type")));
        this.setVisible(c.getInt(c.getColumnIndex("visible")) == 1);
        this.setSensitive(c.getInt(c.getColumnIndex("sensitivity")) == 1);
        // databaseId is set only here. Records from the other constructors keep 0.
        this.databaseId = c.getInt(c.getColumnIndex("_id"));
    }


    /**
     * Get the account ID
     *
     * @return Account ID
     */
    public int getAccountId() {
        return accountId;
    }


    /**
     * Set the account ID
     *
     * @param accountId Account ID
     */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }


    /**
     * Get the calendar Id
     *
     * @return Calendar Id
     */
    public String getCalendarId() {
        return calendarId;
    }


    /**
     * Set the calendar id
     *
     * @param calendarId Calendar id
     */
    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }


    /**
     * Get the calendar name
     *
     * @return Calendar name
     */
    public String getName() {
        return name;
    }


    /**
     * Set the calendar name
     *
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Get the type (local/remote)
     *
     * @return Type
     */
    public int getType() {
        return type;
    }


    /**
     * Set the type (local/remote)
     *
     * @param type Type
     */
    public void setType(int type) {
        this.type = type;
    }


    /**
     * Get the access
     *
     * @return Access
     */
    public int getAccess() {
        return access;
    }


    /**
     * Set the access
     *
     * @param access Access
     */
    public void setAccess(int access) {
        this.access = access;
    }


    /**
     * Get the color
     *
     * @return Color
     */
    public int getColor() {
        return color;
    }


    /**
     * Set the color
     *
     * @param color Color
     */
    public void setColor(int color) {
        this.color = color;
    }


    /**
     * Get the alert type
     *
     * @return Alert type
     */
    public int getAlertType() {
        return alertType;
    }


    /**
     * set the alert type
     *
     * @param alertType Alert type
     */
    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }


    /**
     * Legacy value "2" sets flag 1. Every other value ORs in 0, which leaves alertType as it was.
     */
    private void addLegacyRemindOption(String option) {
        switch (option) {
            case "2":
                addRemindOption(1);
                break;
            default:
                addRemindOption(0);
                break;
        }


    }


    /**
     * Names match case-insensitively. DISPLAY ORs in 0, so it changes nothing; EMAIL sets flag 1.
     * Unknown names and null are ignored.
     */
    private void addRemindOptionByName(String option) {
        if (option != null) {
            if (option.equalsIgnoreCase(displayValue)) {
                addRemindOption(0);
            } else if (option.equalsIgnoreCase(emailValue)) {
                addRemindOption(1);
            }
        }
    }


    /**
     * Add a remind option to the calendar record
     *
     * @param option Alert type flag, combined into the alert type
     */
    public void addRemindOption(int option) {
        // Options are OR-ed into alertType, so adding one twice has no further effect. No method
        // here clears a single bit; only setAlertType replaces the whole value.
        alertType |= option;
    }


    /**
     * Is the calendar available
     * @return true if available
     *
     */

    public boolean isAvailable() {
        return available;
    }

    /**
     * Set the availablity of a calendar
     * @param available availability of a calendar
     */

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Get visibility
     * @return is the calendar visible
     */

    public boolean isVisible() {
        return visible;
    }

    /**
     * Set the visibility of the calendar
     * @param visible  yes/ no
     */

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Get the source of the calendar
     * @return source
     */
    public String getSource() {
        return source;
    }

    /**
     * Set the source for the calendar
     * @param source source
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void setOwner (String owner){
        this.owner = owner;
    }

    /**
     * Get the owner of the calendar
     * @return owner
     */
    public String getOwner() {
        return owner;
    }


    /**
     * Get the numeric id of the calendar
     *
     * @return Numeric id
     */
    public int getNumericId() {
        return numericId;
    }


    /**
     * Get the database id of the calendar
     *
     * @return Database id
     */
    public int getDatabaseId() {
        return databaseId;
    }


    public boolean isRemote() {
        return type == CalendarType.REMOTE;
    }


    public boolean isLocal() {
        return type == CalendarType.LOCAL;
    }

    public boolean isScheduling() {
        return scheduling;
    }


    public void setScheduling(boolean scheduling) {
        this.scheduling = scheduling;
    }


    public boolean isSensitive() {
        return sensitive;
    }


    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }
}
