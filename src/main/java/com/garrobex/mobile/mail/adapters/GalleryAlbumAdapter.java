/*
 * Groups the device images read from a media cursor into albums by bucket name, cuts each album
 * into rows of columnCount images, and feeds them to a sticky-header grid. In that grid each
 * visible album is a section with a header, and each row is one item. loadAlbums recomputes the
 * layout, rebuilds albums, albumsByName and visibleAlbums, picks the album to show, and then calls
 * refreshData. Tapping a section header opens a popup list of every album, and picking one narrows
 * visibleAlbums to it. Row holders size their image slots from the static columnWidth and
 * columnCount, so computeLayout must run before any holder is created.
 */
package com.garrobex.mobile.mail.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.PhotoInfo;
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mail.stickHeader.StickyHeader;
import com.garrobex.mobile.mail.stickHeader.StickyHeader.StickyHeaderPosition;
import com.garrobex.mobile.mail.stickHeader.StickyHeader.StickyHeaderView;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adapter for displaying stacked gallery grid albums
 */

public class GalleryAlbumAdapter extends StickyHeader {

    /**
     * Receives the item whose thumbnail was tapped in any bound image slot.
     */
    public interface ImageSelectListener {
        void onImageSelected(GalleryImageItem item);
    }

    /**
     * Uses the raw Comparable, so compareTo casts its argument; comparing with anything but an
     * Album throws ClassCastException.
     */
    private static class Album implements Comparable{
        String name;
        ArrayList<ImageRow> rows = new ArrayList<>();

        @Override
        public int compareTo(Object that) {
            return compareImageCount((Album)that);
        }

        /**
         * Sums the images across all rows of each album. For example, rows of 3, 3 and 1 count as
         * 7.
         */
        public int compareImageCount(Album that){
            int cc = 0;
            int tc = 0;
            for(ImageRow row : this.rows)
                cc = cc + row.images.size();

            for(ImageRow row : that.rows)
                tc = tc + row.images.size();

            // Equal counts give 0. Albums with fewer images sort ahead of
            // larger ones.
            return Integer.compare(cc, tc);

        }
    }

    public class SectionHeaderHolder extends StickyHeaderView {
        ImageView titleImage;
        TextView titleText;

        public SectionHeaderHolder(View itemView){
            super(itemView);
            titleImage = (ImageView)itemView.findViewById(R.id.album_section_title_image);
            titleText = (TextView)itemView.findViewById(R.id.titleTextView);
            TextView txtDropdown = (TextView) itemView.findViewById(R.id.dropdown_textView);
            BackgroundDrawables.setBackgroundRes(txtDropdown, R.color.mail_purple_color, true);
        }
    }

    /**
     * Static, so it is read once when the class loads and shared by every instance; refresh
     * re-reads it before each layout pass.
     */
    static int screenWidth = Utils.getScreenSize(AppGlobals.appContext)[0]; //width of the screen
    /**
     * Set only by computeLayout and read by ImageHolder.sizeImage. An ImageHolder built while this
     * is still 0 gets a height of 0.
     */
    static int columnWidth ;
    /**
     * Static and overwritten by computeLayout. loadAlbums cuts rows at this size, and
     * ImageRowHolder builds this many slots when it is constructed.
     */
    static int columnCount = 3;

    /**
     * Held weakly so the adapter does not keep the listener alive; the same reference is handed to
     * every row and image holder.
     */
    WeakReference<ImageSelectListener> listener;
    /**
     * Empty after an all-albums showAlbum, otherwise the shown album's name. The constructor seeds
     * it, and loadAlbums uses it to choose the initial album.
     */
    String selectedBucket;

    ArrayList<Album> albums = new ArrayList<>();
    ArrayList<Album> visibleAlbums = new ArrayList<>();
    LinkedHashMap<String, Album> albumsByName = new LinkedHashMap<>();

    ListPopupWindow albumPopup;
    int allIndex = 0;
    int albumIndex = 1;
    /**
     * Decides whether showAlbum shows every album (allIndex) or a single one (albumIndex).
     */
    int mode = albumIndex;

    /**
     * A null album returns before anything changes, even in all mode, so visibleAlbums and
     * selectedBucket keep their old values.
     */
    void showAlbum(int type, Album album){
        if (album == null) return;

        if (type == allIndex) {
            selectedBucket = "";
            visibleAlbums.clear();
            for(Album item : albums)
                visibleAlbums.add(item);
        } else {
            selectedBucket = album.name;
            visibleAlbums.clear();
            visibleAlbums.add(album);
        }
    }

    /**
     * Builds no layout and loads no data; loadAlbums does both, through refresh.
     */
    public GalleryAlbumAdapter(ImageSelectListener listener, String albumName){
        this.selectedBucket = albumName;
        this.listener = new WeakReference<>(listener);
    }

    /**
     * albumsByName is cleared here too.
     */
    public void clearAlbums(){
        // The popup's list adapter shares the albums list, so the popup is dismissed before that
        // list is emptied.
        dismissPopup();
        albums.clear();
        visibleAlbums.clear();
        albumsByName.clear();
    }

    public void refresh(){
        // Screen width changes with rotation, so it is re-read before the columns are recomputed.
        screenWidth = Utils.getScreenSize(AppGlobals.appContext)[0];

        computeLayout();
    }

    public String getSelectedBucket(){
        return selectedBucket;
    }

    /**
     * Upper target for one column, in the same units as screenWidth; a wider screen gets more
     * columns.
     */
    int maxColumnWidth = 320;

    // more columns on tablets and in landscape; the column width splits the screen width
    void computeLayout(){

        // Example: a resource count of 3 on a phone held in portrait with a width of 1080 gives
        // 1080/320=3, then max(3,3)=3, and columnWidth=(1080-6)/3=358. In landscape with a width
        // of 1920 it gives 1920/320=6, plus 1 makes 7, and (1920-14)/7=272.
        columnCount = AppGlobals.appContext.getResources().getInteger(R.integer.gallery_items_grid_num_columns);

        if (AppGlobals.isTabletLayout()) columnCount+=2;

        int c = (screenWidth / maxColumnWidth);

        columnCount = Math.max(columnCount,c);

        if (!Utils.isPortrait(AppGlobals.appContext)){

            if (AppGlobals.isTabletLayout())
                columnCount = columnCount + 3;
            else
                columnCount = columnCount + 1;

        }

        // Takes 2 off per column for spacing, then divides with integer truncation.
        columnWidth = (screenWidth - (int)(2f*(columnCount)))/columnCount;
    }

    public void loadAlbums(Cursor cur){

        // Layout is recomputed first so the rows below are cut at the current columnCount.
        refresh();

        clearAlbums();

        HashMap<String, ArrayList<GalleryImageItem>> map = new HashMap<>();

        // Both the count check and moveToFirst must pass, so an empty cursor adds no albums.
        if(cur!=null && cur.getCount()>0 && cur.moveToFirst()){

            do {

                String bucket = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // Buckets collect in a HashMap, so album order before sorting, and the order kept
                // in albumsByName, is not defined.
                ArrayList<GalleryImageItem> bucketGroup = map.get(bucket);
                if (bucketGroup==null){
                    bucketGroup = new ArrayList<>();
                    map.put(bucket, bucketGroup);
                }

                String path = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
                int id = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
                int orientation = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                int storageSource = 1;
                PhotoInfo photoInfo = new PhotoInfo(id, 3, orientation,  storageSource);

                GalleryImageItem sourceFileItem = new GalleryImageItem(path, bucket, photoInfo);
                bucketGroup.add(sourceFileItem);
            } while (cur.moveToNext());
        }

        // The cursor is closed here, so the caller must not use it after loadAlbums.
        if (cur!=null)
            cur.close();

        //find largest bucket
        Album largestAlbum = null;
        int largestSize = 0;

        if (!map.isEmpty()) {

            for (Map.Entry<String, ArrayList<GalleryImageItem>> entry : map.entrySet()) {

                String albumName = entry.getKey();
                ArrayList<GalleryImageItem> itemList = entry.getValue();

                // Each list is created only when an item is added to it, so this skip guards
                // against a case the loop above cannot produce.
                if (itemList.isEmpty()) continue;

                Album album = new Album();
                album.name = albumName;
                albums.add(album);

                albumsByName.put(albumName,album);

                ImageRow row = null;
                int albumSize = 0;

                for (GalleryImageItem item : itemList) {

                    albumSize++;

                    // Fills the current row and closes it once it reaches columnCount. With 3
                    // columns, 7 images become rows of 3, 3 and 1.
                    if (row == null || row.images.size() < columnCount) {
                        if (row==null)  {
                            row = new ImageRow();
                        }
                        row.images.add(item);
                    }

                    if (row.images.size()>=columnCount) {
                        album.rows.add(row);
                        row = null;
                    }
                }

                //if any image remains, make final row from remaining images
                if (row!=null)
                    album.rows.add(row);

                // The strict > keeps the first album reached in map order when two albums tie for
                // the largest size.
                if (albumSize>0 && albumSize > largestSize){
                    largestAlbum = album;
                    largestSize = albumSize;
                }
            }
        }

        // Sorts ascending by image count; Collections.sort is stable, so albums with equal counts
        // keep their map order.
        if (!albums.isEmpty())
            Collections.sort(albums);

        if (albumsByName!=null && !albumsByName.isEmpty()){

            // Fallback order: the selected bucket or "Camera", then lowercase "camera", then the
            // largest album. Map lookups are case-sensitive.
            String bucketName = (TextUtils.isEmpty(selectedBucket) ? "Camera" : selectedBucket);
            Album bucketAlbum = albumsByName.get(bucketName);

            if (bucketAlbum==null)
                bucketAlbum = albumsByName.get("camera");

            if (bucketAlbum==null)
                bucketAlbum = largestAlbum;

            // In album mode only bucketAlbum is shown; in all mode it only needs to be non-null
            // for every album to show.
            showAlbum(mode, bucketAlbum);
        }

        // Runs even when no albums were found, so the grid redraws with zero sections.
        refreshData();

    }


    /**
     * An unknown name gives showAlbum a null, which leaves the view unchanged, yet refreshData
     * still runs.
     */
    void showAlbumByName(String albumName){

        if (albumsByName!=null){
            Album album = albumsByName.get(albumName);
            showAlbum(mode, album);
        }
        refreshData();
    }

    public void bindImageRow(GalleryAlbumAdapter.ImageRowHolder holder, GalleryAlbumAdapter.ImageRow row){

        if (row != null)
            holder.bindRow(row);

    }

    // StickyHeader overrides

    @Override
    public int getSectionCount() {
        return visibleAlbums != null ? visibleAlbums.size() : 0;
    }

    @Override
    public int getItemCountInSection(int section) {
        // Counts rows, not images, because each grid item binds a whole row.
        return (visibleAlbums!=null && visibleAlbums.size()>0) ? visibleAlbums.get(section).rows.size() : 0;
    }

    @Override
    public boolean hasHeader(int section) {
        return true;
    }

    @Override
    public boolean hasFooter(int section) {
        return false;
    }

    /**
     * Reports the full columnCount for every row, including a short last row.
     */
    public int getColumnCount(int section, int row) {
        return columnCount;
    }


    @Override
    public StickyHeader.StickyHeaderPosition createItemHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.gallery_image_picker_row, parent, false);
        // The row holder receives the adapter's weak listener reference and passes it on to its
        // image slots.
        return new ImageRowHolder(parent, itemView, listener);
    }

    @Override
    public StickyHeaderView createHeaderHolder(ViewGroup parent, int type) {

        return createSectionHeader(parent,type);
    }

    public SectionHeaderHolder createSectionHeader(ViewGroup parent, int type) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.gallery_image_album_section_header, parent, false);
        // Every inflated header gets its own click listener, so a tap on any header opens the
        // album popup.
        setupHeaderClick(itemView);
        return new SectionHeaderHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindItemView(StickyHeader.StickyHeaderPosition rowHolder, int section, int row, int column) {
        // The column argument is ignored; the item at (section, row) binds its whole ImageRow at
        // once.
        if (visibleAlbums == null || visibleAlbums.isEmpty()) return;
        Album album = visibleAlbums.get(section);

        if (rowHolder instanceof ImageRowHolder)
            bindImageRow((ImageRowHolder) rowHolder, album.rows.get(row));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindSectionHeader(StickyHeader.StickyHeaderView headerView, int section, int event) {

        if (visibleAlbums == null || visibleAlbums.isEmpty()) return;
        Album album = visibleAlbums.get(section);

        SectionHeaderHolder headerHolder = (SectionHeaderHolder) headerView;

        int c = 0;
        for (ImageRow row : album.rows)
            c = c + row.images.size();

        headerHolder.titleText.setText(album.name);

        // The header thumbnail is the first image of the album's first row, loaded asynchronously
        // into titleImage.
        PhotoInfo photo = getAlbumCover(album);
        if (photo!=null){
            AppGlobals.getSession().getThumbnailLoader().loadThumbnail(photo, headerHolder.titleImage);
        }

    }

    /**
     * Returns null when the album has no rows, its first row is null or empty, or its first item
     * is null.
     */
    static PhotoInfo getAlbumCover(Album album){

        PhotoInfo retVal = null;

        ArrayList<ImageRow> rows = album.rows;

        if (rows == null || rows.isEmpty()) return retVal;

        ImageRow row = rows.get(0);

        if (row==null || row.images==null || row.images.isEmpty()) return retVal;

        GalleryImageItem item = row.images.get(0);
        if (item == null) return retVal;
        else return item.details;

    }

    /**
     * Backs the popup list, with one entry per album showing its name, photo count and cover
     * thumbnail.
     */
    public static class  AlbumListAdapter extends ArrayAdapter<Album> {

        private class AlbumViewHolder{

            TextView nameView;

            ImageView imageView;

            TextView countView;

            View container;

            AlbumViewHolder(View layout){

                nameView = (TextView) layout.findViewById(R.id.gallery_album_name);

                imageView = (ImageView) layout.findViewById(R.id.gallery_album_image);

                countView = (TextView) layout.findViewById(R.id.gallery_album_image_count);

                container = layout.findViewById(R.id.gallery_album_image_container);

                BackgroundDrawables.setBackgroundRes(container, R.color.mail_purple_color, true);

            }

        }

        private int layoutRes;
        private Context context;
        private ArrayList<Album> albums;

        public AlbumListAdapter(Context context, int resource, int textViewResourceId, ArrayList<Album>albums) {
            super(context, resource, textViewResourceId, albums);
            layoutRes = resource;
            this.context = context;
            this.albums = albums;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // This is the same list object as the outer adapter's albums, so popup positions map
            // straight onto that sorted list.
            Album album = albums.get(position);

            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(layoutRes, parent, false);
            }

            // The view holder rides on the view's tag, so a recycled view skips the findViewById
            // lookups.
            AlbumViewHolder holder = (AlbumViewHolder) convertView.getTag();

            if (holder==null){
                holder = new AlbumViewHolder(convertView);
                convertView.setTag(holder);
            }

            String bucket = album !=null ? album.name : "";

            holder.nameView.setText(bucket);

            //determine total photo count
            ArrayList<ImageRow> rows = album.rows;

            // An album with no rows returns here after setting only its name, leaving the count
            // and cover as they were.
            if (rows == null || rows.isEmpty()) return convertView;

            int c = 0;
            for(ImageRow row : album.rows)
                c = c + row.images.size();

            // Example: rows of 3, 3 and 1 show "7 Photos".
            holder.countView.setText(c + " Photos");

            //choose first photo as cover
            PhotoInfo photo = getAlbumCover(album);
            if(photo!=null)
                AppGlobals.getSession().getThumbnailLoader().loadThumbnail(photo, holder.imageView);

            return convertView;

        }
    }

    /**
     * Sets the field to null after dismissing, so a repeat call or a call with no popup does
     * nothing.
     */
    public synchronized void dismissPopup(){
        if (albumPopup!=null) albumPopup.dismiss();
        albumPopup=null;
    }

    void setupHeaderClick(View itemView){

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup anchors to a hidden view inside the tapped header, not to the header
                // itself.
                View anchorView = v.findViewById(R.id.hidden_anchor_view);

                // Any earlier popup is closed first, so albumPopup only ever refers to the popup
                // on screen.
                dismissPopup();

                AlbumListAdapter adapter = new AlbumListAdapter(v.getContext(),
                        R.layout.gallery_album_list_item_layout,
                        -1, albums);


                albumPopup= new ListPopupWindow(v.getContext());
                albumPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                albumPopup.setAdapter(adapter);
                albumPopup.setAnchorView(anchorView);
                albumPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                albumPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes albums in sorted order, the same list the popup
                        // adapter renders.
                        String albumName = albums.get(position).name;

                        // Album mode is forced so the picked album replaces whatever visibleAlbums
                        // held before.
                        mode = albumIndex;
                        showAlbumByName(albumName);
                        dismissPopup();
                    }
                });

                albumPopup.show();
            }
        });

    }

    /**
     * One grid row, with image slots created up front from columnCount; bindRow adds any more a
     * row needs.
     */
    public static class ImageRowHolder extends StickyHeaderPosition {

        //UI references
        LinearLayout rowLayout;

        //contents
        ArrayList<ImageHolder> imageHolders = new ArrayList<>();
        WeakReference<ImageSelectListener> listener;

        /**
         * Builds one slot per column as columnCount stands right now; each slot is inflated
         * against parentView and then added to rowLayout.
         */
        public ImageRowHolder(ViewGroup parentView, View itemView, WeakReference<ImageSelectListener> listener){

            super(itemView);

            this.listener = listener;
            rowLayout = (LinearLayout)itemView.findViewById(R.id.gallery_image_row_root);
            for(int i=0; i < columnCount; i++){

                LayoutInflater inflater = LayoutInflater.from(parentView.getContext());

                View imageLayoutItem = inflater.inflate(R.layout.gallery_image_picker_item, parentView, false);

                rowLayout.addView(imageLayoutItem);

                imageHolders.add(new ImageHolder(imageLayoutItem, listener));

            }
        }


        public void bindRow(ImageRow row){

            // Child count and imageHolders grow together in both loops, so tc equals the number of
            // slots.
            int tc = rowLayout.getChildCount();

            // When the row's size differs from the slot count, every slot is hidden first, and the
            // bind loop below shows again only those it fills. For example, 3 slots and a last row
            // of 1 leave slots 1 and 2 invisible.
            if (tc!=row.images.size()){

                for(int i=0; i<tc; i++){
                    ImageHolder imageHolder = imageHolders.get(i);
                    imageHolder.setSelectedVisible(false);
                }
            }

            // Slots are made at construction from columnCount. A holder built before a rotation
            // raised columnCount has fewer slots than the rows cut since, so the missing ones are
            // added here.
            for(int i=imageHolders.size(); i<row.images.size(); i++){

                LayoutInflater inflater = LayoutInflater.from(rowLayout.getContext());

                View imageLayoutItem = inflater.inflate(R.layout.gallery_image_picker_item, rowLayout, false);
                rowLayout.addView(imageLayoutItem);
                imageHolders.add(new ImageHolder(imageLayoutItem, listener));
            }

            // Binding makes each used slot visible and attaches a click handler for its item.
            for(int i=0; i<row.images.size(); i++){

                GalleryImageItem item = row.images.get(i);

                ImageHolder imageHolder = imageHolders.get(i);
                imageHolder.bindItem(item);
            }
        }
    }

    public static class ImageHolder
        {

            /**
             * Resolved again on every click, so a listener that is no longer referenced elsewhere
             * turns taps into no-ops.
             */
            WeakReference<ImageSelectListener> listenerRef;

            View itemView;
            ImageView imageView;

            public ImageHolder(View itemView, WeakReference<ImageSelectListener> listener)
            {
                this.listenerRef = listener;
                this.itemView = itemView;
                imageView = (ImageView) itemView.findViewById(R.id.gallery_image);
                // Height is fixed here from columnWidth at construction and is not recomputed on
                // later binds.
                sizeImage();
            }

            public void bindItem(GalleryImageItem item){

                PhotoInfo photo = item.details;

                AppGlobals.getSession().getThumbnailLoader().loadThumbnail(photo, imageView);

                // Shows the slot again if bindRow hid it for a shorter row.
                setSelectedVisible(true);

                setClickHandler(item);

            }

            /**
             * Holders are recycled, so each bind replaces the click handler with one bound to the
             * new item.
             */
            void setClickHandler(final GalleryImageItem item){

                if (imageView !=null)
                    imageView.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            ImageSelectListener l = listenerRef != null ? listenerRef
                                    .get() : null;

                            if(l != null) l.onImageSelected(item);

                        }
                    });
            }

            public void setSelectedVisible(boolean visible)
            {
                // INVISIBLE keeps the slot's share of the row width, so the images left in a short
                // row keep their column size.
                if (itemView !=null)
                    itemView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

                // Clears the click handler so a hidden slot cannot report the item it showed
                // before.
                if (visible==false && imageView !=null)
                    imageView.setOnClickListener(null);
            }

            void sizeImage(){

                // Example: a columnWidth of 358 gives (int)(336.52)=336 for the height. Weight 1
                // splits the row width evenly among the slots.
                int scaledDimen = (int) (columnWidth * 0.94);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.itemView.getLayoutParams();

                params.weight = 1f;
                params.height = scaledDimen;

                this.itemView.setLayoutParams(params);

            }

        }

    /**
     * Images for one grid row, at most the columnCount that was in effect when loadAlbums cut the
     * rows.
     */
    class ImageRow{
        ArrayList<GalleryImageItem> images = new ArrayList<>();
    }

}
