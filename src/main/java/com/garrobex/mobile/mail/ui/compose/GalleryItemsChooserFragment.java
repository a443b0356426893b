/*
 * Lets the user pick images or videos from one device media album and hands them to the host
 * activity. The album name and a filter type (1 for images, any other value for videos) are set by
 * newInstance, saved in onSaveInstanceState and read back in onCreateView. onActivityCreated
 * queries MediaStore for that album, newest first, and binds the cursor to a grid through
 * MediaGridAdapter. A single tap, or the done action in multi-select mode, turns rows into
 * ImageRef objects with createItem and passes them to the activity through DataChangeListener with
 * code 113. The cursor is closed in onDestroyView.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.adapters.MediaGridAdapter;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.cards.ImageRef;
import com.garrobex.mobile.mail.stack.ImagePreviewerActivity;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Date;

public class GalleryItemsChooserFragment extends BaseFragment {
    private GridView gridView;
    private String albumName;
    private Cursor cursor;
    private MediaGridAdapter adapter;
    /**
     * The host activity, cast in onAttach. It stays unset if the activity does not implement
     * DataChangeListener.
     */
    private DataChangeListener listener;
    /**
     * A value of 1 selects images and every other value selects videos, both in loadCursor and in
     * createItem.
     */
    private int filterType;

    /**
     * Sets fields directly rather than through arguments, so only onSaveInstanceState carries them
     * across recreation.
     */
    public static GalleryItemsChooserFragment newInstance(String albumName, int filterType) {
        GalleryItemsChooserFragment selectorFragment = new GalleryItemsChooserFragment();
        selectorFragment.albumName = albumName;
        selectorFragment.filterType = filterType;
        return selectorFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the values saved in onSaveInstanceState; on a fresh start, the values from
        // newInstance are kept.
        if (savedInstanceState != null) {
            albumName = savedInstanceState.getString("GalleryItemsChooserFragment.GalleryAlbumName");
            filterType = savedInstanceState.getInt("GalleryItemsChooserFragment.FilterType");
        }
        View view = inflater.inflate(R.layout.gallery_items_chooser_layout, container, false);
        gridView = (GridView) view.findViewById(R.id.gallery_items_grid_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The retained instance keeps its fields across configuration changes, but the cursor and
        // adapter are still rebuilt here each time, after onDestroyView has closed the old cursor.
        setRetainInstance(true);
        loadCursor();
        // The adapter receives filePickedCallback so it can open the previewer for a file.
        adapter = new MediaGridAdapter(getActivity(), cursor, 0, filterType, filePickedCallback);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        // Modal multi-choice starts an action mode on long press, which MultiChoiceListener
        // handles; plain taps go to itemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new MultiChoiceListener());

        Activity parent = getActivity();
        // Hides the activity's loading indicator once the grid has its data.
        View content = parent.findViewById(R.id.loading_progress_container);
        content.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Utils.logIfEnabled("GalleryItemsChooserFragment:onSaveInstanceState()", Log.VERBOSE);

        bundle.putString("GalleryItemsChooserFragment.GalleryAlbumName", albumName);
        bundle.putInt("GalleryItemsChooserFragment.FilterType", filterType);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroyView() {
        Logger2.debug("Letterbox - GalleryItemsChooserFragment", "GalleryItemsChooserFragment.onDestroyView()");
        super.onDestroyView();

        // The adapter is detached first. The finally block closes the cursor even if detaching
        // throws, and nulling the cursor makes createItem return null afterwards.
        try {
            gridView.setAdapter(null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (DataChangeListener) activity;
        } catch (ClassCastException e) {
            Logger2.error("Letterbox - GalleryItemsChooserFragment", activity.toString() + " must implement listeners!", e.toString());

            Utils.logException(e);
        }
    }

    FilePickedCallback filePickedCallback = new FilePickedCallback() {
        @Override
        public void onFilePicked(String filePath) {
            // Opens ImagePreviewerActivity with only a file path and null asset data.
            Intent intent = new Intent(getActivity(), ImagePreviewerActivity.class);
            Bundle extras = new Bundle();
            extras.putParcelable("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.ASSET_DATA", null);
            extras.putString("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.FILE_PATH", filePath);
            intent.putExtras(extras);
            GalleryItemsChooserFragment.this.startActivity(intent);
        }
    };

    public interface FilePickedCallback {
        public void onFilePicked(String filePath);
    }

    private void loadCursor() {
        if (filterType == 1) {
            queryImages();
        } else {
            queryVideos();
        }
    }

    @SuppressLint("InlinedApi")
    private void queryImages() {
        String[] projection;
        // Matches the album by bucket display name through a bound argument, with the newest row
        // id first.
        String whereClause = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] whereArgs = {albumName};
        String sortOrder = MediaStore.Images.Media._ID + " desc";
        // WIDTH and HEIGHT are requested only on API 16 and later; createItem applies the same
        // version check when reading them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            projection = new String[]{
                    BaseColumns._ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT};
        } else {
            projection = new String[]{
                    BaseColumns._ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.SIZE};
        }
        cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereClause, whereArgs, sortOrder);
    }

    private void queryVideos() {
        String[] projection;
        String whereClause = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] whereArgs = {albumName};
        String sortOrder = MediaStore.Video.Media._ID + " desc";
        // No size columns are requested for video, so createItem gives videos a width and height
        // of 0. The Images.Media constants that createItem uses for DATA, MIME_TYPE and SIZE name
        // the same MediaColumns, so they also resolve in this cursor.
        projection = new String[]{
                BaseColumns._ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE};
        cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, whereClause, whereArgs, sortOrder);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap sends a one-item list, or an empty list when the row cannot be turned into an
            // ImageRef.
            ArrayList<ImageRef> refsToSend = new ArrayList<ImageRef>();
            ImageRef imageRef = createItem(position);
            if (imageRef != null) {
                refsToSend.add(imageRef);
            }
            listener.onDataChanged(113, refsToSend);
        }
    };

    public class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(albumName);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.multiple_attachment_selector_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_action_done:
                    sendCheckedItems();
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Shows the running selection count as the action mode subtitle.
            int selectCount = gridView.getCheckedItemCount();
            mode.setSubtitle(getString(R.string.items_selected_text, selectCount));
        }
    }

    long lastClickTime = -1;

    private void sendCheckedItems() {
        // Ignore repeated taps within 500 ms
        if (lastClickTime > 0 && new Date().getTime() - lastClickTime < 500) {
            return;
        }
        // Only accepted taps update the time. With taps at 1000, 1300 and 1600 ms, the second is
        // dropped (300 < 500) and the third goes through (600 ≥ 500).
        lastClickTime = new Date().getTime();

        ArrayList<ImageRef> refsToSend = new ArrayList<ImageRef>();
        // Nothing is sent when no item is checked.
        if (cursor != null && adapter != null && gridView.getCheckedItemCount() > 0) {
            SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
            if (checkedItemPositions != null && checkedItemPositions.size() > 0) {
                for (int i = 0; i < checkedItemPositions.size(); i++) {
                    // The array can also hold positions that were checked and then unchecked,
                    // stored as false, so only true entries are sent.
                    if (checkedItemPositions.valueAt(i) == true) {
                        ImageRef imageRef = createItem(checkedItemPositions.keyAt(i));
                        if (imageRef != null) {
                            refsToSend.add(imageRef);
                        }
                    }
                }
            }
            listener.onDataChanged(113, refsToSend);
        }
    }

    @SuppressLint("InlinedApi")
    private ImageRef createItem(int position) {
        if (cursor == null || position >= cursor.getCount() || !cursor.moveToPosition(position)) {
            return null;
        }
        String absolutePath, mimeType;
        int col = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        absolutePath = cursor.getString(col);
        col = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
        mimeType = cursor.getString(col);
        String widthStr = "";
        String heightStr = "";
        if (filterType == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                col = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                widthStr = cursor.getString(col);
                col = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                heightStr = cursor.getString(col);
            } else {
                // No size columns before API 16, so read the bounds from the file
                if (!TextUtils.isEmpty(absolutePath)) {
                    // inJustDecodeBounds makes decodeFile read only the image size without
                    // allocating the bitmap.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(absolutePath, opt);
                    int width = opt.outWidth;
                    int height = opt.outHeight;
                    widthStr = String.valueOf(width);
                    heightStr = String.valueOf(height);
                }
            }
        }
        long mediaSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        if (TextUtils.isEmpty(absolutePath) || TextUtils.isEmpty(mimeType)) {
            return null;
        }
        int widthInt, heightInt;
        // Missing dimensions, as on every video row, become 0 by 0.
        if (TextUtils.isEmpty(widthStr) || TextUtils.isEmpty(heightStr)) {
            widthInt = heightInt = 0;
        } else {
            widthInt = Integer.valueOf(widthStr);
            heightInt = Integer.valueOf(heightStr);
        }

        return new ImageRef(absolutePath, mimeType, mediaSize, widthInt, heightInt);
    }
}
