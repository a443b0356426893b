/*
 * Keeps one process-wide LRU of MessageInfo rows keyed by integer, plus a smaller LRU of full
 * messages keyed by local id. Rows are stored and looked up directly, and updateMessage drops one
 * account's entries from either cache.
 */
package com.garrobex.mobile.mail.models;

import android.util.LruCache;

import java.util.Map;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MessageInfo;

public class MessageCache extends LruCache<Integer, MessageInfo>
{
    private static MessageCache instance;
    /**
     * sizeOf is not overridden, so the limit is 500 entries, not bytes.
     */
    private static int maxSize = 500;

    private MessageCache(int maxSize)
    {
        super(maxSize);
    }

    /**
     * synchronized so concurrent first calls build a single instance.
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

    /**
     * Keyed by local id alone, so messages from two accounts with the same local id replace each
     * other; a null message is ignored.
     */
    public void store(FullMailMessage message)
    {
        if (message != null)
            fullMessages.put(message.getLocalId(), message);
    }

    /** A full message stored above, or null. */
    public FullMailMessage lookupFull(int accountId, int localId)
    {
        // The account check guards that clash: a message stored for account 2 with local id 7 is
        // not returned by lookupFull(3, 7).
        FullMailMessage message = fullMessages.get(localId);
        return message != null && message.getAccountIndex() == accountId ? message : null;
    }

    /**
     * The account's messages were refreshed: its cached rows are dropped so the list reads them
     * again; with full, its opened full messages too.
     */
    public void updateMessage(Account account, boolean full)
    {
        if (account == null)
            return;
        // Iterates snapshot() copies, so removing from the cache inside the loop is allowed; rows
        // of other accounts stay.
        for (Map.Entry<Integer, MessageInfo> entry : snapshot().entrySet())
        {
            if (entry.getValue().getAid() == account.getAccountId())
                remove(entry.getKey());
        }
        if (full)
        {
            for (Map.Entry<Integer, FullMailMessage> entry : fullMessages.snapshot().entrySet())
            {
                if (entry.getValue().getAccountIndex() == account.getAccountId())
                    fullMessages.remove(entry.getKey());
            }
        }
    }
}
