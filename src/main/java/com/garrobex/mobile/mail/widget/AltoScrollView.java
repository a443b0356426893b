/*
 * A ScrollView that, after each scroll, tells one optional listener whether it sits at the top, at
 * the bottom or in between. It also tells that listener whenever the view's size changes.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.garrobex.mobile.mailcore.logging.Logger2;

public class AltoScrollView extends ScrollView {
	protected ScrollViewListener scrollListener = null;
	public AltoScrollView(Context context) {
		super(context);
	}
	
	
	public AltoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public AltoScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollListener = scrollViewListener;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollListener != null) {
			//on top
			
			if (getScrollY() == 0){
				Logger2.debug("Scroller","Top Reached");
				// Position codes sent to the listener are 1 for top, 0 for bottom and 2 for
				// anywhere else. Top is tested first, so content too short to scroll reports 1.
				scrollListener.onScrollPosition(1);
			} else if (getChildAt(getChildCount() - 1).getBottom() - (getHeight() + getScrollY()) == 0) {//at bottom
				// Bottom means the last child's bottom edge equals the visible height plus the
				// scroll offset. For example, a bottom of 1500 with a height of 1000 and a scrollY
				// of 500 reports 0.
				Logger2.debug("Scroller","Bottom Reached");
				scrollListener.onScrollPosition(0);
			} else{
				//somewhere in the middle
				scrollListener.onScrollPosition(2);
			}
		} 
	}		
	
	@Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {						
        super.onSizeChanged(w, h, oldw, oldh);
        if (scrollListener != null){
        	scrollListener.onResize();
	    }
    }

	public interface ScrollViewListener {		
		void onScrollPosition(int y);
		void onResize();
	}

}
