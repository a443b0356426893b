/*
 * Shows a single-button dialog from its own layout, filling the title, message and OK button in
 * show() from the values the setters stored. An empty title or message hides its view. The button
 * is hidden when no text was set; otherwise it calls the listener with BUTTON_POSITIVE and then
 * dismisses the dialog. On tablets the window takes fixed letterbox dimensions from resources, and
 * on phones it spans the screen width.
 */
package com.garrobex.mobile.mail.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;

public class AltoEolDialog extends Dialog {

	// dialog data
	private String message;
	private String title;
	private String positiveText;
	private DialogInterface.OnClickListener positiveListener;
	/**
	 * Stays 0 unless setPositiveButton is called with highlight true. Because BUTTON_POSITIVE is
	 * -1, the default never highlights the OK button.
	 */
	private int highlightedId;

	// views
	private Button okButton;
	private TextView messageView;
	private TextView titleView;

	public AltoEolDialog(Activity activity) {
		// Uses the default Dialog theme for the activity and builds the views at once, so the
		// setters can resolve strings through getContext() right after construction.
		super(activity);
		initViews();
	}

	private void initViews() {
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.alto_eol_dialog, null);
		// The title feature must be requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		okButton = (Button) contentView.findViewById(R.id.ok_button);
		messageView = (TextView) contentView.findViewById(R.id.message_text_view);
		titleView = (TextView) contentView.findViewById(R.id.message_title_view);

		setContentView(contentView);
	}

	private Activity getHostActivity() {
		return Utils.getHostActivity(getContext());
	}

	public void setMessage(@StringRes int resId) {
		this.message = getContext().getString(resId);
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null argument becomes the non-empty text "null", so the title view would be shown.
		this.title = "" + title;
	}

	@Override
	public void setTitle(@StringRes int resId) {
		this.title = getContext().getString(resId);
	}

	public void setPositiveButton(@StringRes int resId, DialogInterface.OnClickListener listener){
		setPositiveButton(getContext().getString(resId), listener, false);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener, boolean highlight){
		this.positiveText = text;
		this.positiveListener = listener;
		if (highlight) {
			highlightedId = DialogInterface.BUTTON_POSITIVE;
		}
	}

	private void bindButton(String text, Button button,
	                        final DialogInterface.OnClickListener listener, final int which) {
		// With no text set, the OK button is hidden and the dialog can only be left by the
		// platform's cancel behaviour.
		if (TextUtils.isEmpty(text)) {
			button.setVisibility(View.GONE);
		} else {
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(AltoEolDialog.this, which);
					}
					// Runs after the listener, so every click closes the dialog whether or not a
					// listener was given.
					dismiss();
				}
			});

			if (highlightedId == which) {
				button.setBackgroundColor(getContext().getResources().
						getColor(R.color.dialog_button_highlight_color));
				button.setAllCaps(true);
			}
		}
	}

	@Override
	public void show() {
		// Binding runs when there is no host activity at all, but the inner check then keeps the
		// window from showing.
		if (getHostActivity() == null || !getHostActivity().isFinishing()) {
			//init buttons
			bindButton(positiveText, okButton, positiveListener, DialogInterface.BUTTON_POSITIVE);

			//init texts
			if (!TextUtils.isEmpty(title)) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(message)) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}

			//custom dialog window layout
			if (AppGlobals.isTabletLayout())
				getWindow().setLayout(AppGlobals.appContext.getResources().
								getDimensionPixelSize(R.dimen.tablet_letterbox_width),
						AppGlobals.appContext.getResources().
								getDimensionPixelSize(R.dimen.tablet_letterbox_height));
			else getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			//show the dialog
			if (getHostActivity() != null && !getHostActivity().isFinishing()) {
				// Reached only when the host activity exists and is not finishing.
				super.show();
			}
		}
	}
}
