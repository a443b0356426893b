/*
 * Process-wide LRU cache of MessageInfo values keyed by string, created on the first getInstance
 * call. sizeOf is not overridden, so each entry counts as one, and the least recently used entry
 * is dropped once 500 are held.
 */
package com.garrobex.mobile.mail.models;

import android.util.LruCache;

import com.garrobex.mobile.mailcore.calendar.MessageInfo;

public class MailDataCache extends LruCache<String, MessageInfo> {
    /**
     * Read only when the single instance is first created.
     */
    private static int maxSize = 500;
    private static MailDataCache instance;

    private MailDataCache(int maxSize) { super(maxSize); }

    public static synchronized MailDataCache getInstance() {
        if (instance == null) {
            instance = new MailDataCache(maxSize);
        }
        return instance;
    }

    public MessageInfo getItem(String key) {
        return get(key);
    }

    public void putItem(String key, MessageInfo value) {
        put(key, value);
    }

    public void clearAll() {
        evictAll();
    }
}
