/*
 * Lays out a cursor of photo attachments as a stack of thumbnail rows. The first row holds N
 * photos: 2 in portrait with one column, 3 otherwise. getCount turns the photo count into a number
 * of rows, getCursorPosition maps a row to its first cursor index, and getItem collects that row's
 * attachments. bindRowView inflates or reuses a row view, sizes its thumbnails from cached heights
 * based on the stack width, and binds each photo through a weakly held callback. A click on a
 * thumbnail marks that photo as selected and passes it to the same callback. refreshLayout
 * recomputes the orientation, N, the width and every cached height, and getFirstRowSize runs it
 * lazily the first time.
 */
package com.garrobex.mobile.mail.adapters;

import android.database.Cursor;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.stack.PhotoStackLoader;
import com.garrobex.mobile.mail.stack.StackHost;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoStackAdapter extends PhotoStackAdapter2 implements StackHost{

    Cursor cursor2;
    private boolean isPortrait = true;
    private int columns = 1;
    /**
     * Held weakly, so images are not bound and clicks are not forwarded once the callback has been
     * collected.
     */
    private WeakReference<PhotoStackLoader.AssetImageCallback> listener;

    /**
     * The first row size N. It stays at -1 until refreshLayout runs.
     */
    private int maxCount = -1;
    /**
     * Keyed by the pair of account id ("aid") and asset id.
     */
    private HashMap<Pair<Integer, String>, MailAttachment> photoCache = new HashMap();

    /**
     * Cached pixel sizes. A value of zero or less means not yet computed.
     */
    int stackWidth = -1;
    int halfHeight = -1;
    int thirdHeight = -1;
    int thirdHeightAlt = -1;
    int quarterHeight = -1;

    public PhotoStackAdapter(Cursor cursor, PhotoStackLoader.AssetImageCallback listener) {
        cursor2 = cursor;
        this.listener = new WeakReference(listener);
    }

    @Override
    public int getFirstRowSize() {
        if (maxCount < 0) {
            refreshLayout();
        }
        return maxCount;
    }

    @Override
    public void refreshLayout() {
        // isPortrait follows orientation here: portrait gives 1 column and N=2; otherwise 2 columns
        // and N=3.
        isPortrait = Utils.isPortrait(AppGlobals.appContext);
        columns = isPortrait ? 1 : 2;
        maxCount = columns == 1 ? 2 : 3;
        // computeBaseWidth returns the cached stackWidth once it is positive, so the cache is
        // cleared first to pick up the current screen width.
        stackWidth = -1;
        stackWidth = computeBaseWidth();
        computeFirstRowHeight(stackWidth, true);
        // Two thumbnail heights are filled: one for the current column count, and one for any
        // other count. The -1 passed in the second call never equals columns, so it always selects
        // the alternate height.
        computeThumbHeight(stackWidth, columns, true);
        computeThumbHeight(stackWidth, -1, true);
        computeOtherHeight(stackWidth, true);
    }

    @Override
    public void closeCursor() {
        if (cursor2 != null)
            cursor2.close();
        cursor2 = null;
    }

    @Override
    public void swapCursor(Cursor newCursor) {
        // The previous cursor is not closed here; closing it is left to closeCursor.
        cursor2 = newCursor;
        notifyDelayed(2000);
    }

    @Override
    public int getCount() {
        // With N as the first row size: a count up to N gives 1 row. Otherwise, with rest = count
        // - 2N, a rest of 0 or less gives 2 rows, a rest up to N gives 3 rows, else 2 + ceil(rest/N)
        // rows. Example: N=2 and 9 photos
        // give rest 5, so 2+2+1 = 5 rows.
        int row = 0;
        if (cursor2 != null) {
            int assetCount = cursor2.getCount();
            if (assetCount > 0) {
                if (assetCount <= getFirstRowSize()) {
                    row = 1;
                } else {
                    int initialAssets = getFirstRowSize() * 2;
                    int remainingAssets = (assetCount - initialAssets);
                    if (remainingAssets <= 0) {
                        row = 2;
                    } else if (remainingAssets <= getFirstRowSize()) {
                        row = 3;
                    } else {
                        row = 2 + (int) Math.floor((remainingAssets) / getFirstRowSize())
                                + ((remainingAssets % getFirstRowSize() > 0) ? 1 : 0);

                    }
                }
            }
        }
        return row;
    }

    @Override
    public int getCursorPosition(int adapterPosition) {
        if (cursor2 != null) {
            int assetCount = cursor2.getCount();
            if (assetCount > 0) {
                int pos = -1;

                if (adapterPosition <= 0) {
                    pos = 0;
                } else if (adapterPosition == 1) {
                    pos = getFirstRowSize();
                } else {
                    pos = (getFirstRowSize() * 2) + (adapterPosition - 2) * getFirstRowSize();
                }
                if (pos < assetCount)
                    return pos;
            }
        }
        return -1;
    }

    @Override
    MailAttachment getAssetAt(Cursor cursor, int position) {
        int aid = cursor.getInt(cursor.getColumnIndex("aid"));
        String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
        // A cached attachment for the same account and asset id is returned as is, and its content
        // id is not set again.
        Pair key = new Pair(aid, assetId);
        MailAttachment photo = photoCache.get(key);
        if (photo == null) {
            photo = MailAttachment.fromCursor(cursor);
            // A photo read fresh from the cursor gets the 580x580 thumbnail URL as its content id.
            // bindPhoto later tags the thumbnail with this value.
            String cropUrl = AppGlobals.getSession().getThumbnailUrl(assetId, "580x580");
            photo.setContentId(cropUrl);
        }
        return photo;
    }

    @Override
    public int getRowIndex(int adapterPosition) {
        if (cursor2 != null && adapterPosition >= 0 && adapterPosition < cursor2.getCount()) {
            if (adapterPosition < getFirstRowSize()) {
                return 0;
            } else if (adapterPosition == getFirstRowSize()) {
                return 1;
            } else if (adapterPosition < (getFirstRowSize() * 2)) {
                return adapterPosition / getFirstRowSize();
            } else {
                int pos = 2;
                int diff = adapterPosition - (getFirstRowSize() * 2);
                if (diff > 0) {
                    pos += diff / getFirstRowSize();
                }
                return pos;
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (cursor2 != null) {
            int pos = getCursorPosition(i);
            if (pos >= 0 && pos < cursor2.getCount()) {
                ArrayList items=new ArrayList();
                if (cursor2.moveToPosition(pos)) {
                    // getAssetAt reads the cursor's current row. Its position argument is the row
                    // index, not the cursor index.
                    items.add(getAssetAt(cursor2, i));
                    pos++;
                    if (pos < cursor2.getCount() && cursor2.moveToPosition(pos)) {
                        items.add(getAssetAt(cursor2, i));
                        pos++;
                        if (columns == 2) {
                            if (pos < cursor2.getCount() && cursor2.moveToPosition(pos)) {
                                items.add(getAssetAt(cursor2, i));
                                pos++;
                            }
                        }
                        if (i >= 2) {
                            if (pos < cursor2.getCount() && cursor2.moveToPosition(pos)) {
                                items.add(getAssetAt(cursor2, i));
                            }
                        }
                    }
                    return items;
                }
            }
        }
        return null;
    }

    @Override View bindRowView(View convertView, ViewGroup parent, int rowType, int position) {
        // A new view is inflated and tagged with its row type, its photo list and its holder. A
        // reused view gets its holder back from that tag, and it keeps the thumbnail heights set
        // when it was created.
        boolean newView = convertView == null;
        ArrayList<MailAttachment> items = (ArrayList<MailAttachment>) getItem(position);
        RowViewHolder rowHolder;
        if (newView) {
            int layoutId = (1 == rowType) ? R.layout.photo_picker_two : R.layout.photo_picker_three;
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            convertView.setTag(R.id.photo_stack_row_type_key, rowType);
            convertView.setTag(R.id.photo_stack_photo_data_key, items);
            rowHolder = createRowHolder(parent, rowType, convertView, items);
        } else {
            rowHolder = (RowViewHolder) convertView.getTag(R.id.photo_stack_photo_row_view_holder_key);
        }

        bindRowThumbs(rowHolder, position, items);
        return convertView;
    }

    @Override
    public int getItemViewType(int i) {
        // The row type follows the orientation flag set in refreshLayout: 1 selects the two-photo
        // layout and 2 the three-photo layout.
        return isPortrait ? 1 : 2;
    }

    @Override
    public RowViewHolder createRowHolder(ViewGroup parent, int rowType, View convertView, ArrayList<MailAttachment> items) {
        RowViewHolder rowHolder = new RowViewHolder(rowType, convertView);
        // The holder is stored on the view so that bindRowView can find it when the view is
        // reused.
        convertView.setTag(R.id.photo_stack_photo_row_view_holder_key, rowHolder);
        if (items != null) {
            int count = clampCount(items.size(), rowType);
            for (int i = 0; i < count; i++) {
                // Thumbnail slots in the holder are numbered from 1.
                ImageView thumb = rowHolder.getThumbImage(i + 1);
                setThumbHeight(thumb, rowType);
            }
        }
        return rowHolder;
    }

    private int clampCount(int assetCount, int rowType) {
        // The slot count depends only on the orientation (2 or 3) and not on the number of assets
        // or the row type.
        return isPortrait ? 2 : 3;
    }

    @Override void bindRowThumbs(RowViewHolder rowHolder, int position, ArrayList<MailAttachment> items) {

        int rowType = getItemViewType(position);
        if (items != null) {
            int assetCount = items.size();
            int countToBind = clampCount(assetCount, rowType);
            for (int t = 0; t < countToBind; t++) {
                ImageView thumb = rowHolder.getThumbImage(t + 1);
                View parent = rowHolder.getRootView(t + 1);
                if (parent != null) {
                    if(position == 0 && t == 0) {
                        // Only the first slot of row 0 gets the fixed id. Every other slot is
                        // reset to -1, so a recycled view does not keep that id.
                        parent.setId(R.id.photo_stack_first_thumb_id);
                    }
                    else {
                        parent.setId(-1);
                    }
                    View preview = rowHolder.getPreview(t + 1);
                    if (t < assetCount) {
                        MailAttachment photo = items.get(t);
                        parent.setVisibility(View.VISIBLE);
                        bindPhoto(photo, thumb, parent, preview);
                    } else {
                        // INVISIBLE rather than GONE keeps an empty slot's space, so the row's
                        // remaining thumbnails keep their positions.
                        parent.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    //region Height/width

    @Override
    int computeFirstRowHeight(int baseWidth, boolean force) {
        if (halfHeight <= 0 || force) {
            // The width is halved with integer division before scaling. For example, 1080 gives
            // 540 × 0.81 = 437.4, stored as 437.
            halfHeight = (int) (baseWidth / 2 * 0.81);
        }
        return halfHeight;
    }

    @Override
    int computeThumbHeight(int baseWidth, int columns, boolean force) {
        if (columns == this.columns) {
            if (thirdHeight <= 0 || force) {
                // For a width of 1080: 360 × 0.81 = 291 here, and 360 × 0.94 = 338 for the
                // alternate height below.
                thirdHeight = (int) (baseWidth / 3 * 0.81);
            }
            return thirdHeight;
        } else {
            if (thirdHeightAlt <= 0 || force) {
                thirdHeightAlt = (int) (baseWidth / 3 * .94);
            }
            return thirdHeightAlt;
        }
    }

    @Override
    int computeOtherHeight(int baseWidth, boolean force) {
        if (quarterHeight <= 0 || force) {
            // For a width of 1080: 270 × 0.94 = 253.8, stored as 253.
            quarterHeight = (int) (baseWidth / 4 * .94);
        }
        return quarterHeight;
    }

    void setThumbHeight(ImageView thumb, int rowType) {
        if (stackWidth <= 0) {
            refreshLayout();
        }
        // Row type 1 uses the first-row height. Row type 2 passes 2 as the column count, so in
        // landscape it gets thirdHeight and in portrait the alternate height.
        int height = (1 == rowType) ? computeFirstRowHeight(stackWidth, false) : computeThumbHeight(stackWidth, rowType, false);
        ViewGroup.LayoutParams params = thumb.getLayoutParams();
        params.height = height;
        thumb.setLayoutParams(params);
    }

    @Override
    int computeBaseWidth() {
        if (stackWidth <= 0) {
            // A tablet layout that is not in selectable mode (the inherited flag) sizes the stack
            // to the left pane. Anything else uses the full screen width.
            if (AppGlobals.isTabletLayout() && !selectable) {
                stackWidth = AppGlobals.appContext.getResources()
                        .getDimensionPixelSize(R.dimen.tablet_left_pane_width);
            } else {
                stackWidth = Utils.getScreenSize(AppGlobals.appContext)[0];
            }
        }
        return stackWidth;
    }

    //endregion

    void bindPhoto(MailAttachment photo, ImageView thumb, View parent, View preview) {
        if (thumb != null) {
            thumb.setTag(photo.getContentId());
            thumb.setContentDescription(photo.getFileName());
        }
        if (listener != null) {
            PhotoStackLoader.AssetImageCallback l = this.listener.get();
            if (l != null) {
                l.bindImage(thumb, photo);
            }
        }

        if (parent != null) {
            // The photo is tagged on the slot's root view, so onPhotoClick can read it back from
            // the clicked view.
            parent.setTag(R.id.photo_stack_photo_data_key, photo);
            makeClickable(parent);
        }

        // The preview view is wired up only in selectable mode. Otherwise it is removed from
        // layout.
        if (selectable && preview != null) {
            preview.setTag(R.id.photo_stack_photo_data_key,photo);
            setupClickListener(preview);
        }
        else if (preview != null) {
            preview.setVisibility(View.GONE);
        }
    }

    void makeClickable(View moreView) {
        moreView.setLongClickable(true);
        moreView.setClickable(true);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClick(v);
            }
        });
    }

    private void onPhotoClick(View photoView) {
        if (photoView != null) {
            MailAttachment photo = (MailAttachment) photoView.getTag(R.id.photo_stack_photo_data_key);
            if (listener != null && photo != null) {
                // The selection is recorded before the callback is looked up, so the photo is
                // marked as selected even when the callback is gone.
                setSelectedAsset(photo);

                PhotoStackLoader.AssetImageCallback listener2 = listener.get();
                if (listener2 != null)
                    listener2.onPhotoClick(photo);
            }
        }
    }
}
