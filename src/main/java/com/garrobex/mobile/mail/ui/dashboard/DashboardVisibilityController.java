/*
 * Shows and hides the dashboard inside a host FrameLayout. Opening inflates main_dashboard into
 * it, sets up or hides the toolbar, makes it visible and starts a slide-in; hiding starts a
 * slide-out whose end makes it GONE and removes every child, so each open inflates afresh. The
 * container's visibility is the only open-or-closed state, and both directions need the host to
 * supply an activity, else nothing happens. scrollToCard opens the dashboard if needed, after a
 * short delay, before scrolling.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.widget.AolCustomTextView;

import java.util.Calendar;

public class DashboardVisibilityController
{
	private FrameLayout container;
	private DashboardListener listener;
	private DashboardHost host;
	/**
	 * When true the whole dashboard toolbar is hidden and none of its buttons are wired.
	 */
	private boolean toolbarOnly;

	public DashboardVisibilityController(FrameLayout container, DashboardListener callback, DashboardHost host, boolean simpleHeader)
	{
		this.container = container;
		this.listener = callback;
		this.host = host;
		this.toolbarOnly = simpleHeader;
	}
	
	public DashboardContainer getDashboardContainer()
	{
		if(container != null)
		{
			// Null when nothing is inflated, for example after a hide has removed all children.
			return (DashboardContainer) container.findViewById(R.id.dashboard_container);
		}
		return null;
	}

	public boolean isShown()
	{
		return container != null && (container.getVisibility() == View.VISIBLE);
	}

	public void toggle(boolean animated) 
	{
		toggle(animated, false);
	}

	/**
	 * executeAnimations only matters when opening. Opening the agenda also needs the session's
	 * animationsEnabled flag to be set.
	 */
	public void toggle(boolean animated, boolean executeAnimations)
	{
		// Stops any slide still running before isShown picks a direction.
		container.clearAnimation();

		if(isShown())
		{
			hideAnimated(animated);
		}
		else
		{
			AppBenchmarker.getInstance().startSession("dashboard");
			inflateDashboard();
			
			if(AppGlobals.getSession().getDashboardState().animationsEnabled && executeAnimations)
			{
				openAgenda();
			}
		}
	}

	public void openAgenda() 
	{
		if(getDashboardContainer() != null)
		{
			getDashboardContainer().openFromDashboard();
		}
	}

	public void openNewEvent()
	{
		if(getDashboardContainer() != null)
		{
			getDashboardContainer().openNewEvent();
		}
	}

	/**
	 * animated is only passed on to the listener; the slide-out runs either way. The listener
	 * hears of the hide before the animation is set, while the container is still visible.
	 */
	private void hideAnimated(boolean animated) 
	{
		Activity activity = null;

		if(host != null)
		{
			activity = host.getActivity2();
		}

		if(activity != null)
		{
			Animation slideOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_top_out);
			slideOutAnimation.setAnimationListener(new Animation.AnimationListener() 
			{
				public void onAnimationStart(Animation animation) { }
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) 
				{
					container.setVisibility(View.GONE);
					// Clearing the children is what lets the next inflateDashboard start from an
					// empty container.
					container.removeAllViews();
				}
			});
			
			if(listener != null)
			{
				listener.onDashboardHiding(animated);
			}
			container.setAnimation(slideOutAnimation);
		}
	}



	private void inflateDashboard() 
	{
		Activity activity = null;

		if(host != null)
		{
			activity = host.getActivity2();
		}

		if(activity != null)
		{
			// The session is prepared and marked opened before the layout is inflated.
			AppGlobals.getSession().prepareDashboard();
			AppGlobals.getSession().getDashboardState().onDashboardOpened();
			final LayoutInflater layoutInflater = activity.getLayoutInflater();
			layoutInflater.inflate(R.layout.main_dashboard, container);

			Toolbar toolbar = (Toolbar) container.findViewById(R.id.dashboard_toolbar);
			if(toolbarOnly)
			{
				toolbar.setVisibility(View.GONE);
			}
			else
			{
				toolbar.setNavigationIcon(R.drawable.stack_nav_close);
				toolbar.setNavigationOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// The dashboard is visible at this point, so toggle takes the hide branch.
						toggle(true);
					}
				});

				container.findViewById(R.id.toolbar_dropdown).setVisibility(View.GONE);
				container.findViewById(R.id.toolbar_calendar).setVisibility(View.VISIBLE);

				AolCustomTextView todayIcon = (AolCustomTextView) container.findViewById(R.id.toolbar_today_icon);
				// Day of the month, e.g. 7 on the seventh.
				todayIcon.setText(String.valueOf(Calendar.getInstance().get(Calendar.DATE)));

				View todayButton = container.findViewById(R.id.toolbar_today_holder);
				BackgroundDrawables.setBackgroundRes(todayButton, R.color.white);
				todayButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if(host != null)
						{
							host.onCardsChanged();
						}						
					}

				});

				ImageButton addEventButton = (ImageButton) container.findViewById(R.id.toolbar_add_event);
				BackgroundDrawables.setBackgroundRes(addEventButton, R.color.white);
				addEventButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// host needs no check here: this listener only exists after host returned
						// an activity, and the field is never reassigned.
						host.onCardsRefresh();						
					}
				});
			}
			
			// Made visible before the listener call, so isShown is true inside onDashboardShowing.
			container.setVisibility(View.VISIBLE);

			Animation slideTopIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_top_in);			
			
			if(listener != null)
			{
				listener.onDashboardShowing();
			}
			
			container.setAnimation(slideTopIn);	
			// Reports a purchase event of 0.0 USD to the tracking manager on every open.
			com.fiksu.asotracking.FiksuTrackingManager.uploadPurchase(activity, com.fiksu.asotracking.FiksuTrackingManager.PurchaseEvent.EVENT5, 0.0, "USD");
		}    	
	}

	public void scrollToCard(final int cardId, final String cardType)
	{
        // new Handler() posts to the calling thread's Looper, so this must be called on a thread
        // that has one; the run happens 200 ms later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
				Activity activity = null;

				if(host != null)
				{
					activity = host.getActivity2();
				}

				if(activity != null)
				{
					// Opening inflates synchronously, so the container lookup right after finds
					// the new layout.
					if (!isShown())
					{
						toggle(true);
					}

					if(getDashboardContainer() != null)
					{
						getDashboardContainer().scrollToCardId(cardId, cardType);
					}
				}
            }
        }, 200L);
	}
}
