package com.garrobex.mobile.mailcore.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link Person} from the Parcel its writeToParcel wrote.
 */
public class PersonCreator implements Parcelable.Creator<Person> {

    @Override
    public Person createFromParcel(Parcel in) {
        return new Person(in);
    }

    @Override
    public Person[] newArray(int size) {
        return new Person[size];
    }
}
