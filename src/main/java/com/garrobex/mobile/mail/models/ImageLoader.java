/*
 * Loads photo and video thumbnails from the MediaStore into ImageViews off the UI thread, with an
 * in-memory LRU of bitmaps keyed by the media id. loadThumbnail serves a cached bitmap at once;
 * otherwise it starts a ThumbnailTask and puts a transparent ThumbnailDrawable in the view that
 * points back to that task. That drawable is how later calls and the task itself tell whether a
 * view has been rebound to another item: a stale task is cancelled, and a finished task sets its
 * bitmap only if the view still carries its own drawable.
 */
package com.garrobex.mobile.mail.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.garrobex.mobile.mail.cards.PhotoInfo;

import java.lang.ref.WeakReference;

public class ImageLoader
{
    private final Context context;
    private final LruCache<String, Bitmap> bitmapCache;

    public ImageLoader(Context context)
    {
        this.context = context;

        // The budget is in kilobytes to match sizeOfBitmap: with a 256 MB heap limit,
        // maxMemory/1024 is 262144 KB and the cache holds up to 32768 KB of bitmaps.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = memClass / 8; // 1/8 of available memory

        bitmapCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                return sizeOfBitmap(key, bitmap);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap)
            {
                // Integer division, so a bitmap under 1 KB counts as 0 toward the budget.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void loadThumbnail(PhotoInfo data, ImageView imageView)
    {
        // Skips the whole load when the view already has a live task for the same id.
        if (cancelStaleTask(data, imageView))
        {
            String imageKey = String.valueOf(data.getId());
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(imageKey))
            {
                bitmap = getBitmap(imageKey);
            }

            if (bitmap != null) // no async tasks needed
            {
                imageView.setImageBitmap(bitmap);
            }
            else // create an async task
            {
                ThumbnailTask task = new ThumbnailTask(imageView);
                // The placeholder ties the view to this task; showThumbnail applies the result
                // only while that tie holds.
                imageView.setImageDrawable(new ThumbnailDrawable(task));
                task.execute(data);
            }
        }
    }

    /**
     * Returns false only when the view's current task is for the same id as data. A task whose
     * background step has not yet set item reports -1, so unless data's id is -1 it counts as
     * stale and is cancelled. Null data or no task returns true without cancelling anything.
     */
    private static boolean cancelStaleTask(PhotoInfo data, ImageView imageView)
    {
        ThumbnailTask task = getThumbnailTask(imageView);
        if (task != null && data != null)
        {
            if (task.getItemId() != data.getId())
            {
                task.cancel(true);
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Null for a null view, a view with any other drawable, or a placeholder whose task was
     * already collected.
     */
    private static ThumbnailTask getThumbnailTask(ImageView imageView)
    {
        if (imageView != null)
        {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ThumbnailDrawable)
            {
                ThumbnailDrawable thumbnailDrawable = (ThumbnailDrawable) drawable;
                return thumbnailDrawable.getTask();
            }
        }

        return null;
    }

    /**
     * Keeps the first bitmap stored under a key; later puts for it are ignored while it stays
     * cached.
     */
    public void putBitmap(String key, Bitmap b)
    {
        if (getBitmap(key) == null)
        {
            bitmapCache.put(key, b);
        }
    }

    public Bitmap getBitmap(String key)
    {
        return bitmapCache.get(key);
    }

    class ThumbnailTask extends AsyncTask<PhotoInfo, Void, Bitmap>
    {
        /**
         * Weak so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewRef;
        public PhotoInfo item;

        public ThumbnailTask(ImageView imageView)
        {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(PhotoInfo... infos)
        {
            return generateThumbnail(infos);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            showThumbnail(bitmap);
        }

        protected Bitmap generateThumbnail(PhotoInfo... infos)
        {
            // Only the first PhotoInfo is used; item is set here, on the background thread, and
            // that is what getItemId reads.
            item = infos[0];
            Bitmap bitmap = null;

            // Media type 1 reads the image thumbnail table; any other value reads the video one.
            if (item.getMediaType() == 1)
            {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.getId(), item.getThumbnailKind(), null);
            }
            else
            {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), item.getId(), item.getThumbnailKind(), null);
            }

            if (bitmap != null)
            {
                int rotation = item.getOrientation();
                // Only positive orientations are applied; the rotated, filtered copy replaces the
                // bitmap.
                if (rotation > 0) // might need to rotate the thumbnail image
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                String imageKey = String.valueOf(item.getId());
                if (!TextUtils.isEmpty(imageKey) && bitmap != null)
                {
                    // The cached bitmap is the rotated one, so later cache hits need no rotation.
                    putBitmap(imageKey, bitmap);
                }
            }

            return bitmap;
        }

        protected void showThumbnail(Bitmap bitmap)
        {
            // A cancelled task passes null, clearing the image if the view is still bound to it.
            if (isCancelled())
            {
                bitmap = null;
            }

            ImageView imageView = imageViewRef.get();
            if (imageView != null)
            {
                // ensure the same image view is still there
                ThumbnailTask task = getThumbnailTask(imageView);
                // Identity check against the view's current placeholder: a view reused for another
                // item holds a different task, and this result is dropped.
                if (this == task)
                {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        public int getItemId()
        {
            // -1 until generateThumbnail has stored item.
            return item != null ? item.getId() : -1;
        }
    }

    static class ThumbnailDrawable extends ColorDrawable
    {
        /**
         * Weak so the placeholder does not keep a finished or cancelled task alive.
         */
        private final WeakReference<ThumbnailTask> taskRef;

        public ThumbnailDrawable(ThumbnailTask task)
        {
            // Transparent, so the view shows nothing while the load runs.
            super(Color.TRANSPARENT);
            taskRef = new WeakReference<ThumbnailTask>(task);
        }

        public ThumbnailTask getTask()
        {
            return taskRef.get();
        }
    }
}
