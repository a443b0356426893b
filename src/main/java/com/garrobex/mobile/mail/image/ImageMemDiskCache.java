/*
 * A two-level bitmap cache for Volley's ImageLoader. Soft references sit in a 200-entry static
 * LRU, and compressed files sit in an "imagecache" folder under the app cache directory. put
 * writes the file and then the memory entry. get checks memory first and then decodes the file,
 * refilling memory on success. All instances share the static cache and directory, so init must
 * run before any disk access. Old files are trimmed on a background thread, and a clear requested
 * before init is deferred until init runs.
 */
package com.garrobex.mobile.mail.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class ImageMemDiskCache implements ImageLoader.ImageCache {

    /**
     * Set by init and shared by every instance and subclass.
     */
    private static File cacheDir;
    /**
     * The 200-entry limit counts entries, not bytes; the garbage collector may clear a soft
     * reference, so a hit can still yield null.
     */
    protected static LruCache<String, SoftReference<Bitmap>> memoryCache = new LruCache<String, SoftReference<Bitmap>>(200);

    protected static final Bitmap.CompressFormat defaultFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Set when trimCache runs before init; the next init then deletes every file instead of only
     * old ones.
     */
    private static boolean pendingClear = false;

    public ImageMemDiskCache() {
    }

    public ImageMemDiskCache(Context context) {
        init(context);
    }

    public static void init(Context context) {
        cacheDir = new File(context.getCacheDir(), "imagecache");
        if (ensureCacheDir()) {
            if (pendingClear) {
                //clear in background
                trimCache(0);
                pendingClear = false;
            } else {
                //clear disk cache files older than 5 days
                trimCache(5 * 24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * The check is case-insensitive, so ".png" and ".PNG" give PNG and anything else gives JPEG;
     * the file name from getFile still ends in JPEG either way.
     */
    public Bitmap.CompressFormat getCompressFormat(String url) {
        return (url.toLowerCase().endsWith(".png")) ? Bitmap.CompressFormat.PNG : defaultFormat;
    }

    /**
     * Returns the bitmap it was given; a failed disk write is logged and the memory entry is still
     * added.
     */
    public Bitmap put(String url, Bitmap bitmap) {
        if (!TextUtils.isEmpty(url) && bitmap != null) {
            File file = getFile(url);
            try {
                ensureCacheDir();
                file.createNewFile();
                FileOutputStream ostream = new FileOutputStream(file);
                bitmap.compress(getCompressFormat(url), 95, ostream);
                ostream.close();
            } catch (IOException ex) {
                Logger2.error("ImageMemDiskCache", "Unable to write file to cache: " + ex.toString());
                Utils.logException(ex);
            }

            memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
        }

        return bitmap;
    }

    /**
     * Returns null for an empty URL, a miss, or a file that fails to decode. File.length() is 0
     * for a missing file, so such files are never decoded.
     */
    public Bitmap get(String url) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(url)) {
            SoftReference<Bitmap> reference = memoryCache.get(url);
            if (reference != null) {
                bitmap = reference.get();
            }
            if (bitmap == null) {
                File file = getFile(url);

                if (file.length() > 0) {
                    Bitmap decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (decodedBitmap != null) {
                        memoryCache.put(url, new SoftReference<Bitmap>(decodedBitmap));
                    }

                    bitmap = decodedBitmap;
                }

            }
        }
        return bitmap;
    }

    /**
     * The name is the hex hashCode of the URL plus ".JPEG", e.g. a hashCode of 255 gives
     * "ff.JPEG"; URLs with equal hash codes share one file.
     */
    protected static File getFile(String url) {
        String filename = Integer.toHexString(url.hashCode())
                + "."
                + defaultFormat.name();
        return new File(cacheDir, filename);
    }

    /**
     * Returns true if the directory already exists or was just created.
     */
    protected static boolean ensureCacheDir() {
        boolean b = true;
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Logger2.error("ImageMemDiskCache", "Unable to create imagecache directory");
                b = false;
            }
        }
        return b;
    }

    /**
     * A maxAge of 0 deletes all files, a positive value deletes files older than it, and a
     * negative value keeps them all. Each call starts its own thread and always returns true. The
     * lock is the Runnable itself, so separate calls do not wait on each other.
     */
    static boolean trimCache(final long maxAge) {
        if (cacheDir != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        try {
                            String files[] = cacheDir.list();
                            if (files != null && files.length > 0) {
                                long now = System.currentTimeMillis();
                                for (String file : files) {
                                    File f = new File(cacheDir, file);
                                    boolean delete = true;
                                    if (maxAge != 0) {
                                        if (maxAge > 0) {
                                            // With maxAge 432,000,000, a file modified 400,000,000
                                            // ms ago is kept, and one modified 500,000,000 ms ago
                                            // is deleted.
                                            if (f.lastModified() + maxAge >= now) {
                                                delete = false;//file is not older than maxAge
                                            }
                                        } else {
                                            //maxAge < 0; don't delete
                                            delete = false;
                                        }
                                    }
                                    if (delete) {
                                        if (!f.delete()) {
                                            Logger2.error("ImageMemDiskCache", f.getPath() + " delete failed.");
                                        }
                                    }
                                }
                            }
                        } catch (SecurityException se) {
                            Utils.logException(se);
                        } catch (Exception ex) {
                            Exception t = new Exception((ex.getMessage() + ", in removeAllCacheFiles(), mBaseDir:" + cacheDir.getPath()), ex);
                            Utils.logException(t);
                        }
                    }
                }
            };

            new Thread(r).start();
        } else {
            // Any trim requested before init, including an age-based one, becomes a full clear
            // when init runs.
            pendingClear = true;
        }
        return true;
    }

    /**
     * Memory is emptied at once; disk files are deleted on a background thread, so some can remain
     * briefly after this returns.
     */
    public void clear(boolean diskClear) {
        memoryCache.evictAll();

        if (diskClear) {
            trimCache(0);
        }
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bmp) {
        put(url, bmp);
    }
}
