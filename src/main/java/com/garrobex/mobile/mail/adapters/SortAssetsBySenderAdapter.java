/*
 * Shows one list row for each sender from a cursor of SenderStats, and each row previews that
 * sender's attachments. A collapsed sender shows at most three; a sender marked fully expanded,
 * through the more link or because it has three or fewer, shows all of them. bindView rebuilds a
 * row's attachment views only when they differ from what the row last showed. A tap opens an
 * attachment through the StackEventListener, a long tap enters multi-select mode, and selected
 * attachments are kept in a map keyed by account id and asset id. saveState and restoreState carry
 * the mode, asset type, selection and expanded senders through a Bundle.
 */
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
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.SenderStats;
import com.garrobex.mobile.mail.stack.PhotoStackLoader;
import com.garrobex.mobile.mail.stack.StackEventListener;
import com.garrobex.mobile.mail.stack.StackHost;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SortAssetsBySenderAdapter extends CursorAdapter implements StackHost {

  private StackEventListener listener;
  /**
   * Keyed by (account id, asset id), so the same asset id under two accounts gives two entries.
   * toggleSelection adds and removes entries, and refresh clears them.
   */
  private HashMap<Pair<Integer, String>, MailAttachment> selectedAssets = new HashMap<Pair<Integer, String>, MailAttachment>();
  /**
   * A value of 1 makes attachment rows use file-type icons; any other value makes them request
   * thumbnails.
   */
  private int assetType;
  private boolean multiSelectMode;
  /**
   * Holds the sender names whose rows show every attachment. Only true is ever stored, and refresh
   * leaves these entries in place.
   */
  private HashMap<String, Boolean> fullyExpandedSenders = new HashMap<String, Boolean>();

  /**
   * Starts with no cursor, so the list is empty until a cursor is supplied.
   */
  protected SortAssetsBySenderAdapter() {
    super(null, null);
  }

  @Override
  public void bindView(View v, Context context, Cursor cursor) {

    // newView attached the holder. A row without one, or a cursor row that SenderStats cannot
    // read, is left unchanged.
    SenderViewHolder senderRow = (SenderViewHolder) v.getTag();
    SenderStats senderAssetStats = SenderStats.fromCursor(cursor);

    if (senderRow == null || senderAssetStats == null) {
      return;
    }
	// The name is read before setFromName replaces it with the session's label. The visible name
	// and the expansion key therefore stay the raw sender name, while the stored stats carry the
	// label.
	String senderName = senderAssetStats.getFromName();
    senderRow.senderName.setText(senderName);
	String senderInfo = AppGlobals.getSession().getSenderLabel(senderAssetStats.getSenderCount(), assetType, senderAssetStats.getFromName(), 3, true);
	senderAssetStats.setFromName(senderInfo);
	
    // Starts as collapsed. This value only decides the more link when the attachment views are not
    // rebuilt below.
    boolean isSenderExpanded = isSenderExpanded(senderName), hasMore = !isSenderExpanded;
    // Rebuilds when the shown entries differ, or when an expanded sender has more entries than
    // views. For example, after the more link expands a row showing 3 of 5 entries, 3 < 5 forces a
    // rebuild.
    boolean assetsChanged = hasChangedAssets(senderRow.senderAssets, senderAssetStats, hasMore)
        || (isSenderExpanded && senderAssetStats.getEntries() != null
            && senderRow.assetList.getChildCount() < senderAssetStats.getEntries().size());
    // Kept on the holder so the next bind and the more link compare against what this row now
    // shows.
    senderRow.senderAssets = senderAssetStats;
    
    if(assetsChanged){
      senderRow.assetList.removeAllViews();

      if (senderAssetStats.getEntries() != null) {
        
        int assetCount = senderAssetStats.getEntries().size();
        // collapsed senders show at most three assets
        int maxCount = isSenderExpanded ? assetCount : 3;
        hasMore = assetCount > maxCount;
        // A sender with three or fewer entries has nothing hidden. It is recorded as expanded, so
        // later binds take the expanded path.
        if(!hasMore){
          setSenderExpanded(senderName);
        }
        
        
        for (int i = 0; i < assetCount && i < maxCount; i++) {
          // The divider is hidden only under the last preview when more entries follow. With 5
          // entries and maxCount 3, rows 0 and 1 get dividers and row 2 does not.
          boolean showDivider = !(i == maxCount - 1 && hasMore);
          addAssetView(senderRow, senderAssetStats.getEntries().get(i), context, showDivider);
        }
      }

    }
    senderRow.moreAssetsContainer.setVisibility(hasMore ? View.VISIBLE : View.GONE);
  }
  
  
  
  /**
   * Returns true when the row must be rebuilt: any null input, fewer new entries than old ones, or
   * a null entry, account id or case-insensitive asset id mismatch within the compared range. New
   * entries beyond the old count are not detected here.
   */
  boolean hasChangedAssets(SenderStats oldSenderStats, SenderStats senderStats, boolean hasMore){
    if(oldSenderStats == null || senderStats == null){
      return true;
    }
    
    List<MailAttachment> oldAssets = oldSenderStats.getEntries();
    if(oldAssets == null){
      return true;
    }
    // A collapsed row compares at most its first three entries; an expanded row compares every old
    // entry.
    int assetCount = oldAssets.size(), maxCount = hasMore ? 3 : assetCount;
    List<MailAttachment> newAssets = senderStats.getEntries();
    if(newAssets == null || assetCount > newAssets.size()){
      return true;
    }
    
    for (int i = 0; i < assetCount && i < maxCount; i++) {
      MailAttachment oldAsset = oldAssets.get(i), newAsset = newAssets.get(i);
      
      if (oldAsset == null || newAsset == null) {
        return true;
      }
      
      String oldId = oldAsset.getAssetId(), newId = newAsset.getAssetId();
      if(oldAsset.getAccountId() != newAsset.getAccountId() || !oldId.equalsIgnoreCase(newId)){
        return true;
      }
    }
  
    return false;
    
  
  }

  private String getAssetImageUrl(MailAttachment asset) {
    // Asks the session for a fixed 360x360 thumbnail of this asset id.
    return AppGlobals.getSession().getThumbnailUrl(asset.getAssetId(), "360x360");
  }

  private void addAssetView(SenderViewHolder senderRow, MailAttachment asset, Context context, boolean showDivider) {

    // Inflated without a parent; it is added to the sender's attachment container at the end of
    // this method.
    View assetView = LayoutInflater.from(context).inflate(R.layout.asset_item, null);
    if (!showDivider) {
      assetView.findViewById(R.id.content_divider).setVisibility(View.GONE);
    }
    View v = assetView.findViewById(R.id.asset_item);
    AssetViewHolder holder = new AssetViewHolder(v);
    holder.asset = asset;
    String fileName = asset.getFileName();

    setName(holder, asset.getFileName());
    
    if (assetType == 1) {
      int resId = Utils.getFileIconRes(fileName);
      holder.typeIcon.setBackgroundResource(resId);
    } else {

      String url = getAssetImageUrl(asset); 
      // The thumbnail URL is written into the asset's content id and also set as the icon's tag
      // before any image is bound.
      asset.setContentId(url);
      holder.typeIcon.setTag(asset.getContentId());
      // Images are bound only when the listener also implements
      // PhotoStackLoader.AssetImageCallback; otherwise the file-type icon is shown instead.
      if (listener != null && listener instanceof PhotoStackLoader.AssetImageCallback) {
        holder.typeIcon.setContentDescription(asset.getFileName());
        ((PhotoStackLoader.AssetImageCallback) listener).bindImage(holder.typeIcon, asset);
      } else {
        int resId = Utils.getFileIconRes(fileName);
        holder.typeIcon.setBackgroundResource(resId);
      }

    }
    holder.senderView.setVisibility(View.GONE);
    setSize(holder, asset.getSize());
    setTime(holder, asset.getDate());
    setSubject(holder, asset.getSubject());

    // The checkbox state comes from selectedAssets, so rebuilt views keep their selection.
    updateCheckState(holder);

    LinearLayout checkBoxContainer = (LinearLayout) v.findViewById(R.id.asset_checkbox_container);
    if (isMultiSelectMode()) {
      checkBoxContainer.setVisibility(View.VISIBLE);
    } else {
      checkBoxContainer.setVisibility(View.GONE);
    }
    // The click handlers installed by AssetViewHolder read this tag at click time and ignore the
    // tap if it is missing.
    v.setTag(holder);

    senderRow.assetList.addView(assetView);

  }

  protected void setName(AssetViewHolder holder, String name) {
    holder.nameView.setText(!TextUtils.isEmpty(name) ? name : "");
  }

  protected void setSize(AssetViewHolder holder, long size) {
    if (size > 0) {
      String fileSize = Utils.formatFileSize(size);
      holder.sizeView.setText(fileSize);
      holder.sizeView.setVisibility(View.VISIBLE);
    } else {
      holder.sizeView.setVisibility(View.GONE);
    }
  }

  protected void setTime(AssetViewHolder holder, long time) {
    // A time of zero or less leaves the time view's text as inflated.
    if (time > 0) {
      String formattedTime = Utils.formatMessageDate(time);
      holder.timeView.setText(formattedTime);
    }
  }

  protected void setSubject(AssetViewHolder holder, String subject) {
    // Trims surrounding whitespace; a null or empty subject shows as blank.
    subject = !TextUtils.isEmpty(subject) ? subject.trim() : "";
    holder.subjectView.setText(subject);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Each sender row gets its holder as its tag here, and bindView and the more link depend on
    // that tag.
    View view = LayoutInflater.from(context).inflate(R.layout.asset_sort_by_sender_layout, null);
    SenderViewHolder holder = new SenderViewHolder(view);
    view.setTag(holder);
    return view;
  }

  /**
   * Holds one attachment view's child views and the attachment it shows. Click handlers find it
   * through the view's tag.
   */
  public class AssetViewHolder {
    LinearLayout checkboxContainer;
    CheckBox checkBox;
    TextView sizeView;
    TextView nameView;
    TextView senderView;
    ImageView typeIcon;
    TextView subjectView;
    TextView timeView;

    MailAttachment asset;

    public AssetViewHolder(View v) {
      checkboxContainer = (LinearLayout) v.findViewById(R.id.asset_checkbox_container);

      nameView = (TextView) v.findViewById(R.id.asset_name);
      senderView = (TextView) v.findViewById(R.id.asset_sender);
      subjectView = (TextView) v.findViewById(R.id.message_subject);
      timeView = (TextView) v.findViewById(R.id.message_item_time);
      sizeView = (TextView) v.findViewById(R.id.asset_size);
      typeIcon = (ImageView) v.findViewById(R.id.asset_type);
      checkBox = (CheckBox) v.findViewById(R.id.asset_checkbox);
      setupClickListeners(v);
      // The checkbox itself is not clickable, so taps reach the row handler that toggles
      // selection.
      checkBox.setClickable(false);
    }

  }

  /**
   * Holds a sender row's views and the SenderStats last bound into it, which hasChangedAssets and
   * the more link read.
   */
  public class SenderViewHolder {
    LinearLayout assetList;
    TextView senderName;
    SenderStats senderAssets;
    View moreAssetsContainer;
    View moreAssetsLink;

    public SenderViewHolder(View v) {
      senderName = (TextView) v.findViewById(R.id.sender_name);
      assetList = (LinearLayout) v.findViewById(R.id.asset_list_container);
      moreAssetsContainer = v.findViewById(R.id.more_assets_link_container);
      moreAssetsLink = v.findViewById(R.id.more_assets_link);

      // The more link receives the whole row so its handler can reach this holder through the
      // row's tag.
      setupMoreLink(v, moreAssetsLink);
      senderName.setClickable(false);
    }

  }

  void setupClickListeners(View v){
    v.setClickable(true);
    v.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if(listener != null){
          AssetViewHolder holder = (AssetViewHolder) v.getTag();
          if(holder != null && holder.asset != null){
            // In multi-select mode a tap toggles selection instead of opening the attachment.
            if(!isMultiSelectMode()){
              listener.onAssetTapped(holder.asset);
            } else {
              toggleSelection(v);
            }
          }
        }
      }

    });

    v.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // A long tap enters multi-select only when a listener is set and the mode is not already
        // on. It always returns true, which consumes the event.
        if(listener != null && !isMultiSelectMode()){
          listener.onMultiSelectStarted();
          setMultiSelectMode(true);
        }
        return true;
      }
    });

  }

  public boolean isMultiSelectMode() {
    return multiSelectMode;
  }

  /**
   * Acts only while multi-select is off, so it can switch the mode on, but a call made while the
   * mode is on changes nothing. A change redraws every row so the checkboxes appear.
   */
  void setMultiSelectMode(boolean multiSelectMode) {
    if (!isMultiSelectMode()) {
      this.multiSelectMode = multiSelectMode;
      notifyDataSetChanged();
    }
  }

  void updateCheckState(AssetViewHolder holder) {
    MailAttachment attachment = holder.asset;
    // Uses the same key shape as toggleSelection and restoreState, so lookups match across them.
    Pair<Integer, String> pair = new Pair<Integer, String>(attachment.getAccountId(), attachment.getAssetId());

    boolean itemAlreadySelected = selectedAssets.containsKey(pair);
    if (!itemAlreadySelected) {
      holder.checkBox.setChecked(false);
    } else {
      holder.checkBox.setChecked(true);
    }
  }

  /**
   * Returns true when the attachment became selected. The new selection count is reported to the
   * listener either way.
   */
  boolean toggleSelection(View v) {
    AssetViewHolder holder = (AssetViewHolder) v.getTag();
    MailAttachment attachment = holder.asset;
    Pair<Integer, String> pair = new Pair<Integer, String>(attachment.getAccountId(), attachment.getAssetId());

    boolean selected = false;
    if (!selectedAssets.containsKey(pair)) {
      selectedAssets.put(pair, attachment);
      holder.checkBox.setChecked(true);
      selected = true;
    } else {
      selectedAssets.remove(pair);
      holder.checkBox.setChecked(false);
    }

    if (listener != null) {
      listener.onCountChanged(selectedAssets.size());
    }
    return selected;

  }

  @Override
  public Bundle saveState() {
    Bundle dataBundle = new Bundle();

    dataBundle.putBoolean("AssetStack.SavedInstance.MultiSelectMode", multiSelectMode);
    dataBundle.putInt("AssetStack.SavedInstance.AssetType", assetType);

    if (multiSelectMode && selectedAssets != null && selectedAssets.size() > 0) {
      Iterator<Map.Entry<Pair<Integer, String>, MailAttachment>> iter = selectedAssets.entrySet().iterator();
      ArrayList<MailAttachment> arrList = new ArrayList<MailAttachment>();
      while (iter.hasNext()) {
        Map.Entry<Pair<Integer, String>, MailAttachment> entry = iter.next();
        MailAttachment item = entry.getValue();
        arrList.add(item);
      }
      if (arrList != null && arrList.size() > 0) {
        Utils.logIfEnabled("SortAssetsBySenderAdapter:getAdapterUIStateInBundle(), dataBundle.putParcelableArrayList, arrList.size():" + arrList.size(), Log.VERBOSE);
        dataBundle.putParcelableArrayList("AssetStack.SavedInstance.SelectedAssets", arrList);
      }
    }

    if (fullyExpandedSenders != null && fullyExpandedSenders.size() > 0) {
      Iterator<Map.Entry<String, Boolean>> iter = fullyExpandedSenders.entrySet().iterator();
      ArrayList<String> arrList = new ArrayList<String>();
      while (iter.hasNext()) {
        Map.Entry<String, Boolean> entry = iter.next();
        String sender = entry.getKey();
          if(!TextUtils.isEmpty(sender)){
            arrList.add(sender);
          }
      }
      if (arrList != null && arrList.size() > 0) {
        dataBundle.putStringArrayList("AssetStackSavedInstance.FullyExpandedSenders", arrList);
      }
    }
    return dataBundle;
  }

  @Override
  public void restoreState(Bundle dataBundle) {
    if (dataBundle != null){
      if (dataBundle.containsKey("AssetStack.SavedInstance.MultiSelectMode")) {
        multiSelectMode = dataBundle.getBoolean("AssetStack.SavedInstance.MultiSelectMode");

        // Selected attachments are put back only when multi-select is on and a listener is set.
        // That listener is then told that multi-select started and given the restored count.
        if (multiSelectMode && listener != null) {

          if (dataBundle.containsKey("AssetStack.SavedInstance.SelectedAssets")) {
            ArrayList<MailAttachment> arrList = dataBundle.getParcelableArrayList("AssetStack.SavedInstance.SelectedAssets");
            if (arrList != null) {
              for (MailAttachment attachment : arrList) {
                Pair<Integer, String> pair = new Pair<Integer, String>(attachment.getAccountId(), attachment.getAssetId());
                attachment.selected = true;
                selectedAssets.put(pair, attachment);
              }

            }
          }
          
          listener.onMultiSelectStarted();
          listener.onCountChanged(selectedAssets.size());
        }
      }
 
      // Bundle.getInt returns 0 for a missing key, so a bundle without the type sets the asset
      // type to 0.
      assetType = dataBundle.getInt("AssetStack.SavedInstance.AssetType");
      if (dataBundle.containsKey("AssetStackSavedInstance.FullyExpandedSenders")) {
        ArrayList<String> arrList = dataBundle.getStringArrayList("AssetStackSavedInstance.FullyExpandedSenders");
        if (arrList != null) {
          for (String sender : arrList) {
            // Adds to the senders already expanded rather than replacing them.
            setSenderExpanded(sender);
            
          }
        }
       
      }
    }
    
  }

  @Override
  public void refresh() {
    multiSelectMode = false;
    selectedAssets.clear();
    notifyDataSetChanged();
    
  }

  @Override
  public HashMap<Pair<Integer, String>, MailAttachment> getAssetMap() {
    return selectedAssets;
  }

  @Override
  public boolean isSelectionMode() {
    return isMultiSelectMode();
  }

  @Override
  public ArrayList<MailAttachment> getItems() {
    ArrayList<MailAttachment> items = null;
    final HashMap<Pair<Integer, String>, MailAttachment> assets = getAssetMap();
    if (assets != null && !assets.isEmpty()) {
      items = new ArrayList<MailAttachment>();
      for (Map.Entry<Pair<Integer, String>, MailAttachment> entry : assets.entrySet()) {
        items.add(entry.getValue());
      }
    }
    
    return items;
  }

  @Override
  public void setAssetShowingMode(int mode) {
    
  }
  
  /**
   * A click marks the sender expanded and redraws. bindView then rebuilds the row with all entries
   * because its view count falls short.
   */
  private void setupMoreLink(final View senderRow, View link){
    link.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        if(senderRow != null){
          SenderViewHolder holder =  (SenderViewHolder) senderRow.getTag();
          if(holder != null && holder.senderAssets != null && holder.senderAssets.getEntries() != null){
            // The key is the displayed name text, which bindView sets to the raw sender name, so
            // it matches the lookups in isSenderExpanded.
            setSenderExpanded(holder.senderName.getText().toString());
            notifyDataSetChanged();
          }
        }
      }
    });
  }
  /**
   * An empty or unrecorded sender counts as collapsed.
   */
  private boolean isSenderExpanded(String sender){

    if (!TextUtils.isEmpty(sender)) {
        Boolean isExpanded = fullyExpandedSenders.get(sender);
        if(isExpanded != null){
          return isExpanded;
        }
    }
    return false;
  }
  
  /**
   * Empty names are ignored, so they never become expanded.
   */
  private void setSenderExpanded(String sender){
    if (!TextUtils.isEmpty(sender)) {
        fullyExpandedSenders.put(sender, true);
    }
  }
  
}
