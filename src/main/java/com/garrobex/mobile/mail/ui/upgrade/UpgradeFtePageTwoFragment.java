/*
 * Inflates an upgrade page with three buttons that forward to the host's UpgradeFteCallbacks:
 * take-me-there opens settings, the right button dismisses and the left button opens the help
 * page. The listener is set in onResume, so the null checks ignore clicks before then, and the
 * host activity must implement the interface or the cast throws ClassCastException.
 */
package com.garrobex.mobile.mail.ui.upgrade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.BaseFragment;

public class UpgradeFtePageTwoFragment extends BaseFragment
{
	/**
	 * Stays null until onResume casts the hosting activity to this interface.
	 */
	UpgradeFtePagerAdapter.UpgradeFteCallbacks listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.upgrade_fte_page_two_layout, parent, false);
		
		root.findViewById(R.id.upgrade_fte_take_me_there_bt).setOnClickListener(new View.OnClickListener()
		{


			@Override
			public void onClick(View view)
			{
				// The guard matters because the view exists before onResume assigns the listener.
				if(listener != null)
					listener.onOpenSettings();
			}
			
		});
		
		root.findViewById(R.id.upgrade_fte_two_right_bt).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				if(listener != null)
					listener.onDismiss();
			}
			
		});
		
		root.findViewById(R.id.upgrade_fte_two_left_bt).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				if(listener != null)
					listener.onLearnMore();
			}
			
		});
		
		return root;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Fetched again on every resume, so it follows the current activity after recreation.
		listener = (UpgradeFtePagerAdapter.UpgradeFteCallbacks) getActivity();
	}
}
