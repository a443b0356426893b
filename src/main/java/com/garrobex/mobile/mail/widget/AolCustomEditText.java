/*
 * An EditText that applies the typeface chosen by its layout attributes through Utils and enables
 * subpixel text. The one-argument constructor passes null attributes.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garrobex.mobile.mail.utils.Utils;

public class AolCustomEditText extends EditText {

    public AolCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface(context, attrs);
        applySubpixelText();
    }

    public AolCustomEditText(Context context) {
        super(context);
        loadTypeface(context, null);
        applySubpixelText();
    }

    private void applySubpixelText() {
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public void loadTypeface(Context context, AttributeSet attrs) {
        // Unlike the button, this runs even in edit mode. attrs is null for views built in code.
        setTypeface(Utils.getTypefaceFromAttributes(context, attrs));
    }
}
