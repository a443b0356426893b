package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.stack.StackEventListener;
import com.garrobex.mobile.mail.stack.StackHost;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Cursor adapter that presents the asset list.
 *
 */
public class AssetListAdapter extends CursorAdapter implements StackHost
{

	/** The context. */
	private Context context;

	/** Whether multi-select mode is on. */
	boolean multiSelectMode = false;

	/**
	 * Checkbox mode must be true if showing unchecked checkboxes.
	 */
	boolean checkboxMode;

	/** The callback. */
	private StackEventListener callback;

	/** The last position. */
	int lastPosition = -1;

	/**
	 * Chooses which extra row detail is shown: updateInfoVisibility shows the hidden-document
	 * label only when this is 2. It is also written by setAssetShowingMode and kept across saveState and
	 * restoreState.
	 */
	private int assetShowingMode = 1;

	/**
	 * Selected attachments keyed by (account id, asset id), so the same asset id in two accounts
	 * counts as two separate entries.
	 */
	private HashMap<Pair<Integer, String>, MailAttachment> selectedItems = new HashMap<Pair<Integer, String>, MailAttachment>();

	/**
	 * The view holder class.
	 */
	public class AssetViewHolder
	{
		TextView nameView;
		TextView senderView;
		TextView subjectView;
		TextView timeView;
		TextView sizeView;
		ImageView typeIcon;
		CheckBox checkbox;
		LinearLayout checkboxContainer;
		MailAttachment asset;
		View infoView;
		TextView hiddenDocView;
		View senderSizeContainer;
		View infoContainer;
		
		public MailAttachment getAsset()
		{
			return asset;
		}

		/**
		 * Instantiates a new asset view holder.
		 *
		 * @param v the v
		 */
		public AssetViewHolder(View v)
		{
			checkboxContainer = (LinearLayout)v.findViewById(R.id.asset_checkbox_container);
			nameView = (TextView)v.findViewById(R.id.asset_name);
			senderView = (TextView)v.findViewById(R.id.asset_sender);
			subjectView = (TextView)v.findViewById(R.id.message_subject);
			timeView = (TextView)v.findViewById(R.id.message_item_time);
			sizeView = (TextView)v.findViewById(R.id.asset_size);
			typeIcon = (ImageView)v.findViewById(R.id.asset_type);
			checkbox = (CheckBox)v.findViewById(R.id.asset_checkbox);
			infoView = v.findViewById(R.id.asset_info);
			checkbox.setClickable(false);
			senderSizeContainer = v.findViewById(R.id.asset_sender_size_container);
			hiddenDocView = (TextView)v.findViewById(R.id.asset_hidden_doc);
			infoContainer = v.findViewById(R.id.asset_info_container);
		}
	}

	/** The animation start time. */
	long animationStartTime = new Date().getTime() + 1000;

	/**
	 * CursorAdapter constructor
	 *
	 * @param label the label
	 * @param context the context
	 * @param query the query
	 * @param insertPos the insert pos
	 * @param callback the callback
	 * @param checkboxMode The call back checkbox mode must be true if showing unchecked checkboxes.
	 * @param assetShowingMode the asset showing mode
	 */
	public AssetListAdapter(String label, Context context, Cursor query, int insertPos, StackEventListener callback, boolean checkboxMode, int assetShowingMode)
	{
		super(context, query, insertPos);
		this.context = context;
		this.callback = callback;
		this.checkboxMode = checkboxMode;
		this.assetShowingMode  = assetShowingMode;
	}

	/**
	 * CursorAdapter bind view. Populates view holder with data from the query
	 *
	 * @param view the view
	 * @param context the context
	 * @param cursor the cursor
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// The holder was set as the tag in newView; if the tag or the cursor row is missing, the
		// row keeps its old content.
		AssetViewHolder holder = (AssetViewHolder)view.getTag();
		MailAttachment asset = MailAttachment.fromCursor(cursor);
		
		if (holder != null && asset != null)
		{
			holder.asset = asset;

			bindRecipient(holder, asset);
			bindSubject(holder, asset.getSubject());
			bindTime(holder, asset.getDate());
			bindSize(holder, asset.getSize());

			String fileName = asset.getFileName();
			bindName(holder, fileName);
			
			int resId=Utils.getFileIconRes(fileName);
			holder.typeIcon.setBackgroundResource(resId);

			// Must run after holder.asset is assigned, because updateCheckState builds its key
			// from holder.asset.
			updateCheckState(holder);
			
			if(isMultiSelectMode())
			{
				holder.checkboxContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkboxContainer.setVisibility(View.GONE);
			}
			
			updateInfoVisibility(asset,holder.hiddenDocView,holder.infoContainer);
		}
		// Runs even when binding was skipped, so lastPosition always tracks the last bound
		// position.
		animateItemEntry(view, cursor.getPosition());
	}

	/**
	 * Animate item entry.
	 *
	 * @param v the v
	 * @param position the position
	 */
	private void animateItemEntry(View v, int position)
	{
		// The first bind (lastPosition -1) and a rebind of the same position never animate. A
		// higher position than the last one slides in from the bottom, a lower one from the top.
		if (lastPosition >= 0 && lastPosition != position && shouldAnimate(position))
		{
			int animation = lastPosition < position ? R.anim.msg_list_slide_in_from_bottom : R.anim.msg_list_slide_in_from_top;
			v.startAnimation(AnimationUtils.loadAnimation(context, animation));
		}
		lastPosition = position;
	}

	/**
	 * Should animate.
	 *
	 * @param position the position
	 * @return true, if successful
	 */
	boolean shouldAnimate(int position)
	{
		long currentPosition = new Date().getTime();
		// -1 disables animation. Otherwise the start time must have passed: after
		// setAnimationDelay(500) at t=10000, a row bound at 10400 is not animated and one bound at
		// 10600 is.
		return animationStartTime != -1 && position >= 0 && currentPosition - animationStartTime > 0;
	}

	/**
	 * Set animation delay. Set to -1 to prevent animation.
	 *
	 * @param millis the new animation delay
	 */
	public void setAnimationDelay(int millis)
	{
		// -1 is stored as-is as the "never animate" marker rather than being added to the clock.
		this.animationStartTime = millis != -1 ? new Date().getTime() + millis : millis;
	}

	/**
	 * Populated name text field.
	 *
	 * @param holder the holder
	 * @param name the name
	 */
	protected void bindName(AssetViewHolder holder, String name)
	{
		holder.nameView.setText(name);
	}

	/**
	 * Populated subject text field.
	 *
	 * @param holder the holder
	 * @param subject the subject
	 */
	protected void bindSubject(AssetViewHolder holder, String subject)
	{
		// Null or empty subjects show as an empty string, and others are trimmed.
		String sub="";
		if(!TextUtils.isEmpty(subject))
			sub=subject.trim();
			
		holder.subjectView.setText(sub);
	}
	
	protected void bindTime(AssetViewHolder holder, long timeMillis)
	{
		// A zero or negative time leaves timeView's text as it is.
		if(timeMillis>0)
		{
			String timeString = Utils.formatMessageDate(timeMillis);
			holder.timeView.setText(timeString);
		}
	}

	/**
	 * Populated size text field.
	 *
	 * @param holder the holder
	 * @param sizeBytes the size bytes
	 */
	protected void bindSize(AssetViewHolder holder, long sizeBytes)
	{
		// Zero or negative sizes hide the size field instead of showing "0".
		if(sizeBytes>0)
		{
			holder.sizeView.setText(Utils.formatFileSize(sizeBytes));
			holder.sizeView.setVisibility(View.VISIBLE);
		}
		else
			holder.sizeView.setVisibility(View.GONE);
	}

	/**
	 * Show sender name.
	 *
	 * @param holder the holder
	 * @param asset the asset
	 */
	private void bindRecipient(AssetViewHolder holder, MailAttachment asset)
	{
		String recipientName = null;
		
		if(asset != null)
		{
			// Shows the sender name, falling back to the sender email, then to the no_recipient
			// string.
			recipientName = asset.getSenderName();
			if(TextUtils.isEmpty(recipientName))
				recipientName = asset.getSenderEmail();
		}
		
		if(!TextUtils.isEmpty(recipientName))
			holder.senderView.setText(recipientName.trim());
		else
			holder.senderView.setText(context.getString(R.string.no_recipient));

		// 1) measure width of the container that holds both sender name and attachment size
		holder.senderSizeContainer.measure(0, 0);
		// getWidth() is the last laid-out width, not the measured one, so it is 0 until the
		// container has been laid out, and the sender name is then left unlimited below.
		int totalWidth = holder.senderSizeContainer.getWidth();

		// 2) measure width required by sender name
		holder.senderView.measure(0, 0);
		// measure(0, 0) uses UNSPECIFIED specs, so this is the text's natural, unconstrained
		// width.
		int senderWidth = holder.senderView.getMeasuredWidth();

		// 3) measure width taken by size
		holder.sizeView.measure(0, 0);
		int sizeWidth = holder.sizeView.getMeasuredWidth();

		// 4) subtract (3) and a small pad from (1)
		int withoutTicks = totalWidth - sizeWidth - 10;
		// 5) limit the sender name to the remaining width
		holder.senderView.setMaxWidth(totalWidth > 0 ? withoutTicks : Integer.MAX_VALUE);
	}

	/**
	 * Called when inflating data into a document stack list.
	 *
	 * @param context the context
	 * @param cursor the cursor
	 * @param parent the parent
	 * @return the view
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater l = LayoutInflater.from(context);
		View v = l.inflate(R.layout.asset_item, null);
		
		// The tag must be set before bindRowListeners, because bindRowListeners copies the row's
		// tag onto the subject view.
		AssetViewHolder holder = new AssetViewHolder(v);
		v.setTag(holder);

		bindRowListeners(v, holder.subjectView);
		
		return v;
	}

	/**
	 * Bind row listeners.
	 *
	 * @param row the row
	 * @param subjectView the subject view
	 */
	void bindRowListeners(View row, View subjectView)
	{
		row.setClickable(true);

		// Shares the holder with the subject view, so its listeners and toggleSelection can read
		// the holder from that view.
		subjectView.setTag(row.getTag());
		/**
		 * Add document callback.
		 */
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View row)
			{
				if (callback==null)
					return;

				AssetViewHolder assetHolder = (AssetViewHolder)row.getTag();
				if (assetHolder == null || assetHolder.asset == null)
					return;
				// In multi-select mode a tap toggles the checkbox; otherwise it reports the asset
				// as added.
				if (isMultiSelectMode())
				{
					toggleSelection(row);
				}
				else
				{
					callback.onAssetTapped(assetHolder.asset);
				}
			}
		});

		/**
		 * Context callback.
		 */
		row.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View row)
			{
				// A row long-press enters multi-select only while callback.isMultiSelectAllowed() is true;
				// the subject long-press below does not check it.
				if (callback != null && callback.isMultiSelectAllowed())
				{
					if (!isMultiSelectMode())
					{
						setMultiSelectMode(true);
						callback.onMultiSelectStarted();
						toggleSelection(row);

					}
				}
				return true;
			}
		});

		/**
		 * Long press on the subject enters multi-select mode.
		 */
		subjectView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View row)
			{
				if (callback != null && !isMultiSelectMode())
				{
					setMultiSelectMode(true);
					callback.onMultiSelectStarted();
					toggleSelection(row);
				}
				return true;
			}
		});
		
		subjectView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View row)
			{
				if (callback==null)
					return;

				AssetViewHolder assetHolder = (AssetViewHolder)row.getTag();
				if (assetHolder == null || assetHolder.asset == null)
					return;
				// In checkbox mode a tap adds or toggles. Otherwise a tap opens the asset's message, and
				// only outside multi-select, so in that case a tap in multi-select does nothing.
				if(checkboxMode)
				{
					if (!isMultiSelectMode())
						callback.onAssetTapped(assetHolder.asset);
					else
						toggleSelection(row);
				}
				else if (!isMultiSelectMode())
					callback.onOpenAssetMessage(assetHolder.asset);
				
			}
		});
	}

	/**
	 * Sets the multi-select mode.
	 *
	 * @param select the new select
	 */
	void setMultiSelectMode(boolean select)
	{
		// Only switches the mode on. Once multi-select is on, passing false does nothing, and only
		// refresh() turns it off.
		if (!isMultiSelectMode())
		{
			multiSelectMode = select;
			// Rebinding with a 500 ms delay shows checkboxes on all rows without sliding them in.
			setAnimationDelay(500);
			notifyDataSetChanged();
		}
	}

	/**
	 * Checks if is select.
	 *
	 * @return true, if is identifies select mode.
	 */
	public boolean isMultiSelectMode()
	{
		return multiSelectMode;
	}

	/**
	 * Updates checkbox states.
	 *
	 * @param holder the holder
	 * @return always false
	 */
	boolean updateCheckState(AssetViewHolder holder)
	{
		// holder.asset must be non-null; bindView only calls this after assigning it.
		MailAttachment asset = holder.asset;
		Pair<Integer, String> key = new Pair<Integer, String>(asset.getAccountId(), asset.getAssetId());
		if(!this.selectedItems.containsKey(key))
		{
			holder.checkbox.setChecked(false);
			return false;
		}
		else
		{
			holder.checkbox.setChecked(true);
			return false;
		}
	}
	
	void updateInfoVisibility(MailAttachment asset, TextView hidden,View infoContainer)
	{
		int visibility=View.GONE;
		boolean visible=asset.isHidden() && assetShowingMode==2;
		if(visible)
			visibility=View.VISIBLE;
		
		if(hidden.getVisibility()!=visibility)
			hidden.setVisibility(visibility);
		
		// Uses the container's measured height, so the label has a height before the first
		// layout.
		infoContainer.measure(0,0);
		int height=infoContainer.getMeasuredHeight();
		hidden.setHeight(height);
	}

	/**
	 * Toggle selection and report the new selection count.
	 *
	 * @param row the row
	 * @return true if the item is now selected, false if not.
	 */
	boolean toggleSelection(View row)
	{
		AssetViewHolder holder = (AssetViewHolder)row.getTag();

		MailAttachment asset = holder.asset;
		Pair<Integer, String> key = new Pair<Integer, String>(asset.getAccountId(), asset.getAssetId());
		boolean selected;
		if (!this.selectedItems.containsKey(key))
		{
			this.selectedItems.put(key, asset);
			holder.checkbox.setChecked(true);
			selected = true;
		}
		else
		{
			this.selectedItems.remove(key);
			holder.checkbox.setChecked(false);
			selected = false;
		}
		// The callback receives the new selection size after each toggle.
		if (callback != null)
			callback.onCountChanged(this.selectedItems.size());
		return selected;
	}

	/**
	 * Gets the asset map.
	 *
	 * @return the asset map
	 */
	@Override
	public HashMap<Pair<Integer, String>, MailAttachment> getAssetMap()
	{
		// Returns the live map, so callers that change it change the adapter's selection.
		return selectedItems;
	}

	@Override
	public Bundle saveState() {
		Bundle dataBundle=new Bundle();
		// These keys must match the ones read in restoreState.
		dataBundle.putBoolean("DocumentStack_context.MultiSelectMode", multiSelectMode);

		// Selections are saved only in multi-select mode and only when there is at least one.
		if (multiSelectMode) {
			if (selectedItems != null && selectedItems.size()>0) {
				
				ArrayList<MailAttachment> arrList = new ArrayList<MailAttachment>();
				for (Map.Entry<Pair<Integer, String>, MailAttachment> document : selectedItems.entrySet()) {
					arrList.add(document.getValue());
				}
				if(arrList!=null && arrList.size()>0){
					Utils.logIfEnabled("DocumentStackAdapter:getAdapterUIStateInBundle(), dataBundle.putParcelableArrayList, arrList.size():"+arrList.size(), Log.VERBOSE);
					dataBundle.putParcelableArrayList("DocumentStack_context.SelectedDocs", arrList);
				}
			}
		}
		dataBundle.putInt("DocumentStack_context.assetShowingMode", assetShowingMode);
		return dataBundle;
	}

	@Override
	public void restoreState(Bundle state) {
		if(state !=null){
			if(state.containsKey("DocumentStack_context.MultiSelectMode")){
				multiSelectMode = state.getBoolean("DocumentStack_context.MultiSelectMode");
				// Selections are restored only when the saved mode was multi-select and a callback
				// exists. Entries are added to the current map without clearing it first.
				if(multiSelectMode && callback !=null){
					if(state.containsKey("DocumentStack_context.SelectedDocs")){
						ArrayList<MailAttachment> arrList= state.getParcelableArrayList("DocumentStack_context.SelectedDocs");
						if(arrList !=null){
							for (MailAttachment document : arrList) {
								Pair<Integer, String> key = new Pair<Integer, String>(document.getAccountId(), document.getAssetId());
								document.selected = true;
								selectedItems.put(key, document);
							}
						}
					}
					callback.onMultiSelectStarted();
					callback.onCountChanged(selectedItems.size());
				}

			}
			if(state.containsKey("DocumentStack_context.assetShowingMode")){
				assetShowingMode = state.getInt("DocumentStack_context.assetShowingMode");
			}
		}
	}

	@Override
	public void refresh() {
		// Leaves multi-select and drops all selections without calling onCountChanged.
		multiSelectMode=false;
		selectedItems.clear();

		setAnimationDelay(500);
		notifyDataSetChanged();
	}

	@Override
	public boolean isSelectionMode() {
		return isMultiSelectMode();
	}

	@Override
	public ArrayList<MailAttachment> getItems() 
	{
		// Returns a new list; its order follows HashMap iteration and is not stable.
		ArrayList<MailAttachment> assets = new ArrayList<MailAttachment>();
		HashMap<Pair<Integer, String>, MailAttachment> map=getAssetMap();
		if(map !=null && !map.isEmpty())
		{
			for(Map.Entry<Pair<Integer, String>, MailAttachment> doc:map.entrySet())
				assets.add(doc.getValue());
		}	
		return assets;
	}
	@Override
	public void setAssetShowingMode(int mode)
	{
		// This value is stored as the asset showing mode, not as a count.
		assetShowingMode=mode;
		
	}
}
