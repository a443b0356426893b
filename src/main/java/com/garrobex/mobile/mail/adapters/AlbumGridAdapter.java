/*
 * Builds a grid of media albums, images when mediaType is 1 and videos otherwise, from a cursor
 * whose rows carry an id and a bucket display name. The constructor works out one square cell size
 * from the screen and picks the MediaStore URI and columns that bindView uses. newView inflates
 * each cell, gives it an AlbumViewHolder and sizes it. bindView then loads the thumbnail, shows
 * the bucket name and runs a second query to count that bucket's items.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.PhotoInfo;
import com.garrobex.mobile.mail.utils.Utils;

public class AlbumGridAdapter extends CursorAdapter {

    /**
     * Static, so every instance shares it and each constructor overwrites it; AlbumViewHolder
     * reads it as well as newView.
     */
    private static int columnWidth;
    private int mediaType;

    private Uri contentUri;
    private String idColumn;
    private String bucketColumn;

    public AlbumGridAdapter(Context mContext, Cursor c, int flags, int mediaType) {
        super(mContext, c, flags);
        // mContext is the field inherited from CursorAdapter; bindView uses it for the count
        // query.
        this.mContext = mContext;
        this.mediaType = mediaType;

        int[] screenSize = Utils.getScreenSize(mContext);
        int width = screenSize[0];
        int height = screenSize[1];

        // The shorter screen side is used, so the cell size is the same in either orientation.
        int smallestDimension = width;
        if (width >= height)
            smallestDimension = height;

        float spacing = mContext.getResources().getDimension(R.dimen.gallery_album_grid_spacing);
        int gridColumnNumber = mContext.getResources().getInteger(R.integer.gallery_album_grid_num_columns);
        int spacingSum = (int) (spacing * (gridColumnNumber + 1));

        // For example, 1080 by 1920 pixels, spacing 8.0 and 2 columns give a spacing sum of
        // (int)(8.0 * 3) = 24 and a column width of (1080 - 24) / 2 = 528.
        columnWidth = (smallestDimension - spacingSum) / gridColumnNumber;

        // media type 1 is images, anything else videos
        if (mediaType == 1) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            idColumn = MediaStore.Images.ImageColumns._ID;
            bucketColumn = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        }
        else {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            idColumn = MediaStore.Video.VideoColumns._ID;
            bucketColumn = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        AlbumViewHolder holder = (AlbumViewHolder) view.getTag();
        // The id column was chosen in the constructor, so the cursor must hold the matching images
        // or video columns.
        int id = cursor.getInt(cursor.getColumnIndex(idColumn));

        // Orientation is read only for images; videos pass 0.
        int orientation = 0;
        if (mediaType == 1) {
            orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
        }
        PhotoInfo mediaInfo = new PhotoInfo(id, 1, orientation, mediaType);

        AppGlobals.getSession().getThumbnailLoader().loadThumbnail(mediaInfo, holder.imageView);

        String name = cursor.getString(cursor.getColumnIndex(bucketColumn));
        // Views are recycled, so both texts are cleared first; otherwise a row with an empty name
        // would keep the previous album's text.
        holder.titleView.setText("");
        holder.countView.setText("");

        if (!TextUtils.isEmpty(name)) {

            holder.titleView.setText(name);

            String[] projection = { idColumn };
            String[] argsArray = { name };
            String selection = bucketColumn + " = ?";
            // Runs on every bind and counts the rows whose bucket name equals this one, passed as
            // a selection argument.
            Cursor albumCursor = mContext.getContentResolver().query(contentUri, projection, selection, argsArray, null);

            if (albumCursor != null) {
                int count = albumCursor.getCount();
                // A count of 0 or a null cursor leaves the count text blank.
                if (count > 0)
                    holder.countView.setText(count + "");
                albumCursor.close();
            }
        }

        holder.name = name;
        // Only the row at position 0 gets the fixed id, and any other row resets it, because a
        // recycled view may still carry it.
        if (cursor.getPosition() == 0)
            view.setId(R.id.gallery_first_album_id);
        else
            view.setId(View.NO_ID);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the grid cell's size comes only from the layout params set
        // below.
        RelativeLayout itemLayout = (RelativeLayout) layoutInflater.inflate(R.layout.gallery_album_grid_item_layout, null, false);

        AlbumViewHolder holder = new AlbumViewHolder(itemLayout);
        itemLayout.setTag(holder);

        // media type 2 is videos
        if (mediaType == 2)
            holder.placeholderView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_video));

        // Each cell is a square of columnWidth on both sides.
        itemLayout.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
        return itemLayout;
    }

    /**
     * Caches the cell's child views so bindView does not search for them again, and keeps the
     * bucket name of the last bind for getName.
     */
    public static class AlbumViewHolder {
        private ImageView placeholderView;
        private ImageView imageView;
        private TextView titleView;
        private TextView countView;
        private String name;

        public AlbumViewHolder(View layout) {
            this.imageView = (ImageView) layout.findViewById(R.id.gallery_album_image);
            this.placeholderView = (ImageView) layout.findViewById(R.id.gallery_album_image_holder);
            this.titleView = (TextView) layout.findViewById(R.id.gallery_album_name);
            this.countView = (TextView) layout.findViewById(R.id.gallery_album_count);

            // Makes the thumbnail a columnWidth square centred in the cell, using the static width
            // from the latest constructor.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
            param.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            imageView.setLayoutParams(param);
        }

        public String getName() {
            return name;
        }
    }
}
