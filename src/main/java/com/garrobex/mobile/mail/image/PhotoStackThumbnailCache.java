/*
 * Stores each image on disk as JPEG but keeps a smaller copy in memory: an RGB_565 bitmap decoded
 * with a 580 target size. It uses the parent's static memory cache and directory, so entries are
 * shared with ImageMemDiskCache by URL. put writes the file and then re-decodes it, so memory
 * holds the smaller version, and get decodes misses the same way. getFilePath exposes the disk
 * file for a URL.
 */
package com.garrobex.mobile.mail.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class PhotoStackThumbnailCache extends ImageMemDiskCache {

    public PhotoStackThumbnailCache(Context context) {
        // The no-argument constructor skips init, so it is called here explicitly.
        super();
        init(context);
    }

    @Override
    public Bitmap put(String url, Bitmap bitmap) {
        if (!TextUtils.isEmpty(url) && bitmap != null) {
            File file = getFile(url);
            try {
                ensureCacheDir();
                file.createNewFile();
                FileOutputStream ostream = new FileOutputStream(file);
                // JPEG is used even for PNG URLs, so any transparency is lost on disk.
                bitmap.compress(defaultFormat, 95, ostream);
                ostream.close();
                // The re-decoded bitmap replaces the argument unless it is already RGB_565 or
                // decoding fails, so the returned bitmap may not be the one passed in.
                if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
                    Bitmap photoBm = Utils.BitmapFileDecoder.decodeSampledBitmap(file, 580, Bitmap.Config.RGB_565);
                    if (photoBm != null) {
                        bitmap = photoBm;
                    }
                }
            } catch (IOException ex) {
                Logger2.error("PhotoStackThumbnailImageMemDiskCache", "Unable to write file to cache: " + ex.toString());
                Utils.logException(ex);
            }

            memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
        }

        return bitmap;
    }

    @Override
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
                    Bitmap decodedBitmap = Utils.BitmapFileDecoder.decodeSampledBitmap(file, 580, Bitmap.Config.RGB_565);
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
     * Returns an empty string rather than null when the URL is empty or no non-empty file exists.
     */
    public String getFilePath(String url) {
        String filePath = "";
        if (!TextUtils.isEmpty(url)) {
            File file = getFile(url);

            if (file.length() > 0) {
                filePath = file.getAbsolutePath();
            }
        }
        return filePath;
    }
}
