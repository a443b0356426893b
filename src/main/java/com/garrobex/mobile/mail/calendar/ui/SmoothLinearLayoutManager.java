/*
 * A LinearLayoutManager whose smoothScrollToPosition runs a LinearSmoothScroller that moves faster
 * the more items lie between the first fully visible item and the target, and that snaps the
 * target to the start on horizontal scrolls.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class SmoothLinearLayoutManager extends LinearLayoutManager {
	private Context context;

	public SmoothLinearLayoutManager(Context context) {
		super(context);
		this.context = context;
	}

	public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
		this.context = context;
	}

	public SmoothLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
		// If no item is fully visible the first position is -1, so the distance comes out as
		// position + 1.
		final int itemDistance = Math.abs(findFirstCompletelyVisibleItemPosition() - position);

		LinearSmoothScroller linearSmoothScroller =
				new LinearSmoothScroller(context) {
					@Override
					public PointF computeScrollVectorForPosition(int targetPosition) {
						// Asks the layout manager for the direction, so orientation and reverse
						// layout are respected.
						return SmoothLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
					}

					// scrolls faster the more items lie between the first visible one and the target
					@Override
					protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
						// At densityDpi 480, a distance of 5 gives max(1, 0.5) = 1, so 50 / 480 is
						// about 0.104 ms per pixel; a distance of 40 divides that by 4.
						return 50f / displayMetrics.densityDpi / Math.max(1, itemDistance / 10f);
					}

					@Override
					protected int getHorizontalSnapPreference() {
						// Only horizontal scrolls are affected; vertical snapping keeps the
						// default.
						return LinearSmoothScroller.SNAP_TO_START;
					}
				};
		linearSmoothScroller.setTargetPosition(position);
		startSmoothScroll(linearSmoothScroller);
	}

}
