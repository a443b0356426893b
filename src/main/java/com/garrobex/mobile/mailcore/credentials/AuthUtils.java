/*
 * Wraps BaseCard.encrypt and BaseCard.decrypt with one fixed key string. Empty input and any
 * failure both come back as null, so callers must check the result.
 */
package com.garrobex.mobile.mailcore.credentials;

import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;

public class AuthUtils {
    public static String TAG = "AuthUtils";

    /**
     * Null or empty input skips encryption and returns null, so an empty value cannot be told
     * apart from a failed one.
     */
    public static String encrypt(String value) {
        String encryptedValue = null;
        try {
            if (!TextUtils.isEmpty(value)) {
                encryptedValue = BaseCard.encrypt("ENCRYPTION_KEY_PLACEHOLDER", value);
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "Unable to save information");
        }
        return encryptedValue;
    }

    /**
     * Uses the same key string as encrypt, so the two must change together or stored values stop
     * decrypting.
     */
    public static String decrypt(String encryptedValue) {
        String value = null;
        try {
            if (!TextUtils.isEmpty(encryptedValue)) {
                value = BaseCard.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encryptedValue);
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "Unable to load information");
        }
        return value;
    }

}
