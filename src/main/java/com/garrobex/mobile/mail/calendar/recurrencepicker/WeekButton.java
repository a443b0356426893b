/*
 * A ToggleButton that lets the normal measurement run and then may square itself by cutting the
 * longer side down to the shorter one. A static width setter stores one value shared by every
 * instance.
 */
package com.garrobex.mobile.mail.calendar.recurrencepicker;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class WeekButton extends ToggleButton
    {

        public WeekButton(Context context)
            {
                super(context);
            }

        public WeekButton(Context context, AttributeSet attrs)
            {
                super(context, attrs);
            }

        public WeekButton(Context context, AttributeSet attrs, int defStyle)
            {
                super(context, attrs, defStyle);
            }

        public static void setSuggestedWidth(int w) {
            // Static, so the last value set applies to every WeekButton in the process.
            suggestedWidth = w;
        }
        private static int suggestedWidth;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Make the button square by shrinking the larger side,
            // unless that side was measured with an exact size.
            int height = getMeasuredHeight();
            int width = getMeasuredWidth();
            // A zero size on either axis leaves both sides as measured. For example, 120 wide by
            // 80 high becomes 80 by 80 when the width test passes, while 80 by 80 is unchanged
            // because neither branch runs.
            if (height > 0 && width > 0) {
                if (width < height) {
                    int h = ViewCompat.getMeasuredHeightAndState(this);
                    if (View.MeasureSpec.getMode(h) != MeasureSpec.EXACTLY) {
                        height = width;
                    }
                } else if (height < width) {
                    int w = ViewCompat.getMeasuredWidthAndState(this);
                    if (View.MeasureSpec.getMode(w) != MeasureSpec.EXACTLY) {
                        width = height;
                    }
                }
            }
            // Called on every path, so the parent sees the squared size or the original one.
            setMeasuredDimension(width, height);
        }

    }
