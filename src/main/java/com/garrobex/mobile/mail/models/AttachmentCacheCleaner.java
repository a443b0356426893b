/*
 * Runs the attachment manager's cache cleanup at most once per two-day interval, either on a new
 * thread or on the caller's thread. The time of the last run is kept in session preferences under
 * pref_last_time_clean_attachment_cache. isCleanupDue writes the current time as soon as it finds
 * a cleanup due, before the cleanup runs, so any call inside the next interval returns false. A
 * cleaning flag, read and set under the object's lock, keeps the async and immediate paths from
 * starting while a cleanup is marked running.
 */
package com.garrobex.mobile.mail.models;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.attachment.AttachmentManager;

public class AttachmentCacheCleaner
{
    /**
     * 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms, which still fits in int arithmetic before widening
     * to long.
     */
    private static final long CleanUpInterval = 1000 * 60 * 60 * 24 * 2;//2 days

    private static AttachmentCacheCleaner instance = null;
    /**
     * True from the start of a cleanup until it finishes; while set, both entry points return
     * without checking or stamping the due time.
     */
    boolean cleaning = false;

    public static AttachmentCacheCleaner getInstance() {
        if (instance == null)
            instance = new AttachmentCacheCleaner();
        return instance;
    }

    synchronized void cleanCache()
    {
        // When the session has no attachment manager, nothing is cleaned, but the due time has
        // already been stamped.
        AttachmentManager aMan = AppGlobals.getSession().getAttachmentManager();
        if (aMan != null)
            aMan.cleanCache(false);
    }

    public synchronized void cleanCacheAsync()
    {
        // !cleaning is tested first, so isCleanupDue, which writes the timestamp, is not called
        // while a cleanup is running.
        if (!cleaning && isCleanupDue()) {
            cleaning = true;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    cleanCache();
                    // Cleared on the worker thread once cleanCache returns, so a later call can
                    // start the next cleanup.
                    cleaning = false;
                }
            }).start();
        }
    }

    /**
     * Same check as cleanCacheAsync, but cleans on the calling thread while holding the lock.
     */
    public synchronized void cleanCacheNow()
    {
        if (!cleaning && isCleanupDue()) {
            cleaning = true;
            cleanCache();
            cleaning = false;
        }
    }

    public static boolean isCleanupDue()
    {
        boolean cleanupDue = false;

        // With no stored time the default 0 makes the difference exceed the interval, so the first
        // call is always due.
        long lastCleanTime = AppGlobals.getSession().getPreferences(AppGlobals.appContext).getLong("pref_last_time_clean_attachment_cache", 0L);
        if ((System.currentTimeMillis() - lastCleanTime) > CleanUpInterval) {
            cleanupDue = true;
            AppGlobals.getSession().getPreferences(AppGlobals.appContext).putLong("pref_last_time_clean_attachment_cache", System.currentTimeMillis());
        }

        return cleanupDue;
    }
}
