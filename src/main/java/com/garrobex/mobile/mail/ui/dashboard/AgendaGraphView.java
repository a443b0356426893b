/*
 * Draws a row of white filled bars, one per value passed to setGraphValues, scaled against the
 * view's measured height. onMeasure derives the bar width, bottom inset and height from the
 * measured size, and onDraw reuses them. Values must therefore be set before the first measure
 * pass, since the bar width divides by their count.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.mobile.altomail.R;

public class AgendaGraphView extends View {

    private float[] graphValues;

    private Paint paint;

    private float measuredHeight;

    private float barWidth;

    private float bottomInset;

    public AgendaGraphView(Context context) {
        super(context);
        initPaint();
    }

    public AgendaGraphView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public AgendaGraphView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public AgendaGraphView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getContext().getResources().getColor(R.color.white));
    }

    /**
     * Keeps the array itself; a new bar count only changes barWidth at the next measure pass.
     */
    public void setGraphValues(float... values) {
        this.graphValues = values;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int desiredHeight = getSuggestedMinimumHeight() + getPaddingBottom() + getPaddingTop();

        int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);
        int height = resolveSizeAndState(desiredHeight, heightMeasureSpec, 1);

        setMeasuredDimension(width, height);

        measuredHeight = (float) getMeasuredHeight();

        // Two percent of the height, e.g. 2.8px at 140px, so even a zero value draws a thin bar.
        bottomInset = getMeasuredHeight() * 0.02f;

        // Leaves 5px per bar for the gaps: 300px with 5 values gives 55px bars, and starting at
        // x=5 the last bar ends at 5+4*60+55=300.
        barWidth = ((float) getMeasuredWidth() / (1f * graphValues.length)) - 5;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float drawnMeasuredHeight = getMeasuredHeight();
        float drawWidth = barWidth;
        float drawnPadding = 5;
        float top;
        float x = drawnPadding;
        for (float graphValue : graphValues) {
            // Each unit of value spans 4/14 of the height: at 140px a value of 1 puts the top at
            // 100, and 3.5 reaches the top edge.
            top = measuredHeight - (graphValue * 4) * (measuredHeight / 14f);
            canvas.drawRect(x, Math.min(drawnMeasuredHeight - bottomInset, top), x + drawWidth, drawnMeasuredHeight,
                    paint);
            x += drawWidth + drawnPadding;
        }
    }
}
