/*
 * A TextView that sets its typeface through Utils, passing its current typeface along, and turns
 * on subpixel text. It also applies a purple background resource whenever a non-null click
 * listener is attached.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;

public class AolCustomTextView extends TextView {

	public AolCustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor the attribute typeface is skipped. The code-only constructor has no
		// such check.
		if(!isInEditMode()) {
			loadTypeface(context, attrs);
		}
		applySubpixelText();
	}

	public AolCustomTextView(Context context) {
		super(context);
		loadTypeface(context, null);
		applySubpixelText();
	}
	
	private void applySubpixelText() {
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	public void loadTypeface(Context context, AttributeSet attrs) {
		setTypeface(Utils.getTypefaceFromAttributes(context, attrs, getTypeface()));
	}
	
	public void loadTypefaceByName(Context context, String name, String style) {
		setTypeface(Utils.getTypeface(context, name, style, getTypeface()));
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// Setting a null listener leaves any background applied earlier in place.
		if (l != null)
			BackgroundDrawables.setBackgroundRes(this, R.color.mail_purple_color, true);
	}
}
