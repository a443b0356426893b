/*
 * Applies the same top, bottom and middle test as the parent, but runs it again after the parent's
 * own callback. As a result, each scroll with a listener set notifies that listener twice.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.mobile.mailcore.logging.Logger2;

public class AltoScrollViewCompose extends AltoScrollView {

	public AltoScrollViewCompose(Context context) {
		super(context);
	}

	public AltoScrollViewCompose(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AltoScrollViewCompose(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollListener != null) {
			//on top
			
			if (getScrollY() == 0){
				Logger2.debug("Scroller","Top Reached");
				scrollListener.onScrollPosition(1);
				return;
			} else if (getChildAt(getChildCount() - 1).getBottom() - (getHeight() + getScrollY()) == 0) {//at bottom
				Logger2.debug("Scroller","Bottom Reached");
				scrollListener.onScrollPosition(0);
				return;
			} 
			
			// Reached only when neither top nor bottom matched. The early returns take the place
			// of the parent's else chain.
			scrollListener.onScrollPosition(2);
		}
	}

}
