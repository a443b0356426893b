/*
 * Edits a mail stack: its name, sets of sender addresses, recipient addresses and keywords, a
 * content mask, a folder filter, a color and a cover image. Typed text becomes removable bubbles
 * inside three row layouts. The chosen values live in fromMap, toMap and keywordList, which are
 * created empty for each view and filled by bindView from the fromAddresses, toAddresses and
 * keywords lists. The save button checks the name, the entries and an estimated query length,
 * copies the maps back into those lists and hands everything to the DraftListener that the hosting
 * activity must implement. Edits set a dirty flag so that closing asks before discarding.
 * onSaveInstanceState writes the working values into a nested bundle, which restoreState reads in
 * onCreate, onCreateView and onActivityCreated.
 */
package com.garrobex.mobile.mail.stack;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AutocompleteAdapter;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.callbacks.DraftListener;
import com.garrobex.mobile.mail.callbacks.ItemTapListener;
import com.garrobex.mobile.mail.cards.CustomStackData;
import com.garrobex.mobile.mail.cards.ParcelableAttachment;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.ui.ContactsActivity;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CropView;
import com.garrobex.mobile.mail.widget.DefaultColorPickFragment;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mail.widget.SpaceTokenizer;
import com.garrobex.mobile.mail.widget.StackContentPickerDialog;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CustomStackManagerFragment extends Fragment implements ItemTapListener, ContactColumns { 
	
	/**
	 * Account the stack belongs to. Only the two factory methods set it. It is used for the tablet
	 * status bar color and by buildStack.
	 */
	int accountId;
	private EditText nameEdit;
	private TextView colorCircle;
	TextView titleView;
	private View fakeStatusBar;
	private ImageView coverView;
	GradientDrawable coverDrawable;

	private DraftListener callback;
	
	private View toLayout, fromLayout, keywordLayout;
	private ImageButton fromContactButton;
	private ImageButton toContactButton;
	
	private MultilineStretchableRowLayout fromContainer, toContainer, keywordContainer;

	private TextView addButton;
	private View toolbar;
	/**
	 * Stack snapshot given to the callback. newForEdit stores a new object built from the passed
	 * stack's fields, and loadStack stores the passed object itself. setStackColor changes its
	 * color in place, and buildStackData replaces it with a fresh object built from the editor's
	 * current values.
	 */
	CustomStackData stackData;

	/**
	 * Address and keyword lists loaded from a stack or from saved state. bindView turns them into
	 * bubbles, and the save button and buildStackData clear and refill them from fromMap, toMap
	 * and keywordList. They must be non-null by then: onCreateView replaces them with empty lists
	 * unless the editor is editing or restoring.
	 */
	private ArrayList<String> fromAddresses;
	private ArrayList<String> toAddresses;
	private ArrayList<String> keywords;
	
	private String stackName = "";
	private String stackId;
	
	private TextView contentInfo;
	/**
	 * Stack color as an ARGB int. It fills the color swatch and the oval behind the cover icon.
	 */
	int colorValue = 0;
	/**
	 * Drawable resource drawn on the cover when there is no cover bitmap; 0 selects the generic
	 * stack icon. saveCroppedImage resets it to 0 once an image exists.
	 */
	int iconId = 0;
	/**
	 * iconBitmap is the circular cover drawn by updateCover. When it is null and imagePath is set,
	 * updateCover decodes it from imagePath. After cropping, imagePath holds the base64 text of
	 * the cropped image.
	 */
	private Bitmap iconBitmap;
	private String imagePath;
	private String coverAssetId;
	private boolean isEditing = false;
	private TextView filterText;
	/**
	 * Folder filter code as updateFilterText reads it: 0 all, 1 inbox, 2 archive. It is saved as
	 * the stack's folder count.
	 */
	private int filterType;
	/**
	 * Bit set of the content the stack shows. bindView splits it into inbox (1), archive (2) and
	 * all (4), so the default 7 has all three bits. updateMaskText has one label for each value
	 * from 1 to 7 and uses the label for 7 for anything else.
	 */
	private int stackMask = 7;
	private View rootView;
	/**
	 * Whether the save button is active. setAddEnabled sets it from updateSaveButton, and the save
	 * click can clear it when the name is taken or the query is too long. The click only saves
	 * while this is true.
	 */
	private boolean saveEnabled;

	/**
	 * Flags derived from stackMask in bindView. updateSaveButton needs at least one of them to be
	 * true.
	 */
	private boolean maskInbox = true;
	private boolean maskArchive = true;
	private boolean maskAll = true;

	/**
	 * True when the editor was opened from a list in multi-select mode. newForEdit then starts the
	 * editor dirty, so closing without saving asks for confirmation.
	 */
	private boolean multiSelect = false;
	/**
	 * Set by any edit. While it is true, close shows the discard prompt instead of closing. It
	 * survives configuration changes through the saved bundle.
	 */
	boolean dirty = false;
	AutocompleteAdapter contactsAdapter;
	
	/**
	 * Keys inside the nested bundle that onSaveInstanceState stores under bundleKey and
	 * restoreState reads back.
	 */
	String editModeKey = "com.garrobex.mobile.mail.SAVED_EDIT_MODE";
	String idKey = "com.garrobex.mobile.mail.SAVED_ID";
	String stackNameKey = "com.garrobex.mobile.mail.SAVED_STACK_NAME";
	String filterKey = "com.garrobex.mobile.mail.SAVED_STACK_FILTER";
	String maskKey = "com.garrobex.mobile.mail.SAVED_STACK_MASK";
	String colorKey = "com.garrobex.mobile.mail.SAVED_STACK_COLOR";
	String iconIdKey = "com.garrobex.mobile.mail.SAVED_STACK_ICON_ID";
	String imageKey = "com.garrobex.mobile.mail.SAVED_STACK_IMAGE";
	String assetIdKey = "com.garrobex.mobile.mail.SAVED_STACK_ASSET_ID";
	
	String fromsKey = "com.garrobex.mobile.mail.SAVED_STACK_FROMS";
	String tosKey = "com.garrobex.mobile.mail.SAVED_STACK_TOS";
	String keywordsKey = "com.garrobex.mobile.mail.SAVED_STACK_KW";
	String bundleKey = "com.garrobex.mobile.mail.SAVED_STACK_BUNDLE";
	String changesKey = "com.garrobex.mobile.mail.SAVED_STACK_CHANGES";
	String multiSelectKey = "com.garrobex.mobile.mail.SAVED_STACK_EDITOR_ORGINATED_FROM_LIST_MULTI_SELECT";
	/**
	 * Entries of the from and to fields, keyed by the lowercased address. The same address typed
	 * twice in one field, in any letter case, therefore gives one entry and one bubble.
	 * onCreateView creates both maps empty for each new view.
	 */
	private HashMap<String, EmailAddress> toMap, fromMap;
	/**
	 * Keywords of the keyword field in the order added. addKeyword skips exact duplicates only, so
	 * keywords that differ only in case are both kept.
	 */
	private ArrayList<String> keywordList;
	
	/**
	 * True while bindView fills the fields. The watchers then skip their empty-text handling, so
	 * text cleared by code is not taken as a delete key press that removes a bubble.
	 */
	private boolean suppressWatch = false;
	private LayoutInflater inflater;
	/**
	 * The one bubble currently selected across all three fields, or null. A delete on an empty
	 * input field removes this bubble.
	 */
	private LinearLayout selectedBubble;

	/**
	 * Entry counts, raised when an address or keyword is added and lowered when its bubble is
	 * removed.
	 */
	int toCount, fromCount, keywordCount;
	/**
	 * Result of the last isQueryTooLong call. The save click reads it to pick the error toast.
	 */
	boolean queryTooLong = false;
	
	/**
	 * Creates an editor for a new stack. It has no id, an empty name, a fixed default color, the
	 * generic icon, the all-folders filter and, from the field default, every content bit set. The
	 * null lists set here are replaced with empty ones in onCreateView.
	 */
	public static CustomStackManagerFragment newForCreate(int accountId) {
		CustomStackManagerFragment fragment = new CustomStackManagerFragment();
		fragment.accountId = accountId;
		fragment.isEditing = false;
		fragment.stackName = "";
		fragment.fromAddresses = null;
		fragment.toAddresses = null;
		fragment.keywords = null;
		fragment.colorValue = Color.parseColor("#3f72d0");
		fragment.iconId = 0;
		fragment.imagePath = null;
		fragment.iconBitmap = null;
		fragment.filterType = 0;
		fragment.stackData = new CustomStackData();
		return fragment;
	}
	
	/**
	 * Creates an editor preloaded from an existing stack. stackData is rebuilt from the same
	 * values through the constructor rather than keeping the passed object. Passing multiSelect as
	 * true marks the editor dirty from the start.
	 */
	public static CustomStackManagerFragment newForEdit(int accountId, CustomStackData stackData, boolean multiSelect) {
		CustomStackManagerFragment fragment = new CustomStackManagerFragment();
		fragment.accountId = accountId;
		fragment.isEditing = true;
		fragment.stackId = stackData.getStackId();
		fragment.stackName = stackData.getName();
		fragment.fromAddresses = stackData.getFromList();
		fragment.toAddresses = stackData.getToList();
		fragment.keywords = stackData.getKeywordList();
		fragment.stackMask = stackData.getViewType();
		fragment.imagePath = stackData.getCover();
		fragment.iconBitmap = stackData.getCoverBitmap();
		fragment.coverAssetId = stackData.getAssetId();
		fragment.colorValue = stackData.getColor();
		fragment.iconId = stackData.getIcon();
		fragment.filterType = stackData.getFolderCount();
		
		fragment.stackData = new CustomStackData(stackData.getName(), stackData.getViewType(), 
				stackData.getFromList(), stackData.getToList(), stackData.getKeywordList(), stackData.getCover(), stackData.getAssetId(), stackData.getColor(), 
				stackData.getIcon(), stackData.getFolderCount());
		fragment.multiSelect = multiSelect;
		fragment.dirty = multiSelect;	
		return fragment;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}


	/**
	 * Stores the editing state in a nested bundle. When a view exists, the live maps and keyword
	 * list win over the loaded lists, so bubbles added since loading survive a restart. Addresses
	 * come out in HashMap iteration order, which can differ from entry order. The cover path and
	 * bitmap are not stored; restoreState takes the cover from the session's stack with the same
	 * id.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Utils.logIfEnabled("CustomStackManagerFragment:onSaveInstanceState()", Log.VERBOSE);
		Bundle bundle = new Bundle();
		bundle.putString(idKey, stackId);
		bundle.putString(stackNameKey, stackName);
		bundle.putInt(filterKey, filterType);
		bundle.putInt(maskKey, stackMask);
		bundle.putInt(colorKey, colorValue);
		bundle.putInt(iconIdKey, iconId);
		bundle.putString(assetIdKey, coverAssetId);
		
		bundle.putStringArrayList(fromsKey, fromMap != null ? addressesOf(fromMap) : fromAddresses);
		bundle.putStringArrayList(tosKey, toMap != null ? addressesOf(toMap) : toAddresses);
		bundle.putStringArrayList(keywordsKey, keywordList != null ? new ArrayList<String>(keywordList) : keywords);
		bundle.putBoolean(editModeKey, isEditing);
		bundle.putBoolean(changesKey, dirty);
		bundle.putBoolean(multiSelectKey, multiSelect);
		savedInstanceState.putBundle(bundleKey, bundle);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Collects the address of each map value as it was entered, not the lowercased key.
	 */
	private ArrayList<String> addressesOf(HashMap<String, EmailAddress> map) {
		ArrayList<String> list = new ArrayList<String>();
		for (EmailAddress ea : map.values()) {
			list.add(ea.getAddress());
		}
		return list;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    restoreState(savedInstanceState);	    
	}
	    
	/**
	 * Runs from onCreate, onCreateView and onActivityCreated with the same saved bundle, so each
	 * call overwrites the fields with the saved values again. A null bundle, or one without the
	 * nested entry, leaves them untouched. The cover is looked up only when a stack id was saved,
	 * and only its path is taken; iconBitmap is left for updateCover.
	 */
	private void restoreState(Bundle savedInstanceState) { 		
	    if(savedInstanceState != null) { //- Restore view state
			Bundle bundle = savedInstanceState.getBundle(bundleKey);
			if(bundle != null) {							
				stackId = bundle.getString(idKey);
				stackName = bundle.getString(stackNameKey);
				filterType = bundle.getInt(filterKey);	
				stackMask = bundle.getInt(maskKey);
				colorValue = bundle.getInt(colorKey);
				iconId = bundle.getInt(iconIdKey);
				if(!TextUtils.isEmpty(stackId)){
					CustomStackData stackData = AppGlobals.getSession().getCustomStack(stackId);
					if(stackData != null){
						imagePath = stackData.getCover();
					}
				}
				coverAssetId = bundle.getString(assetIdKey);
				toAddresses = bundle.getStringArrayList(tosKey);
				fromAddresses = bundle.getStringArrayList(fromsKey);
				keywords = bundle.getStringArrayList(keywordsKey);
				
				isEditing = bundle.getBoolean(editModeKey);
				dirty = bundle.getBoolean(changesKey);
				multiSelect = bundle.getBoolean(multiSelectKey);
			}
		}
	    
	    // The name field exists only after onCreateView, so during onCreate this focus request
	    // does nothing.
	    if(nameEdit != null) {
	    	nameEdit.requestFocus();
		}
	 }
	
	/**
	 * Builds the snapshot on first use when no factory or load has set one. buildStackData then
	 * needs the lists and the callback to be set.
	 */
	public CustomStackData getStackData() {
		if(stackData == null) {
			buildStackData();
		}
		return stackData;
	}
	
    /**
     * Switches the editor to the given stack, marks it dirty and rebinds the view through
     * runOnUiThread, so it can be called from any thread while attached. A null stack does
     * nothing, and a missing to list becomes an empty one. Bubbles already shown stay, and
     * addresses already in the maps are not added twice.
     */
    public void loadStack(CustomStackData stackData) {
    	if(stackData != null) {
	    	isEditing = true;
			stackId = stackData.getStackId();
			stackName = stackData.getName();
			fromAddresses = stackData.getFromList();
			toAddresses = stackData.getToList() != null ? stackData.getToList() : new ArrayList<String>();
			keywords = stackData.getKeywordList();
			stackMask = stackData.getViewType();
			imagePath = stackData.getCover();
			iconBitmap = stackData.getCoverBitmap();
			colorValue = stackData.getColor();
			iconId = stackData.getIcon();
			filterType = stackData.getFolderCount();
			stackName = stackData.getName();
			coverAssetId = stackData.getAssetId();
			this.stackData = stackData;
			setDirty(true);
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					bindView(rootView);
	    			refreshSaveButton();
				}
			});
    	}
    }

    /**
     * Draws the cover. A bitmap, decoded from imagePath if needed, takes priority. Otherwise the
     * icon, or the generic one when iconId is 0, sits on a new oval filled and outlined in
     * colorValue. Nothing happens before coverView exists.
     */
    void updateCover(){
    	if(coverView != null){
    		if(imagePath != null && iconBitmap == null){
    			iconBitmap = Utils.decodeCircularBitmap(imagePath);
    		}    		
    		if(iconBitmap != null){
    			coverView.setImageBitmap(iconBitmap);
    		}else{
    			coverDrawable = new GradientDrawable();
    			coverDrawable.setShape(GradientDrawable.OVAL);
    			coverDrawable.setBounds(0, 0, 140, 140);
    			coverDrawable.setColor(colorValue);
    			coverDrawable.setStroke(3, colorValue);
    			if(iconId!=0){
    				coverView.setImageDrawable(getResources().getDrawable(iconId));
    				coverView.setBackground(coverDrawable);
    			}else{
    				coverView.setImageDrawable(getResources().getDrawable(R.drawable.icon_stack_generic));
    				coverView.setBackground(coverDrawable);
    			}
    		}
    	}
    }
  
	/**
	 * Copies the fields into the views; it ignores a null root. suppressWatch is raised for the
	 * whole pass so the watchers do not treat the filling as typing. The title depends on whether
	 * a stack id exists. The mask flags are refreshed before the save button is evaluated, because
	 * that evaluation reads them.
	 */
	void bindView(View rootView){
		if(rootView != null){
			suppressWatch = true;
			updateCover();
			setupFilter(rootView);
			setupContent(rootView);
			if(nameEdit != null && !TextUtils.isEmpty(stackName)) {
				nameEdit.setText(stackName);
			}
			populateRecipients();
			if(titleView != null) {
				if(TextUtils.isEmpty(stackId)) {
					titleView.setText(getActivity().getResources().getString(R.string.create_stack_title));
				}
				else {
					titleView.setText(getActivity().getResources().getString(R.string.edit_stack_title));
				}
			}
			// Example: stackMask 5 gives inbox true, archive false and all true.
			maskInbox = (stackMask&1) == 1;
			maskArchive = (stackMask&2) == 2;
			maskAll = (stackMask&4) == 4;
			refreshSaveButton();
			suppressWatch = false;
		}
	}
	
	/**
	 * Adds a bubble for each loaded address and keyword without moving focus. Entries already
	 * present in a map or in keywordList only clear the input text, so repeated binds do not
	 * double the bubbles.
	 */
	private void populateRecipients(){
		if(fromContainer != null &&fromAddresses != null && !fromAddresses.isEmpty()){
			for(String address:fromAddresses){
				addRecipient(address, fromContainer, fromMap, false);
			}
		}	
		if(toContainer != null && toAddresses != null && !toAddresses.isEmpty()){
			for(String address:toAddresses){
				addRecipient(address, toContainer, toMap, false);
			}
		}	
		if(keywordContainer != null && keywords != null && !keywords.isEmpty()){
			for(String keyword:keywords){
				addKeywordText(keyword, keywordContainer, keywordList, false, false);
			}
		}	
	}
	
	/**
	 * Finds the filter row, shows the current filter and opens the filter dialog on tap.
	 */
	private void setupFilter(View rootView) {
		LinearLayout filterLayout = (LinearLayout)rootView.findViewById(R.id.default_stack_filter_layout);
		filterText = (TextView)filterLayout.findViewById(R.id.default_stack_filter);
		BackgroundDrawables.setBackgroundRes(filterLayout, R.color.mail_purple_color, true);
		updateFilterText();
		filterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}		
		});
	}
	
	/**
	 * Writes only while attached, since getString needs a context. A filterType other than 0, 1 or
	 * 2 leaves the text as it was.
	 */
	private void updateFilterText() {		
		if (isAdded() && !isDetached()) {
			switch (filterType) {
			case 0:
				filterText.setText(getString(R.string.filter_option_all));
				break;
			case 1:
				filterText.setText(getString(R.string.filter_option_inbox));
				break;
			case 2:
				filterText.setText(getString(R.string.filter_option_archive));
				break;
			}
		}
	}
	
	private void setupContent(View rootView) {
		View contentLayout = rootView.findViewById(R.id.stack_content_layout);
		contentInfo = (TextView)contentLayout.findViewById(R.id.content_info);
		BackgroundDrawables.setBackgroundRes(contentLayout, R.color.mail_purple_color, true);
		updateMaskText();
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContentPicker();
			}		
		});
	}
	
	/**
	 * Example: stackMask 3 (inbox and archive bits) shows the label for mask 3. A mask of 0 or
	 * above 7 falls to the default and shows the label for 7.
	 */
	private void updateMaskText() {		
		int strRes = R.string.stack_mask_7;
		switch (stackMask) {
			case 1:
				strRes = R.string.stack_mask_1;
				break;
			case 2:
				strRes = R.string.stack_mask_2;
				break;
			case 3:
				strRes = R.string.stack_mask_3;
				break;
			case 4:
				strRes = R.string.stack_mask_4;
				break;
			case 5:
				strRes = R.string.stack_mask_5;
				break;
			case 6:
				strRes = R.string.stack_mask_6;
				break;
			case 7:				
			default:
				strRes = R.string.stack_mask_7;
				break;
		}		
		contentInfo.setText(getResources().getString(strRes));
	}
	
	/**
	 * The dialog lists all, archive and inbox in that order, while filterType uses 1 for inbox and
	 * 2 for archive, so indexes 1 and 2 are swapped in both directions. Example: filterType 1
	 * checks item 2, and tapping item 1 stores 2. Any tap marks the editor dirty, even a tap on
	 * the item already checked.
	 */
	protected void showFilterDialog() {
		CharSequence options[] = new CharSequence[] {getString(R.string.filter_option_all), getString(R.string.filter_option_archive), getString(R.string.filter_option_inbox)};
		int choice = filterType;
		switch(filterType){
			case 1:
				choice = 2;
				break;
			case 2:
				choice = 1;
				break;
			default:
				choice = filterType;
				break;
		}
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
		builder.setTitle(R.string.default_filter_header);
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setSingleChoiceItems(options, choice, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDirty(true);
				switch(which){
					case 1:
						which = 2;
						break;
					case 2:
						which = 1;
						break;
					default:
						break;
				}
				
				CustomStackManagerFragment.this.filterType = which;
				updateFilterText();
				dialog.dismiss();
			}
		});
		if (Utils.isFragmentAlive(this)) {
			builder.show();
		}
	}

	/**
	 * Hides the soft keyboard for the activity's focused view. A detached fragment has no
	 * activity, so nothing happens then.
	 */
	private void hideKeyboard() {
		Activity activity = getActivity();
		if(activity != null){
			KeyboardUtils.hideKeyboard(activity, activity.getCurrentFocus());
		}
	}
	
	/**
	 * The positive button discards the edits: it clears dirty and calls close() again, which then
	 * takes the non-dirty path to callback.onEditorClosed.
	 */
	void confirmDiscard(){
		String discardPrompt = getResources().getString(R.string.user_stack_save_changes);
		
		 android.content.DialogInterface.OnClickListener save = new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setDirty(false);
				close();
			}
		};
		
		 android.content.DialogInterface.OnClickListener cancel = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
		builder.setMessage(discardPrompt);
		builder.setPositiveButton(R.string.dialog_OK, save);
		builder.setNegativeButton(R.string.dialog_cancel, cancel);
		// A back press or an outside tap closes the prompt like cancel does, leaving the editor
		// dirty and open.
		builder.setCancelable(true);
        
		if (Utils.isFragmentAlive(this)) {        
            builder.show();  
        }
	}
	
	public void setDirty(boolean dirty){
		this.dirty = dirty;
	}
	
	
	
	/**
	 * Hides the keyboard first. Then it shows the discard prompt when dirty, or calls
	 * onEditorClosed on the callback otherwise. With no callback and no changes, nothing else
	 * happens.
	 */
	public void close(){
		hideKeyboard();
		if(dirty==true){
			confirmDiscard();
		}else{
			if (callback != null) {
				callback.onEditorClosed();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads the saved state again here. When restoring, the lists it fills must be in place
		// before the checks below keep them.
		restoreState(savedInstanceState);
		int layoutId = R.layout.custom_stack_manager;
		View rootView = inflater.inflate(layoutId, container, false);
		this.rootView = rootView;
		//------------------------------------------------
		//Consume touches on the outer container
		//------------------------------------------------
		LinearLayout outer = (LinearLayout)rootView.findViewById(android.support.design.R.id.container);
		outer.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}	
		});
		this.inflater = inflater;
		//------------------------------------------------
		//Setup Close button
		//------------------------------------------------
		ImageView downArrow = (ImageView) rootView.findViewById(R.id.stack_manager_close);
		downArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
			
		//------------------------------------------------
		//Setup Save button
		//------------------------------------------------
		addButton = (TextView) rootView.findViewById(R.id.stack_manager_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Are we valid?
				if(AppGlobals.getSession().isNameTaken(stackName, (stackId!=null)?stackId:"")){
					saveEnabled = false;
				}
				if(isQueryTooLong()){
					saveEnabled = false;
				}
				
				// One toast explains a blocked save. Each later check overwrites the reason, so a
				// too-long query wins over a taken name, which wins over an empty name or missing
				// entries. When none of these applies, for example when only the content mask is
				// empty, no toast appears.
				int errorReason = 0;
				if(!saveEnabled){
					
					if(TextUtils.isEmpty(stackName)){
						errorReason = R.string.stack_name_empty;
					}else if (toMap == null || toMap.size()==0){
						if(fromMap == null || fromMap.size()==0){
							if(keywordList == null || keywordList.size()==0){
								errorReason = R.string.stack_empty_message;
							}
						}
					}
					
					if(AppGlobals.getSession().isNameTaken(stackName, (stackId!=null)?stackId:"")){
						errorReason = R.string.stack_name_exists;
					}
					
					if(queryTooLong){
						errorReason = R.string.stack_query_long;
					}
					
					if(errorReason!=0){
						Toast toast = Toast.makeText(getActivity(), getResources().getString(errorReason), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
					}					
				}else{
					hideKeyboard();
					// Saving needs a callback and text in the name field; without them the tap
					// only hides the keyboard.
					if (callback != null && nameEdit.getText().length()>0) {
						stackName = nameEdit.getText().toString();
						
						//Check for name-uniqueness
						if(AppGlobals.getSession().isNameTaken(stackName, (stackId!=null)?stackId:"")){
							updateSaveButton(stackName);
							Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.stack_name_exists), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
						}else{
							//Name is unique - continue saving
							addRecipient(getLastFieldText(fromContainer), fromContainer, fromMap, false);
							addRecipient(getLastFieldText(toContainer), toContainer, toMap, false);
							
							//Do from entries
							if(fromMap != null && fromMap.size()>0){
								// Only addresses longer than three characters are copied. Shorter
								// entries stay as bubbles but are left out of the saved list.
								if(hasValidEntries(fromMap)){
									fromAddresses.clear();
									if(fromMap != null && !fromMap.isEmpty()){					
										for (EmailAddress ea : fromMap.values()) {
											String email = ea.getAddress();
											if(isValidAddress(email)){
												fromAddresses.add(email);
											}
										}
									}					
								}
							}else{
								fromAddresses.clear();
							}
							
							//Do to entries
							if(toMap != null && toMap.size()>0){
								if(hasValidEntries(toMap)){
									toAddresses.clear();
									if(toMap != null && !toMap.isEmpty()){					
										for (EmailAddress ea : toMap.values()) {
											String email = ea.getAddress();
											if(isValidAddress(email)){
												toAddresses.add(email);
											}
										}
									}					
								}
							}else{
								toAddresses.clear();
							}
							
							//Do Keywords last
							String lastEntry = getLastFieldText(keywordContainer).trim();
							if(!TextUtils.isEmpty(lastEntry)){
								//process the last entry
								addKeywordText(lastEntry, keywordContainer, keywordList, false, true);
							}
							
							//Copy keywords
							if(keywordList != null && keywordList.size()>0){
								keywords.clear();
								if(keywordList != null && !keywordList.isEmpty()){						
									for (String keyword : keywordList) {
										keywords.add(keyword);
									}
								}
							}else{
								keywords.clear();
							}			
							// Reports every value to the host; stackId is null for a new stack.
							callback.onStackSaved(stackId, stackName, fromAddresses, toAddresses, keywords, stackMask, imagePath, coverAssetId, colorValue, iconId, filterType);
						}
					}
				}
			}
		});
		BackgroundDrawables.setBackgroundRes(addButton, R.color.white_opaque_30, true);
	
		nameEdit = (EditText) rootView.findViewById(R.id.stack_name);	

		//------------------------------------------------
		//Setup From list
		//------------------------------------------------

		fromMap = new HashMap<String, EmailAddress>();
		fromLayout = rootView.findViewById(R.id.from_layout);
		fromContactButton = (ImageButton) rootView.findViewById(R.id.from_contact_button); 
		fromContainer = (MultilineStretchableRowLayout) rootView.findViewById(R.id.from_container);
		// When editing or restoring saved state, the loaded address lists are kept so that
		// bindView can turn them into bubbles. The maps above always start empty for each new view.
		fromAddresses = (isEditing || savedInstanceState != null)?fromAddresses:new ArrayList<String>();
		fromContactButton.setOnClickListener(addFromListener);
		// Creates the trailing input of the from field with type 0. It must follow the map
		// creation above, because the field's watcher and click listener hold that map.
		addContactField(fromContainer, 0, false);
		fromLayout.setOnTouchListener(new ContainerTouchListener(fromContainer));
		
		//------------------------------------------------
		//Setup To list
		//------------------------------------------------

		toMap = new HashMap<String, EmailAddress>();
		toLayout = rootView.findViewById(R.id.to_layout);
		
		toContactButton = (ImageButton) rootView.findViewById(R.id.to_contact_button); 
		toContainer = (MultilineStretchableRowLayout) rootView.findViewById(R.id.to_container);
		toAddresses = (isEditing || savedInstanceState != null)?toAddresses:new ArrayList<String>();
		toContactButton.setOnClickListener(addToListener);
		// Same for the to field, with type 1 and toMap.
		addContactField(toContainer, 1, false);
		toLayout.setOnTouchListener(new ContainerTouchListener(toContainer));
		
		//------------------------------------------------
		//Setup Keywords list
		//------------------------------------------------
		keywordList = new ArrayList<String>();
		keywordLayout = rootView.findViewById(R.id.keyword_layout);
		keywordContainer = (MultilineStretchableRowLayout) rootView.findViewById(R.id.keyword_container);
		// The keyword input uses type 2; keywordList is created first for the same reason.
		createKeywordField(keywordContainer, false);
		keywordLayout.setOnTouchListener(new ContainerTouchListener(keywordContainer));
		keywords = (isEditing || savedInstanceState != null)?keywords:new ArrayList<String>();
		// Losing focus re-evaluates the save button, since the name decides whether saving is
		// allowed.
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					refreshSaveButton();
				}
			}
		});
		
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals(stackName)){
					setDirty(true);
				}
				stackName = s.toString();
				updateSaveButton(stackName);
			}
		});
		// Focuses the name field after a short delay, on a first creation only. destroyedView
		// stays true between onDestroyView and onDestroy, so an instance that builds its view
		// again in that span skips this.
		if(!destroyedView){
			if(savedInstanceState==null){
				new Handler().postDelayed(new Runnable(){
					public void run() {
						nameEdit.requestFocus();
					}
				}, 200);
			}
		}
				
		View fromLabel = rootView.findViewById(R.id.stack_member_label);
		fromLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusLastField(fromContainer, false);
			}
		});
		titleView = (TextView) rootView.findViewById(R.id.stack_manager_title);
		coverView = (ImageView) rootView.findViewById(R.id.stack_cover_view);
		// bindView runs once the title and cover views are known, and it runs again from
		// onActivityCreated.
		bindView(rootView);
		toolbar = rootView.findViewById(R.id.custom_stack_toolbar);
		fakeStatusBar = rootView.findViewById(R.id.fake_status_bar);
		// Tapping the cover builds the stack and reports it through onEventSaved.
		coverView.setOnClickListener(saveClickListener);
		colorCircle = (TextView) rootView.findViewById(R.id.color_circle);
		tintView(colorCircle, colorValue);
		colorCircle.setOnClickListener(colorClickListener);
	
		// Asks for contact access when it is not granted; a result of 0 is PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(getActivity(), 
		        Manifest.permission.READ_CONTACTS) != 0) {
			requestContactsPermission();
		}
		
		
		
		// On tablets the placeholder status bar view is hidden.
		if(AppGlobals.isTabletLayout()){
			fakeStatusBar.setVisibility(View.GONE);
		}
		return rootView;
	}

	/**
	 * Estimates the size of a query built from all entries. Up to 100 entries in total counts as
	 * short, and over 1000 as too long, without measuring. In between, each from address adds (5 +
	 * length) * 2 + 3, each to address (3 + length) * 2 + 3 and each keyword (8 + length) * 2 + 3.
	 * Each non-null collection adds 10, and the total is checked against a limit of 7168. Example:
	 * 150 from addresses of 20 characters give 150 * 53 = 7950, plus 30, so the query is too long.
	 */
	private boolean isQueryTooLong() {
		int length = 0;
		queryTooLong = false;
		int fcount = fromMap != null?fromMap.size():0;
		int tcount = toMap != null?toMap.size():0;
		int kcount = keywordList != null?keywordList.size():0;
		//Use quick check to start
		if((fcount * 2)+(tcount * 2)+(kcount * 2) > 2000){
			queryTooLong = true;
		}else if((fcount * 2)+(tcount * 2)+(kcount * 2) > 200){
			if(fromMap != null){
				for(String key : fromMap.keySet()){
					int L=key.length();
					length += (5+L) * 2;
					length+=3;
				}
				length+=10;
			}
			
			if(toMap != null){
				for(String key : toMap.keySet()){
					int L=key.length();
					length += (3+L) * 2;
					length+=3;
				}
				length+=10;
			}
			
			if(keywordList != null){
				for(String kw : keywordList){
					int L=kw.length();
					length += (8+L) * 2;
					length+=3;
				}
				length+=10;
			}
			
			if(length > 7*1024){
				queryTooLong = true;
			}
		}else{
			queryTooLong = false;
		}
		return queryTooLong;
	}
	
	private View.OnClickListener saveClickListener = new View.OnClickListener(){
	    @Override
	    public void onClick(View v) {
	        hideKeyboard();
	        saveAndClose();
	    }
	};
	
	/**
	 * Opens the palette dialog under the tag that dismissColorPicker looks up.
	 */
	private View.OnClickListener colorClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DefaultColorPickFragment fragment = DefaultColorPickFragment.newInstance();
			fragment.show(getFragmentManager(), "DefaultColorPickFragment");
		}
	};
	
	/**
	 * Gives the view a round background in the given color with no outline. mutate makes the
	 * drawable this view's own, so other views using the same resource keep their color.
	 */
	void tintView(View view, int color){
		if(view != null){
			view.setBackgroundResource(R.drawable.round_rect_shape);
       		((GradientDrawable)view.getBackground()).mutate();
       		((GradientDrawable)view.getBackground()).setColor(color);
       		((GradientDrawable)view.getBackground()).setStroke(0,0);
		}
	}
	
	/**
	 * Closes the palette and applies a color given as text. Color.parseColor reads that text and
	 * throws IllegalArgumentException for text it cannot parse.
	 */
	public void onColorSelected(String colorValue, String colorName) {
		dismissColorPicker();
		setStackColor(Color.parseColor(colorValue));
	}

	/**
	 * Dismisses the palette dialog if it is showing, and does nothing when none is.
	 */
	void dismissColorPicker() {
		Fragment fragment = getFragmentManager().findFragmentByTag("DefaultColorPickFragment");
		if (fragment != null && fragment instanceof DefaultColorPickFragment) {
			((DefaultColorPickFragment) fragment).dismiss();
		}
	}

	/**
	 * Dismisses any open palette first. It then posts the creation of the full color picker to
	 * this thread's message queue, so the picker is built after the current work ends.
	 */
	public void showColorPicker() {
		//Remove any existing fragment
		dismissColorPicker();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				createColorPicker();
			}
		});
	}

	/**
	 * The set button applies the picked color through setStackColor, and cancel only closes. The
	 * dialog is shown only while the fragment is alive.
	 */
	private void createColorPicker() {
		final afzkl.development.colorpickerview.view.ColorPickerDialog picker = afzkl.development.colorpickerview.view.ColorPickerDialog.create(getActivity());			
		picker.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.colorpicker_dialog_set_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						picker.dismiss();
						int color = picker.getColor();
						setStackColor(color);

					}
				}
                );
		
		picker.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.colorpicker_dialog_cancel_button), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    picker.dismiss();
                }
            }
	    );

		if (Utils.isFragmentAlive(this)) {
			picker.show();
		}
	}

	/**
	 * Stores the color, tints the swatch, marks the editor dirty and updates the snapshot when one
	 * exists. It then redraws the cover, which only shows the color when there is no cover bitmap.
	 */
	void setStackColor(int color){
		colorValue = color;
		tintView(colorCircle, colorValue);
		setDirty(true);
		if(stackData!=null){
			stackData.setColor(color);
			if(callback != null){
				// The updated stackData is passed to callback.onStackDataChanged on every color
				// change.
				callback.onStackDataChanged(stackData);
			}
		}
		updateCover();
	}

	public void onColorPickCancel() {
		dismissColorPicker();
	}
	
	/**
	 * Scrolls so the bottom of the touched section lies 72 dp below the top of the scroll view.
	 * Type 0 is from, 1 is to, and anything else means keywords. Example: a section ending at 900
	 * px, with 72 dp worth 216 px, scrolls to 684.
	 */
	private void scrollToField(int type) {
		ScrollView container = (ScrollView)rootView.findViewById(R.id.parameters_layout);		
		int padding = Utils.dpToPx(getContext(), 72);
		int scrollY;
		switch (type) {
			case 0:
				scrollY = container.findViewById(R.id.from_layout).getBottom() - padding;
				break;
			case 1:
				scrollY = container.findViewById(R.id.to_layout).getBottom() - padding;
				break;
			default:
				scrollY = container.findViewById(R.id.keyword_layout).getBottom() - padding;
				break;
		}
		
		container.scrollTo(0, scrollY);
		
	}
	
	/**
	 * Requests contact access through PermissionHelper only when it is missing.
	 */
	public void requestContactsPermission() {
		boolean hasPermission = PermissionHelper.hasPermission((Context) getActivity(), Manifest.permission.READ_CONTACTS);
		if(!hasPermission){
            PermissionHelper.requestPermission(getActivity(), Manifest.permission.READ_CONTACTS);
		}	
	}
	
	/**
	 * Opens the contact picker with request code 0, which onActivityResult maps to the from field;
	 * the to listener below uses 1.
	 */
	private View.OnClickListener addFromListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(getActivity(), ContactsActivity.class);
			startActivityForResult(intent, 0);
			getActivity().overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
		}
	};
	
	private View.OnClickListener addToListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(getActivity(), ContactsActivity.class);
			startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
		}
	};

	/**
	 * Returns the text of the container's last child when it is an input field, else an empty
	 * string. An empty container gives null from getChildAt, so it also yields an empty string.
	 */
	private String getLastFieldText(MultilineStretchableRowLayout container) {
		String address = "";
		View field = container.getChildAt(container.getChildCount()-1);
		if(field != null && field instanceof MultiAutoCompleteTextView) {
			address = ((MultiAutoCompleteTextView)field).getText().toString();
		}
		return address;
	}
	
	/**
	 * True when the map has at least one address longer than three characters; false for a null or
	 * empty map.
	 */
	private boolean hasValidEntries(HashMap<String, EmailAddress> map) {
		if(map == null || map.isEmpty()) {
			return false;
		}
		for (EmailAddress ea : map.values()) {
			String email = ea.getAddress();
			if(isValidAddress(email)) {
				return true;
				
			}
		}
		
		return false;
	}
	
	/**
	 * Set in onDestroyView and cleared in onDestroy. focusLastField and the delayed name focus
	 * check it so they do not act on a destroyed view.
	 */
	boolean destroyedView = false;
	/**
	 * Releases the shared contacts adapter together with the view; getContactAdapter makes a new
	 * one for the next view.
	 */
	@Override
	public void onDestroyView() {		
		destroyedView = true;
		if(contactsAdapter != null){
			contactsAdapter.clearContext();
		}
		contactsAdapter = null;
		super.onDestroyView();		
	}
	
	@Override
	public void onDestroy() {
		destroyedView = false;
		if(contactsAdapter != null){
			contactsAdapter.clearContext();
		}	
		contactsAdapter = null;
		super.onDestroy();
	}
	
	/**
	 * Restores again, retains the instance across configuration changes, colors the status bar on
	 * tablets and binds the view a second time. In that second bind, every address and keyword is
	 * already in the maps and keywordList. populateRecipients therefore only clears the input text
	 * and adds no second bubble.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		restoreState(savedInstanceState);
        setRetainInstance(true);
        
        if(AppGlobals.isTabletLayout()){
        	ToolbarColors.applyStatusBarColor(getActivity(), StackColors.getStatusBarColorForAccount(6, accountId));
        }
        bindView(rootView);
	}	
		
	/**
	 * Takes the activity as the DraftListener. If the activity does not implement it, the error is
	 * logged and callback stays null, which close and the save button check for.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            callback = (DraftListener)activity;
        } catch (ClassCastException e) {
            Logger2.errorWithCause("CustomStackManagerFragment", activity.toString() + " must implement listeners!", e);
        }
    }
	
	
	
	/**
	 * Handles the contact picker for request codes 0 (from) and 1 (to), and passes any other code
	 * to the superclass. A result with a person adds that person; otherwise a group name adds each
	 * contact of the group. Cancelled results change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if( requestCode == 0 || requestCode == 1 ){
	
			if ( resultCode == Activity.RESULT_OK ) {
                
				EmailAddress selectedPerson = data.getParcelableExtra( "selected_person" );
				
				// If no people selected, we will be null here.
				String groupName = data.getStringExtra( "group" );
				MultilineStretchableRowLayout container = (requestCode==0)?fromContainer:toContainer;
				HashMap<String, EmailAddress> map = (requestCode==0)?fromMap:toMap;
				if(selectedPerson != null){
					addPerson(selectedPerson, container, map);
				} else if(groupName != null){
					//Pull all people from group
					List<ParcelableAttachment> group = Utils.getContactsInGroup(getActivity(), groupName);
					if(group != null){
						for( EmailAddress person: group){
							addPerson(person, container, map);
						}
					}
				}
            } 
			
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
			
	}
	
	/**
	 * Returns the trailing input field. It returns null for a missing or empty container, or when
	 * the last child is a bubble.
	 */
	private MultiAutoCompleteTextView getLastField(MultilineStretchableRowLayout container) {
		View field = null;
		if(container != null){
			int count = container.getChildCount();
			if(count > 0){
				field = container.getChildAt(count - 1);
				if(field != null && field instanceof MultiAutoCompleteTextView) {
					return (MultiAutoCompleteTextView) field;
				}
			}
		}
		return null;
	}
	
	/**
	 * The dropdown width is measured once from the from or to section and reused for every later
	 * field. dropdownPadding moves the dropdown left and widens it by the same number of pixels.
	 * Example: a 600 px section gives a 615 px dropdown offset by -15 px.
	 */
	int dropdownWidth = 0;
	static int dropdownPadding = 15;
		
	/**
	 * Focuses the trailing input, puts the cursor at its end and optionally shows the keyboard.
	 * The work is posted to the field so it runs after the current event and layout changes.
	 * Nothing happens once the view is destroyed.
	 */
	private void focusLastField(MultilineStretchableRowLayout container, final boolean showKeyboard) {
		if(container != null){
			View lastField = container.getChildAt(container.getChildCount()-1);
			if(lastField != null && lastField instanceof MultiAutoCompleteTextView && destroyedView == false) {
				final MultiAutoCompleteTextView autoComplete = (MultiAutoCompleteTextView)lastField;
				final View fieldCallback = lastField;
				fieldCallback.postDelayed(new Runnable(){
					public void run(){
						fieldCallback.requestFocus();						
						moveCursorToEnd(autoComplete);
						if(getActivity() != null && showKeyboard) {
							KeyboardUtils.showKeyboard(getActivity(), fieldCallback);
						}
					}
				},0);
			}
		}
	}
	
	private void moveCursorToEnd(EditText editText) {
		editText.setSelection(editText.getText().length());
	}
	
	/**
	 * Anchors the suggestions under the from section for type 0 and under the to section
	 * otherwise. The first time, the width is read 30 ms later so the section has been laid out.
	 * Later fields reuse the cached width at once.
	 */
	private void setupDropdown(final int focusType, final MultiAutoCompleteTextView autoComplete) {
		if(focusType == 0) {
			autoComplete.setDropDownAnchor(R.id.from_layout);
		}
		else {
			autoComplete.setDropDownAnchor(R.id.to_layout);
		}
		if(dropdownWidth <= 0) {
			if(focusType == 0) {
				fromLayout.postDelayed(new Runnable(){
					public void run(){
						autoComplete.setDropDownHorizontalOffset(-dropdownPadding);
						dropdownWidth = fromLayout.getWidth();
						autoComplete.setDropDownWidth(dropdownWidth+dropdownPadding);
					}
				}, 30);
			}
			else {
				toLayout.postDelayed(new Runnable(){
					public void run(){
						autoComplete.setDropDownHorizontalOffset(-dropdownPadding);
						dropdownWidth = toLayout.getWidth();
						autoComplete.setDropDownWidth(dropdownWidth+dropdownPadding);
					}
				}, 30);
			}
		}
		else {
			autoComplete.setDropDownHorizontalOffset(-dropdownPadding);
			autoComplete.setDropDownWidth(dropdownWidth+dropdownPadding);
		}
	}
	
	/**
	 * One adapter serves all contact fields. It is created lazily and cleared in onDestroyView and
	 * onDestroy.
	 */
	private CursorAdapter getContactAdapter() {
		if(contactsAdapter == null) {
			contactsAdapter = new AutocompleteAdapter(getActivity(), null, 0);
		}
		return contactsAdapter;
	}
	
	/**
	 * Builds an address input. Its id and type tag are the focus type, suggestions come from the
	 * shared adapter, SpaceTokenizer splits the words, and the hint is drawn smaller. The text
	 * size divides the pixel dimension by the screen density, giving a dp value that is applied as
	 * sp.
	 */
	private MultiAutoCompleteTextView createContactView(final int focusType, AdapterView.OnItemClickListener listener,
			ContactWatcher watcher, ContactFocusListener focusListener, String hintText) {
		//setup view
		MultiAutoCompleteTextView autoComplete = (MultiAutoCompleteTextView) inflater.inflate(R.layout.user_stack_contact_textview, null);
		
		CursorAdapter adapter = getContactAdapter();
		
		autoComplete.setTag(R.id.stack_editor_container_type_tag, Integer.valueOf(focusType));
		autoComplete.setId(focusType);
		autoComplete.setAdapter(adapter);
		autoComplete.setTokenizer(new SpaceTokenizer());
		autoComplete.setOnItemClickListener(listener);
		autoComplete.setOnTouchListener(contactTouchListener);
		autoComplete.setOnClickListener(contactClickListener);
		autoComplete.addTextChangedListener(watcher);
		autoComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (getResources().getDimension(R.dimen.user_stack_text_size) / getResources().getDisplayMetrics().density));
		setHintWithSmallText(autoComplete, hintText);
		autoComplete.setText("");
		autoComplete.setHintTextColor(getResources().getColor(R.color.dark_card_title_text));
		
		if(focusListener != null) {
			autoComplete.setOnFocusChangeListener(focusListener);	
		}
		return autoComplete;
	}
	
	/**
	 * Builds a keyword input like the address one, but with type 2 and no adapter, so it offers no
	 * suggestions.
	 */
	private MultiAutoCompleteTextView createKeywordView(AdapterView.OnItemClickListener listener, KeywordWatcher watcher, 
			ContactFocusListener focusListener) {
		//setup view
		MultiAutoCompleteTextView autoComplete = (MultiAutoCompleteTextView) inflater.inflate(R.layout.user_stack_contact_textview, null);
		
		autoComplete.setTag(R.id.stack_editor_container_type_tag, Integer.valueOf(2));
		autoComplete.setTokenizer(new SpaceTokenizer());
		autoComplete.setOnItemClickListener(listener);
		autoComplete.setOnTouchListener(contactTouchListener);
		autoComplete.setOnClickListener(contactClickListener);
		autoComplete.addTextChangedListener(watcher);
		autoComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (getResources().getDimension(R.dimen.user_stack_text_size) / getResources().getDisplayMetrics().density));
		setHintWithSmallText(autoComplete, getString(R.string.stack_keyword_input_hint));
		autoComplete.setText("");
		autoComplete.setHintTextColor(getResources().getColor(R.color.dark_card_title_text));
		
		if(focusListener != null) {
			autoComplete.setOnFocusChangeListener(focusListener);	
		}
		return autoComplete;
	}
	
	/**
	 * Colors the save text by state and records the state in saveEnabled. The flag is set even
	 * when the button does not exist yet.
	 */
	void setAddEnabled(boolean enabled) {
		int color = getResources().getColor(enabled?R.color.white:R.color.white_opaque_50);
		if(addButton != null) {
			addButton.setTextColor(color);
		}
		saveEnabled = enabled;
	}
	
	/**
	 * Focuses a touched input and shows its cursor at the end. Returning false lets the normal
	 * touch handling continue.
	 */
	private View.OnTouchListener contactTouchListener = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {	       
	    	v.requestFocus();
	    	if(v instanceof MultiAutoCompleteTextView) {
	    		((MultiAutoCompleteTextView)v).setCursorVisible(true);
	    		moveCursorToEnd((MultiAutoCompleteTextView)v);
	    	}
	    	return false;
	    }
	};
	
	/**
	 * A click on a focused input scrolls its section into place after 100 ms, if the input still
	 * has focus by then. Any click on an input also clears a selected bubble.
	 */
	private View.OnClickListener contactClickListener = new View.OnClickListener(){	
		public void onClick(final View v){
			if(v.hasFocus()) {
				final int focusType = ((Integer)v.getTag(R.id.stack_editor_container_type_tag )).intValue();
				
				new Handler().postDelayed(new Runnable() {		
					@Override
					public void run() {
						if(isAdded() && v.hasFocus()) {
							scrollToField(focusType);
						}
					}
					
				}, 100);
			}
			
			if(v instanceof MultiAutoCompleteTextView) {
				MultiAutoCompleteTextView text = ((MultiAutoCompleteTextView)v);
				text.setCursorVisible(true);
				moveCursorToEnd(text);
				if(selectedBubble != null) {
					deselectBubble(selectedBubble);
				}
			}
		}
	};
	
	/**
	 * Appends a new trailing input to a from (0) or to (1) container and tags both with that type,
	 * which later routes bubble removal and focus. The watcher and click listener get the map for
	 * that type. When bubbles already exist, the field starts with one space; a delete then leaves
	 * empty text, which the watchers treat as a delete key press on the bubbles. With appendText
	 * set, the new field takes focus.
	 */
	private void addContactField(final MultilineStretchableRowLayout container, final int focusType, boolean appendText) {
		container.setTag(R.id.compose_contacts_container_type, focusType);
		String description = getResources().getString(focusType==0?R.string.stack_from_content_description:R.string.stack_to_content_description);
		String hintText = focusType==0?getString(R.string.stack_from_input_hint):
			getString(R.string.stack_to_input_hint);
		HashMap<String, EmailAddress> addressMap = focusType==0?fromMap:toMap;

		final MultiAutoCompleteTextView autoComplete = createContactView(focusType, 
				new ContactItemClickListener(container, focusType==0?fromMap:toMap), 
				new ContactWatcher(container, focusType==0?fromMap:toMap), 
				null, hintText);
		autoComplete.setContentDescription(description);
		
		setupDropdown(focusType, autoComplete);

		autoComplete.setOnFocusChangeListener(new FromFocusListener(container, addressMap, container));
		autoComplete.setTag(R.id.compose_contacts_container_type, focusType);
		
		if(container.getChildCount()>0) {
			autoComplete.setText(" ");
		}
		
		container.addView(autoComplete, newBubbleParams());
		
		if(appendText) {
			focusLastField(container, false);
		}
	}
	
	/**
	 * Keyword version of addContactField, using type 2 and keywordList. The same single space is
	 * set when keyword bubbles already exist.
	 */
	private void createKeywordField(final MultilineStretchableRowLayout container, boolean appendText) {
		container.setTag(R.id.compose_contacts_container_type, 2);
		
		KeywordWatcher watcher = new KeywordWatcher(container, keywordList);
		String description = getResources().getString(R.string.keyword_description);
		final MultiAutoCompleteTextView autoComplete = createKeywordView(null, watcher, null);
		autoComplete.setContentDescription(description);
		autoComplete.setOnFocusChangeListener(new KeywordFocusListener(container, keywordList, container));
		autoComplete.setTag(R.id.compose_contacts_container_type, 2);
		
		if(container.getChildCount()>0) {
			autoComplete.setText(" ");
		}
		
		container.addView(autoComplete, newBubbleParams());
		
		if(appendText) {
			focusLastField(container, false);
		}
	}
	
	/**
	 * Adds a picked contact and moves focus to the new input field.
	 */
	private void addPerson(EmailAddress person, MultilineStretchableRowLayout container, HashMap<String, EmailAddress> map) {
		addRecipientEntry(person, container, map, true);	
	}

	
	/**
	 * Builds a display name from column 1 of a contact row. A null, empty or "unname" name is
	 * replaced by the part of the email (column 2) before the @. A name that itself contains an @
	 * is cut before it.
	 */
	public String getCursorName(Cursor cursor) {
		String name = cursor.getString(1);
        if(name == null || name.equalsIgnoreCase("unname")) name = "";
        if (name.length() == 0) {
            String email = getCursorEmail(cursor);
            name = email.substring(0, email.indexOf("@"));
        }else if(name.indexOf("@")!=-1){
			name = name.substring(0,name.indexOf("@"));
		}
		return name;
	}
	
	public String getCursorEmail(Cursor cursor) {
		return cursor.getString(2);		
	}
	
	/**
	 * Reads the optional contact_thumbnail column; a missing column or an empty value gives null.
	 */
	public Uri getCursorThumbnail(Cursor cursor) {
		Uri thumbnail = null;
		
		int thumbColumn = cursor.getColumnIndex("contact_thumbnail");
		String uri = thumbColumn >= 0?cursor.getString(thumbColumn):null;
		if (!TextUtils.isEmpty(uri)) {
			thumbnail = Uri.parse(uri);
		}
		
		return thumbnail;
	}
	
	/**
	 * Turns typing in an address field into entries; the container and map are held weakly. Empty
	 * text with bubbles present acts as a delete key press, then the single space is restored. One
	 * space alone is that placeholder and is ignored. Text longer than one character ending in a
	 * space is added as typed. Text ending in a comma, semicolon, newline or other whitespace
	 * loses that character and is added only when Utils.isValidEmail accepts it.
	 */
	private class ContactWatcher implements TextWatcher {
		private WeakReference<MultilineStretchableRowLayout> containerRef;
		private WeakReference<HashMap<String, EmailAddress>> dataRef;
		
		private String pattern =  "[,;\n\\s]$";
		
		public ContactWatcher(MultilineStretchableRowLayout container, HashMap<String, EmailAddress> data) {
			containerRef = new WeakReference<MultilineStretchableRowLayout>(container);
			dataRef = new WeakReference<HashMap<String, EmailAddress>>(data);
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {			
		}

		@Override
		public void afterTextChanged(Editable editable) {			
			MultilineStretchableRowLayout container = containerRef.get();
			HashMap<String, EmailAddress> data = dataRef.get();
			if(container != null && data != null) {						
				MultiAutoCompleteTextView lastField = getLastField(container);
				// While a suggestion is being inserted, the text changes are skipped;
				// ContactItemClickListener adds that contact instead.
				if(lastField == null || lastField.isPerformingCompletion()) {
					return;
				}
				String rawInput = editable.toString();	
				if(rawInput.length()==0 && !suppressWatch) {
					if(container.getChildCount()>1){
						if(container.findFocus() != null) {
							new Exception().printStackTrace();
							handleKey(lastField, KeyEvent.KEYCODE_DEL);
						}
						if(container.getChildCount()>1 && container.findFocus() != null) {
							lastField.setText(" ");
						}
						moveCursorToEnd(lastField);
					}
				} else if (rawInput.length()==1 && TextUtils.isEmpty(rawInput.trim())) {
					//DONT DO ANYTHING
				} else if(rawInput.length()>1 && rawInput.endsWith(" ")) {
					setDirty(true);
					addRecipient(rawInput, container, data, true);
				} else if(!TextUtils.isEmpty(rawInput) && (Pattern.compile(pattern)).matcher(rawInput).find()) {
					rawInput = rawInput.substring(0,rawInput.length()-1).trim();
					if(Utils.isValidEmail(rawInput)) {
						addRecipient(rawInput, container, data, true);
					}
				}
			}	
		}	
	}
	
	
	/**
	 * Keyword version of ContactWatcher. Text ending in a comma, semicolon, newline or whitespace
	 * becomes a keyword without that last character, and no format check applies. Example: typing
	 * "budget " adds the keyword "budget".
	 */
	private class KeywordWatcher implements TextWatcher {
		private WeakReference<MultilineStretchableRowLayout> containerRef;
		private WeakReference<ArrayList<String>> dataRef;
		
		private String pattern =  "[,\\s;\n]$";
		
		public KeywordWatcher(MultilineStretchableRowLayout container, ArrayList<String> data) {
			containerRef = new WeakReference<MultilineStretchableRowLayout>(container);
			dataRef = new WeakReference<ArrayList<String>>(data);
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable editable) {	
			// Typed text marks the editor dirty. The empty or single-space text set while a
			// keyword field is being created does not.
			if(editable.toString().trim().length() > 0) {
				setDirty(true);
			}
			MultilineStretchableRowLayout container = containerRef.get();
			ArrayList<String> data = dataRef.get();
			if(container != null && data != null) {						
				MultiAutoCompleteTextView lastField = getLastField(container);
				if(lastField != null) {
					String rawInput = editable.toString();	
					if(rawInput.length()==0 && !suppressWatch) {
						if(container.getChildCount()>1){
							if(container.findFocus() != null) {					
								handleKey(lastField, KeyEvent.KEYCODE_DEL);
							}
							if(container.getChildCount()>1 && container.findFocus() != null){ 
								lastField.setText(" ");
							}
							moveCursorToEnd(lastField);
						}
					} else if (rawInput.length()==1 && TextUtils.isEmpty(rawInput.trim())) {
						//DONT DO ANYTHING
					} else if(!TextUtils.isEmpty(rawInput) && (Pattern.compile(pattern)).matcher(rawInput).find()) {
						rawInput = rawInput.substring(0,rawInput.length()-1).trim();
						if(!TextUtils.isEmpty(rawInput)) {
							addKeywordText(rawInput, container, data, true, false);
						}
					} 
				}
			}	
		}	
	}
	
	
	/**
	 * Adds the contact tapped in the suggestion list. The row becomes a person with name, email
	 * and thumbnail. A new lowercased address is also appended to fromAddresses or toAddresses,
	 * chosen by the container's type. addPerson then adds the bubble and focuses the next field.
	 */
	private class ContactItemClickListener implements AdapterView.OnItemClickListener {
		private WeakReference<MultilineStretchableRowLayout> containerRef;
		private WeakReference<HashMap<String, EmailAddress>> dataRef;
		public ContactItemClickListener(MultilineStretchableRowLayout container, HashMap<String, EmailAddress> data) {
			containerRef = new WeakReference<MultilineStretchableRowLayout>(container);
			dataRef = new WeakReference<HashMap<String, EmailAddress>>(data);
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long id) {
			MultilineStretchableRowLayout container = containerRef.get();
			HashMap<String, EmailAddress> data = dataRef.get();
			
			if(container != null && data != null) {						
				Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);	
				EmailAddress person = null;
				person = new ParcelableAttachment(
	            		getCursorName(cursor),
	            		getCursorEmail(cursor),
	            		getCursorThumbnail(cursor));
				
				setDirty(true);
				if (person != null) {
					String email = person.getAddress().toLowerCase(AppGlobals.getLocale());
					
					int type = ((Integer) container.getTag(R.id.compose_contacts_container_type)).intValue();
					
					if(!data.containsKey(email)){
						if (type == 0) {
							fromAddresses.add(email);
						}else{
							toAddresses.add(email);
						}
					}
				}

				addPerson(person, container, data);
			}	
		}		
	}
	
	/**
	 * Focus listener of every from and to input; ContactFocusListener does the work.
	 */
	class FromFocusListener extends ContactFocusListener {
		MultilineStretchableRowLayout containerLayout;
		public FromFocusListener(MultilineStretchableRowLayout container, HashMap<String, EmailAddress> data, 
				MultilineStretchableRowLayout containerLayout) {
			super(container, data);
			this.containerLayout  = containerLayout;
		}
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			super.onFocusChange(view, hasFocus);
			int type = ((Integer) containerLayout.getTag(R.id.compose_contacts_container_type)).intValue();
		}
	}
	
	/**
	 * Touching anywhere in a section focuses its trailing input without showing the keyboard, and
	 * consumes the touch.
	 */
	class ContainerTouchListener implements View.OnTouchListener {
		MultilineStretchableRowLayout layout;
		public ContainerTouchListener(MultilineStretchableRowLayout layout) {
			this.layout = layout;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			focusLastField(layout, false);
			return true;
		}	
	}
	
	/**
	 * Focus listener of keyword inputs. Its list constructor makes the base class treat the text
	 * as a keyword.
	 */
	class KeywordFocusListener extends ContactFocusListener {
		MultilineStretchableRowLayout containerLayout;
		
		KeywordFocusListener(MultilineStretchableRowLayout container, ArrayList<String> data, 
				MultilineStretchableRowLayout containerLayout) {
			super(container, data);
			this.containerLayout  = containerLayout;
		}
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			super.onFocusChange(view, hasFocus);
			int type = ((Integer) containerLayout.getTag(R.id.compose_contacts_container_type)).intValue();

			if(type == 2) {
			}
		}
	}
	
	/**
	 * Commits text left in a field when it loses focus. After 1 ms, if the fragment is still
	 * attached, an address longer than three characters (type 0) or any non-blank keyword (type 1)
	 * is added with a trailing space, without moving focus. Whitespace-only text is cleared
	 * instead. When the field gains focus empty next to bubbles, it gets the single-space
	 * placeholder back.
	 */
	class ContactFocusListener implements View.OnFocusChangeListener {
		private WeakReference<MultilineStretchableRowLayout> layoutRef;
		private WeakReference<HashMap<String, EmailAddress>> mapRef;
		private WeakReference<ArrayList<String>> listRef;
		int focusType = 0; //0=address, 1=list
		
		public ContactFocusListener(MultilineStretchableRowLayout layout, ArrayList<String> data) {
			layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
			listRef = new WeakReference<ArrayList<String>>(data);
			focusType = 1;
		}
		
		public ContactFocusListener(MultilineStretchableRowLayout layout, HashMap<String, EmailAddress> map) {
			layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
			mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
			focusType = 0;
		}
		
		@Override
		public void onFocusChange(final View view, boolean hasFocus) {
			final MultilineStretchableRowLayout layout = layoutRef.get();
			HashMap<String, EmailAddress> map = (mapRef!=null)?mapRef.get():null;
			ArrayList<String> list = (listRef!=null)?listRef.get():null;
			int type = ((Integer) layout.getTag(R.id.compose_contacts_container_type)).intValue();
			if(layout == null && ((focusType == 0 && map==null) || (focusType == 1 && list==null))) {
				return;
			}
			
			if(!hasFocus && view instanceof TextView) {
				final TextView textView = (TextView)view;
				final String text = textView.getText().toString();
				if(!TextUtils.isEmpty(text)) {
					if((focusType == 0 && isValidAddress(text.toString().trim())) || (focusType == 1 && !TextUtils.isEmpty(text.toString().trim()))) {
						final HashMap<String, EmailAddress> mapCopy = map;
						final ArrayList<String> listCopy = list;
						new Handler().postDelayed(new Runnable(){
							public void run() {
								if(isAdded()) {
									String passText = text.toString();
									if(!text.toString().endsWith(" ")) {
										passText = text + " ";
									}
									setDirty(true);
									if(focusType == 0 && mapCopy != null) {
										addRecipient(passText, layout, mapCopy, false);
									} else if(focusType == 1 && listCopy != null) {
										addKeywordText(passText, layout, listCopy, false, false);
									}
								}
							}
						}, 1);
					} else if(TextUtils.isEmpty(text.toString().trim())) {
						textView.setText("");
					}
				}
			} else if(hasFocus && view instanceof TextView) {
				final TextView textView = (TextView)view;
				final CharSequence text = textView.getText();
				if(layout.getChildCount()>1 && TextUtils.isEmpty(text)) {
					textView.setText(" ");
				}
			}
		}
	}
	
	/**
	 * Shows the hint at 82 percent of the text size by spanning the whole hint.
	 */
	void setHintWithSmallText(TextView editText, String hint) {
		final float relativeSize = 0.82f;
		SpannableString hintString = new SpannableString(hint);	
		hintString.setSpan(new RelativeSizeSpan(relativeSize), 0 , hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		editText.setHint(hintString);
	}
	

	
	/**
	 * Wrap-content layout params used for each new input field.
	 */
	private LinearLayout.LayoutParams newBubbleParams() {
		return new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Selects the last bubble of the to (1), from (0) or keyword (any other value) container.
	 */
	private void focusLastFieldOf(int containerType) {
		if(containerType == 1) {
			selectLastBubble(toContainer);
		}else if(containerType == 0){
			selectLastBubble(fromContainer);
		}
		else {
			selectLastBubble(keywordContainer);
		}
	}
	
	/**
	 * The trailing input is always the last child, so the last bubble is the one before it.
	 * Nothing happens while another bubble is selected or when there are no bubbles.
	 */
	private void selectLastBubble(final MultilineStretchableRowLayout container) {	
		int childCount = container.getChildCount(); 
		if(selectedBubble==null && childCount>1) {
			View lastBubble = container.getChildAt(childCount-2);
			if(lastBubble != null && lastBubble instanceof LinearLayout) {
				selectBubble((LinearLayout) lastBubble);
			}
		}
	}
	
	/**
	 * The first delete on empty text selects the last bubble, and the second removes it. Example:
	 * a field holds bubbles A and B and the placeholder space. Deleting the space selects B, and
	 * the watcher puts the space back. Deleting it again removes B and clears the selection. Any
	 * other key pressed while text is present clears a selection.
	 */
	private void handleKey(View view, int keyCode) {		
		final MultiAutoCompleteTextView autoComplete = (MultiAutoCompleteTextView)view;
		Editable text= autoComplete.getText();
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if(text.length()<1) {
				if(selectedBubble != null) {
					setDirty(true);
					removeBubble(((Integer) selectedBubble.getTag(R.id.compose_contacts_container_type)).intValue(), selectedBubble);
					selectedBubble = null;
				} else {
					int type = ((Integer) autoComplete.getTag(R.id.compose_contacts_container_type)).intValue();
					focusLastFieldOf(type);
					autoComplete.setCursorVisible(true);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			MultilineStretchableRowLayout parent = (MultilineStretchableRowLayout)autoComplete.getParent();
			if(parent != null){
				parent.getId();
				HashMap<String, EmailAddress> map = toMap;
				if(map!=null) {
					setDirty(true);
					String rawString = text.toString();
					addRecipient(rawString, parent, map, true);
				}
			}
		} else {			
			if(text.length() > 0 && selectedBubble!= null) {
				deselectBubble(selectedBubble);
			}
		}
	}
	
	/**
	 * Routes by the bubble's type tag: 1 to, 0 from, anything else keywords.
	 */
	private void removeBubble(int container, LinearLayout bubble) {
		if (container == 1) {
			removeBubbleFrom(toContainer, bubble);
		}else if (container == 0) {
			removeBubbleFrom(fromContainer, bubble);
		}
		else {
			removeBubbleFrom(keywordContainer, bubble);
		}
	}
	
	
	/**
	 * Drops the bubble's entry: keywords by the text tagged on the bubble, addresses by their
	 * lowercased form. The counts change only when something was actually removed. The save button
	 * is re-evaluated and the view removed. When only the input remains, its placeholder space is
	 * cleared so the hint shows again.
	 */
	private void removeBubbleFrom(MultilineStretchableRowLayout container, LinearLayout bubble) {
		int type = ((Integer)container.getTag(R.id.compose_contacts_container_type)).intValue();
		if(type==2) {
			if(keywordList.size()>0){
				String keyword=(String)bubble.getTag(R.id.keyword_tag);
				if(keywordList.remove(keyword)){
					keywordCount--;
				}
			}
		}else{
			EmailAddress person = (EmailAddress)bubble.getTag(R.id.compose_contacts_person);
			if(person != null && !TextUtils.isEmpty(person.getAddress())) {
				String email = person.getAddress().toLowerCase(AppGlobals.getLocale());
				if (type == 1) {
					if(toMap.size()>0 && toMap.remove(email)!=null){
						toCount--;
					}
				} else if (type == 0) {
					if(fromMap.size()>0 && fromMap.remove(email)!=null){
						fromCount--;
					}
				}
			}
		}
		
		refreshSaveButton();
		
		container.removeView(bubble);	
		if(container.getChildCount() == 1) {
			View child = container.getChildAt(0);
			if(child instanceof MultiAutoCompleteTextView){
				((MultiAutoCompleteTextView) child).setCursorVisible(true);
				((MultiAutoCompleteTextView)child).setText("");
			}
		}
		focusLastField(container, false);
	}
	
	public void refreshSaveButton() {
		updateSaveButton(stackName);
	}
	
	
	/**
	 * Besides the name, saving needs at least one address longer than three characters or at least
	 * one keyword. It also needs at least one content flag set.
	 */
	public void updateSaveButton(String name) {
		//Enable save only if name has one or more characters in it
		boolean enabled = ((hasValidEntries(toMap) || hasValidEntries(fromMap) || (keywordList!=null && keywordList.size()>0)) && name != null && name.length()>0 && (maskInbox || maskAll || maskArchive));
		setAddEnabled(enabled);	
	}
	
	/**
	 * An entry counts as an address when it has more than three characters; no other format check
	 * applies here. Example: "abcd" passes, "abc" does not.
	 */
	private boolean isValidAddress(String contact) {
		return contact.length()>3;
	}
	
	/**
	 * Trims the text and uses the part before the first @ as the display name, or all of it when
	 * there is no @. Blank or null text is ignored.
	 */
	private void addRecipient(String contact, MultilineStretchableRowLayout container, HashMap<String, EmailAddress> map, boolean append) {
		if(contact != null && contact.trim().length()>0){
			contact = contact.trim();
			String name = contact;
			if(contact.indexOf("@")!=-1){
				name = contact.substring(0,contact.indexOf("@"));
			}
			addRecipientEntry(new EmailAddress(name, contact), container, map, append);
		}
	}
		
	/**
	 * Adds a person to a field while attached. A new lowercased address goes into the map, raises
	 * fromCount for type 0 or toCount otherwise, re-evaluates the save button and becomes a bubble
	 * ahead of a fresh input. An address already present only clears the input and refocuses it. A
	 * null person, or one without an address, is logged and nothing else changes.
	 */
	private void addRecipientEntry(EmailAddress person, MultilineStretchableRowLayout container, HashMap<String, EmailAddress> map, boolean append) {
		if(isAdded()) {
    		int type = ((Integer)container.getTag(R.id.compose_contacts_container_type)).intValue();
    		if ( person != null && !TextUtils.isEmpty(person.getAddress())) {
                String email = person.getAddress().toLowerCase(AppGlobals.getLocale());

        		if(map != null && !map.containsKey(email)) {
        			//Add as bubble
        		    map.put(email, person);
        			if (type == 0) {
        				fromCount++;
        			}else{
        				toCount ++;
        			}
        			refreshSaveButton();
        			addBubbleToLayout(container, createBubble(person), append);
        		}else{
        			if(map != null) {
        				MultiAutoCompleteTextView lastField = getLastField(container);
        				if(lastField != null){
        					lastField.setText("");
        					focusLastField(container, false) ;
        				}
        			}
        		}
    		}else{
                Utils.logException(new Exception("null person object"));
    		}
    	}
	}
	
	/**
	 * Trims and forwards a keyword; null or blank text is ignored.
	 */
	private void addKeywordText(String keyword, MultilineStretchableRowLayout container, ArrayList<String> list, boolean append, boolean internalAddOnly) {
		if(keyword != null && keyword.trim().length()>0){
			keyword = keyword.trim();
			addKeyword(keyword, container, list, append, internalAddOnly);
		}
	}
		
	/**
	 * Adds a keyword while attached, once per exact text. With internalAddOnly set, only the list
	 * and count change; the save path uses this. Otherwise the editor is marked dirty, the save
	 * button re-evaluated and a bubble added. A duplicate typed by the user only clears the input.
	 */
	private void addKeyword(String keyword, MultilineStretchableRowLayout container, ArrayList<String> list, boolean append, boolean internalAddOnly) {
		if(isAdded()) {
    		if (list != null && !list.contains(keyword)) {
			    //Add to internal list
    			list.add(keyword);
    			keywordCount++;
    			//Add as bubble if caller calling from UI
    			if(!internalAddOnly){
    				setDirty(true);
    				refreshSaveButton();
    				addKeywordBubble(container, createKeywordBubble(keyword), append);
    			}    			
    		}else{
    			if(list != null) {
    				if(!internalAddOnly){
	    				MultiAutoCompleteTextView lastField = getLastField(container);
	    				if(lastField != null){
	    					lastField.setText("");
	    					focusLastField(container, false);
	    				}
    				}
    			}
    		}
    		
    	}
	}
	
	/**
	 * Builds an address bubble that shows the address and is tagged with the person, so removal
	 * and the long-press toast can find it. A tap toggles selection, and a long press shows the
	 * full address and toggles selection too. A null person gives null, which addBubbleToLayout
	 * ignores.
	 */
	private LinearLayout createBubble(EmailAddress person) {
		LinearLayout layout = null;
		if(person!=null) {
			//inflate a layout
			layout = (LinearLayout) inflater.inflate(R.layout.user_stack_bubble_layout, null);
				
			//setup listener and tags
			layout.setOnClickListener(bubbleClickListener);
			layout.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if(v instanceof LinearLayout) {
						EmailAddress person = (EmailAddress)((LinearLayout)v).getTag(R.id.compose_contacts_person);
						if(person != null && !TextUtils.isEmpty(person.getAddress())) {
							Toast toast = Toast.makeText(getActivity(), person.getAddress(), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
						}
						toggleBubbleSelection((LinearLayout) v);
					}
					return false;
				}
			});
			layout.setTag(R.id.compose_contacts_person, person);
			
			//setup ui elements
			TextView text = (TextView) layout.findViewById(R.id.contact_bubble_normal_text);
			text.setText(person.getAddress());
		}
		return layout;
	}
	
	/**
	 * Same for a keyword, tagged with the keyword text that removeBubbleFrom matches against
	 * keywordList.
	 */
	private LinearLayout createKeywordBubble(String keyword) {
		LinearLayout layout = null;
		if(keyword!=null) {
			//inflate a layout
			layout = (LinearLayout) inflater.inflate(R.layout.user_stack_bubble_layout, null);
				
			//setup listener and tags
			layout.setOnClickListener(bubbleClickListener);
			layout.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if(v instanceof LinearLayout) {
						String keyword = (String)((LinearLayout)v).getTag(R.id.keyword_tag);
						if(!TextUtils.isEmpty(keyword)) {
							Toast toast = Toast.makeText(getActivity(), keyword, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
						}
						toggleBubbleSelection((LinearLayout) v);
					}
					return false;
				}
			});
			layout.setTag(R.id.keyword_tag, keyword);
			
			//setup ui elements
			TextView text = (TextView) layout.findViewById(R.id.contact_bubble_normal_text);
			text.setText(keyword);
		}
		return layout;
	}
	
	/**
	 * Keeps at most one bubble selected. A tap on the selected bubble clears it, and a tap on
	 * another moves the selection.
	 */
	void toggleBubbleSelection(LinearLayout bubble) {
		if(selectedBubble == null) {
			selectBubble(bubble);
		}
		else {
			if(selectedBubble.equals(bubble)) {
				deselectBubble(bubble);
			}
			else {
				deselectBubble(selectedBubble);
				selectBubble(bubble);
			}
		}
	}
	
	private View.OnClickListener bubbleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v instanceof LinearLayout) {
				toggleBubbleSelection((LinearLayout) v);
			}
		}
	};
	
	/**
	 * Keeps the input field as the last child. The old field is removed, the bubble is added with
	 * its capped width and type tag, and a new field is appended. That new field gets the
	 * placeholder space because the container is no longer empty.
	 */
	private void addBubbleToLayout(MultilineStretchableRowLayout container, LinearLayout bubble, boolean append) {
		if(bubble!=null) {
			//Keep a copy of the type
			int type = ((Integer)container.getTag(R.id.compose_contacts_container_type)).intValue();
		
			//Remove the last field
			removeLastField(container);
			
			//Add the bubble
			int maxWidth = (int) getResources().getDimension(R.dimen.user_stack_contact_bubble_max_width);
			container.addView(bubble, bubbleLayoutParams(maxWidth, bubble));
			bubble.setTag(R.id.compose_contacts_container_type, type);
				
			//Add a new field
			addContactField(container, type, append);
		}
	}
	
	/**
	 * Keyword counterpart of addBubbleToLayout, ending with a new keyword field.
	 */
	private void addKeywordBubble(MultilineStretchableRowLayout container, LinearLayout bubble, boolean append) {
		if(bubble!=null) {
			//Keep a copy of the type
			int type = ((Integer)container.getTag(R.id.compose_contacts_container_type)).intValue();
			//Remove the last field
			removeLastField(container);
			//Add the bubble
			int maxWidth = (int) getResources().getDimension(R.dimen.user_stack_contact_bubble_max_width);
			container.addView(bubble, bubbleLayoutParams(maxWidth, bubble));
			bubble.setTag(R.id.compose_contacts_container_type, type);
			//Add a new field
			createKeywordField(container, append);
		}
	}

	/**
	 * Removes the trailing input after detaching its focus listener; callers add a new input right
	 * after.
	 */
	private void removeLastField(MultilineStretchableRowLayout layout) {
		if(layout != null) {
			MultiAutoCompleteTextView lastField = getLastField(layout);
			lastField.setOnFocusChangeListener(null);
			layout.removeView(lastField);
		}
	}
	
	/**
	 * Measures the bubble without limits and caps its width. Example: a measured 500 px with a 300
	 * px maximum gives a fixed 300 px width, while 200 px stays wrap-content.
	 */
	private LinearLayout.LayoutParams bubbleLayoutParams(int maxWidth, View child) {
		int width = 0;
		int height = 0;
		child.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),                  
			View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
		width = child.getMeasuredWidth();
		height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if(width > maxWidth) {
			width = maxWidth;
		}
		else {
			width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		return new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(width, height));
	}
	
	/**
	 * Marks a bubble as selected and focuses its container's input with the keyboard.
	 */
	private void selectBubble(LinearLayout bubble) {
		bubble.setSelected(true);
		selectedBubble = bubble;
		focusContainer(((Integer) selectedBubble.getTag(R.id.compose_contacts_container_type)).intValue(), true);
	}
	
	private void deselectBubble(LinearLayout bubble) {
		bubble.setSelected(false);
		selectedBubble = null;
	}
	
	/**
	 * Types 1, 0 and 2 map to the to, from and keyword containers; any other value does nothing.
	 */
	private void focusContainer(int container, boolean focusKeyboard) {
		switch(container) {
		case 1:
			focusLastField(toContainer, focusKeyboard);
			break;
		case 0:
			focusLastField(fromContainer, focusKeyboard);
			break;
		case 2:
			focusLastField(keywordContainer, focusKeyboard);
		}
	}

	/**
	 * Receives the content mask chosen in the content picker, marks the editor dirty and updates
	 * the label. The mask flags used by the save button are refreshed on the next bindView.
	 */
	@Override
	public void onItemTapped(int stackMask) {
		this.stackMask = stackMask;
		setDirty(true);
		updateMaskText();
	}

	/**
	 * Closes the content picker when it is showing under its tag.
	 */
	@Override
	public void onRefreshComplete() {
		Fragment fragment = getFragmentManager().findFragmentByTag("StackContentsPickerFragment");
		if(fragment != null && fragment instanceof StackContentPickerDialog) {
			((StackContentPickerDialog)fragment).dismiss();
		}
	}
	
	/**
	 * Opens the content picker with this fragment as listener and the current mask.
	 */
	private void showContentPicker() {
		StackContentPickerDialog dlg = StackContentPickerDialog.newInstance(this, stackMask);
		if (Utils.isFragmentAlive(this)) {
			dlg.show(getFragmentManager(), "StackContentsPickerFragment");
		}
	}
	
	//------------------------------------------------
	//Save logic
	///------------------------------------------------
	
	private void buildStackData(){
		stackData = new CustomStackData();
		fromAddresses.clear();
		toAddresses.clear();
		keywords.clear();
		//Do from entries
		if(fromMap != null && fromMap.size()>0 && hasValidEntries(fromMap)){
			if(fromMap != null && !fromMap.isEmpty()){					
				for (EmailAddress ea : fromMap.values()) {
					String email = ea.getAddress();
					if(isValidAddress(email)){
						fromAddresses.add(email);
					}
				}
			}
		}
		stackData.setFromList(fromAddresses);
		
		//Do to entries
		if(toMap != null && toMap.size()>0 && hasValidEntries(toMap)){
			if(toMap != null && !toMap.isEmpty()){					
				for (EmailAddress ea : toMap.values()) {
					String email = ea.getAddress();
					if(isValidAddress(email)){
						toAddresses.add(email);
					}
				}
			}
		}
		stackData.setToList(toAddresses);
		
		//Do keywords
		if(keywordList != null && keywordList.size()>0){
			if(keywordList != null && !keywordList.isEmpty()){						
				for (String keyword : keywordList) {
					keywords.add(keyword);
				}
			}
		}
		stackData.setKeywordList(keywords);
		stackData.setColor(colorValue);
		stackData.setFolderCount(filterType);
		stackData.setViewType(stackMask);
		stackData.setStackId(stackId);
		stackData.setIcon(iconId);
		stackData.setCover(imagePath);
		stackData.setCoverBitmap(iconBitmap);
		stackData.setAssetId(coverAssetId);
		stackName = nameEdit != null?nameEdit.getText().toString():stackName;
		stackData.setName(stackName);		
		
		callback.onStackDataChanged(stackData);
	}
	
	/**
	 * Builds the snapshot, hides the keyboard and reports the snapshot through onEventSaved.
	 */
	private void saveAndClose() {	
		buildStackData();
		if (callback != null) {
			hideKeyboard();
			callback.onEventSaved(stackData);
		}
	}

	
	/**
	 * Crops the file to rect and makes a circular copy. imagePath stores the base64 of the square
	 * crop, iconBitmap the circle, and coverAssetId is cleared. The icon reset and cover redraw
	 * are posted to the UI thread. The square bitmap is recycled only after it was encoded.
	 * Returns the base64 text, or null when cropping fails.
	 */
	String saveCroppedImage(String imagePath, CropView.CropRect rect) {
		String base64Bitmap = null;
		setDirty(true);
		
		Bitmap bitmap = Utils.cropImageFile(imagePath, rect);
		if(bitmap != null) {
			Bitmap cropped = Utils.toCircleBitmap(bitmap);				
			if(cropped != null) {
				this.imagePath = Utils.encodeBitmapBase64(bitmap);
				iconBitmap = cropped;
				coverAssetId = null;
				base64Bitmap = this.imagePath;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {	
						if(!TextUtils.isEmpty(CustomStackManagerFragment.this.imagePath)){
							iconId = 0;
						}
						updateCover();
					}			
				});
			}	
			bitmap.recycle();
		}		 
		return base64Bitmap;
	}

	/**
	 * Takes the cover from a file path or, without one, from a mail attachment. The attachment
	 * needs positive message and account ids and a non-empty asset id and source part. It is
	 * fetched through AttachmentDownloadManager, and its alias is used as the path. Errors while
	 * cropping are logged and give null. The editor is marked dirty even when nothing is loaded.
	 */
	public String loadCoverImage(MailAttachment attachment, CropView.CropRect rect, String filePath) {	
		String base64Bitmap = null;
		setDirty(true);
		if(!TextUtils.isEmpty(filePath) || attachment != null) {
			if(TextUtils.isEmpty(filePath) && attachment != null){
				String assetId = attachment.getAssetId();
				int accountId = attachment.getAccountId();
				int messageId = attachment.getMessageId();
				String part = attachment.getSourcePart();
				if(messageId>0 && accountId > 0 && !TextUtils.isEmpty(assetId) && !TextUtils.isEmpty(part)) {
					AttachmentLink stackItem = Utils.toStackItem(attachment);
					AttachmentLink downloadedItem = AttachmentDownloadManager.getInstance().downloadAttachment2(getActivity(),
							stackItem, accountId, false);
					if(downloadedItem != null) {
						try {
							filePath = downloadedItem.getAlias();
							base64Bitmap = saveCroppedImage(filePath, rect);
						} catch (Exception e) {
							e.printStackTrace();
							Utils.logException(e);
						}
					}					
				}
			}

			if(!TextUtils.isEmpty(filePath)) {
				try {
					base64Bitmap = saveCroppedImage(filePath, rect);
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
			}
		}
		return base64Bitmap;
	}

	/**
	 * Returns a StackFilter only for a stack with an id, built from the current name, icon bitmap,
	 * icon and color. A new stack gives null.
	 */
	public StackFilter buildStack() {
		
		if(stackId != null) {				
			StackFilter stack = new StackFilter(accountId, stackName, 88, 6, stackId, 
					iconBitmap, iconId, colorValue);
			return stack;
		}else{
			return null;
		}
	}
	

}
