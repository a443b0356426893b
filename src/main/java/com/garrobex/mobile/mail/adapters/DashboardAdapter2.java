/*
 * Shows the rows of a swapped-in cursor as deal cards in a RecyclerView. A plain CursorAdapter
 * only holds the cursor: its own view callbacks produce and bind nothing, and this adapter's
 * RecyclerView methods do that work instead. swapCursor sets the data, and getItemCount reads the
 * cursor's count. Each holder is inflated from the deal card layout with its action views hidden.
 * Binding moves the cursor to the position, wraps that row as a card and then sizes the card
 * container to the current orientation and device.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.card.model.ItemCard;
import com.garrobex.mobile.mail.cards.DealCardCursor;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.ui.dashboard.DashboardViewHolder;
import com.garrobex.mobile.mail.utils.Utils;

public class DashboardAdapter2 extends RecyclerView.Adapter {

    /**
     * Holds the current cursor. It starts as null, so getItemCount reports 0 until swapCursor is
     * called.
     */
    private CursorAdapter cursorAdapter;
    private Context context;
    private DashboardAdapter.CardCallbacks listener;
    private CardUpdateListener dataSource;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((DashboardViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createCardViewHolder(viewGroup, i);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((DashboardViewHolder) holder);
    }


    public DashboardAdapter2(Context context, DashboardAdapter.CardCallbacks listener, CardUpdateListener dataSource) {
        this.context = context;
        this.listener = listener;
        this.dataSource = dataSource;

        // Init cursor adapter
        cursorAdapter = new CursorAdapter(context, null) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return null;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

            }
        };
    }

    
    public DashboardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        // Init view
        View view = LayoutInflater.from(context).inflate(R.layout.dashboard_deal_card_layout, parent, false);
        // Both action views are hidden on every card this adapter creates, so dashboard cards
        // never show actions here.
        view.findViewById(R.id.actions_view).setVisibility(View.GONE);
        view.findViewById(R.id.actions_layout).setVisibility(View.GONE);

        // Init holder
        return new DashboardCardHolder(context, view, listener, dataSource);
    }

    public void bindViewHolder(DashboardViewHolder holder, int position) {
        // Wrap the row at this position and bind it as a card
        if (!cursorAdapter.getCursor().isClosed() && cursorAdapter.getCursor().moveToPosition(position)) {
            DealCardCursor wrapped = new DealCardCursor(context, cursorAdapter.getCursor(), true);
            if (wrapped != null)
                holder.bind(new ItemCard(1, wrapped));
        }
        // The width is applied on every bind, even when no row was bound, so recycled views follow
        // the current orientation.
        applyCardWidth(holder.getItemView(), context);
    }


    @Override
    public int getItemViewType(int position) {
        // Every card uses the same view type 1, which matches the type given to ItemCard in
        // bindViewHolder.
        return 1;
    }

    @Override
    public int getItemCount() {
        return (cursorAdapter.getCursor() != null && !cursorAdapter.getCursor().isClosed()) ? cursorAdapter.getCursor().getCount() : 0;
    }

    public void swapCursor(Cursor cursor) {
        // CursorAdapter.swapCursor hands back the old cursor without closing it, and that return
        // value is dropped here. notifyDataSetChanged then rebinds every visible card against the
        // new rows.
        cursorAdapter.swapCursor(cursor);
        notifyDataSetChanged();
    }

    public void detachViewHolder(DashboardViewHolder dashboardViewHolder) {
        super.onViewDetachedFromWindow(dashboardViewHolder);
        // Clearing the animation stops a running animation from carrying over when the holder's
        // view is recycled.
        dashboardViewHolder.getItemView().clearAnimation();
    }

    private static void applyCardWidth(View view, Context context) {


        if (view != null) {

            FrameLayout layout = (FrameLayout) view.findViewById(R.id.dashboard_card_container);
            FrameLayout.LayoutParams params;

            // Orientation is read from the global app context, while the dp conversion below uses
            // the context passed in.
            if (Utils.isPortrait(AppGlobals.appContext) && !AppGlobals.isTabletDevice()) {
                // A phone in portrait fills the container. Tablets and landscape use a fixed 600dp
                // width centred by the gravity below.
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            } else {
                params = new FrameLayout.LayoutParams(Utils.dpToPx(context, 600), FrameLayout.LayoutParams.MATCH_PARENT);
            }

            params.gravity = Gravity.CENTER;
            layout.setLayoutParams(params);
        }
    }
}
