/*
 * Shows the items of a gallery as a grid of square cells, images when mediaType is 1 and videos
 * otherwise, each loaded as a thumbnail. The constructor computes the cell width from the screen
 * and keeps the file-picked listener behind a weak reference. newView builds a GalleryItemView
 * with a MediaViewHolder and shows the video-only views when mediaType is 2. bindView fills the
 * cell from the cursor row. For images it also stores the file path on the preview icon, and a
 * click on that icon passes the path to the listener.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.PhotoInfo;
import com.garrobex.mobile.mail.ui.compose.GalleryItemView;
import com.garrobex.mobile.mail.ui.compose.GalleryItemsChooserFragment.FilePickedCallback;
import com.garrobex.mobile.mail.utils.Utils;

import java.lang.ref.WeakReference;

public class MediaGridAdapter extends CursorAdapter {
    /**
     * Static and shared by every instance; each constructor overwrites it, and MediaViewHolder
     * reads it for the thumbnail size.
     */
    private static int itemWidth;

    private int mediaType;
    /**
     * Held weakly so the adapter does not keep the listener alive; get() may return null, and the
     * click handler checks for that.
     */
    private WeakReference<FilePickedCallback> listenerRef;
    /**
     * A separate field from the inherited mContext; newView uses this one for the video
     * placeholder drawable.
     */
    Context context;

    public MediaGridAdapter(Context context, Cursor c, int flags, int mediaType, FilePickedCallback listener) {
        super(context, c, flags);
        this.context = context;
        this.mediaType = mediaType;
        listenerRef = new WeakReference<FilePickedCallback>(listener);

        int[] screenSize = Utils.getScreenSize(context);
        int width = screenSize[0];
        int height = screenSize[1];

        int smallestDimension = width;
        if (width >= height)
            smallestDimension = height;

        float spacing = context.getResources().getDimension(R.dimen.gallery_items_grid_spacing);
        int gridColumnNumber = context.getResources().getInteger(R.integer.gallery_items_grid_num_columns);
        int spacingSum = (int) (spacing * (gridColumnNumber + 1));

        // Same formula as the album grid: the shorter screen side minus spacing on both sides of
        // every column, split evenly. For example, a 720 by 1280 screen with spacing 4.0 and 3
        // columns gives (720 - 16) / 3 = 234.
        itemWidth = (smallestDimension - spacingSum) / gridColumnNumber;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MediaViewHolder holder = (MediaViewHolder) view.getTag();

        // media type 1 is images, 2 videos
        int id = 0, orientation = 0;
        // Any mediaType other than 1 reads the video id column, so the cursor must match the
        // adapter's type.
        if (mediaType == 1) {
            id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
        }
        else {
            id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
        }

        PhotoInfo mediaInfo = new PhotoInfo(id, 3, orientation, mediaType);
        AppGlobals.getSession().getThumbnailLoader().loadThumbnail(mediaInfo, holder.imageView);

        if (mediaType == 2) {
            // The raw DURATION value is formatted by Utils.formatDuration and shown in the
            // duration view made visible in newView.
            int len = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
            String duration = Utils.formatDuration(len);
            holder.durationView.setText(duration);

            int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
        }

        // Only position 0 carries the fixed id, and other rows reset it, because recycled views
        // may still hold it.
        if (cursor.getPosition() == 0) {
            view.setId(R.id.gallery_first_item_id);
        }
        else
            view.setId(View.NO_ID);

        // Only image cells get a path and a click listener. Video cells keep the preview icon that
        // newView set to GONE.
        if (mediaType == 1) {
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // The path is stored on the view and read again when it is clicked, so a recycled cell
            // reports the path of its latest bind.
            holder.previewIconView.setTag(R.id.image_path_data_key, filePath);
            enableItemClick(holder.previewIconView);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        RelativeLayout itemLayout = new GalleryItemView(context);
        MediaViewHolder holder = new MediaViewHolder(itemLayout);
        itemLayout.setTag(holder);

        // Video-only parts are switched on once when the view is created. Because mediaType is
        // fixed per adapter, recycled views always match it.
        if (mediaType == 2) {
            holder.placeholderView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_video));

            holder.videoBackgroundView.setVisibility(View.VISIBLE);
            holder.videoOverlayView.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.VISIBLE);
        }

        holder.previewIconView
                .setVisibility(mediaType == 2 ? View.GONE : View.VISIBLE);

        itemLayout.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        return itemLayout;
    }

    /**
     * Makes the view visible and replaces any earlier click listener. The click passes the view's
     * stored path to the listener only when the path is non-empty and the listener is still
     * reachable.
     */
    void enableItemClick(View view) {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor cursor = getCursor();
                if (view != null && listenerRef != null) {
                    String filePath = (String) view.getTag(R.id.image_path_data_key);
                    if (!TextUtils.isEmpty(filePath)) {
                        FilePickedCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFilePicked(filePath);
                        }
                    }
                }
            }
        });
    }

    /**
     * Caches a cell's child views so bindView and newView can reach them without searching again.
     */
    public static class MediaViewHolder {
        private ImageView imageView;
        private TextView durationView;
        private ImageView placeholderView;
        private ImageView videoBackgroundView;
        private ImageView videoOverlayView;
        private ImageView previewIconView;

        public MediaViewHolder(View layout) {
            this.imageView = (ImageView) layout.findViewById(R.id.gallery_item_image);
            this.placeholderView = (ImageView) layout.findViewById(R.id.gallery_item_image_holder);
            this.videoBackgroundView = (ImageView) layout.findViewById(R.id.video_over_bck);
            this.videoOverlayView = (ImageView) layout.findViewById(R.id.video_over);
            this.durationView = (TextView) layout.findViewById(R.id.video_length);
            this.previewIconView = (ImageView) layout.findViewById(R.id.gallery_item_preview_icon);

            // The thumbnail becomes an itemWidth square centred in the cell, using the static
            // width from the latest constructor.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
            param.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            imageView.setLayoutParams(param);
        }
    }
}
