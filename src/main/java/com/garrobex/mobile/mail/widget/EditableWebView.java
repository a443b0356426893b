/*
 * Adds bold, italic, underline and text color actions to the WebView's text-selection action bar
 * and applies each one to the page by running a document.execCommand script through loadUrl.
 * startActionMode wraps the caller's callback, so the wrapper adds the menu and handles these four
 * actions while passing every other call on to the wrapped callback.
 */
package com.garrobex.mobile.mail.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import afzkl.development.colorpickerview.view.ColorPickerDialog;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.Utils;

@SuppressWarnings("deprecation")
public class EditableWebView extends WebView {

	public EditableWebView(Context context) {
		super(context);
	}
	
	public EditableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EditableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Called when a selection action mode starts; the wrapper handles the editing items and hands
	 * everything else to the callback it wraps.
	 */
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		ActionMode.Callback modeCallback = new ActionModeCallbackWrapper(callback);
		return super.startActionMode(modeCallback);
	}

	private class ActionModeCallbackWrapper implements ActionMode.Callback
	{
		ActionMode.Callback wrapped;

		public ActionModeCallbackWrapper(ActionMode.Callback cb)
		{
			wrapped = cb;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Menu creation is left to the wrapped callback; the editing items are added in
			// onPrepareActionMode.
			return wrapped.onCreateActionMode(mode, menu);
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Add the editing actions unless they are already in the menu.
			if(menu.findItem(R.id.action_bold) == null)
				mode.getMenuInflater().inflate(R.menu.rich_compose_menu, menu);
            // The wrapped callback's result decides whether the menu is refreshed.
            return wrapped.onPrepareActionMode(mode, menu);
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			switch (item.getItemId()) {
			case R.id.action_bold:
				// Each execCommand acts on the current selection in the page.
				loadUrl("javascript:document.execCommand('bold');");
				break;
			case R.id.action_italics:
				loadUrl("javascript:document.execCommand('italic');");
				break;
			case R.id.action_underline:
				loadUrl("javascript:document.execCommand('underline');");
				break;
			case R.id.action_color:
				final ColorPickerDialog colorPicker = ColorPickerDialog.create(getContext());
	    	    colorPicker.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.colorpicker_dialog_set_button), new DialogInterface.OnClickListener() {
	    	        @Override
	    	        public void onClick(DialogInterface dialog, int which) {
	    	        	colorPicker.dismiss();
	    	        	// Example: 0xFF3366CC becomes 0x3366CC and is formatted as "#3366CC"; %06X
	    	        	// keeps leading zeros, so 0x0000FF becomes "#0000FF".
	    	        	int newColor = colorPicker.getColor() & 0xFFFFFF;	// drop alpha bits
	    	        	loadUrl("javascript:document.execCommand('foreColor',false,'" + String.format("#%06X", newColor) + "');");
	    	        }
	    	    });
	    	    colorPicker.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.colorpicker_dialog_cancel_button), new DialogInterface.OnClickListener() {
	    	        @Override
	    	        public void onClick(DialogInterface dialog, int which) {
	    	        	colorPicker.dismiss();
	    	        }
	    	    });

	    	    // The dialog is shown only when a host activity is found and is not finishing.
	    	    Activity activity = Utils.getHostActivity(getContext());
	    	    if(activity != null && !activity.isFinishing())	    	    
	    	    	colorPicker.show();
		        break;
			default:
				// Items this class doesn't handle go to the wrapped callback, which decides the
				// return value.
				return wrapped.onActionItemClicked(mode, item);
			}
			return true;
		}

		public void onDestroyActionMode(ActionMode mode)
		{
			wrapped.onDestroyActionMode(mode);
		}
	}

}
