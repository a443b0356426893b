/*
 * Process-wide LRU cache of CalendarItem values keyed by string, holding up to 50 entries counted
 * one each. It is a separate instance from MailItemCache, so entries put in one are not seen by
 * the other.
 */
package com.garrobex.mobile.mail.models;

import android.util.LruCache;

import com.garrobex.mobile.mail.cards2.CalendarItem;

public class MailItemLruCache extends LruCache<String, CalendarItem>
{
    /**
     * Read only when the single instance is first created.
     */
    private static int maxSize = 50;

    private static MailItemLruCache instance;

    private MailItemLruCache(int maxSize)
    {
        super(maxSize);
    }

    public static synchronized MailItemLruCache getInstance()
    {
        if (instance == null)
            instance = new MailItemLruCache(maxSize);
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
