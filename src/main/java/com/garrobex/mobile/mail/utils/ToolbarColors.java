/*
 * Colors toolbars, status bars and other views, animating from the previous color when one is
 * known. The last toolbar and status bar colors are stored as tags on the toolbar, so each change
 * can start from the remembered color. Requested colors pass through ThemeManager, so the dark or
 * Blue theme replaces them. applyStackColors works out a stack's colors and animates from the
 * colors of the previous section. Status bar colors go to a fake status bar view when the layout
 * has one, and to the window otherwise, on Lollipop and later only.
 */
package com.garrobex.mobile.mail.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.ui.ItemPosition;

public class ToolbarColors {
	/**
	 * Cached across calls; 0 means not measured yet, and once positive the value is never measured
	 * again.
	 */
	private static int statusBarHeight = 0;

	public static boolean setNavigationIconEnabled(Toolbar toolbar, boolean enabled) {
		Drawable navigationIcon = toolbar.getNavigationIcon();
		if (navigationIcon != null) {
			// 76 of 255 is about 30% opacity for the disabled look.
			navigationIcon.setAlpha(enabled ? 255 : 76);
			toolbar.setNavigationIcon(navigationIcon);
		}

		return enabled;
	}

	public static int getIntTag(View view, int keyRes) {
		// -1 means no tag is stored. A stored color of -1 (0xFFFFFFFF, opaque white) is therefore
		// read the same as no color. A tag that is not an Integer would make the cast throw.
		int color = -1;
		Object currentColor = view.getTag(keyRes);
		if (currentColor != null) {
			color = ((Integer) currentColor).intValue();
		}

		return color;
	}

	public static void setToolbarColor(final Activity activity, final Toolbar toolbar, final boolean setToolbar, int newColor) {
		int currentColor = getIntTag(toolbar, setToolbar ? R.id.current_toolbar_color : R.id.current_statusbar_color);
		// The tag is updated before comparing, so the next call compares against this color even
		// while an animation is still running.
		toolbar.setTag(setToolbar ? R.id.current_toolbar_color : R.id.current_statusbar_color, Integer.valueOf(newColor));

		if (newColor != currentColor) {
			// With no remembered color there is nothing to animate from, so the first call applies
			// the color at once.
			if (currentColor != -1) {
				int duration = activity.getResources().getInteger(R.integer.slide_in_animation_duration);
				animateColorChange(activity, toolbar, setToolbar, currentColor, newColor, duration);
			} else {
				if (setToolbar) {
					setToolbarColorById(toolbar, newColor);
				} else {
					applyStatusBarColor(activity, newColor);
				}
			}
		}
	}

	public static void animateColorChange(final Activity activity, final Toolbar toolbar, final boolean setToolbar, int currentColor, int newColor, final int duration) {

		// Writing the tag here keeps it current for callers such as applyStackColors that call
		// this method directly.
		toolbar.setTag(setToolbar ? R.id.current_toolbar_color : R.id.current_statusbar_color, Integer.valueOf(newColor));

		// Both ends go through the theme mapping. Under the dark theme both become the same dark
		// color, so the animation shows no visible change.
		Integer colorFrom = ThemeManager.getActionBarColor(currentColor);
		Integer colorTo = ThemeManager.getActionBarColor(newColor);
		// ArgbEvaluator blends each ARGB channel separately.
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		colorAnimation.setDuration(duration);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				if (setToolbar) {
					toolbar.setBackgroundColor((Integer) animator.getAnimatedValue());
				} else {
					// Each frame goes through applyStatusBarColor, which maps it again through
					// ThemeManager.getStatusBarColor.
					applyStatusBarColor(activity, (Integer) animator.getAnimatedValue());
				}
			}
		});

		colorAnimation.start();
	}

	public static void animateViewBackground(final View view, int currentColor, int newColor, final int duration) {

		Integer colorFrom = ThemeManager.getActionBarColor(currentColor);
		Integer colorTo = ThemeManager.getActionBarColor(newColor);
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		colorAnimation.setDuration(duration);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				view.setBackgroundColor((Integer) animator.getAnimatedValue());
			}
		});

		colorAnimation.start();
	}

	public static void setStatusBarColorRes(Activity activity, @ColorRes int resId) {
		if (activity != null) {
			// Positive values are treated as resource ids, and anything else is used directly as a
			// color int. Opaque colors such as 0xFF000000 are negative ints, so they pass through
			// unchanged, and 0 gives transparent.
			if (resId > 0) {
				applyStatusBarColor(activity, activity.getResources().getColor(resId));
			} else {
				applyStatusBarColor(activity, resId);
			}
		}
	}

	@SuppressLint("NewApi")
	public static void applyStatusBarColor(Activity activity, int newColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
			// Tablet and phone layouts use different ids for the fake status bar view.
			View statusBar = activity.findViewById(AppGlobals.isTabletLayout() ? R.id.tablet_fake_status_bar : R.id.fake_status_bar);

			if (statusBar != null) {
				statusBar.setBackgroundColor(ThemeManager.getStatusBarColor(newColor));
			} else {
				activity.getWindow().setStatusBarColor(ThemeManager.getStatusBarColor(newColor));
			}
		}
	}

	public static void applyStackColors(ItemPosition positionInfo, DrawerItem stackInfo, Toolbar toolbar, Activity activity, int duration) {
		applyStackColors(positionInfo, stackInfo, toolbar, null, activity, duration);
	}

	public static void applyStackColors(ItemPosition positionInfo, DrawerItem stackInfo, Toolbar toolbar, View view, Activity activity, int duration) {
		// Only phone layouts change colors here; on tablets, or without stack info or an activity,
		// nothing happens.
		if (!AppGlobals.isTabletLayout() && stackInfo != null && activity != null) {
			int stackColor = 0;
			int statusBarColor = 0;

			// A user color gets a darkened status bar shade; otherwise the stack supplies its own
			// color and tint.
			if (stackInfo.hasCustomColor()) {
				stackColor = stackInfo.getUserColor();
				statusBarColor = Utils.darkenColor(stackColor);
			} else {
				stackColor = stackInfo.getColor();
				statusBarColor = stackInfo.getTint();
			}

			if (positionInfo != null) {
				// -1 asks for the default slide-in duration from resources.
				if (duration == -1) {
					duration = activity.getResources().getInteger(R.integer.slide_in_animation_duration);
				}

				int position = positionInfo.getSectionType();
				int currentColor;
				int currentStatusBarColor;

				// 6 is the user-created stack, which carries its own color
				if (position == 6) {
					// For section type 6, the section id itself holds the color int.
					currentColor = positionInfo.getSectionId();
					currentStatusBarColor = Utils.darkenColor(currentColor);
				} else {
					// Other sections use the per-type colors from StackColors, which are checked
					// against account id 0.
					currentColor = StackColors.getToolbarColor(position);
					currentStatusBarColor = StackColors.getStatusBarColor(position);
				}

				if (view != null) {
					animateViewBackground(view, currentColor, stackColor, duration);
				}

				// Both animations write to the same toolbar's two tags, so the toolbar and status
				// bar colors are remembered separately.
				animateColorChange(activity, toolbar, true, currentColor, stackColor, duration);
				animateColorChange(activity, toolbar, false, currentStatusBarColor, statusBarColor, duration);
			} else {
				// Without position info the colors are applied at once. The tags are then stored
				// so the next call can animate from these colors.
				setToolbarColorById(toolbar, stackColor);
				applyStatusBarColor(activity, statusBarColor);
				if (toolbar != null) {
					toolbar.setTag(R.id.current_toolbar_color, Integer.valueOf(stackColor));
					toolbar.setTag(R.id.current_statusbar_color, Integer.valueOf(statusBarColor));
				}
			}
		}
	}

	public static void setToolbarColorById(Toolbar toolbar, int colorId) {
		if (toolbar != null) {
			// colorId is used as a color int, after the theme mapping.
			toolbar.setBackgroundColor(ThemeManager.getActionBarColor(colorId));
		}
	}

	public static int getStatusBarHeight(Activity activity) {
		if (statusBarHeight <= 0 && activity != null && !activity.isFinishing()) {
			Rect rectangle = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			// Before the window is laid out this can be 0. That leaves the cache unset, so a later
			// call measures again.
			statusBarHeight = rectangle.top;
		}

		return statusBarHeight;
	}

	public static void setToolbarColorForCard(Toolbar toolbar, StackFilter stackFilter) {
		if (toolbar != null && stackFilter != null) {
			setToolbarColorById(toolbar, stackFilter.getColor());
		}
	}

	public static void setStatusBarColorForCard(Activity activity, StackFilter stackFilter) {
		if (activity != null && stackFilter != null) {
			// A card's status bar uses a darker shade of the filter color that its toolbar uses.
			int color = Utils.darkenColor(stackFilter.getColor());
			applyStatusBarColor(activity, color);
		}
	}
}
