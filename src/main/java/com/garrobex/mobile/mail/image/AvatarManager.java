/*
 * Caches contact avatar bitmaps per email address and fills that cache with background lookups of
 * device contact photos. getEntry only returns what is already cached, and it can start an async
 * reload for a missing or stale entry, so the new bitmap shows up on a later call. loadAsync finds
 * the photo URI through DbQueryHelper and decodes it off the main thread. It then stores the entry
 * and runs the callback on the main thread. loadDeviceContacts seeds the cache by prefetching each
 * contact email that has a thumbnail, and letter-tile drawables are cached separately by tag.
 */
package com.garrobex.mobile.mail.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.ui.avatar.LetterTileAvatarDrawable;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Set;

public class AvatarManager {
    /**
     * Created lazily by getInstance under the class lock; all callers share one cache through it.
     */
    private static AvatarManager instance = null;
    /**
     * Static and unbounded, keyed by tag; nothing in this class removes entries, so it grows with
     * each distinct tag.
     */
    static HashMap<String, LetterTileAvatarDrawable> drawableCache = new HashMap<String, LetterTileAvatarDrawable>();

    /**
     * Holds at most 50 entries keyed by address; adding the 51st evicts the least recently used
     * one.
     */
    private LruCache<String, AvatarEntry> entryCache = new LruCache<String, AvatarEntry>(50);

    /**
     * Only the Email.DATA and PHOTO_THUMBNAIL_URI columns are read in loadDeviceContacts.
     */
    private static final String[] CONTACT_PROJECTION = new String[]
            {
                    ContactsContract.Data._ID,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
            };

    private AvatarManager() {
    }

    public static synchronized AvatarManager getInstance() {
        if (instance == null) {
            instance = new AvatarManager();
        }
        return instance;
    }

    public void putEntry(String address, AvatarEntry entry) {
        entryCache.put(address, entry);
    }

    /**
     * The current time stored here starts the four-hour freshness window checked in getEntry.
     */
    public void putAvatar(String address, Uri uri, Bitmap bitmap) {
        long timestamp = System.currentTimeMillis();
        AvatarEntry entry = new AvatarEntry(timestamp, address, uri, bitmap);
        entryCache.put(address, entry);
    }

    /**
     * Never blocks and returns null for an empty address or a cache miss; with prefetch set, a
     * stale entry is still returned while its reload runs.
     */
    public AvatarEntry getEntry(String address, boolean prefetch) {
        boolean reload = false;
        AvatarEntry entry = null;
        if (!TextUtils.isEmpty(address)) {
            long timestamp = System.currentTimeMillis();
            entry = entryCache.get(address);

            if (prefetch) {
                // reload missing entries or entries older than 4 hours
                if ((entry == null) || (timestamp - entry.timestamp > 4 * 60 * 60 * 1000)) {
                    reload = true;
                }
                if (reload) {
                    // No address is marked as in flight, so each call made before the load
                    // finishes starts another task.
                    prefetch(address);
                }
            }
        }
        return entry;
    }

    /**
     * The callback is empty, so the result reaches callers only through the cache that loadAsync
     * fills.
     */
    public void prefetch(String address) {
        loadAsync(address, new AvatarManager.AvatarCallback() {
            @Override
            public void onAvatarLoaded(AvatarManager.AvatarEntry entry) {

            }
        });
    }

    /**
     * Returns null for a null URI or on any read failure; errors are logged and never thrown to
     * the caller.
     */
    public Bitmap loadBitmap(Uri contactUri) {
        Bitmap bitmap = null;
        if (contactUri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(AppGlobals.appContext.getContentResolver(), contactUri);
            } catch (FileNotFoundException e) {
                Logger2.error("AvatarManager", "Device contact Avatar file does not exist. e:" + e.toString());
                Utils.logException(e);
            } catch (Exception e) {
                Utils.logException(e);
                Logger2.error("AvatarManager", "Cannot access Device contact Avatar file. e:" + e.toString());
            }
        }

        return bitmap;
    }

    /**
     * An entry is stored even when no photo is found, with a null URI and bitmap, so the miss is
     * cached and not retried for four hours.
     */
    public void loadAsync(String emailAddr, final AvatarCallback callback) {
        new AsyncTask<String, Void, AvatarEntry>() {
            @Override
            protected AvatarEntry doInBackground(String... params) {
                return loadEntry(params[0]);
            }

            @Override
            protected void onPostExecute(AvatarEntry avatarEntry) {
                onEntryLoaded(avatarEntry);
            }

            protected AvatarEntry loadEntry(String address) {
                Uri photoUri = DbQueryHelper.findContactPhotoUri(address);
                Bitmap bitmap = null;
                if (photoUri != null) {
                    bitmap = loadBitmap(photoUri);
                }
                return new AvatarEntry(System.currentTimeMillis(), address, photoUri, bitmap);
            }

            protected void onEntryLoaded(AvatarEntry entry) {
                super.onPostExecute(entry);
                putEntry(entry.address, entry);
                if (callback != null) {
                    callback.onAvatarLoaded(entry);
                }
            }
        }.execute(new String[]{emailAddr});
    }

    /**
     * Never starts a load; it returns a bitmap only for a cached entry that has a URI, and that
     * bitmap can still be null if decoding failed.
     */
    public static Bitmap getBitmap(String emailAddr) {
        Bitmap bitmap = null;
        AvatarManager.AvatarEntry entry = getInstance().getEntry(emailAddr, false);
        if (entry != null && entry.getUri() != null) {
            bitmap = entry.getBitmap();
        }

        return bitmap;
    }

    /**
     * The lookup is keyed by tag alone, so addr matters only on the first call for a tag. That
     * first call returns the result of mutate(), while later calls return the stored drawable
     * itself.
     */
    public static Drawable getLetterDrawable(Context context,String addr,String tag)
    {
        Drawable drawable = drawableCache.get(tag);
        if(drawable==null)
        {
            LetterTileAvatarDrawable d = new LetterTileAvatarDrawable(context.getResources());
            d.setImageSize(96, 96);
            d.setAvatar(addr, tag, null, false);
            drawableCache.put(tag, d);
            drawable = d.mutate();
        }
        return drawable;
    }

    public static class AvatarEntry {
        private long timestamp = -1;
        private String address = "";
        private Uri uri = null;
        private Bitmap bitmap = null;

        public AvatarEntry(long timestamp, String address, Uri uri, Bitmap bitmap) {
            this.timestamp = timestamp;
            this.address = address;
            this.uri = uri;
            this.bitmap = bitmap;
        }

        public Uri getUri() {
            return uri;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public interface AvatarCallback {
        public void onAvatarLoaded(AvatarEntry entry);
    }

    public void loadDeviceContacts(Context context) {
        // Without contact permission this returns without loading anything.
        if (!PermissionHelper.hasPermission(context,android.Manifest.permission.READ_CONTACTS)) return;
        // Keying by email removes addresses that appear in several contact rows; only the keys are
        // used later.
        HashMap<String, String> emailAddrs = new HashMap<String, String>();

        final String mimetype = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        String where = ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = {mimetype};
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    CONTACT_PROJECTION,
                    where,
                    selectionArgs,
                    null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        if (!TextUtils.isEmpty(email)) {
                            if (!cursor.isNull(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI))) {
                                emailAddrs.put(email, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI)));
                            }
                        }
                    }
                    // Setting the cursor to null after closing it keeps the finally block from
                    // closing it a second time; an empty cursor is closed there instead.
                    cursor.close();
                    cursor = null;
                }

                if (!emailAddrs.isEmpty()) {
                    Set<String> keys = emailAddrs.keySet();
                    for (String key : keys) {
                        // Each address gets its own background task through prefetch.
                        prefetch(key);
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure during the query or the prefetch loop is logged here, and the method
            // returns without rethrowing.
            Logger2.error("AvatarManager", "Error loading device contact, e:" + ex.toString());
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
