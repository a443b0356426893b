/*
 * Presents a full-screen, dimmed dialog for picking the default account color. A ViewPager holds
 * three ColorPlateFragment pages, and three dots mark which page is selected. The SyncListener
 * comes from the host activity in onAttach and is passed to each page the adapter creates. It is
 * also handed again to whichever page becomes primary, so pages pick up a new listener after the
 * retained fragment attaches to another activity. The listener is cleared in onDestroyView and
 * onDestroy.
 */
package com.garrobex.mobile.mail.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.SyncListener;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.HashMap;

/**
 * Fragment for choosing default account color.
 * Host activity must implement SyncListener
 */
public class DefaultColorPickFragment extends BaseDialogFragment {
	/**
	 * Null when the host activity does not implement SyncListener, and again after the view or
	 * fragment is destroyed. Pages can therefore receive null.
	 */
	protected SyncListener listener;
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	private TextView firstDot;
	private TextView secondDot;
	private TextView thirdDot;
	/**
	 * Colors for the dot of the current page and for the other dots.
	 */
	final int selectedColor = Color.parseColor("#FF7C71BF");
	final int unselectedColor = Color.parseColor("#FFDAD9DF");

	public static DefaultColorPickFragment newInstance(){
		return new DefaultColorPickFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View colorPickLayout = inflater.inflate(R.layout.default_color_picker_layout, container);
		viewPager = (ViewPager) colorPickLayout.findViewById(R.id.default_color_picker_pager);
		// Uses the child fragment manager, so the color pages belong to this dialog rather than to
		// the activity.
		pagerAdapter = new ColorPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		//dots
		firstDot = (TextView) colorPickLayout.findViewById(R.id.first_page_color_dot);
		secondDot = (TextView) colorPickLayout.findViewById(R.id.second_page_color_dot);
		thirdDot = (TextView) colorPickLayout.findViewById(R.id.third_page_color_dot);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				updateDots(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Marks the first page before any page change has been reported.
		updateDots(0);
		return colorPickLayout;
	}

	/**
	 * Positions 0 to 2 each light one dot. Any other position leaves all three unselected.
	 */
	void updateDots(int position){
		setDotColor(firstDot, position == 0 ? selectedColor : unselectedColor);
		setDotColor(secondDot, position == 1 ? selectedColor : unselectedColor);
		setDotColor(thirdDot, position == 2 ? selectedColor : unselectedColor);
	}
	void setDotColor(View dot, int color){
		if (dot != null) {
			// Resets the background to the shape resource on every call. The cast below requires
			// that resource to be a GradientDrawable.
			dot.setBackgroundResource(R.drawable.account_color_dot_shape);
			// Without mutate, drawables loaded from the same resource share their state, and
			// coloring one dot would recolor the others.
			dot.getBackground().mutate();
			((GradientDrawable) dot.getBackground()).setColor(color);
			((GradientDrawable) dot.getBackground()).setStroke(0, 0);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails, the error is logged and listener keeps its previous value instead
			// of the fragment failing.
			listener = (SyncListener) activity;
		} catch (ClassCastException e) {
			Logger2.errorWithCause("AolMail - DefaultColorPickFragment", activity.toString() + " must implement listeners!", e);
			Utils.logException(e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		// Dims the activity behind the dialog by half. This is set in onStart because getDialog()
		// has a window by then.
		windowParams.dimAmount = 0.5f;
		windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		window.setAttributes(windowParams);
	}

	@Override
	@TargetApi(21)
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		// On API 21 and above, the dialog draws the system bar background itself with a
		// transparent status bar.
		if(Build.VERSION.SDK_INT >= 21 && dialog.getWindow() != null) {
			dialog.getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.transparent));
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// The transparent background and MATCH_PARENT size let the layout fill the screen.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		return dialog;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance survives configuration changes, and onAttach then supplies the listener
		// from the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		listener = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		listener = null;
		super.onDestroyView();
	}

	public class ColorPagerAdapter extends FragmentStatePagerAdapter {
		final int pageCount = 3;
		/**
		 * Tracks the live page per position, so setPrimaryItem can hand the current listener to
		 * the page on screen.
		 */
		HashMap<Integer, ColorPlateFragment> fragments = new HashMap<>();
		public ColorPagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public Fragment getItem(int position) {
			// Each new page gets the listener as it is when the page is created.
			ColorPlateFragment fragment =  ColorPlateFragment.newInstance(position, listener);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Drops the map entry when the pager releases a page.
			fragments.remove(position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (object instanceof ColorPlateFragment){
				// Pages that the pager supplies without calling getItem are not in the map yet, so
				// the given object is recorded for that position.
				ColorPlateFragment fragment = fragments.get(position);
				if (fragment == null){
					fragment = (ColorPlateFragment)object;
					fragments.put(position, fragment);
				}
				// Only the primary page is refreshed here. Other live pages keep the listener they
				// were given until they become primary.
				fragment.setListener(listener);
			}
			super.setPrimaryItem(container, position, object);
		}
	}

}
