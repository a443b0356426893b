/*
 * ItemTouchHelper callback for drag reordering only: long-press drag can be switched off at
 * runtime, swiping is disabled, and each move is reported to a MoveListener as two adapter
 * positions.
 */
package com.garrobex.mobile.mail.ui.nav;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ReorderTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Written by setDragEnabled and read by ItemTouchHelper, both synchronized on this callback.
     */
    boolean dragEnabled = true;


    public synchronized void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    @Override
    public synchronized boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed in all four directions; the swipe mask is 0, matching
        // isItemViewSwipeEnabled.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // The adapter is not changed here, so the listener must move the item itself; returning
        // true tells ItemTouchHelper the move happened.
        moveListener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }
    protected final MoveListener moveListener;
    public ReorderTouchCallback( MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public interface MoveListener {
        public void onItemMoved(int from, int to);
    }
}
