package com.garrobex.mobile.mail.models;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.image.ImageMemDiskCache;
import com.garrobex.mobile.mail.image.PhotoStackThumbnailCache;

public class MailServices
{
    private com.a.a.m requestQueue;
    private com.a.a.a.h imageLoader;
    private static MailServices instance = null;
    private ImageMemDiskCache settingsStore;
    private PhotoStackThumbnailCache cacheStore;


    private MailServices()
    {
        // The queue and settingsStore must exist before imageLoader, which takes both.
        requestQueue = com.a.a.a.o.a(AppGlobals.appContext);

        settingsStore = new ImageMemDiskCache(AppGlobals.appContext);

        imageLoader = new com.a.a.a.h(requestQueue, settingsStore);

        cacheStore = new PhotoStackThumbnailCache(AppGlobals.appContext);
    }

    /**
     * Created lazily on first call, under the class lock. Static getters go through here too.
     */
    public synchronized static MailServices getInstance()
    {
        if (instance == null)
        {
            instance = new MailServices();
        }

        return instance;
    }

    public void disableSync()
    {
        // Null checks guard both stores. The flags passed to clear() differ between disableSync
        // and enableSync.
        if(settingsStore != null)
            settingsStore.clear(false);

        if(cacheStore != null)
            cacheStore.setEnabled(false);
    }

    public void enableSync()
    {
        if(settingsStore != null)
            settingsStore.clear(true);

        if(cacheStore != null)
            cacheStore.setEnabled(true);
    }

    public com.a.a.a.h.c_2 fetchImage(String url, com.a.a.a.h.d_2 listener)
    {
        return imageLoader.a(url, listener);
    }

    public static com.a.a.m getRequestQueue()
    {
        return getInstance().requestQueue;
    }

    public static PhotoStackThumbnailCache getCacheStore()
    {
        return getInstance().cacheStore;
    }
}
