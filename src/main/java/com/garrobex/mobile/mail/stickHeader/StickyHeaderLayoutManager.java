package com.garrobex.mobile.mail.stickHeader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list for a StickyHeader adapter. Rows are laid out top to bottom from an anchor (the
 * first row and its top edge). A header row takes no room of its own: it is drawn over the ghost
 * row that follows it, which is as tall as the header. The header of the section at the top stays
 * pinned at the top, over the rows, until the next section's header pushes it up.
 */
public class StickyHeaderLayoutManager extends RecyclerView.LayoutManager {

    private StickyHeader adapter;

    /** Adapter position of the top row, and that row's top edge (at or above the top padding). */
    private int firstPosition = 0;
    private int firstTop = 0;
    private int pendingPosition = RecyclerView.NO_POSITION;

    /** Rows in flow, in position order, from firstPosition. */
    private final ArrayList<View> rows = new ArrayList<>();
    private View pinnedHeader;
    private View nextHeader;

    public StickyHeaderLayoutManager() {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        setAdapter(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        rows.clear();
        pinnedHeader = null;
        nextHeader = null;
        firstPosition = 0;
        firstTop = getPaddingTop();
        setAdapter(newAdapter);
    }

    private void setAdapter(RecyclerView.Adapter a) {
        adapter = a instanceof StickyHeader ? (StickyHeader) a : null;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (pendingPosition != RecyclerView.NO_POSITION) {
            firstPosition = pendingPosition;
            firstTop = getPaddingTop();
            pendingPosition = RecyclerView.NO_POSITION;
        }
        fill(recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0)
            return 0;
        firstTop -= dy;
        return dy + fill(recycler, state);
    }

    /**
     * Lays the rows out again from the anchor and returns how far the rows were moved back up
     * (negative: down) to keep the list's ends at the edges.
     */
    private int fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        rows.clear();
        pinnedHeader = null;
        nextHeader = null;

        int count = state.getItemCount();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int correction = 0;
        if (count == 0) {
            firstPosition = 0;
            firstTop = top;
            recycleScrap(recycler);
            return 0;
        }
        if (firstPosition >= count) {
            firstPosition = count - 1;
            firstTop = top;
        }

        // The anchor row and the rows below it, down to the bottom edge.
        addRow(recycler, firstPosition, 0);
        int y = fillBelow(recycler, count, bottom);
        // The list ends above the bottom edge: move the rows down.
        if (firstPosition + rows.size() == count && y < bottom) {
            firstTop += bottom - y;
            correction -= bottom - y;
        }
        // Rows above the anchor that came into view.
        while (firstTop > top && firstPosition > 0) {
            firstPosition--;
            addRow(recycler, firstPosition, 0);
            firstTop -= flowHeight(recycler, 0);
        }
        // Nothing above the first row: keep it at the top edge, and fill what opens below.
        if (firstTop > top) {
            correction += firstTop - top;
            firstTop = top;
            fillBelow(recycler, count, bottom);
        }
        // Drop the rows that lie wholly above the top edge.
        while (rows.size() > 1 && firstTop + flowHeight(recycler, 0) <= top) {
            firstTop += flowHeight(recycler, 0);
            removeAndRecycleView(rows.remove(0), recycler);
            firstPosition++;
        }
        // Lay the rows out; rows wholly below the bottom edge are dropped. A header is laid over
        // its ghost row, which comes next at the same top.
        y = firstTop;
        for (int i = 0; i < rows.size(); i++) {
            View v = rows.get(i);
            if (y >= bottom && i > 0) {
                while (rows.size() > i)
                    removeAndRecycleView(rows.remove(rows.size() - 1), recycler);
                break;
            }
            int h = flowHeight(recycler, i);
            int drawn = rowKind(firstPosition + i) == StickyHeader.HEADER ? getDecoratedMeasuredHeight(v) : h;
            layoutDecoratedWithMargins(v, getPaddingLeft(), y, getPaddingLeft() + getDecoratedMeasuredWidth(v), y + drawn);
            y += h;
        }

        pinHeader(recycler, top);
        recycleScrap(recycler);
        return correction;
    }

    /** Adds rows after the last one until the bottom edge or the end; returns the rows' bottom. */
    private int fillBelow(RecyclerView.Recycler recycler, int count, int bottom) {
        int y = firstTop;
        for (int i = 0; i < rows.size(); i++)
            y += flowHeight(recycler, i);
        while (y < bottom && firstPosition + rows.size() < count) {
            addRow(recycler, firstPosition + rows.size(), rows.size());
            y += flowHeight(recycler, rows.size() - 1);
        }
        return y;
    }

    private View addRow(RecyclerView.Recycler recycler, int position, int index) {
        View v = recycler.getViewForPosition(position);
        addView(v, index);
        rows.add(index, v);
        measureChildWithMargins(v, 0, 0);
        return v;
    }

    private int rowKind(int position) {
        return adapter != null ? adapter.getRowKind(position) : StickyHeader.ITEM;
    }

    /** Room a row takes in the list: none for a header, the header's height for a ghost row. */
    private int flowHeight(RecyclerView.Recycler recycler, int index) {
        int position = firstPosition + index;
        switch (rowKind(position)) {
            case StickyHeader.HEADER:
                return 0;
            case StickyHeader.GHOST_HEADER:
                if (index > 0)
                    return getDecoratedMeasuredHeight(rows.get(index - 1));
                View header = recycler.getViewForPosition(position - 1);
                measureChildWithMargins(header, 0, 0);
                int h = getDecoratedMeasuredHeight(header);
                recycler.recycleView(header);
                return h;
            default:
                return getDecoratedMeasuredHeight(rows.get(index));
        }
    }

    /** Lays the top section's header at the top edge, or above it when the next header pushes it. */
    private void pinHeader(RecyclerView.Recycler recycler, int top) {
        if (adapter == null || rows.isEmpty())
            return;
        int section = adapter.getSectionForPosition(firstPosition);
        int headerPosition = adapter.getHeaderPosition(section);
        if (section < 0 || headerPosition < 0)
            return;

        View header;
        if (headerPosition == firstPosition) {
            // The header is the top row: move it to the end so it is drawn over the rows.
            header = rows.get(0);
            detachView(header);
            attachView(header);
        } else {
            header = recycler.getViewForPosition(headerPosition);
            addView(header);
            measureChildWithMargins(header, 0, 0);
        }
        int height = getDecoratedMeasuredHeight(header);
        int headerTop = top;

        int next = adapter.getHeaderPosition(section + 1);
        if (next > firstPosition && next < firstPosition + rows.size()) {
            nextHeader = rows.get(next - firstPosition);
            headerTop = Math.min(top, getDecoratedTop(nextHeader) - height);
        }
        layoutDecoratedWithMargins(header, getPaddingLeft(), headerTop, getPaddingLeft() + getDecoratedMeasuredWidth(header), headerTop + height);
        pinnedHeader = header;
    }

    private void recycleScrap(RecyclerView.Recycler recycler) {
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap)
            recycler.recycleView(holder.itemView);
    }

    // ---- queries ----

    /** Adapter position of the top row, or -1 when the list shows nothing. */
    public int getFirstVisiblePosition() {
        return rows.isEmpty() ? RecyclerView.NO_POSITION : firstPosition;
    }

    /**
     * The pinned header of the top section (next false), or the next section's header when it
     * is in view below it (next true); null when there is none.
     */
    public StickyHeader.StickyHeaderView getStickyHeaderView(boolean next) {
        View v = next ? nextHeader : pinnedHeader;
        if (v == null || v.getParent() == null)
            return null;
        RecyclerView.ViewHolder holder = ((RecyclerView) v.getParent()).getChildViewHolder(v);
        return holder instanceof StickyHeader.StickyHeaderView ? (StickyHeader.StickyHeaderView) holder : null;
    }

    /**
     * The first item row in view under the pinned header (next false), or the first item row of
     * the next section in view (next true); null when there is none.
     */
    public StickyHeader.StickyHeaderPosition getStickyHeaderPosition(boolean next) {
        int headerBottom = pinnedHeader != null ? getDecoratedBottom(pinnedHeader) : getPaddingTop();
        int topSection = -1;
        for (View v : rows) {
            if (v.getParent() == null || getDecoratedBottom(v) <= headerBottom)
                continue;
            RecyclerView.ViewHolder holder = ((RecyclerView) v.getParent()).getChildViewHolder(v);
            if (!(holder instanceof StickyHeader.StickyHeaderPosition))
                continue;
            StickyHeader.StickyHeaderPosition item = (StickyHeader.StickyHeaderPosition) holder;
            if (!next)
                return item;
            if (topSection < 0)
                topSection = item.getSection();
            else if (item.getSection() != topSection)
                return item;
        }
        return null;
    }
}
