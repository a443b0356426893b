/*
 * Process-wide LRU cache of CalendarItem values keyed by string, created on the first getInstance
 * call. sizeOf is not overridden, so each entry counts as one, and the least recently used entry
 * is dropped beyond 50.
 */
package com.garrobex.mobile.mail.models;

import android.util.LruCache;

import com.garrobex.mobile.mail.cards2.CalendarItem;

public class MailItemCache extends LruCache<String, CalendarItem>
{
    /**
     * Read only when the single instance is first created.
     */
    private static int maxSize = 50;
    private static MailItemCache instance;

    private MailItemCache(int maxSize)
    {
        super(maxSize);
    }

    public static synchronized MailItemCache getInstance()
    {
        if (instance == null)
            instance = new MailItemCache(maxSize);
        return instance;
    }

    public CalendarItem getItem(String key)
    {
        return get(key);
    }

    public void putItem(String key, CalendarItem value)
    {
        put(key, value);
    }

    public void clearAll()
    {
        evictAll();
    }
}
