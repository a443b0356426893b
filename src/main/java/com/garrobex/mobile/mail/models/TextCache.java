/*
 * Process-wide LRU of up to 100 strings, with a separate, unbounded set of keys that have been
 * marked as seen.
 */
package com.garrobex.mobile.mail.models;

import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;

public class TextCache extends LruCache<String, String>
{
    private Set<String> seenKeys;
    private static TextCache instance;
    private static int maxSize = 100;

    private TextCache(int maxSize)
    {
        super(maxSize);
        seenKeys = new HashSet<String>();
    }

    public synchronized static TextCache getInstance()
    {
        if (instance == null)
        {
            instance = new TextCache(maxSize); 
        }
        return instance;
    }
    
    public String lookup(String key)
    {       
        return (get(key));
    }

    /**
     * Returns true if the key was already marked; otherwise marks it and returns false, so the
     * first call for a key gets false and later calls true.
     */
    public boolean markIfNew(String key)
    {
        boolean retval = seenKeys.contains(key);
        if (!retval)
        {
            seenKeys.add(key);
        }
        return(retval);
    }

    public void store(String key, String value)
    {    
        put(key,value);
    }

    /**
     * Storing through here forgets the mark, so the next markIfNew for that key returns false
     * again.
     */
    public void storeAndClearSeen(String key, String value)
    {
        put(key,value);
        seenKeys.remove(key);
    }

}
