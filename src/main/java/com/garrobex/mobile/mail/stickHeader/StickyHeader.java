package com.garrobex.mobile.mail.stickHeader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sectioned RecyclerView adapter. Each section is an optional header row and its ghost row, then
 * its item rows, then an optional footer row; so a day of the agenda with 3 events takes 5 rows.
 * The ghost row is empty and keeps the header's place in the list, while StickyHeaderLayoutManager
 * draws the header over it, or pinned at the top for the top section. Subclasses describe the
 * sections through the hooks below. After the sections change, call refreshData().
 */
public abstract class StickyHeader extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Row kinds; a row's view type is kind + ROW_KINDS * the subclass's own type. */
    static final int HEADER = 0;
    static final int ITEM = 1;
    static final int FOOTER = 2;
    static final int GHOST_HEADER = 3;
    private static final int ROW_KINDS = 4;

    /** Holder of a section header row. */
    public static class StickyHeaderView extends RecyclerView.ViewHolder {
        int section;

        public StickyHeaderView(View itemView) {
            super(itemView);
        }

        public int getSection() {
            return section;
        }
    }

    /** Holder of an item (or footer) row. */
    public static class StickyHeaderPosition extends RecyclerView.ViewHolder {
        int section;
        int positionInSection;

        public StickyHeaderPosition(View itemView) {
            super(itemView);
        }

        public int getSection() {
            return section;
        }

        public int getPositionInSection() {
            return positionInSection;
        }
    }

    /** The empty row under a header. */
    static class GhostHeaderHolder extends RecyclerView.ViewHolder {
        GhostHeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /** First adapter position of each section; the last entry is the row count. */
    private int[] sectionStarts;

    // ---- hooks ----

    public abstract int getSectionCount();

    public abstract int getItemCountInSection(int section);

    public abstract boolean hasHeader(int section);

    public abstract boolean hasFooter(int section);

    /** The subclass's type of a section's header, passed to createHeaderHolder and bindSectionHeader. */
    public int getItemType(int section) {
        return 0;
    }

    public abstract StickyHeaderView createHeaderHolder(ViewGroup parent, int type);

    /** Builds item rows, and footer rows too. */
    public abstract StickyHeaderPosition createItemHolder(ViewGroup parent, int type);

    public abstract void bindSectionHeader(StickyHeaderView holder, int section, int type);

    /**
     * Binds item pos of a section; overallPosition is the adapter position. A footer row is bound
     * here as item getItemCountInSection(section).
     */
    public abstract void bindItemView(StickyHeaderPosition holder, int section, int pos, int overallPosition);

    // ---- sections ----

    /** Recounts the sections and redraws the list. */
    public void refreshData() {
        sectionStarts = null;
        notifyDataSetChanged();
    }

    private int[] starts() {
        if (sectionStarts == null) {
            int count = getSectionCount();
            int[] s = new int[count + 1];
            int p = 0;
            for (int i = 0; i < count; i++) {
                s[i] = p;
                p += (hasHeader(i) ? 2 : 0) + getItemCountInSection(i) + (hasFooter(i) ? 1 : 0);
            }
            s[count] = p;
            sectionStarts = s;
        }
        return sectionStarts;
    }

    /** Number of rows: headers, ghost rows, items and footers of all sections. */
    public int getRowCount() {
        int[] s = starts();
        return s[s.length - 1];
    }

    /** The section that holds an adapter position, or -1. */
    public int getSectionForPosition(int position) {
        int[] s = starts();
        if (position < 0 || position >= s[s.length - 1])
            return -1;
        int lo = 0, hi = s.length - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (s[mid] <= position)
                lo = mid;
            else
                hi = mid - 1;
        }
        return lo;
    }

    /** Adapter position of a section's header row, or -1 when it has none. */
    public int getHeaderPosition(int section) {
        int[] s = starts();
        if (section < 0 || section >= s.length - 1 || !hasHeader(section))
            return -1;
        return s[section];
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        return getRowCount();
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSectionForPosition(position);
        int offset = position - starts()[section];
        if (hasHeader(section)) {
            if (offset == 0)
                return HEADER + ROW_KINDS * getItemType(section);
            if (offset == 1)
                return GHOST_HEADER;
            offset -= 2;
        }
        return offset < getItemCountInSection(section) ? ITEM : FOOTER;
    }

    /** HEADER, GHOST_HEADER, ITEM or FOOTER. */
    int getRowKind(int position) {
        return getItemViewType(position) % ROW_KINDS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int type = viewType / ROW_KINDS;
        if (viewType % ROW_KINDS == HEADER)
            return createHeaderHolder(parent, type);
        if (viewType % ROW_KINDS == GHOST_HEADER)
            return new GhostHeaderHolder(new View(parent.getContext()));
        return createItemHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = getSectionForPosition(position);
        int offset = position - starts()[section];
        if (hasHeader(section)) {
            if (offset == 0) {
                StickyHeaderView header = (StickyHeaderView) holder;
                header.section = section;
                bindSectionHeader(header, section, getItemType(section));
                return;
            }
            if (offset == 1)
                return;
            offset -= 2;
        }
        StickyHeaderPosition item = (StickyHeaderPosition) holder;
        item.section = section;
        item.positionInSection = offset;
        bindItemView(item, section, offset, position);
    }
}
