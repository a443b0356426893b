/*
 * Pairs an email address with a display name, plus an alias and a source type that only a Parcel
 * fills. Equality and hashing use the email alone, while ordering uses the display name and falls
 * back to the email. getDisplayName rewrites name as it derives its result, so later reads of name
 * see the derived value.
 */
package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Representation of an Email person.
 */
public class Person implements Parcelable, Comparable
{

    public static final Parcelable.Creator<Person> CREATOR = new PersonCreator();

    /**
     * Reads in the order writeToParcel writes: email, name, alias, sourceType.
     */
    protected Person(Parcel in)
    {
        email = in.readString();
        name = in.readString();
        alias = in.readString();
        sourceType = in.readInt();
    }

    String email;
    String name;
    String alias;
    int sourceType = 0;

    public Person()
    {
        email = "";
        name = "";
    }

    @Override
    public int compareTo(Object another)
    {
        return compareByName((Person) another);
    }

    /**
     * Constructor
     * 
     * @param inName
     * @param inAddress
     */
    public Person(String inName, String inAddress)
    {
        // Either argument may be null here, unlike the empty strings set by the no-argument
        // constructor.
        this.name = inName;
        this.email = inAddress;
    }

    /**
     * Get the email address
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * Get the contact name
     */
    public String getDisplayName()
    {
        String tmpString = "";

        if (TextUtils.isEmpty(name) || (name.equalsIgnoreCase("unname")))
        {
            if (!TextUtils.isEmpty(email))
            {
                if (email.indexOf("@") >= 0)
                    tmpString = email.substring(0, email.indexOf("@"));
            }
            name = tmpString;
        }

        // Only an "@" after the first character trims the name; "bob@host" becomes "bob", while
        // "@host" stays as it is.
        if (name.indexOf("@") > 0)
        {
            tmpString = name.substring(0, name.indexOf("@"));
            name = tmpString;
        }

        return name;
    }

    /**
     * Get either the name or email
     */
    public String getNameOrEmail()
    {
        // Uses the same empty and "unname" test as getDisplayName, but changes nothing.
        return ((TextUtils.isEmpty(name) || name.equalsIgnoreCase("unname")) ? email : name);
    }

    /**
     * toString of the person email address
     */
    @Override
    public String toString()
    {
        return email;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeInt(sourceType);
    }

    public int compareByName(Person obj)
    {
        String name1 = this.getDisplayName();

        if (TextUtils.isEmpty(name1))
            name1 = (this.getEmail() == null) ? "" : this.getEmail();

        String name2 = obj.getDisplayName();

        if (TextUtils.isEmpty(name2))
            name2 = (obj.getEmail() == null) ? "" : obj.getEmail();

        // Uppercasing with Locale.US keeps the order independent of the device locale; both
        // getDisplayName calls may rewrite name on either object.
        return name1.toUpperCase(Locale.US).compareTo(name2.toUpperCase(Locale.US));
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only email is hashed, matching equals, so two persons with the same address and
        // different names are equal.
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Person other = (Person) obj;
        if (email == null)
        {
            if (other.email != null)
                return false;
        }
        else if (!email.equals(other.email))
            return false;
        return true;
    }

}
