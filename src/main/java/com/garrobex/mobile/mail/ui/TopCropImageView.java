/*
 * An image view that scales its drawable to fill the padded area while keeping the aspect ratio,
 * anchored at the top-left corner, so any overflow is cut off at the bottom or right. The matrix
 * is recomputed when the frame is set and after each layout.
 */
package com.garrobex.mobile.mail.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
        configureScaleType();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureScaleType();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureScaleType();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scaleToTopCrop();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // At this point getWidth still reports the previous frame; onLayout recomputes the matrix
        // with the new size.
        scaleToTopCrop();
        return super.setFrame(l, t, r, b);
    }

    private void configureScaleType() {
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    private void scaleToTopCrop() {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            Matrix matrix = getImageMatrix();

            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            float scale;
            // The larger of the two fit scales is chosen. Example: a 200×100 drawable in a 100×100
            // view gives 20000 > 10000, so scale = 100/100 = 1; the height fits and 100 pixels of
            // width overflow to the right.
            if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                scale = (float) viewHeight / drawableHeight;
            } else {
                scale = (float) viewWidth / drawableWidth;
            }

            // No translation is applied, so the image stays pinned to the top-left.
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
    }
}
