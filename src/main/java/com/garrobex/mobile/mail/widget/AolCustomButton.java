/*
 * A Button that takes its typeface from the layout attributes through Utils and turns on subpixel
 * text in both constructors.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.garrobex.mobile.mail.utils.Utils;

public class AolCustomButton extends Button {

	public AolCustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTypeface(context, attrs);
		applySubpixelText();
	}

	public AolCustomButton(Context context) {
		super(context);
		loadTypeface(context, null);
		applySubpixelText();
	}
	
	private void applySubpixelText() {
		// ORs the flag in so that flags already set by the superclass are kept.
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	public void loadTypeface(Context context, AttributeSet attrs) {
		// Skipped in the layout editor preview, where the typeface lookup is not run.
		if (!isInEditMode()) {
			setTypeface(Utils.getTypefaceFromAttributes(context, attrs));
		}
	}
}
