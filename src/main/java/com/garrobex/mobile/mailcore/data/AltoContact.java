/*
 * Models an address-book contact built from a JSON object or a Parcel, with name fields, a sort
 * key and three multi-valued fields: emails, IMs and phone numbers. Each of these is held in a
 * ContactField that groups values by type and remembers one primary value. Contacts order
 * case-insensitively by their sort key. A multi-valued field is null when its JSON array is
 * missing or empty, and its getters then return null. writeToParcel and the Parcel constructor
 * keep the same field order, with each ContactField written as a type count followed by its data
 * only when that count is positive.
 */
package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AltoContact implements Parcelable, Comparable {
    /**
     * Groups the values of one multi-valued field by type label; primaryType and primaryValue stay
     * empty strings unless some entry is marked primary.
     */
    private class ContactField
    {
        HashMap<String, List<String>> valuesByType = new HashMap<String, List<String>>();
        private String primaryType = "";
        private String primaryValue = "";

        /**
         * Example: the entries {home, a, primary}, {work, b}, {home, c} give home -> [a, c], work
         * -> [b] and primary value a. When several entries are primary the last one wins. Entries
         * that are not JSON objects are skipped, and missing keys read as empty strings or false.
         */
        public ContactField(JSONArray sourceField)
        {
            for (int i = 0; i < sourceField.length(); i++)
            {
                JSONObject jsonObject = sourceField.optJSONObject(i);
                if (jsonObject != null)
                {
                    String type = jsonObject.optString("type");
                    String value = jsonObject.optString("value");
                    boolean isPrimary = jsonObject.optBoolean("primary");

                    List<String> list = valuesByType.get(type);

                    if (list == null)
                    {
                        list = new ArrayList<String>();
                        valuesByType.put(type, list);
                    }

                    list.add(value);

                    if (isPrimary)
                    {
                        primaryValue = value;
                        primaryType = type;
                    }
                }
            }
        }

        /**
         * size is the type count the caller has already read; the primary pair comes next, then
         * size pairs of type and string list, matching writeFields.
         */
        public ContactField(Parcel in, int size)
        {
            primaryType = in.readString();
            primaryValue = in.readString();
            for (int j = 0; j < size; j++)
            {
                String type = in.readString();

                List<String> list = new ArrayList<String>();
                in.readStringList(list);

                valuesByType.put(type, list);
            }
        }

        public int getTypeCount()
        {
            return valuesByType.size();
        }

        public String getPrimaryValue()
        {
            return primaryValue;
        }

        /**
         * Returns the HashMap's key-set view, so iteration order is not fixed.
         */
        public Set<String> getTypes()
        {
            Set<String> types = valuesByType.keySet();

            return types;
        }

        /**
         * A null fieldType merges every type's values into a new list in key-set order; a type
         * with no entries returns null.
         */
        public List<String> getValues(String fieldType)
        {
            List<String> values = null;

            if (fieldType == null)
            {
                values = new ArrayList<String>();
                Set<String> types = getTypes();

                for (String type : types)
                {
                    values.addAll(getValues(type));
                }
            }
            else
                values = valuesByType.get(fieldType);

            return values;
        }

        /**
         * Writes the type count first and nothing more when it is zero, which the AltoContact
         * Parcel constructor matches by building no ContactField for a count of zero.
         */
        public void writeFields(Parcel dest)
        {
            dest.writeInt(getTypeCount());
            if (getTypeCount() == 0) return;
            dest.writeString(primaryType);
            dest.writeString(primaryValue);

            Set<String> types = getTypes();
            for (String type : types)
            {
                List<String> value = getValues(type);
                dest.writeString(type);
                dest.writeStringList(value);
            }
        }
    }

    private int distributionListCount = 0;
    private ContactField emails;

    private String firstName;

    private ContactField ims;

    private String id;

    private String lastName;

    private String nickname;

    private ContactField phoneNumbers;

    private String screenName;

    private String sortData;

    private String type;

    private String distributionListName;

    private String distributionListEntry;

    private String distributionListType;

    public static final Parcelable.Creator<AltoContact> CREATOR = new AltoContactCreator();
    
    /**
     * Casts to AltoContact, so comparing with any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object another)
    {
        AltoContact ac = (AltoContact)another;
        return compareBySortData(ac);
    }

    AltoContact(Parcel in)
    {
        id = in.readString();
        nickname = in.readString();
        sortData = in.readString();
        lastName = in.readString();
        firstName = in.readString();
        screenName = in.readString();

        // A count of zero leaves the field null, just as it was null when written.
        int size = in.readInt();

        if (size > 0)
            emails = new ContactField(in, size);

        size = in.readInt();
        if (size > 0)
            ims = new ContactField(in, size);

        size = in.readInt();
        if (size > 0)
            phoneNumbers = new ContactField(in, size);
    }

    /**
     * optString returns an empty string for missing keys, so id, nickname, sortData and screenName
     * are never null here. First and last name stay null when there is no name object.
     * Distribution-list fields are read only when type matches DistributionList.
     */
    public AltoContact(JSONObject source)
    {
        id = source.optString("id");
        nickname = source.optString("nickname");
        sortData = source.optString("sortData");

        JSONObject name = source.optJSONObject("name");
        if (name != null)
        {
            lastName = name.optString("lastname");
            firstName = name.optString("firstname");
        }

        screenName = source.optString("screenname");

        JSONArray emails = source.optJSONArray("emails");
        if (emails != null && emails.length() > 0) this.emails = new ContactField(emails);
        JSONArray ims = source.optJSONArray("ims");
        if (ims != null && ims.length() > 0) this.ims = new ContactField(ims);
        JSONArray phoneNumbers = source.optJSONArray("phoneNumbers");
        if (phoneNumbers != null && phoneNumbers.length() > 0) this.phoneNumbers = new ContactField(phoneNumbers);

        String type = source.optString("type");
        if (type != null)
        {
            this.type = type;
            if (isDistributionList())
            {
                distributionListName = source.optString("distrolist_name");
                distributionListEntry = source.optString("distrolist_entry");
                distributionListType = source.optString("distrolist_distrolisttype");
                // distrolist_count defaults to 0 when it is absent or not a number.
                distributionListCount = source.optInt("distrolist_count", 0);
            }
        }

    }

    public int compareBySortData(AltoContact another)
    {
        // Case-insensitive, so "adams" and "Adams" compare equal.
        return getSortData().compareToIgnoreCase(another.getSortData());
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Takes the first non-empty choice: "first last", first name, last name, screen name, primary
     * email, else an empty string. Example: first name "Ana" with an empty last name gives "Ana".
     */
    public String getDisplayName()
    {
        String displayName = "";
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) displayName = firstName + " " + lastName;
        else if (!TextUtils.isEmpty(firstName)) displayName = firstName;
        else if (!TextUtils.isEmpty(lastName)) displayName = lastName;
        else if (!TextUtils.isEmpty(screenName)) displayName = screenName;
        else if (emails != null && !TextUtils.isEmpty(emails.getPrimaryValue())) displayName = emails.getPrimaryValue();

        return displayName;
    }

    /**
     * A null type returns every email merged across types, following ContactField.getValues.
     */
    public List<String> getEmails(String type)
    {
        return emails == null ? null : emails.getValues(type);
    }

    public Set<String> getEmailTypes()
    {
        return emails == null ? null : emails.getTypes();
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getId()
    {
        return id;
    }

    public List<String> getIms(String type)
    {
        return ims == null ? null : ims.getValues(type);
    }

    public Set<String> getImTypes()
    {
        return ims == null ? null : ims.getTypes();
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getPrimaryIm()
    {
        return ims == null ? null : ims.getPrimaryValue();
    }

    public String getPrimaryEmail()
    {
        return emails == null ? null : emails.getPrimaryValue();
    }

    public String getPrimaryPhone()
    {
        return phoneNumbers == null ? null : phoneNumbers.getPrimaryValue();
    }

    public List<String> getPhones(String type)
    {
        return phoneNumbers == null ? null : phoneNumbers.getValues(type);
    }

    public Set<String> getPhoneTypes()
    {
        return phoneNumbers == null ? null : phoneNumbers.getTypes();
    }

    public String getScreenName()
    {
        return screenName;
    }

    public String getSortData()
    {
        return sortData;
    }

    public boolean isDistributionList()
    {
        // Case-insensitive match, so "distributionlist" also counts.
        return type != null && type.equalsIgnoreCase("DistributionList");
    }

    public String getDistributionListName()
    {
        return distributionListName;
    }

    public String getDistributionListEntry()
    {
        return distributionListEntry;
    }

    public String getDistributionListType()
    {
        return distributionListType;
    }

    public int getDistributionListCount()
    {
        return distributionListCount;
    }

    /**
     * Writes the six string fields, then each ContactField, or a zero count in its place; the
     * order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int i)
    {
        out.writeString(id);
        out.writeString(nickname);
        out.writeString(sortData);
        out.writeString(lastName);
        out.writeString(firstName);
        out.writeString(screenName);

        if (emails == null) out.writeInt(0);
        else
            emails.writeFields(out);

        if (ims == null) out.writeInt(0);
        else
            ims.writeFields(out);

        if (phoneNumbers == null) out.writeInt(0);
        else
            phoneNumbers.writeFields(out);
    }
}
