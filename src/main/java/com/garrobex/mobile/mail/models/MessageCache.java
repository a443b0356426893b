package com.garrobex.mobile.mail.models;

import android.util.LruCache;

import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MessageInfo;

/**
 * The limit counts entries, since sizeOf is not overridden. It holds at most 500 messages.
 */
public class MessageCache extends LruCache<Integer, MessageInfo>
{
    private static MessageCache instance;
    private static int maxSize = 500;

    private MessageCache(int maxSize)
    {
        super(maxSize);
    }

    /**
     * Created lazily on first call, under the class lock.
     */
    public synchronized static MessageCache getInstance()
    {
        if (instance == null)
        {
            instance = new MessageCache(maxSize); 
        }
        return instance;
    }

    public MessageInfo lookup(Integer key)
    {       
        return (get(key));
    }

    public void store(Integer key, MessageInfo message)
    {    
        put(key, message);
    }

    public void clearCache()
    {
        evictAll();
    }

    // Full messages opened in the reader or compose, by local id.
    private final LruCache<Integer, FullMailMessage> fullMessages = new LruCache<Integer, FullMailMessage>(20);

    public void store(FullMailMessage message)
    {
        if (message != null)
            fullMessages.put(message.getLocalId(), message);
    }
}
