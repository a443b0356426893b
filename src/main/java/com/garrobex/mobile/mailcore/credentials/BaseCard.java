/*
 * encrypt and decrypt are inverses when given the same key string. Output is Base64 with no line
 * breaks of the 12-byte IV followed by the cipher text and its 16-byte tag. Each encrypt draws a
 * fresh IV, so equal values give different strings.
 */
package com.garrobex.mobile.mailcore.credentials;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible AES-GCM encryption of stored values. The AES key is the SHA-256 of the given key
 * string; the random 12-byte IV is put in front of the cipher text, and the whole is Base64 text.
 */
public class BaseCard {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 12;

    private static SecretKeySpec keyFor(String key) throws GeneralSecurityException {
        // A key string of any length maps to 32 bytes, giving AES-256.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
        return new SecretKeySpec(digest, "AES");
    }

    public static String encrypt(String key, String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is appended by doFinal, so the output is 16 bytes longer than the UTF-8
        // value.
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
        // Worked size: "abc" is 3 bytes, cipher text plus tag is 19, with the IV 31, encoded as 44
        // Base64 characters.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String value) throws GeneralSecurityException {
        byte[] in = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is taken from the first 12 bytes. A wrong key or altered text fails the tag check
        // and throws a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
    }
}
