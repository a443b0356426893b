/*
 * Holds a user-defined stack's settings: name, view type, sender, recipient and keyword filter
 * lists, a cover image, color, icon and folder count. Each filter list is kept both as a list and
 * as a JSON string, and the cover both as a base64 string and as a decoded circular bitmap.
 * Instances come from caller values, from a provider cursor row, or from a Parcel. The list
 * setters replace only the lists, so the JSON strings keep the values set at construction.
 * Parcelling writes fields in a fixed order that the Parcel constructor reads back, and the cover
 * is taken again from the session's stored stack with the same id.
 */
package com.garrobex.mobile.mail.cards;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomStackData implements Parcelable {

    int viewType;

    ArrayList<String> fromList;
    ArrayList<String> toList;
    ArrayList<String> keywordList;
    String stackId;
    String name;

    /**
     * JSON array strings of the three filter lists, either built sorted by listToJson or read as
     * stored in the row.
     */
    String fromsJson;
    String tosJson;
    String keywordJson;

    /**
     * Cover image as a base64 string; coverBitmap is its decoded circular form.
     */
    String cover;
    String assetId;

    Bitmap coverBitmap;

    String query;
    int color;
    int icon;
    int folderCount;
    public int position = 0;
    /**
     * Read from the row's updated column and carried through parcels; nothing here changes it.
     */
    long updated;

    /**
     * Starts with an empty name and lists, the default blue, icon 0, and viewType 7 from the last
     * assignment. stackId, query, cover and the JSON strings stay null.
     */
    public CustomStackData() {
        name = "";
        viewType = -1;
        fromList = new ArrayList<String>();
        toList = new ArrayList<String>();
        keywordList = new ArrayList<String>();
        color = Color.parseColor("#3f72d0");
        icon = 0;
        folderCount = 0;
        viewType = 7;
    }

    /**
     * The stored lists are fresh copies, so later changes to the caller's lists don't reach this
     * object. stackId and query stay null here, so hasFilters returns false for such an instance.
     */
    public CustomStackData(String name, int viewType, ArrayList<String> fromList, ArrayList<String> toList, ArrayList<String> keywordList, String cover, String assetId, int color, int icon, int folderCount) {
        this.name = name;
        this.viewType = viewType;
        this.fromList = fromList;
        this.color = color;
        this.icon = icon;

        // The JSON is built from copies of the caller's lists, since listToJson sorts in place;
        // the caller's lists keep their order.
        this.fromsJson = listToJson(fromList != null ? new ArrayList<String>(fromList) : null);
        this.tosJson = listToJson(toList != null ? new ArrayList<String>(toList) : null);
        this.keywordJson = listToJson(keywordList != null ? new ArrayList<String>(keywordList) : null);
        this.cover = cover;

        // A null or empty cover leaves coverBitmap null.
        if (!TextUtils.isEmpty(this.cover))
            coverBitmap = Utils.decodeCircularBitmap(this.cover);

        this.assetId = assetId;

        this.fromList = fromList != null ? new ArrayList<String>(fromList) : new ArrayList<String>();
        this.toList = toList != null ? new ArrayList<String>(toList) : new ArrayList<String>();
        this.keywordList = keywordList != null ? new ArrayList<String>(keywordList) : new ArrayList<String>();

        this.folderCount = folderCount;
    }


    /**
     * Reads the row by column name. An exception anywhere in this block, for example
     * Color.parseColor rejecting a value such as "#12", is printed, and the reads after it (icon,
     * query, folders) keep their defaults. The JSON parsing below still runs.
     */
    public CustomStackData(Cursor cursor) {
        try {
            stackId = cursor.getString(cursor.getColumnIndex("stack_id"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            fromsJson = cursor.getString(cursor.getColumnIndex("froms"));
            tosJson = cursor.getString(cursor.getColumnIndex("tos"));
            keywordJson = cursor.getString(cursor.getColumnIndex("keyword"));
            viewType = cursor.getInt(cursor.getColumnIndex("view_type"));
            cover = cursor.getString(cursor.getColumnIndex("cover"));
            updated = cursor.getLong(cursor.getColumnIndex("updated"));
            assetId = cursor.getString(cursor.getColumnIndex("asset_id"));

            if (!TextUtils.isEmpty(cover)) {
                // Decoded from base64 and then cropped to a circle; setCover reaches the same
                // shape through decodeCircularBitmap.
                Bitmap coverBitmap = Utils.decodeBase64Bitmap(cover);
                this.coverBitmap = Utils.toCircleBitmap(coverBitmap);
            }

            String colorHex = cursor.getString(cursor.getColumnIndex("color"));
            // A null or empty color column falls back to the same default blue as the no-argument
            // constructor.
            if (TextUtils.isEmpty(colorHex))
                color = Color.parseColor("#3f72d0");
            else {
                color = Color.parseColor(colorHex);
            }

            // Any non-empty icon name maps to the generic drawable and an empty one to 0, matching
            // iconNameFor in reverse.
            icon = iconResFor(cursor.getString(cursor.getColumnIndex("icon")));

            query = cursor.getString(cursor.getColumnIndex("query"));
            folderCount = cursor.getInt(cursor.getColumnIndex("folders"));
            if (folderCount == 0) {
                folderCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        fromList = new ArrayList<String>();
        if (!TextUtils.isEmpty(fromsJson)) {
            JSONArray jsonArrayFrom = null;
            try {
                jsonArrayFrom = new JSONArray(fromsJson);
                for (int i = 0; i < jsonArrayFrom.length(); i++) {
                    String email = jsonArrayFrom.getString(i);
                    fromList.add(email);
                }

            } catch (JSONException e) {
                Logger2.error("CustomStackData", "Error parsing from json:" + fromsJson + ", e: " + e.toString());
            }
        } else {
            fromsJson = new JSONArray().toString();
        }

        toList = new ArrayList<String>();
        if (!TextUtils.isEmpty(tosJson)) {
            JSONArray jsonArrayTo = null;
            try {
                jsonArrayTo = new JSONArray(tosJson);
                for (int i = 0; i < jsonArrayTo.length(); i++) {
                    String email = jsonArrayTo.getString(i);
                    toList.add(email);
                }
            } catch (JSONException e) {
                Logger2.error("CustomStackData", "Error parsing to json:" + tosJson + ", e:" + e.toString());
            }
        } else {
            tosJson = new JSONArray().toString();
        }


        keywordList = new ArrayList<String>();
        if (!TextUtils.isEmpty(keywordJson)) {
            JSONArray jsonArrayKeyword = null;
            try {
                jsonArrayKeyword = new JSONArray(keywordJson);
                for (int i = 0; i < jsonArrayKeyword.length(); i++) {
                    String keyword = jsonArrayKeyword.getString(i);
                    keywordList.add(keyword);
                }
            } catch (JSONException e) {
                Logger2.error("CustomStackData", "Error parsing keyword json:" + keywordJson + ", e:" + e.toString());
            }
        } else {
            keywordJson = new JSONArray().toString();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    private CustomStackData(Parcel in) {
        query = in.readString();
        stackId = in.readString();
        name = in.readString();
        fromsJson = in.readString();
        tosJson = in.readString();
        keywordJson = in.readString();
        viewType = in.readInt();
        assetId = in.readString();
        fromList = new ArrayList<String>();
        in.readStringList(fromList);
        toList = new ArrayList<String>();
        in.readStringList(toList);
        keywordList = new ArrayList<String>();
        in.readStringList(keywordList);
        color = in.readInt();
        icon = in.readInt();
        folderCount = in.readInt();
        updated = in.readLong();

        // the cover is not parcelled; take it from the stored stack with the same id
        if (!TextUtils.isEmpty(stackId)) {
            // If the session holds no stack with this id, cover and coverBitmap stay null.
            CustomStackData stackData = AppGlobals.getSession().getCustomStack(stackId);
            if (stackData != null) {
                setCover(stackData.getCover());
            }
        }

    }

    public String getStackId() {
        return stackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s;

    }

    public String getFromsJson() {
        return fromsJson;
    }

    public String getTosJson() {
        return tosJson;
    }

    public String getKeywordJson() {
        return keywordJson;
    }

    public String getCover() {
        return cover;
    }


    /**
     * Decodes the cover again on each call and without circular cropping, unlike the cached
     * coverBitmap.
     */
    public Bitmap loadCoverBitmap() {
        return Utils.decodeBase64Bitmap(cover);

    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public int getViewType() {
        return viewType;
    }

    public int getColor() {
        return color;
    }

    public int getIcon() {
        return icon;
    }

    public String getQuery() {
        return query;
    }

    public void setViewType(int vt) {
        viewType = vt;
    }

    public ArrayList<String> getFromList() {

        return fromList;
    }

    /**
     * Stores the given reference without copying and leaves fromsJson unchanged.
     */
    public void setFromList(ArrayList<String> list) {
        fromList = list;

    }

    public ArrayList<String> getToList() {
        return toList;
    }

    public void setToList(ArrayList<String> list) {
        toList = list;

    }

    public ArrayList<String> getKeywordList() {
        return keywordList;
    }

    public void setKeywordList(ArrayList<String> list) {
        keywordList = list;
    }

    public void setIcon(int i) {
        icon = i;
    }

    /**
     * Keeps the cover string and bitmap in step; an empty cover clears the bitmap.
     */
    public void setCover(String cover) {
        this.cover = cover;
        if (!TextUtils.isEmpty(this.cover)) {
            coverBitmap = Utils.decodeCircularBitmap(cover);
        } else
            coverBitmap = null;
    }

    public void setCoverBitmap(Bitmap bm) {
        this.coverBitmap = bm;
    }

    public void setFolderCount(int count) {
        this.folderCount = count;
    }

    public int getFolderCount() {
        return folderCount;
    }


    public void setColor(int color) {
        this.color = color;

    }



    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setStackId(String stackid) {
        stackId = stackid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        dest.writeString(stackId);
        dest.writeString(name);
        dest.writeString(fromsJson);
        dest.writeString(tosJson);
        dest.writeString(keywordJson);
        dest.writeInt(viewType);
        dest.writeString(assetId);
        dest.writeStringList(fromList);
        dest.writeStringList(toList);
        dest.writeStringList(keywordList);
        dest.writeInt(color);
        dest.writeInt(icon);
        dest.writeInt(folderCount);
        dest.writeLong(updated);
    }


    public static final Parcelable.Creator<CustomStackData> CREATOR = new Parcelable.Creator<CustomStackData>() {
        public CustomStackData createFromParcel(Parcel fc) {
            return new CustomStackData(fc);
        }

        public CustomStackData[] newArray(int size) {
            return new CustomStackData[size];
        }
    };

    /**
     * A null list gives "[]". Otherwise the list is sorted in place before conversion, so
     * ["b","a"] gives ["a","b"].
     */
    public static String listToJson(List<String> list) {
        if (list != null)
            Collections.sort(list);

        JSONArray array = list != null ? new JSONArray(list) : new JSONArray();
        return array.toString();
    }

    public long getUpdated() {
        return updated;
    }

    /**
     * True only when query is non-empty and at least one list has an entry: a set query with
     * keywords ["x"] gives true, and the same lists without a query give false.
     */
    public boolean hasFilters() {
        boolean hasFilter = !TextUtils.isEmpty(query) && ((fromList != null && !fromList.isEmpty()) || (toList != null && !toList.isEmpty()) || (keywordList != null && !keywordList.isEmpty()));

        return hasFilter;
    }

    /**
     * Icon 0 maps to null and any other value to "generic"; iconResFor turns "generic" back into
     * the generic drawable, not into the original number.
     */
    public static String iconNameFor(int icon) {
        return icon == 0 ? null : "generic";
    }

    public static int iconResFor(String iconName) {
        return TextUtils.isEmpty(iconName) ? 0 : R.drawable.icon_stack_generic;
    }

    /**
     * Duplicates are found by exact, case-sensitive string match, and new addresses are appended
     * in input order. With updateName set, an empty sender list throws IndexOutOfBoundsException
     * from get(0).
     */
    public void addSenders(List <EmailAddress> senderAddresses, boolean updateName) {
        //add every sender address that is not in the from list yet
            for (EmailAddress senderAddress : senderAddresses) {
                if (!getFromList().contains(senderAddress.getAddress()))
                    getFromList().add(senderAddress.getAddress());
            }

            //rename the stack after the first sender if requested
        if (updateName) {
            String fromName = senderAddresses.get(0).getName();
                if (TextUtils.isEmpty(fromName))
                    fromName = senderAddresses.get(0).getAddress();

                if (fromName.contains("@"))
                    fromName = fromName.substring(0, fromName.indexOf('@'));

                setName(fromName);
            }

    }
}
