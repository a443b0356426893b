/*
 * Feeds the upgrade pager with a single page and declares the callback interface that page buttons
 * use to reach the host activity.
 */
package com.garrobex.mobile.mail.ui.upgrade;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class UpgradeFtePagerAdapter extends FragmentStatePagerAdapter
{	
	public UpgradeFtePagerAdapter(FragmentManager manager)
	{
		super(manager);	
	}

	/**
	 * Implemented by UpgradeFteActivity and called from the buttons in UpgradeFtePageTwoFragment.
	 */
	public interface UpgradeFteCallbacks
	{
		public abstract void onLearnMore();
		public abstract void onOpenSettings();
		public abstract void onDismiss();
	}

	@Override
	public Fragment getItem(int pos)
	{
		Fragment frag = null;
		
		switch(pos)
		{
			case 0:
				frag = new UpgradeFtePageTwoFragment();
				break;
		}
		
		// Any position other than 0 gets the same fragment type, so getItem never returns null.
		if(frag == null)
			frag = new UpgradeFtePageTwoFragment();
		
		return frag;
	}

	@Override
	public int getCount()
	{
		return 1;
	}
}
