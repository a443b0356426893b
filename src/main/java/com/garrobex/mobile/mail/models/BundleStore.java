/*
 * Holds one static Bundle shared by every instance; each construction replaces it, and getInt
 * gives -1 for absent keys.
 */
package com.garrobex.mobile.mail.models;

import android.os.Bundle;

public class BundleStore
{
    private static Bundle bundle;

    public BundleStore()
    {
        bundle = new Bundle();
    }

    public int getInt(String key)
    {
        int retVal = -1;

        if(bundle.containsKey(key))
            retVal = bundle.getInt(key);

        return retVal;
    }

}
