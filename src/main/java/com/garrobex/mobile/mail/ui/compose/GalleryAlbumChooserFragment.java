/*
 * Lets the user pick a device gallery album from a grid, with filter tabs for images and videos. A
 * tap on a tab restyles both tabs and calls loadAlbums, which puts an adapter over that type's
 * cursor into the grid. Each cursor is queried from MediaStore at most once per view and closed in
 * onDestroyView. Tapping an album sends its name and the current filter type to the hosting
 * activity as a GalleryItemSelection with code 112. Type 1 means images, and currentCursor treats
 * any other value as videos.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.adapters.AlbumGridAdapter;
import com.garrobex.mobile.mail.cards.GalleryItemSelection;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class GalleryAlbumChooserFragment extends BaseFragment {

    private GridView gridView;
    private View imagesFilter;
    private View videosFilter;
    private View loadingContainer;
    private View noItemsContainer;
    private TextView noItemsText;

    /**
     * Cached album cursors, one per media type. Both stay open while the view lives, whichever tab
     * is shown.
     */
    private Cursor imagesCursor, videosCursor;
    /**
     * Set by loadAlbums (1 images, 2 videos) and read by the empty message and the album click
     * listener.
     */
    private int filterType;

    private DataChangeListener callbacks;
    /**
     * Stops loadAlbums from being re-entered while it runs.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_album_chooser_layout, container, false);

        gridView = (GridView) view.findViewById(R.id.gallery_album_grid_view);
        imagesFilter = view.findViewById(R.id.gallery_filter_images);
        videosFilter = view.findViewById(R.id.gallery_filter_videos);
        loadingContainer = view.findViewById(R.id.album_loading_progress_container);
        // Setting a listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the grid beneath.
        loadingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        noItemsContainer = view.findViewById(R.id.no_items_container);
        noItemsText = (TextView) view.findViewById(R.id.no_items_text);
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        TextView videosFilterText = (TextView) videosFilter.findViewById(R.id.gallery_filter_text);
        videosFilterText.setText(R.string.gallery_videos_filter_text);
        videosFilterText.setGravity(Gravity.END);

        // The constructor arguments are the same type codes that loadAlbums and currentCursor use.
        imagesFilter.setOnClickListener(new FilterClickListener(1));
        videosFilter.setOnClickListener(new FilterClickListener(2));
        gridView.setOnItemClickListener(itemClickListener);
        styleFilterTab(videosFilter, false);
        styleFilterTab(imagesFilter, true);

        // Images are shown first without the progress overlay, and the activity's own progress
        // container is hidden afterwards.
        loadAlbums(1, false);
        getActivity().findViewById(R.id.loading_progress_container).setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        Logger2.debug("AolMail - GalleryAlbumChooserFragment", "GalleryAlbumChooserFragment.onDestroyView()");
        imagesFilter.setOnClickListener(null);
        videosFilter.setOnClickListener(null);
        gridView.setOnItemClickListener(null);
        // The cursors are closed and nulled so that a recreated view, in this retained fragment,
        // queries them again.
        if (imagesCursor != null) {
            imagesCursor.close();
        }
        imagesCursor = null;
        if (videosCursor != null) {
            videosCursor.close();
        }
        videosCursor = null;

        gridView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (DataChangeListener) activity;
        } catch (ClassCastException e) {
            Logger2.error("AolMail - GalleryAlbumChooserFragment", activity.toString()
                    + " must implement listeners!", e.toString());
            Utils.logException(e);
        }
    }

    class FilterClickListener implements View.OnClickListener {
        private int mediaType;

        public FilterClickListener(int mediaType) {
            this.mediaType = mediaType;
        }

        @Override
        public void onClick(View v) {
            if (mediaType == 1) {
                styleFilterTab(videosFilter, false);
                styleFilterTab(imagesFilter, true);
            } else {
                styleFilterTab(imagesFilter, false);
                styleFilterTab(videosFilter, true);
            }
            loadAlbums(mediaType, true);

        }
    }

    private void styleFilterTab(View tab, boolean isSelected) {
        TextView filterText = (TextView) tab.findViewById(R.id.gallery_filter_text);
        View filterFooter = tab.findViewById(R.id.gallery_filter_footer);

        if (isSelected) {
            filterText.setTextColor(getResources().getColor(R.color.white));
            filterFooter.setBackgroundColor(Color.WHITE);
        } else {
            int unselectedTextColor = getResources().getColor(R.color.search_header_unselected_text_color);
            int unselectedFooterColor = getResources().getColor(R.color.search_header_unselected_footer_color);
            filterText.setTextColor(unselectedTextColor);
            filterFooter.setBackgroundColor(unselectedFooterColor);
        }
    }

    /**
     * Clears the grid and shows the overlay only when displayProgress is true. If the cursor has
     * rows, it attaches an AlbumGridAdapter; otherwise the empty message names the media type.
     */
    private void loadAlbums(int type, boolean displayProgress) {
        if (loading) {
            return;
        }

        loading = true;

        noItemsContainer.setVisibility(View.GONE);
        gridView.setAdapter(null);
        if (displayProgress) {
            loadingContainer.setVisibility(View.VISIBLE);
        }

        filterType = type;
        boolean albumsFound = false;
        Cursor c = currentCursor();
        // A null cursor and an empty one both lead to the no-albums message.
        if (c != null && c.getCount() > 0) {
            AlbumGridAdapter adapter = new AlbumGridAdapter(getActivity(), c, 0, type);
            gridView.setAdapter(adapter);
            albumsFound = true;
        }

        if (displayProgress) {
            loadingContainer.setVisibility(View.GONE);
        }

        if (!albumsFound) {
            String itemName = filterType == 1 ?
                    getString(R.string.gallery_images_filter_text) :
                    getString(R.string.gallery_videos_filter_text);
            String noItemsMessage = getString(R.string.no_albums_message_text, itemName);
            noItemsText.setText(noItemsMessage);
            noItemsContainer.setVisibility(View.VISIBLE);
        }

        loading = false;
    }

    private Cursor currentCursor() {
        return filterType == 1 ? queryImages() : queryVideos();
    }

    private Cursor queryImages() {
        if (imagesCursor == null) {
            String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The selection closes the provider's WHERE parenthesis and adds GROUP BY on the first
            // two projected columns, bucket id and bucket name, so each row stands for one album.
            imagesCursor = getActivity().getContentResolver().query(contentUri, projection, "1) GROUP BY 1,(2", null, "");
        }

        return imagesCursor;
    }

    private Cursor queryVideos() {
        if (videosCursor == null) {
            String[] projection = {MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            videosCursor = getActivity().getContentResolver().query(contentUri, projection, "1) GROUP BY 1,(2", null, "");
        }

        return videosCursor;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The album name comes from the view holder that the adapter keeps in the cell's tag;
            // a cell without one, or with an empty name, is ignored.
            AlbumGridAdapter.AlbumViewHolder viewHolder = (AlbumGridAdapter.AlbumViewHolder) view.getTag();
            String albumName = viewHolder != null ? viewHolder.getName() : "";

            if (TextUtils.isEmpty(albumName)) {
                return;
            }

            GalleryItemSelection selection = new GalleryItemSelection(albumName, filterType);

            callbacks.onDataChanged(112, selection);
        }
    };
}
