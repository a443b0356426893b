/*
 * Builds a themed alert dialog from its own layout. The setters only record text, listeners and
 * flags in fields, and show() copies them into the views that the constructor inflated before it
 * opens the window. Each of the three buttons is hidden when its text is empty. Otherwise it runs
 * its listener with the matching DialogInterface constant and then dismisses the dialog. Values
 * set after show() reach the screen only on the next show() call, and nothing is displayed while
 * the context's host activity is finishing.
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;

public class AltoAlertDialog extends Dialog {

	// dialog data
	private String message;
	private String title;
	private String positiveText;
	private DialogInterface.OnClickListener positiveListener;
	private String neutralText;
	private DialogInterface.OnClickListener neutralListener;
	private String negativeText;
	private DialogInterface.OnClickListener negativeListener;
	private View customView;
	private boolean vertical;
	/**
	 * Holds the DialogInterface constant of the button to highlight. Its default 0 matches none of
	 * BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3), so no button is
	 * highlighted until a setter passes highlight true. The last such call wins.
	 */
	private int highlightedId;
	/**
	 * Applied to the underlying Dialog only inside show(), because the setCancelable override
	 * below stores the value instead of forwarding it.
	 */
	private boolean cancelable = true;
	private boolean fullscreen;
	private String secondLine;
	private String thirdLine;

	// views
	private Button negativeButton;
	private Button neutralButton;
	private Button positiveButton;
	private TextView messageView;
	private TextView secondLineView;
	private TextView thirdLineView;
	private TextView titleView;
	private FrameLayout customViewLayout;
	private ListView radioList;

	public AltoAlertDialog(Activity activity) {
		super(activity, R.style.alto_dialog_theme);
		initViews();
	}

	private void initViews() {
		// Checks fullscreen first and vertical second, so fullscreen wins when both are set. The
		// flags are read as they stand when the constructor calls this method.
		int dialogId = fullscreen ? R.layout.alto_alert_dialog_fullscreen :
				vertical ? R.layout.alto_alert_dialog_vertical : R.layout.alto_alert_dialog;

		View contentView = LayoutInflater.from(getContext()).inflate(dialogId, null);
		// Android requires window features to be requested before setContentView. Dropping the
		// platform title leaves titleView as the only title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		negativeButton = (Button) contentView.findViewById(R.id.negative_button);
		neutralButton = (Button) contentView.findViewById(R.id.neutral_button);
		positiveButton = (Button) contentView.findViewById(R.id.positive_button);
		messageView = (TextView) contentView.findViewById(R.id.message_text_view);
		secondLineView = (TextView) contentView.findViewById(R.id.message_text_second_line_view);
		thirdLineView = (TextView) contentView.findViewById(R.id.message_text_third_line_view);
		titleView = (TextView) contentView.findViewById(R.id.message_title_view);
		customViewLayout = (FrameLayout) contentView.findViewById(R.id.custom_view_layout);
		radioList = (ListView) contentView.findViewById(R.id.radio_list);

		setContentView(contentView);
	}

	private Activity getHostActivity() {
		return Utils.getHostActivity(getContext());
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessage(@StringRes int resId) {
		this.message = getContext().getString(resId);
	}

	public void setTitleText(String title) {
		this.title = title;
	}

	@Override
	public void setTitle(CharSequence title) {
		// String concatenation turns a null argument into the text "null". That text is not empty,
		// so show() will display the title view.
		this.title = "" + title;
	}

	@Override
	public void setTitle(@StringRes int resId) {
		this.title = getContext().getString(resId);
	}

	@Override
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setPositiveButton(@StringRes int resId, final DialogInterface.OnClickListener listener){
		setPositiveButton(getContext().getString(resId), listener, false);
	}

	public void setPositiveButton(String text, final DialogInterface.OnClickListener listener, boolean highlight){
		this.positiveText = text;
		this.positiveListener = listener;
		if (highlight) {
			highlightedId = DialogInterface.BUTTON_POSITIVE;
		}
	}

	public void setNegativeButton(@StringRes int resId, final DialogInterface.OnClickListener listener){
		setNegativeButton(getContext().getString(resId), listener, false);
	}

	public void setNegativeButton(String text, final DialogInterface.OnClickListener listener, boolean highlight){
		this.negativeText = text;
		this.negativeListener = listener;
		if (highlight) {
			highlightedId = DialogInterface.BUTTON_NEGATIVE;
		}
	}

	private void bindButton(String text, Button button,
	                        final DialogInterface.OnClickListener listener, final int which) {
		// A null or empty label hides the button, so a button whose setter was never called stays
		// out of the layout.
		if (TextUtils.isEmpty(text)) {
			button.setVisibility(View.GONE);
		} else {
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(AltoAlertDialog.this, which);
					}
					// The dialog closes after every click, with or without a listener, so a
					// listener cannot keep it open.
					dismiss();
				}
			});

			// For example, setPositiveButton(text, l, true) sets highlightedId to -1, which
			// matches only the call for BUTTON_POSITIVE.
			if (highlightedId == which) {
				button.setBackgroundColor(getContext().getResources().
						getColor(R.color.dialog_button_highlight_color));
				button.setAllCaps(true);
			}
		}
	}

	@Override
	public void show() {
		// Proceeds when there is no host activity or it is not finishing. With no host activity
		// the views are still bound, but the inner check below then skips super.show().
		if (getHostActivity() == null || !getHostActivity().isFinishing()) {
			//init buttons
			bindButton(positiveText, positiveButton, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(neutralText, neutralButton, neutralListener, DialogInterface.BUTTON_NEUTRAL);
			bindButton(negativeText, negativeButton, negativeListener, DialogInterface.BUTTON_NEGATIVE);

			// Pushes the stored flag to the Dialog now, since setCancelable on this class only
			// records it.
			super.setCancelable(cancelable);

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

			if (!TextUtils.isEmpty(secondLine)) {
				secondLineView.setVisibility(View.VISIBLE);
				secondLineView.setText(secondLine);
			} else {
				secondLineView.setVisibility(View.GONE);
			}

			// The chosen layout may have no third-line view, in which case findViewById returned
			// null and this block leaves it alone.
			if (thirdLineView != null && !TextUtils.isEmpty(thirdLine)) {
				thirdLineView.setVisibility(View.VISIBLE);
				thirdLineView.setText(thirdLine);
			} else if (thirdLineView != null) {
				thirdLineView.setVisibility(View.GONE);
			}

			//custom view
			if (customView != null) {
				customViewLayout.setVisibility(View.VISIBLE);
				// The custom view is attached to its container here, at show time, rather than
				// when it is assigned.
				customViewLayout.addView(customView);
			} else {
				customViewLayout.setVisibility(View.GONE);
			}

			//custom dialog window layout
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			// The transparent window background lets the layout draw its own shape. Tablets size
			// the window to its content, while phones stretch it to the full screen width.
			if (AppGlobals.isTabletLayout())
				getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
			else getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			//show the dialog
			if (getHostActivity() != null && !getHostActivity().isFinishing()) {
				// Displays only with a live host activity that is not finishing.
				super.show();
			}
		}
	}
}
