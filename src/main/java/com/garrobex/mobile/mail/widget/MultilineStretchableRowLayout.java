/*
 * Lays out children left to right and wraps them into new rows, like a flow layout, with
 * configurable gaps between items and between rows. onMeasure measures every child that is not
 * GONE, groups the children into Row objects and sizes the container from the rows. onLayout then
 * places the same children again in order, using its own right-edge test to wrap and taking each
 * row's height from the rows published by the last measure. A measure pass has to run before
 * layout, because layout calls next() on the published list's iterator.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MultilineStretchableRowLayout extends ViewGroup {

    private final int horizontalSpacing;
    private final int verticalSpacing;
    private List<Row> publishedRows = Collections.emptyList();
    List<Row> rowList = new ArrayList<Row>();

    public MultilineStretchableRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.MultilineStretchableRowLayout);
        // Reads spacing attributes at index 0 (horizontal) and index 1 (vertical); both default to
        // 5 px.
        horizontalSpacing = styledAttrs.getDimensionPixelSize(0, 5);
        verticalSpacing = styledAttrs.getDimensionPixelSize(1, 5);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentHeight = 0;

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getHorizontalPadding();
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getVerticalPadding();

        // The first row always exists, so even with no children the row list holds one empty row.
        Row currentRow = new Row(availableWidth, modeWidth);
        rowList.clear();
        rowList.add(currentRow);

        for (View child : getLayoutChildren()) {
            LayoutParams lp = child.getLayoutParams();

            int childWidthSpec = makeChildMeasureSpec(lp.width, availableWidth, modeWidth);
            int childHeightSpec = makeChildMeasureSpec(lp.height, availableHeight, modeHeight);

            child.measure(childWidthSpec, childHeightSpec);
            int childMeasuredWidth = child.getMeasuredWidth(),
                    childMeasuredHeight = child.getMeasuredHeight();

            // fits is true when the child would overflow, so the child starts a new row unless the
            // current row is still empty.
            if (currentRow.getUsedWidth() != 0 && currentRow.fits(childMeasuredWidth)) {
                currentRow = new Row(availableWidth, modeWidth);
                rowList.add(currentRow);
            }

            currentRow.addChild(childMeasuredWidth, childMeasuredHeight);
        }

        int contentWidth = 0;
        for (int i = 0; i < rowList.size(); ++i) {
            Row row = rowList.get(i);
            // Adds row heights and puts spacing only between rows. Example: rows of 40 and 30 px
            // with 5 px spacing give 75 px before padding.
            contentHeight += row.getRowHeight();
            if (i < rowList.size() - 1) {
                contentHeight += verticalSpacing;
            }

            contentWidth = Math.max(contentWidth, row.getUsedWidth());
        }

        // Under EXACTLY the given size is used; under AT_MOST and UNSPECIFIED the content size
        // plus padding is reported without comparing it to the spec size.
        int finalWidth = modeWidth == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec)
                : getHorizontalPadding() + contentWidth;
        int finalHeight = modeHeight == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : getVerticalPadding() + contentHeight;

        setMeasuredDimension(finalWidth, finalHeight);

        // This is an unmodifiable view of rowList, not a copy, so the next measure pass's clear()
        // also changes what it shows.
        publishedRows = Collections.unmodifiableList(rowList);

    }

    /**
     * An explicit size becomes an EXACTLY spec of that size. MATCH_PARENT fills the available
     * space exactly, and WRAP_CONTENT is capped by the available space unless the parent is
     * UNSPECIFIED.
     */
    private int makeChildMeasureSpec(int size, int layoutSize, int modeLayout) {
        int mode = MeasureSpec.EXACTLY;
        if (size == LayoutParams.MATCH_PARENT) {
            mode = MeasureSpec.EXACTLY;
            size = layoutSize;
        } else if (size == LayoutParams.WRAP_CONTENT) {
            mode = modeLayout == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;
            size = layoutSize;
        }
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // w is the right edge of the content area; a child wraps when it would cross it and is not
        // already first in its row.
        final int w = getMeasuredWidth() - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop();
        final Iterator<Row> rows = publishedRows.iterator();
        Row row = rows.next();
        for (View childView : getLayoutChildren()) {
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            // Example: with padding 0, w = 100, x = 65 and a 40 px child, 105 > 100, so the child
            // starts the next row at y plus the current row's height and the spacing.
            if (x > getPaddingLeft() && x + childWidth > w) {
                x = getPaddingLeft();
                y += row.rowHeight + verticalSpacing;
                // When the published rows run out, the last row's height is reused.
                if (rows.hasNext()) {
                    row = rows.next();
                }
            }

            childView.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + horizontalSpacing;
        }
    }

    /**
     * Measure and layout both skip GONE children, so the two passes walk the same sequence of
     * views.
     */
    private List<View> getLayoutChildren() {
        List<View> result = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                result.add(child);
            }
        }
        return result;
    }


    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    protected int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }

    /**
     * Tracks one row's used width and tallest child; maxWidth is the width available to the row.
     */
    private final class Row {
        private final int maxWidth;

        private final int measureMode;
        private int usedWidth, rowHeight;

        public Row(int maxWidth, int measureMode) {
            this.maxWidth = maxWidth;
            this.measureMode = measureMode;
        }

        public int getRowHeight() {
            return rowHeight;
        }

        public int getUsedWidth() {
            return usedWidth;
        }

        // True when adding the child would exceed the row's width
        public boolean fits(int childWidth) {
            // Under an UNSPECIFIED width nothing overflows, so every child goes into one row.
            return measureMode != MeasureSpec.UNSPECIFIED && widthWithChild(childWidth) > maxWidth;
        }


        public void addChild(int childWidth, int childHeight) {
            usedWidth = widthWithChild(childWidth);
            rowHeight = Math.max(rowHeight, childHeight);
        }

        private int widthWithChild(int childWidth) {
            // The first child adds no spacing. Example: usedWidth 60, spacing 5 and child 40 give
            // 105; with an empty row the result is 40.
            return usedWidth != 0 ? usedWidth + horizontalSpacing + childWidth : childWidth;
        }
    }
}
