/*
 * A drawer layout whose touch interception cannot throw: any exception from the drawer is printed
 * and the event counts as not intercepted, so it goes on to the children.
 */
package com.garrobex.mobile.mail.ui;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AltoDrawerLayout extends DrawerLayout
{
	public AltoDrawerLayout(Context context)
	{
		super(context);
	}

	public AltoDrawerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AltoDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Swallows exceptions thrown by the drawer's touch interception and reports no interception instead.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean val = false;
		try {
			val = super.onInterceptTouchEvent(ev);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return val;
	}
}
