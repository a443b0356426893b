/*
 * A list adapter that arranges the attachment rows of a cursor into rows of two, three or four
 * thumbnails and tracks which attachments are selected. getCount, getCursorPosition and getItem
 * all split the cursor the same way: the first two rows hold firstRowSize items and every later
 * row holds otherRowSize, with both sizes set by orientation and the compact flag in
 * refreshLayout. getView picks a row type, reuses or inflates a matching row layout, binds each
 * thumbnail and may run a slide-in animation. Taps and long presses update assetCache, longPressed
 * and selectedAsset and are reported through a weakly held AssetImageCallback. saveState and
 * restoreState carry that selection state through a Bundle.
 */
package com.garrobex.mobile.mail.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.stack.PhotoStackLoader.AssetImageCallback;
import com.garrobex.mobile.mail.stack.StackHost;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PhotoStackAdapter2 extends BaseAdapter implements StackHost
{
	/**
	 * True while multi-select mode is active; it is entered by a long press and left through
	 * refresh().
	 */
	boolean longPressed = false;

	/**
	 * Row position of the last bound row, or -1 before any row is bound; animateRow compares
	 * against it to choose the slide direction.
	 */
	int lastPosition = -1;
	/**
	 * Compared with 2 in setHiddenImgVisibility to decide whether hidden attachments show their
	 * label.
	 */
	private int assetShowingMode = 1;
	private boolean isPortrait = true;
	/**
	 * Single asset last tapped outside multi-select; bindThumb shows its check indicator through
	 * isSameAsset even when it is not in assetCache.
	 */
	private MailAttachment selectedAsset = null;
	private boolean compact = false;
	/**
	 * 1 in portrait and 2 in landscape, set by refreshLayout; getItem uses 2 to allow a third
	 * asset in the first two rows.
	 */
	private int layoutType = 1;
	/**
	 * -1 until refreshLayout runs, which the lazy getters use as a "not computed yet" marker.
	 */
	private int firstRowSize = -1;
	private int otherRowSize = -1;
	/**
	 * Holds only selected assets, keyed by account id and asset id; setAssetSelected removes
	 * deselected entries, so its size is the selection count.
	 */
	private HashMap<Pair<Integer, String>, MailAttachment> assetCache = new HashMap<Pair<Integer, String>, MailAttachment>();
	Cursor cursor;
	/**
	 * Callback is held weakly, so every use checks both the reference and its target for null.
	 */
	private WeakReference<AssetImageCallback> callbacksRef;
	boolean selectable;
	/**
	 * Pixel width that all thumbnail heights are derived from; computed once by computeBaseWidth
	 * and kept afterwards.
	 */
	int baseWidth = -1;
	int firstRowHeight = -1;
	int wideThumbHeight = -1;
	int thumbHeight = -1;
	int narrowThumbHeight = -1;
	/**
	 * Rows animate only once the current time passes this value; -1 turns animation off. Starting
	 * one second ahead keeps the first screen of rows still.
	 */
	long animationDeadline = new Date().getTime() + 1000;

	public PhotoStackAdapter2()
	{
	}

	/**
	 * Stores the arguments and computes the row sizes and heights at once, so the first getCount
	 * call already sees valid sizes.
	 */
	public PhotoStackAdapter2(Cursor cursor, AssetImageCallback callback, boolean selectable, int assetShowingMode, boolean compact)
	{
		this.cursor = cursor;
		this.callbacksRef = new WeakReference<AssetImageCallback>(callback);
		this.selectable = selectable;
		this.compact = compact;
		this.assetShowingMode = assetShowingMode;
		// refreshLayout sets both sizes, so the two getter calls that follow find them
		// non-negative and only return them.
		refreshLayout();
		getFirstRowSize();
		getOtherRowSize();

	}

	public PhotoStackAdapter2(Cursor cursor, AssetImageCallback callback, boolean selectable, int assetShowingMode)
	{
		this(cursor, callback, selectable, assetShowingMode, false);
	}

	/**
	 * Lazily runs refreshLayout when the size is still -1, so callers never see the unset marker.
	 */
	public int getFirstRowSize()
	{
		if (firstRowSize < 0)
		{
			refreshLayout();
		}
		return this.firstRowSize;
	}

	public int getOtherRowSize()
	{
		if (otherRowSize < 0)
		{
			refreshLayout();
		}
		return otherRowSize;
	}

	/**
	 * Recomputes orientation, row sizes and cached heights. Portrait gives 2 per first row and 3
	 * per later row; landscape gives 3 and 4; compact makes later rows match the first rows.
	 */
	public void refreshLayout()
	{
		isPortrait = Utils.isPortrait(AppGlobals.appContext);
		layoutType = isPortrait ? 1 : 2;
		firstRowSize = (layoutType != 1) ? 3 : 2;
		otherRowSize = compact ? firstRowSize : ((layoutType != 1) ? 4 : 3);
		// computeBaseWidth returns its cached value once set, so calling refreshLayout again keeps
		// the earlier width.
		baseWidth = computeBaseWidth();
		computeFirstRowHeight(baseWidth, true);
		// Passing layoutType refreshes wideThumbHeight. The -1 call below never equals layoutType
		// (1 or 2), so it refreshes thumbHeight instead, which forces both heights to be
		// recomputed.
		computeThumbHeight(baseWidth, layoutType, true);
		computeThumbHeight(baseWidth, -1, true);
		computeOtherHeight(baseWidth, true);
	}

	public void closeCursor()
	{
		if (cursor != null)
		{
			cursor.close();
		}
		cursor = null;
	}

	/**
	 * Replaces the cursor without closing the previous one and pushes the animation deadline two
	 * seconds ahead so the redraw does not animate rows.
	 */
	public void swapCursor(Cursor cursor)
	{
		this.cursor = cursor;
		notifyDelayed(2000);
	}

	/**
	 * Counts rows, not assets. Example in portrait, non-compact (2 then 3 per row) with 10 assets:
	 * 10 exceeds 2*2, remaining is 6, 6/3 gives 2 full rows with no remainder, so 2 + 2 = 4 rows;
	 * with 11 assets the remainder 1 adds a fifth row.
	 */
	@Override
	public int getCount()
	{
		int count = 0;
		if (cursor != null)
		{
			int origCount = cursor.getCount();
			if (origCount > 0)
			{
				if (origCount <= getFirstRowSize())
				{
					count = 1;
				}
				else
				{
					if (origCount <= (getFirstRowSize() * 2))
					{
						count = 2;
					}
					else
					{
						count = 2;
						int remaining = origCount - (getFirstRowSize() * 2);
						if (remaining <= getOtherRowSize())
						{
							count++;
						}
						else
						{
							count += (int) Math.floor(remaining / getOtherRowSize()) + ((remaining % getOtherRowSize() > 0) ? 1 : 0);
						}
					}
				}

			}
		}
		return count;
	}

	/**
	 * Maps a row index to the cursor index of its first asset, or -1 when that index is past the
	 * end of the cursor or no cursor is set.
	 */
	public int getCursorPosition(int rowPosition)
	{
		int cursorPos = -1;
		if (cursor != null)
		{
			int origCount = cursor.getCount();
			if (origCount > 0)
			{
				int tempPos = 0;
				if (rowPosition <= 0)
					tempPos = 0;
				else
				{
					if (rowPosition == 1)
					{
						tempPos = getFirstRowSize();
					}
					else
					{
						// Example in portrait, non-compact: row 3 starts at 2*2 + (3-2)*3 = 7.
						tempPos = (getFirstRowSize() * 2) + ((rowPosition - 2) * getOtherRowSize());
					}
				}
				if (tempPos < origCount)
					cursorPos = tempPos;
			}
		}
		return cursorPos;
	}

	/**
	 * Copies every selected asset plus the mode flags into a Bundle under the keys restoreState
	 * reads back.
	 */
	private Bundle buildStateBundle()
	{
		Bundle dataBundle = new Bundle();

		if (assetCache != null && assetCache.size() > 0)
		{
			ArrayList<MailAttachment> arrList = new ArrayList<MailAttachment>();
			for (Map.Entry<Pair<Integer, String>, MailAttachment> entry : assetCache.entrySet())
			{
				arrList.add(entry.getValue());
			}
			Utils.logIfEnabled(
					"PhotoStackAdapter:getCachedCursorDataInBundle(), dataBundle.putParcelableArrayList, arrList.size():" + arrList.size(),
					Log.VERBOSE);
			dataBundle.putParcelableArrayList("PhotoStackFragment_context.uiData", arrList);
		}
		dataBundle.putBoolean("PhotoStackFragment_context.longPressed", longPressed);
		dataBundle.putInt("PhotoStackFragment_context.assetShowingMode", assetShowingMode);
		if (selectedAsset != null)
		{
			Utils.logIfEnabled("PhotoStackAdapter:getCachedCursorDataInBundle(), dataBundle.putParcelable(,mSelectedAsset)", Log.VERBOSE);
			dataBundle.putParcelable("PhotoStackFragment_context.selectedAsset", selectedAsset);
		}

		return dataBundle;

	}

	/**
	 * Each key is applied only when present, so a partial Bundle leaves the other fields
	 * unchanged.
	 */
	@Override
	public void restoreState(Bundle state)
	{
		if (state != null)
		{
			if (state.containsKey("PhotoStackFragment_context.uiData"))
			{
				 ArrayList<MailAttachment> arrList = state.getParcelableArrayList("PhotoStackFragment_context.uiData");
				 if(arrList != null)
				 {
					// Restored assets are flagged selected and put back in assetCache. This runs
					// before the longPressed check below, so the count reported to the callback
					// already includes them.
					for (MailAttachment asset : arrList)
					{
						Pair<Integer, String> key = new Pair<Integer, String>(asset.getAccountId(), asset.getAssetId());
						asset.selected = true;
						assetCache.put(key, asset);
					}
				}

			}
			if (state.containsKey("PhotoStackFragment_context.longPressed"))
			{
				longPressed = state.getBoolean("PhotoStackFragment_context.longPressed");
				// Restoring multi-select tells the callback again, so its selection UI can return
				// with the right count.
				if (longPressed && callbacksRef != null)
				{
					AssetImageCallback callback = callbacksRef.get();
					if (callback != null)
					{
						callback.onMultiSelectStarted();
						callback.onCountChanged(getItems().size());
					}
				}
			}
			if (state.containsKey("PhotoStackFragment_context.assetShowingMode"))
			{
				assetShowingMode = state.getInt("PhotoStackFragment_context.assetShowingMode");
			}
			if (state.containsKey("PhotoStackFragment_context.selectedAsset"))
				selectedAsset = (MailAttachment) state.getParcelable("PhotoStackFragment_context.selectedAsset");
		}
	}

	/**
	 * The entry is always removed first and put back only when selected, so assetCache never holds
	 * a deselected asset; a null asset is ignored.
	 */
	void setAssetSelected(MailAttachment asset, boolean selected)
	{
		if (asset != null)
		{
			Pair<Integer, String> key = new Pair<Integer, String>(asset.getAccountId(), asset.getAssetId());
			assetCache.remove(key);
			if (selected)
			{
				asset.selected = selected;
				assetCache.put(key, asset);
			}
		}

	}

	/**
	 * Reads account id and asset id from the cursor's current row. A cached, selected instance is
	 * returned as is so its selected flag survives rebinding; otherwise a new attachment is built
	 * and its content id is set to a thumbnail URL.
	 */
	MailAttachment getAssetAt(Cursor cursor, int position)
	{
		int colIndex = cursor.getColumnIndex("aid");
		int accountId = cursor.getInt(colIndex);
		colIndex = cursor.getColumnIndex("asset_id");
		String assetId = cursor.getString(colIndex);
		Pair<Integer, String> key = new Pair<Integer, String>(accountId, assetId);
		MailAttachment asset = assetCache.get(key);
		if (asset == null)
		{
			asset = MailAttachment.fromCursor(cursor);
			// position is the row index passed in by getItem, so thumbnails in the first two rows
			// ask for the larger resolution.
			String resolution = (position < 2) ? "580x580" : "360x360";
			String assetUrl = AppGlobals.getSession().getThumbnailUrl(assetId, resolution);
			asset.setContentId(assetUrl);
		}
		return asset;
	}

	/**
	 * Inverse of getCursorPosition: returns the row that holds a given cursor index, or 0 for
	 * indexes outside the cursor or inside the first row. Example in portrait, non-compact: index
	 * 3 gives 3/2 = 1; index 7 gives 2 + (7-4)/3 = 3.
	 */
	public int getRowIndex(int streamPosition)
	{
		int position = 0;
		if (cursor != null && streamPosition >= 0 && streamPosition < cursor.getCount() && streamPosition >= getFirstRowSize())
		{
			if (streamPosition == getFirstRowSize())
				position = 1;
			else if (streamPosition < getFirstRowSize() * 2)
				position = streamPosition / getFirstRowSize();
			else
			{
				position = 2;
				int remaining = streamPosition - getFirstRowSize() * 2;
				if (remaining > 0)
				{
					position += remaining / getOtherRowSize();
				}
			}
		}
		return position;
	}

	/**
	 * Moves the cursor to position and returns that position's row only when the row there has the
	 * same account id and asset id as the given asset; otherwise -1.
	 */
	public int findAssetPosition(int position, MailAttachment asset)
	{
		int assetPosition = -1;
		if (position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position))
		{
			int colIndex = cursor.getColumnIndex("aid");
			int accountId = cursor.getInt(colIndex);
			colIndex = cursor.getColumnIndex("asset_id");
			String assetId = cursor.getString(colIndex);
			if ((asset.getAccountId() == accountId) && TextUtils.equals(asset.getAssetId(), assetId))
				assetPosition = getRowIndex(position);
		}
		return assetPosition;
	}

	/**
	 * Builds the asset list for one row by stepping the cursor forward from the row's first index.
	 * Every row gets up to two assets, a third only in landscape, and a fourth only in later rows
	 * when not compact. Example in portrait, non-compact: row 2 starts at index 4 and takes 4, 5
	 * and 6, matching otherRowSize of 3.
	 */
	@Override
	public Object getItem(int position)
	{
		ArrayList<MailAttachment> assetList = null;
		if (cursor != null)
		{
			int cursorPos = getCursorPosition(position);
			if (cursorPos >= 0 && cursorPos < cursor.getCount())
			{
				if (cursor.moveToPosition(cursorPos))
				{
					assetList = new ArrayList<MailAttachment>();
					assetList.add(getAssetAt(cursor, position));
					cursorPos++;
					if (cursorPos < cursor.getCount() && cursor.moveToPosition(cursorPos))
					{
						assetList.add(getAssetAt(cursor, position));
						cursorPos++;
						if (layoutType == 2 && cursorPos < cursor.getCount()
								&& cursor.moveToPosition(cursorPos))
						{
							assetList.add(getAssetAt(cursor, position));
							cursorPos++;
						}
						// This adds the item that fills a later row: the third in portrait or the
						// fourth in landscape. Compact mode skips it so later rows stay the size
						// of the first rows.
						if (!compact && position >= 2 && cursorPos < cursor.getCount() && cursor.moveToPosition(cursorPos))
						{
							assetList.add(getAssetAt(cursor, position));
						}
					}
				}
			}
		}
		return assetList;
	}

	/**
	 * Holds the views of one thumbnail cell. All references are weak, so each getter can return
	 * null once the view hierarchy is released.
	 */
	public static class ThumbViewHolder
	{
		WeakReference<View> rootView = null;
		WeakReference<ImageView> thumbImage = null;
		WeakReference<TextView> hiddenCountView = null;
		WeakReference<TextView> senderView = null;
		WeakReference<ImageView> checkedView = null;
		WeakReference<TextView> subjectView = null;
		WeakReference<TextView> dateView = null;
		public WeakReference<View> infoContainer = null;
		public WeakReference<View> preview = null;
		int rowType;

		/**
		 * rowType picks the layout family (1 = two cells, 2/4/8 = three, 16 = four) and itemIndex,
		 * counted from 1, picks the cell within the row before its child views are looked up.
		 */
		public ThumbViewHolder(int _rowType, View mainView, int itemIndex)
		{
			this.rowType = _rowType;
			View root = null;
			if (rowType == 1)
			{
				if (itemIndex == 1)
					root = mainView.findViewById(R.id.stack_two_thumbs_one);
				else
					root = mainView.findViewById(R.id.stack_two_thumbs_two);
			}
			else if (rowType == 2 || rowType == 4 || rowType == 8)
			{
				if (itemIndex == 1)
					root = mainView.findViewById(R.id.stack_three_thumbs_one);
				else if (itemIndex == 2)
					root = mainView.findViewById(R.id.stack_three_thumbs_two);
				else
					root = mainView.findViewById(R.id.stack_three_thumbs_three);
			}
			else if (rowType == 16)
			{
				switch (itemIndex)
				{
				case 1:
					root = mainView.findViewById(R.id.stack_four_thumbs_one);
					break;
				case 2:
					root = mainView.findViewById(R.id.stack_four_thumbs_two);
					break;
				case 3:
					root = mainView.findViewById(R.id.stack_four_thumbs_three);
					break;
				case 4:
					root = mainView.findViewById(R.id.stack_four_thumbs_four);
					break;
				default:
					break;
				}
			}
			rootView = new WeakReference<View>(root);
			if (rowType == 1)
			{
				thumbImage = new WeakReference<ImageView>((ImageView) root.findViewById(R.id.stack_two_thumbs_img));
				hiddenCountView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_two_thumbs_hidden_img));
				senderView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_two_thumbs_sender));
				checkedView = new WeakReference<ImageView>((ImageView) root.findViewById(R.id.stack_two_thumbs_checked));
				subjectView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_two_thumbs_subject));
				dateView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_two_thumbs_date));
				infoContainer = new WeakReference<View>(root.findViewById(R.id.stack_two_thumbs_info_container));
				preview = new WeakReference<View>(root.findViewById(R.id.stack_two_thumbs_preview));
			}
			else if (rowType == 2 || rowType == 4 || rowType == 8)
			{
				thumbImage = new WeakReference<ImageView>((ImageView) root.findViewById(R.id.stack_three_thumbs_img));
				hiddenCountView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_three_thumbs_hidden_img));
				senderView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_three_thumbs_sender));
				checkedView = new WeakReference<ImageView>((ImageView) root.findViewById(R.id.stack_three_thumbs_checked));
				subjectView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_three_thumbs_subject));
				dateView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_three_thumbs_date));
				infoContainer = new WeakReference<View>(root.findViewById(R.id.stack_three_thumbs_info_container));
				preview = new WeakReference<View>(root.findViewById(R.id.stack_three_thumbs_preview));
			}
			else
			{
				thumbImage = new WeakReference<ImageView>((ImageView) root.findViewById(R.id.stack_four_thumbs_img));
				hiddenCountView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_four_thumbs_hidden_img));
				senderView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_four_thumbs_sender));
				checkedView = new WeakReference<ImageView>((ImageView) root.findViewById(R.id.stack_four_thumbs_checked));
				subjectView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_four_thumbs_subject));
				dateView = new WeakReference<TextView>((TextView) root.findViewById(R.id.stack_four_thumbs_date));
				infoContainer = new WeakReference<View>(root.findViewById(R.id.stack_four_thumbs_info_container));
				preview = new WeakReference<View>(root.findViewById(R.id.stack_four_thumbs_preview));
			}
		}

		public View getRootView()
		{
			return rootView.get();
		}

		public ImageView getThumbImage()
		{
			return thumbImage.get();
		}

		public TextView getHiddenCountView()
		{
			return hiddenCountView.get();
		}

		public TextView getSenderView()
		{
			return senderView.get();
		}

		public ImageView getCheckedView()
		{
			return checkedView.get();
		}

		public TextView getSubjectView()
		{
			return subjectView.get();
		}

		public TextView getDateView()
		{
			return dateView.get();
		}

		public View getInfoContainer()
		{
			return infoContainer.get();
		}

		public View getPreview()
		{
			return preview.get();
		}
	}

	/**
	 * Builds one ThumbViewHolder per cell: two for type 1, three for types 2, 4 and 8, four for
	 * type 16.
	 */
	public static class RowViewHolder
	{
		ArrayList<ThumbViewHolder> thumbs = new ArrayList<ThumbViewHolder>();

		public RowViewHolder(int rowType, View mainView)
		{
			View root = null;
			if (rowType == 1)
			{
				root = mainView.findViewById(R.id.stack_two_thumbs);
			}
			else if (rowType == 2 || rowType == 4 || rowType == 8)
			{
				root = mainView.findViewById(R.id.stack_three_thumbs);
			}
			else
			{
				root = mainView.findViewById(R.id.stack_four_thumbs);
			}
			thumbs.add(new ThumbViewHolder(rowType, root, 1));
			thumbs.add(new ThumbViewHolder(rowType, root, 2));
			if (rowType == 2 || rowType == 4
					|| rowType == 8 || rowType == 16)
				thumbs.add(new ThumbViewHolder(rowType, root, 3));
			if (rowType == 16)
			{
				thumbs.add(new ThumbViewHolder(rowType, root, 4));
			}
		}

		/**
		 * Each getter takes a 1-based cell index and returns null when the index is beyond the
		 * number of cells in this row.
		 */
		public TextView getDateView(int indexInRow)
		{
			TextView view = null;
			if (indexInRow <= thumbs.size())
				view = thumbs.get(indexInRow - 1).getDateView();
			return view;
		}

		public TextView getSubjectView(int indexInRow)
		{
			TextView view = null;
			if (indexInRow <= thumbs.size())
				view = thumbs.get(indexInRow - 1).getSubjectView();
			return view;
		}

		public View getRootView(int indexInRow)
		{
			View view = null;
			if (indexInRow <= thumbs.size())
				view = thumbs.get(indexInRow - 1).getRootView();
			return view;
		}

		public ImageView getCheckedView(int indexInRow)
		{
			ImageView view = null;
			if (indexInRow <= thumbs.size())
				view = thumbs.get(indexInRow - 1).getCheckedView();
			return view;
		}

		public TextView getSenderView(int indexInRow)
		{
			TextView view = null;
			if (indexInRow <= thumbs.size())
				view = thumbs.get(indexInRow - 1).getSenderView();
			return view;
		}

		public ImageView getThumbImage(int indexInRow)
		{
			ImageView view = null;
			if (indexInRow <= thumbs.size())
				view = thumbs.get(indexInRow - 1).getThumbImage();
			return view;
		}

		public TextView getHiddenCountView(int indexInRow)
		{
			TextView view = null;
			if (indexInRow <= thumbs.size())
				view = thumbs.get(indexInRow - 1).getHiddenCountView();
			return view;
		}

		public View getInfoContainer(int indexInRow)
		{
			View container = null;
			if (indexInRow <= thumbs.size())
				container = thumbs.get(indexInRow - 1).getInfoContainer();
			return container;
		}

		public View getPreview(int indexInRow)
		{
			View preview = null;
			if (indexInRow <= thumbs.size())
				preview = thumbs.get(indexInRow - 1).getPreview();
			return preview;
		}
	}

	/**
	 * Reuses the recycled view only when its stored row type matches; otherwise inflates the
	 * layout for that type, tags it with the type and a new RowViewHolder. Binding runs in both
	 * cases.
	 */
	View bindRowView(View mainView, ViewGroup container, int rowType, int streamPosition)
	{
		boolean requiresRebind = true;
		if (mainView != null)
		{
			int previousType = (Integer) mainView.getTag(R.id.photo_stack_row_type_key);
			requiresRebind = (previousType != rowType);
		}
		ArrayList<MailAttachment> assetList = (ArrayList<MailAttachment>) getItem(streamPosition);
		RowViewHolder rowHolder = null;
		if (requiresRebind)
		{
			int layoutId = R.layout.photo_stack_item_container;
			if (2 == rowType || 4 == rowType
					|| 8 == rowType)
				layoutId = R.layout.photo_stack_item_three_cells_container;
			else if (1 != rowType)
				layoutId = R.layout.photo_stack_item_four_cells_container;
			mainView = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
			mainView.setTag(R.id.photo_stack_row_type_key, rowType);
			rowHolder = createRowHolder(container, rowType, mainView, assetList);
		}
		else
		{
			rowHolder = (RowViewHolder) mainView.getTag(R.id.photo_stack_photo_row_view_holder_key);
		}
		bindRowThumbs(rowHolder, streamPosition, assetList);
		return mainView;
	}

	/**
	 * Position means row index. Rows 0 and 1 are two-cell rows in portrait and three-cell rows in
	 * landscape; later rows use type 4 or 8 in portrait and 16 in landscape.
	 */
	@Override
	public int getItemViewType(int position)
	{
		// Row types: 1 = two-cell row, 2/4/8 = three-cell rows, 16 = four-cell row
		int type = 1;
		if (layoutType == 1)
		{
			if (position > 1)
				type = isPortrait ? 4 : 8;
		}
		else
		{
			if (position > 1)
				type = 16;
			else
				type = 2;
		}
		return type;
	}

	/**
	 * Stores the holder on the row view so bindRowView can retrieve it when the view is recycled,
	 * then sizes each cell's image, check and hidden-count views for this row type.
	 */
	public RowViewHolder createRowHolder(ViewGroup container, int rowType, View mainView, ArrayList<MailAttachment> assetList)
	{
		RowViewHolder holder = new RowViewHolder(rowType, mainView);
		mainView.setTag(R.id.photo_stack_photo_row_view_holder_key, holder);
		if (assetList != null)
		{
			int numThumbs = clampCount(assetList.size(), rowType);
			View rootView = null;
			ImageView imageView = null;
			TextView senderView = null;
			ImageView checkedView = null;
			TextView hiddenImgView = null;
			for (int n = 0; n < numThumbs; n++)
			{
				imageView = holder.getThumbImage(n + 1);
				senderView = holder.getSenderView(n + 1);
				checkedView = holder.getCheckedView(n + 1);
				rootView = holder.getRootView(n + 1);
				hiddenImgView = holder.getHiddenCountView(n + 1);
				applyThumbSize(imageView, checkedView, hiddenImgView, rowType);
			}
		}
		return holder;
	}

	/**
	 * Returns the larger of the asset count and the row capacity for the type (firstRowSize for
	 * types 1 and 2, otherRowSize otherwise), which sets how many cells the callers walk through.
	 */
	private int clampCount(int size, int rowType)
	{
		int count = 0;
		switch (rowType)
		{
		case 2:
			count = Math.max(size, getFirstRowSize());
			break;
		case 4:
		case 8:
			count = Math.max(size, getOtherRowSize());
			break;
		case 16:
			count = Math.max(size, getOtherRowSize());
			break;
		case 1:
			count = Math.max(size, getFirstRowSize());
			break;
		default:
			count = Math.max(size, getOtherRowSize());
			break;
		}
		return count;
	}

	/**
	 * Walks the cells: cells with an asset are shown and bound, and the remaining cells are made
	 * invisible so a short last row keeps its spacing.
	 */
	void bindRowThumbs(RowViewHolder rowHolder, int streamPosition, ArrayList<MailAttachment> assetList)
	{
		int rowType = getItemViewType(streamPosition);
		if (assetList != null)
		{
			int numAssets = assetList.size();
			int numThumbs = clampCount(numAssets, rowType);
			MailAttachment asset = null;
			View rootView = null;
			TextView senderView = null;
			ImageView checkedView = null;
			ImageView imageView = null;
			TextView subjectView = null;
			TextView dateView = null;
			TextView hiddenImgView = null;
			View infoContainer = null;
			View preview = null;
			for (int index = 0; index < numThumbs; index++)
			{
				imageView = rowHolder.getThumbImage(index + 1);
				senderView = rowHolder.getSenderView(index + 1);
				checkedView = rowHolder.getCheckedView(index + 1);
				rootView = rowHolder.getRootView(index + 1);
				hiddenImgView = rowHolder.getHiddenCountView(index + 1);
				// Only the first cell of row 0 gets the fixed id; recycled cells elsewhere are
				// reset to NO_ID so that id stays unique in the list.
				if (streamPosition == 0 && index == 0)
					rootView.setId(R.id.photo_stack_first_thumb_id);
				else
					rootView.setId(View.NO_ID);
				subjectView = rowHolder.getSubjectView(index + 1);
				dateView = rowHolder.getDateView(index + 1);
				infoContainer = rowHolder.getInfoContainer(index + 1);
				preview = rowHolder.getPreview(index + 1);
				if (index < numAssets)
				{
					asset = assetList.get(index);
					rootView.setVisibility(View.VISIBLE);
					setHiddenImgVisibility(asset, hiddenImgView);
					bindThumb(asset, senderView, subjectView, dateView, checkedView, imageView, rootView, infoContainer, preview);
				}
				else
				{
					rootView.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * The hidden-count label shows only for a hidden asset while assetShowingMode is 2; visibility
	 * is changed only when it differs.
	 */
	void setHiddenImgVisibility(MailAttachment asset, TextView hiddenImg)
	{
		boolean isSelectAll = (asset.isHidden() && assetShowingMode == 2) ? true : false;
		int hiddenImgVisibility = (isSelectAll) ? View.VISIBLE : View.GONE;
		if (hiddenImg.getVisibility() != hiddenImgVisibility)
			hiddenImg.setVisibility(hiddenImgVisibility);
	}

	/**
	 * Height for first rows: half the width times 0.81, with integer division first. Example:
	 * width 1080 gives 540 * 0.81 = 437.4, stored as 437. The cached value is reused unless
	 * forceRefresh is set.
	 */
	int computeFirstRowHeight(int widthPixels, boolean forceRefresh)
	{
		if (this.firstRowHeight <= 0 || forceRefresh)
			this.firstRowHeight = (int) ((widthPixels / 2) * 0.81);
		return this.firstRowHeight;
	}

	/**
	 * Three-cell height. When rowType equals layoutType the shorter ratio 0.81 is used, otherwise
	 * 0.94. Example: width 1080 gives 360 * 0.81 = 291 or 360 * 0.94 = 338.
	 */
	int computeThumbHeight(int widthPixels, int rowType, boolean forceRefresh)
	{
		int height = 0;
		if (rowType == this.layoutType)
		{
			if (wideThumbHeight <= 0 || forceRefresh)
				wideThumbHeight = (int) ((widthPixels / 3) * 0.81);
			height = wideThumbHeight;
		}
		else
		{
			if (thumbHeight <= 0 || forceRefresh)
				thumbHeight = (int) ((widthPixels / 3) * 0.94);
			height = thumbHeight;
		}
		return height;
	}

	/**
	 * Four-cell height: a quarter of the width times 0.94; width 1080 gives 270 * 0.94 = 253.
	 */
	int computeOtherHeight(int widthPixels, boolean forceRefresh)
	{
		if (narrowThumbHeight <= 0 || forceRefresh)
			narrowThumbHeight = (int) ((widthPixels / 4) * 0.94);
		return narrowThumbHeight;
	}

	/**
	 * Chooses the height by row type from the cached values, running refreshLayout first if the
	 * base width is unset.
	 */
	void applyThumbSize(ImageView imageView, ImageView checkedView, TextView hiddenView, int rowType)
	{
		int actualHeight = 0;
		if (baseWidth <= 0)
			refreshLayout();
		if (1 == rowType)
			actualHeight = computeFirstRowHeight(baseWidth, false);
		else if (rowType == 2 || rowType == 4
				|| rowType == 8)
			actualHeight = computeThumbHeight(baseWidth, rowType, false);
		else
			actualHeight = computeOtherHeight(baseWidth, false);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = actualHeight;
		imageView.setLayoutParams(params);
		// getLayoutParams returns the image's own params object, so the check and hidden-count
		// views end up sharing that same object and its height.
		params = imageView.getLayoutParams();
		params.height = actualHeight;
		checkedView.setLayoutParams(params);
		params = imageView.getLayoutParams();
		params.height = actualHeight;
		hiddenView.setLayoutParams(params);
	}

	/**
	 * Uses the tablet left-pane width for non-selectable tablet layouts and the screen width
	 * otherwise. It computes only while baseWidth is unset.
	 */
	int computeBaseWidth()
	{
		if (baseWidth <= 0)
		{
			if (AppGlobals.isTabletLayout() && !selectable)
				baseWidth = AppGlobals.appContext.getResources().getDimensionPixelSize(R.dimen.tablet_left_pane_width);
			else
				baseWidth = Utils.getScreenSize(AppGlobals.appContext)[0];
		}
		return baseWidth;
	}

	/**
	 * Fills one cell from an asset. The sender falls back to the sender email and the subject to a
	 * string resource, and the date is set only when it is positive. The image view is tagged with
	 * the content id before the callback loads the image. The check indicator and click views are
	 * tagged with the asset so the click handlers can find it.
	 */
	void bindThumb(MailAttachment asset, TextView senderView, TextView subjectView, TextView dateView, ImageView checkedView,
			ImageView imageView, View rootView, View infoContainer, View preview)
	{
		String sender = asset.getSenderName();
		if (TextUtils.isEmpty(sender))
			sender = asset.getSenderEmail();

		if (senderView != null)
			senderView.setText(sender);
		String subject = "";
		if (subjectView != null)
		{
			subject = asset.getSubject();
			if (TextUtils.isEmpty(subject))
				subject = AppGlobals.appContext.getString(R.string.push_no_subject);
			subjectView.setText(subject);
		}
		long date = asset.getDate();
		String dateStr = "";
		if (dateView != null && date > 0)
		{
			dateStr = Utils.formatMessageDate(date);
			dateView.setText(dateStr);
		}
		if (imageView != null)
		{
			imageView.setTag(asset.getContentId());
			imageView.setContentDescription(asset.getFileName());
		}
		if (checkedView != null)
		{
			checkedView.setTag(asset);
			// The indicator shows for assets in the multi-selection and for the single tapped
			// asset; setCheckIcon draws the close icon only for the first and a transparent image
			// for the second.
			boolean isSaved = asset.selected || isSameAsset(asset);
			int checkedVisibility = isSaved ? View.VISIBLE : View.GONE;
			checkedView.setVisibility(checkedVisibility);
			setCheckIcon(checkedView, checkedVisibility, asset.selected);
		}
		if (callbacksRef != null)
		{
			AssetImageCallback callback = callbacksRef.get();
			if (callback != null)
				callback.bindImage(imageView, asset);
		}
		if (rootView != null)
		{
			rootView.setTag(R.id.photo_stack_photo_data_key, asset);
			setupSelectionClicks(rootView, checkedView);
		}
		if (infoContainer != null)
		{
			infoContainer.setTag(R.id.photo_stack_photo_data_key, asset);
			setupThumbClicks(infoContainer, checkedView);
		}
		if (selectable && preview != null)
		{
			preview.setTag(R.id.photo_stack_photo_data_key, asset);
			setupClickListener(preview);
		}
		else
			preview.setVisibility(View.GONE);
	}

	/**
	 * Shows the preview view and routes its clicks, through the asset stored in the view's tag, to
	 * onPreviewClick.
	 */
	void setupClickListener(View preview)
	{
		preview.setVisibility(View.VISIBLE);
		preview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					Object data = v.getTag(R.id.photo_stack_photo_data_key);
					if (data != null && data instanceof MailAttachment)
					{
						if (callbacksRef != null)
						{
							AssetImageCallback callback = callbacksRef.get();
							if (callback != null)
							{
								callback.onPreviewClick((MailAttachment) data);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * When not selectable, a tap opens the asset unless multi-select is on. When selectable, a tap
	 * in multi-select adds the asset, and outside multi-select it becomes the single tapped asset.
	 */
	void setupThumbClicks(final View clickView, final ImageView selectedIndicator)
	{
		clickView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (callbacksRef != null)
				{
					AssetImageCallback callback = callbacksRef.get();
					if (callback != null)
					{
						MailAttachment asset = (MailAttachment) clickView.getTag(R.id.photo_stack_photo_data_key);
						if (!selectable)
						{
							if (!longPressed)
								callback.onAssetTapped(asset);
						}
						else
						{
							if (longPressed)
								toggleSelection(selectedIndicator, true, false);
							else
								handleTap(selectedIndicator);
						}
					}
				}
			}
		});
		// Only selectable adapters get the long press that starts multi-select: it clears the
		// tapped asset, sets longPressed, selects this asset and tells the callback multi-select
		// began.
		if (selectable)
		{
			clickView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					if (!longPressed)
					{
						setSelectedAsset(null);
						longPressed = true;
						toggleSelection(selectedIndicator, true, true);
					}
					return true;
				}
			});
		}

	}

	/**
	 * The row body follows the same tap rules as a selectable info area and its long press always
	 * starts multi-select. A tap on the row body in multi-select only ever adds the asset.
	 */
	void setupSelectionClicks(View rowView, final ImageView selectedIndicator)
	{
		rowView.setLongClickable(true);
		rowView.setClickable(true);
		rowView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (!longPressed)
				{
					setSelectedAsset(null);
					longPressed = true;
					toggleSelection(selectedIndicator, true, true);
				}
				return true;
			}
		});
		rowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (longPressed)
					toggleSelection(selectedIndicator, true, false);
				else
					handleTap(selectedIndicator);
			}
		});
		// The indicator toggles in multi-select: a hidden indicator (GONE) selects the asset, a
		// visible one deselects it.
		selectedIndicator.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (longPressed)
					toggleSelection(selectedIndicator, (selectedIndicator.getVisibility() == View.GONE), false);
			}
		});
		selectedIndicator.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (!longPressed)
				{
					setSelectedAsset(null);
					longPressed = true;
					toggleSelection(selectedIndicator, true, true);

				}
				return true;
			}
		});
	}

	/**
	 * Every row reports the same id of -1.
	 */
	@Override
	public long getItemId(int position)
	{
		return -1;
	}

	@Override
	public View getView(int streamPosition, View convertView, ViewGroup container)
	{
		int rowType = getItemViewType(streamPosition);
		convertView = bindRowView(convertView, container, rowType, streamPosition);
		animateRow(convertView, streamPosition);
		return convertView;
	}

	private void resetLongPress()
	{
		longPressed = false;
	}

	private boolean isLongPressed()
	{
		return longPressed;
	}

	/**
	 * Returns a new list of the selected assets in HashMap order, so callers can change the list
	 * without touching assetCache.
	 */
	@Override
	public ArrayList<MailAttachment> getItems()
	{
		ArrayList<MailAttachment> assetList = new ArrayList<MailAttachment>();
		for (Map.Entry<Pair<Integer, String>, MailAttachment> entry : assetCache.entrySet())
		{
			assetList.add(entry.getValue());
		}
		return assetList;
	}

	@Override
	public void setAssetShowingMode(int mode)
	{
		assetShowingMode = mode;
	}

	/**
	 * Empties the selection and redraws only when something was selected; the half-second deadline
	 * keeps that redraw from animating rows.
	 */
	private void clearSelections()
	{
		if (assetCache != null && assetCache.size() > 0)
		{
			assetCache.clear();
			notifyDelayed(500);
		}
	}

	/**
	 * Skips the first bound row and a rebind of the same row. Otherwise, when shouldAnimate allows
	 * it, a row below the previous one slides in from the bottom and a row above slides in from
	 * the top.
	 */
	protected void animateRow(View view, int position)
	{
		if (lastPosition >= 0 && lastPosition != position)
		{
			if (shouldAnimate(position))
			{
					 final int animationRef = (lastPosition < position) ? R.anim.msg_list_slide_in_from_bottom : R.anim.msg_list_slide_in_from_top;
					Animation anim = AnimationUtils.loadAnimation(AppGlobals.appContext, animationRef);
					view.startAnimation(anim);
			}
		}
		lastPosition = position;
	}

	/**
	 * True only when animation is not turned off (-1), the position is valid and the deadline has
	 * already passed.
	 */
	boolean shouldAnimate(int position)
	{
		 long now = new Date().getTime();
		return animationDeadline != -1 && position >= 0 && (now - animationDeadline > 0);
	}

	/**
	 * A delay of -1 turns animation off; any other value sets the deadline to that many
	 * milliseconds from now.
	 */
	public void setAnimationDelay(int delay)
	{
		animationDeadline = (delay != -1) ? new Date().getTime() + delay : delay;
	}

	/**
	 * Sets the animation deadline before notifying, so rows bound by this refresh do not animate.
	 */
	void notifyDelayed(int delay)
	{
		setAnimationDelay(delay);
		notifyDataSetChanged();
	}

	@Override
	public Bundle saveState()
	{
		return buildStateBundle();
	}

	/**
	 * Returns the live selection map itself, so changes made by the caller affect the adapter.
	 */
	@Override
	public HashMap<Pair<Integer, String>, MailAttachment> getAssetMap()
	{
		return assetCache;
	}

	/**
	 * Leaves multi-select and drops all selections.
	 */
	@Override
	public void refresh()
	{
		resetLongPress();
		clearSelections();

	}

	@Override
	public boolean isSelectionMode()
	{
		return isLongPressed();
	}

	/**
	 * Updates assetCache and the indicator for the asset tagged on the indicator, then reports the
	 * new selection size. With isCancelOthers, onMultiSelectStarted is sent before the count.
	 */
	private void toggleSelection(ImageView selectedIndicator, boolean isSelected, boolean isCancelOthers)
	{
		int count = 0;
		if (selectedIndicator != null)
		{
			MailAttachment asset = (MailAttachment) selectedIndicator.getTag();
			setAssetSelected(asset, isSelected);
			setCheckIcon(selectedIndicator, (isSelected ? View.VISIBLE : View.GONE), isSelected);
		}
		ArrayList<MailAttachment> list = getItems();
		if (list != null)
			count = list.size();
		if (callbacksRef != null)
		{
			AssetImageCallback callback = callbacksRef.get();
			if (callback != null)
			{
				if (isCancelOthers)
					callback.onMultiSelectStarted();
				callback.onCountChanged(count);
			}
		}
	}

	/**
	 * The image is changed only when the indicator is made visible; hiding it leaves the current
	 * image in place.
	 */
	private void setCheckIcon(ImageView selectedIndicator, int selectedVisibility, boolean isSelected)
	{
		if (selectedIndicator != null)
		{
			selectedIndicator.setVisibility(selectedVisibility);
			if (selectedVisibility == View.VISIBLE)
				selectedIndicator.setImageResource(isSelected ? R.drawable.icon_actionmode_colse : android.R.color.transparent);
		}
	}

	/**
	 * Two assets match when account id and group id are equal and both asset ids are non-empty and
	 * equal ignoring case.
	 */
	private boolean isSameAsset(MailAttachment toCheck)
	{
		return (toCheck != null && selectedAsset != null && toCheck.getAccountId() == selectedAsset.getAccountId()
				&& toCheck.getGroupId() == selectedAsset.getGroupId() && !TextUtils.isEmpty(toCheck.getAssetId())
				&& !TextUtils.isEmpty(selectedAsset.getAssetId()) && toCheck.getAssetId().equalsIgnoreCase(selectedAsset.getAssetId()));
	}

	/**
	 * Marks the tapped asset as the single selected asset, which redraws the rows, then asks the
	 * callback to open its message.
	 */
	private void handleTap(ImageView selectedIndicator)
	{
		if (selectedIndicator != null)
		{
			MailAttachment asset = (MailAttachment) selectedIndicator.getTag();
			setSelectedAsset(asset);
			if (callbacksRef != null)
			{
				AssetImageCallback callback = callbacksRef.get();
				if (callback != null)
				{
					callback.onOpenAssetMessage(asset);
				}
			}
		}
	}

	/**
	 * Each call redraws the list with a two-second animation deadline so the indicator for the new
	 * asset appears without rows sliding in.
	 */
	public void setSelectedAsset(MailAttachment asset)
	{
		selectedAsset = asset;
		notifyDelayed(2000);
	}
}
