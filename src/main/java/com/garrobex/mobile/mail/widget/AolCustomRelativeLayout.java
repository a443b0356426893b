/*
 * A RelativeLayout that can be switched to intercept all touches meant for its children.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class AolCustomRelativeLayout extends RelativeLayout {
	
	/**
	 * When false, every event is intercepted before the children see it.
	 */
	boolean touchable=true;

	public AolCustomRelativeLayout(Context context) {
		super(context);
	}

	public AolCustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AolCustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTouchable(boolean status)
	{
		touchable=status;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With touchable off, the super call is skipped and true is returned. Otherwise, normal
		// RelativeLayout interception applies.
		return !touchable || super.onInterceptTouchEvent(event);
	}
}
