/*
 * Shows a list of attachment items in which at most one stays selected. Each holder is created
 * with a wrapper listener, and when an item is selected the wrapper clears the selected flag on
 * every other item and then passes the event to the caller's listener. The wrapper only changes
 * the items' flags and does not call any notify method. Padding is refreshed each time a holder is
 * attached to the window.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.mail.ui.message.AttachmentItem;
import com.garrobex.mobile.mail.ui.message.AttachmentViewHolder;

import java.util.ArrayList;

public class SingleSelectAdapter extends RecyclerView.Adapter {

	/**
	 * The list is shared with the caller and used directly, without a copy.
	 */
	private ArrayList<AttachmentItem> items;
	private OnItemSelectedListener listener;
	private Context context;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
		bindItem((AttachmentViewHolder) vh, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
		return createItemViewHolder(viewgroup, i);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		startViewHolder((AttachmentViewHolder) holder);
	}

	public SingleSelectAdapter(Context context, ArrayList<AttachmentItem> items, OnItemSelectedListener listener) {
		this.context = context;
		this.listener = listener;
		this.items = items;
	}

	public AttachmentViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		return AttachmentViewHolder.create(context, parent, new OnItemSelectedListener() {
			@Override
			public void onItemSelected(View view, AttachmentItem i) {
				// Deselect every other selected item
				for (AttachmentItem item: items) {
					// Items are compared by reference, so an equal but separate object counts as a
					// different item.
					if (item != i && item.isSelected())
						item.setSelected(false);
				}

				// Notify listener
				if (listener != null) {
					listener.onItemSelected(view, i);
				}
			}
		});	}



	public void startViewHolder(final AttachmentViewHolder viewHolder) {
		// This runs on every attach, not only on creation, so recycled holders get their padding
		// refreshed too.
		viewHolder.updatePadding();

	}

	public void bindItem(AttachmentViewHolder vh, int i) {
		AttachmentItem item = items.get(i);
		vh.bind(item);
	}
		
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override public int getItemViewType(int position) {
		// Falls back to RecyclerView's default, so every row has the same view type.
		return super.getItemViewType(position);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(View view, AttachmentItem item);
	}

}
