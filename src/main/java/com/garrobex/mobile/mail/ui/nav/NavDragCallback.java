/*
 * Gives account rows in the navigation list a hover look while dragged and restores them when the
 * drag ends, only on API levels above 17; the reordering itself stays with ReorderTouchCallback.
 */
package com.garrobex.mobile.mail.ui.nav;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.garrobex.mobile.mail.adapters.NavAccountsAdapter;

public class NavDragCallback extends ReorderTouchCallback  {

    public NavDragCallback(MoveListener moveListener) {
        super(moveListener);
    }
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Any non-idle state means the row was just picked up; the background is set before the
        // superclass handles the change.
        if (Build.VERSION.SDK_INT > 17 && actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof NavAccountsAdapter.AccountViewHolder)
            ((NavAccountsAdapter.AccountViewHolder)viewHolder).setHoverBackground();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);
        // Reset runs after the superclass has cleared the view, so the row's own default look is
        // what remains.
        if (Build.VERSION.SDK_INT > 17 && viewHolder instanceof NavAccountsAdapter.AccountViewHolder)
            ((NavAccountsAdapter.AccountViewHolder) viewHolder).resetView();
    }
}
