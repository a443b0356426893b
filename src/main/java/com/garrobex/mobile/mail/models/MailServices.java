/*
 * Lazily builds one shared set of network and image services from the application context: a
 * Volley request queue, a Volley image loader backed by ImageMemDiskCache, and a
 * PhotoStackThumbnailCache. Everything is created in the first getInstance call, which the static
 * getters also make, so AppGlobals.appContext must be set before any of them runs.
 */
package com.garrobex.mobile.mail.models;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.image.ImageMemDiskCache;
import com.garrobex.mobile.mail.image.PhotoStackThumbnailCache;

public class MailServices
{
    private com.android.volley.RequestQueue requestQueue;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private static MailServices instance = null;
    private ImageMemDiskCache settingsStore;
    private PhotoStackThumbnailCache cacheStore;


    private MailServices()
    {
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(AppGlobals.appContext);

        settingsStore = new ImageMemDiskCache(AppGlobals.appContext);

        imageLoader = new com.android.volley.toolbox.ImageLoader(requestQueue, settingsStore);

        cacheStore = new PhotoStackThumbnailCache(AppGlobals.appContext);
    }

    /**
     * synchronized so two first callers cannot build two instances.
     */
    public synchronized static MailServices getInstance()
    {
        if (instance == null)
        {
            instance = new MailServices();
        }

        return instance;
    }

    /**
     * Calls clear(false) on both caches; enableSync differs only by passing true.
     */
    public void disableSync()
    {
        if(settingsStore != null)
            settingsStore.clear(false);

        if(cacheStore != null)
            cacheStore.clear(false);
    }

    public void enableSync()
    {
        if(settingsStore != null)
            settingsStore.clear(true);

        if(cacheStore != null)
            cacheStore.clear(true);
    }

    /**
     * Delegates to Volley's ImageLoader.get; the caller keeps the returned container to read the
     * result.
     */
    public com.android.volley.toolbox.ImageLoader.ImageContainer fetchImage(String url, com.android.volley.toolbox.ImageLoader.ImageListener listener)
    {
        return imageLoader.get(url, listener);
    }

    public static com.android.volley.RequestQueue getRequestQueue()
    {
        return getInstance().requestQueue;
    }

    public static PhotoStackThumbnailCache getCacheStore()
    {
        return getInstance().cacheStore;
    }
}
