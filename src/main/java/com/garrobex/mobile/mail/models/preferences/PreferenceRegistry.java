/*
 * Hands out MailPreferences objects, common or per account, each with itself as the listener, and
 * relays their change events to an optional outer listener; string changes are not relayed. It
 * also keeps a major and minor schema version in the common file.
 */
package com.garrobex.mobile.mail.models.preferences;

import android.content.Context;

public class PreferenceRegistry implements MailPreferences.PreferenceListener {
    final int majorVersion = 1;
    final int minorVersion = 0;
    MailPreferences.PreferenceListener listener;

    public PreferenceRegistry(Context context, MailPreferences.PreferenceListener listener) {
        this.listener = listener;
    }

    public boolean isUpgradeNeeded(Context context) {
        // Stored versions default to 1 and 0, the same as the constants, so a file with no version
        // keys needs no upgrade.
        int major = getPreferences(context).getInt(MailPreferences.PREF_MAJOR_VERSION, 1);
        int minor = getPreferences(context).getInt(MailPreferences.PREF_MINOR_VERSION, 0);
        return major != majorVersion || minor != minorVersion;
    }

    /**
     * Makes two separate writes through fresh common instances, each reported through
     * onIntChanged.
     */
    public void setVersionCurrent(Context context) {
        getPreferences(context).putInt(MailPreferences.PREF_MAJOR_VERSION, majorVersion);
        getPreferences(context).putInt(MailPreferences.PREF_MINOR_VERSION, minorVersion);
    }

    /**
     * Builds a new instance on every call; all instances share the backing file.
     */
    public MailPreferences getPreferences(Context context) {
        return new MailPreferences(context, null, this);
    }

    public MailPreferences getAccountPreferences(Context context, String email) {
        return new MailPreferences(context, email, this);
    }

    /**
     * The body is empty, so string writes never reach the outer listener.
     */
    @Override
    public void onStringChanged(String accountName, String key, String value) {

    }

    @Override
    public void onBooleanChanged(String accountName, String key, Boolean value) {
        if (this.listener != null) {
            this.listener.onBooleanChanged(accountName, key, value);
        }
    }

    @Override
    public void onIntChanged(String accountName, String key, int value) {
        if (this.listener != null) {
            this.listener.onIntChanged(accountName, key, value);
        }
    }

    @Override
    public void onLongChanged(String accountName, String key, long value) {
        if (this.listener != null) {
            this.listener.onLongChanged(accountName, key, value);
        }
    }

    @Override
    public void onRemoved(String accountName, String key) {
        if (this.listener != null) {
            this.listener.onRemoved(accountName, key);
        }
    }

    @Override
    public void onCleared(String accountName) {
        if (this.listener != null) {
            this.listener.onCleared(accountName);
        }
    }
}
