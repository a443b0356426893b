/*
 * Shows a full-screen, untitled dialog with five attachment sources and passes the tapped one to
 * the hosting activity through the CellListener taken from it at construction. Each tap waits 150
 * ms, then calls the matching callback with the remaining size limit and, for the stack and
 * file-picker options, the account id, and dismisses the dialog.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.CellListener;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.StackColors;

public class AttachmentChooserDialog extends Dialog implements View.OnClickListener {

	/**
	 * The constructor's Activity, cast to CellListener; every tap goes to the callback that
	 * matches it.
	 */
	CellListener callback;

	private View photoStackOption;
	private View documentStackOption;
	private View filePickerOption;
	private View cameraOption;
	private View galleryOption;
	/**
	 * Held only to pass unchanged to the callbacks in onClick.
	 */
	private int accountId, sizeLimitRemaining;
	
	/**
	 * The activity must implement CellListener, or the cast throws ClassCastException and no
	 * dialog is built.
	 */
	public AttachmentChooserDialog(Activity context, int theme, int sizeLimitRemaining, int accountId) {
		super(context, theme);
		callback = (CellListener) context;
		this.sizeLimitRemaining = sizeLimitRemaining;
		this.accountId = accountId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.attachment_chooser_layout);

		// Called after setContentView so the window fills the screen instead of taking the theme's
		// dialog size.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		cameraOption = findViewById(R.id.chooser_camera);
		galleryOption = findViewById(R.id.chooser_gallery);
		photoStackOption = findViewById(R.id.chooser_photo_stack);
		documentStackOption = findViewById(R.id.chooser_document_stack);
		
		filePickerOption = findViewById(R.id.android_file_picker);

		cameraOption.setOnClickListener(this);
		galleryOption.setOnClickListener(this);
		photoStackOption.setOnClickListener(this);
		documentStackOption.setOnClickListener(this);
		
		filePickerOption.setOnClickListener(this);

		BackgroundDrawables.setBackgroundRes(cameraOption,
				R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(galleryOption,
				R.color.mail_purple_color);
		// The two stack options are coloured from StackColors by index; the other three use the
		// same fixed colour resource.
		BackgroundDrawables.setBackgroundColor(photoStackOption,
				StackColors.getToolbarColor(1));
		BackgroundDrawables.setBackgroundColor(documentStackOption,
				StackColors.getToolbarColor(2));
		
		BackgroundDrawables.setBackgroundRes(filePickerOption,
				R.color.mail_purple_color);
	}

	@Override
	public void onClick(final View view) {
		// The action is posted to the tapped view's queue and runs on the UI thread 150 ms later,
		// not inside the click itself.
		int delay = 150;
		view.postDelayed(new Runnable() {
			public void run() {
				switch (view.getId()) {
				case R.id.chooser_camera:
					if (callback != null)
						callback.onCameraChosen();
					break;
				case R.id.chooser_gallery:
					if (callback != null)
						callback.onGalleryChosen(sizeLimitRemaining);
					break;
				// The document stack passes 1 and the photo stack passes 2 as the first argument
				// to the same callback.
				case R.id.chooser_document_stack:
					if (callback != null)
						callback.onStackChosen(  1,
								sizeLimitRemaining, accountId);
					break;
				case R.id.chooser_photo_stack:
					if (callback != null)
						callback.onStackChosen(  2,
								sizeLimitRemaining, accountId);
					break;
				case R.id.android_file_picker:
					if (callback != null)
						callback.onFilePickerChosen(sizeLimitRemaining, accountId);
					break;
				}
				// Runs after whatever branch was taken, so every tap closes the dialog once its
				// callback returns.
				dismiss();
			};
		}, delay);
	}

}
