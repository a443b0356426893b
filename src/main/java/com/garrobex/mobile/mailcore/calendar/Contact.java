/*
 * Models an address-book entry built from a server JSON object and passed between Android
 * components as a Parcelable. Emails, IM handles and phone numbers each go into a LabeledValues
 * that groups values by their type label and remembers the one flagged primary; the convenience
 * getters return that primary value or null when the group is absent. Parceling writes the six
 * name fields, then each group as a label count followed by its entries, and the Parcel
 * constructor reads them back in the same order. Sorting uses sortData, compared without regard to
 * case.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contact implements Parcelable, Comparable<Object> {
    private String id;
    private String nickname;
    private String sortData;
    private String lastName;
    private String firstName;
    private String screenName;
    private LabeledValues emails;
    private LabeledValues ims;
    private LabeledValues phoneNumbers;

    private String type;
    private String distrolistName;
    private String distrolistEntry;
    private String distrolistType;
    private int distrolistCount = 0;

    @Override
    public int compareTo(Object another) {
        // Casts to Contact, so comparing with an object of any other type throws
        // ClassCastException.
        return compareBySortData((Contact)another);
    }

    /**
     * Values grouped by type label, e.g. entries {home,a}, {work,b}, {home,c} give home→[a,c] and
     * work→[b]; getCount is the number of labels (2 here), not of values (3).
     */
    private class LabeledValues {
        private String primaryType = "";
        private String primaryValue = "";

        HashMap<String, List<String> > valuesByType = new HashMap<String, List<String> >();

        /**
         * Expects the stream written by writeValues after the caller has already consumed its
         * leading count: primary type, primary value, then count label/list pairs.
         */
        public LabeledValues(Parcel in, int count) {
            primaryType = in.readString();
            primaryValue = in.readString();

            for (int i=0; i < count; i++) {
                String name = in.readString();
                List<String> values = new ArrayList<String>();
                in.readStringList(values);
                valuesByType.put(name, values);
            }
        }

        /**
         * Entries that aren't objects are skipped, and missing fields come back from optString as
         * empty strings. Duplicate values under one label are kept, and if several entries are
         * flagged primary the last one wins.
         */
        public LabeledValues(JSONArray values) {

            for (int i=0; i < values.length(); i++) {
                JSONObject obj = values.optJSONObject(i);
                if (obj != null) {
                    String type = obj.optString("type");
                    String value = obj.optString("value");
                    boolean primary = obj.optBoolean("primary");
                    List<String> typeList = valuesByType.get(type);
                    if (typeList == null) {
                        typeList = new ArrayList<String>();
                        valuesByType.put(type, typeList);
                    }
                    typeList.add(value);

                    if (primary) {
                        primaryValue = value;
                        primaryType = type;
                    }
                }
            }
        }

        public int getCount() {
            return valuesByType.size();
        }

        public String getPrimaryValue() {
            return primaryValue;
        }

        public Set<String> getTypes() {
            return valuesByType.keySet();
        }

        /**
         * A null type flattens every label's list into a new list, in the map's iteration order;
         * an unknown type returns null rather than an empty list.
         */
        public List<String> getValues(String type) {
            if (type == null) {
                List<String> values = new ArrayList<String>();
                for (String t : getTypes())
                    values.addAll(getValues(t));
                return values;
            }

            return valuesByType.get(type);
        }

        /**
         * Writes the label count first so the reader knows how many pairs follow; Contact's Parcel
         * constructor reads that count before building the group.
         */
        public void writeValues(Parcel out) {
            out.writeInt(getCount());
            out.writeString(primaryType);
            out.writeString(primaryValue);

            for (String type : getTypes()) {
                List<String> values = getValues(type);
                out.writeString(type);
                out.writeStringList(values);
            }
        }
    }

    private Contact(Parcel in) {
        id = in.readString();
        nickname = in.readString();
        sortData = in.readString();
        lastName = in.readString();
        firstName = in.readString();
        screenName = in.readString();

        // A count of zero means the group was null on write, matching the zero that writeToParcel
        // emits, so the field stays null here.
        int nemails = in.readInt();
        if (nemails > 0)
            emails = new LabeledValues(in, nemails);

        int nims = in.readInt();
        if (nims > 0)
            ims = new LabeledValues(in, nims);

        int phones = in.readInt();
        if (phones > 0)
            phoneNumbers = new LabeledValues(in, phones);
    }

    /**
     * Groups are created only for non-empty arrays, so a contact with no emails keeps emails null
     * and getEmail returns null. The name object is optional; without it the first and last names
     * stay null.
     */
    public Contact(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        nickname = jsonObject.optString("nickname");
        sortData = jsonObject.optString("sortData");

        JSONObject nameObj = jsonObject.optJSONObject("name");
        if (nameObj != null) {
            lastName = nameObj.optString("lastname");
            firstName = nameObj.optString("firstname");
        }

        screenName = jsonObject.optString("screenname");

        JSONArray emailV = jsonObject.optJSONArray("emails");
        if (emailV != null && emailV.length() > 0)
            emails = new LabeledValues(emailV);

        JSONArray imV = jsonObject.optJSONArray("ims");
        if (imV != null && imV.length() > 0)
            ims = new LabeledValues(imV);

        JSONArray phonesV = jsonObject.optJSONArray("phoneNumbers");
        if (phonesV != null && phonesV.length() > 0)
            phoneNumbers = new LabeledValues(phonesV);

        String type = jsonObject.optString("type");

        if (type != null) {
            this.type = type;
            // Distribution-list fields are read only when type matches "DistributionList" ignoring
            // case; distrolist_count defaults to 0.
            if (isDistributionList()) {
                distrolistName = jsonObject.optString("distrolist_name");
                distrolistEntry = jsonObject.optString("distrolist_entry");
                distrolistType = jsonObject.optString("distrolist_distrolisttype");
                distrolistCount = jsonObject.optInt("distrolist_count", 0);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getSortData() {
        return sortData;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Returns the value flagged primary, which stays empty if no entry in the group was flagged,
     * even when the group holds values.
     */
    public String getEmail() {
        return emails == null ? null : emails.getPrimaryValue();
    }

    public String getPhone() {
        return phoneNumbers == null ? null : phoneNumbers.getPrimaryValue();
    }

    public String getIm() {
        return ims == null ? null : ims.getPrimaryValue();
    }

    public Set<String> getEmailTypes() {
        return emails == null ? null : emails.getTypes();
    }

    public List<String> getEmails(String type) {
        return emails == null ? null : emails.getValues(type);
    }

    public  Set<String> getImTypes() {
        return ims == null ? null : ims.getTypes();
    }

    public List<String> getIms(String type) {
        return ims == null ? null : ims.getValues(type);
    }

    public Set<String> getPhoneTypes() {
        return phoneNumbers == null ? null : phoneNumbers.getTypes();
    }

    public List<String> getPhones(String type) {
        return phoneNumbers == null ? null : phoneNumbers.getValues(type);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(nickname);
        dest.writeString(sortData);
        dest.writeString(lastName);
        dest.writeString(firstName);
        dest.writeString(screenName);

        if (emails == null) {
            dest.writeInt(0);
        } else {
            emails.writeValues(dest);
        }

        if (ims == null) {
            dest.writeInt(0);
        } else {
            ims.writeValues(dest);
        }

        if (phoneNumbers == null) {
            dest.writeInt(0);
        } else {
            phoneNumbers.writeValues(dest);
        }
    }

    /**
     * Case-insensitive comparison of sortData, e.g. "adams" against "Baker" gives a negative
     * result.
     */
    public int compareBySortData(Contact another)
    {
        return this.getSortData().compareToIgnoreCase(another.getSortData());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Falls back through first and last name together, first name alone, last name alone, screen
     * name, then primary email, taking each only when it is non-empty; e.g. firstName "Ana" with
     * an empty lastName gives "Ana". Returns an empty string when nothing is set.
     */
    public String getDisplayName()
    {
        String displayName = "";
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
            displayName = firstName + " " + lastName;
        else if (!TextUtils.isEmpty(firstName))
            displayName = firstName;
        else if (!TextUtils.isEmpty(lastName))
            displayName = lastName;
        else if (!TextUtils.isEmpty(screenName))
            displayName = screenName;
        else if (emails != null && !TextUtils.isEmpty(emails.getPrimaryValue()))
            displayName = emails.getPrimaryValue();

        return displayName;
    }

    public String getScreenName()
    {
        return screenName;
    }

    public boolean isDistributionList()
    {
        return type != null && type.equalsIgnoreCase("DistributionList");
    }

    public String getDistrolistName()
    {
        return distrolistName;
    }

    public String getDistrolistEntry()
    {
        return distrolistEntry;
    }

    public String getDistrolistType()
    {
        return distrolistType;
    }

    public int getDistrolistCount()
    {
        return distrolistCount;
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(final Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(final int size) {
            return new Contact[size];
        }
    };
}
