/*
 * Builds touch-feedback backgrounds from one color and sets them on views. On Lollipop and later
 * the color becomes a RippleDrawable; on older versions it becomes a StateListDrawable that shows
 * a see-through tint only while the view is pressed or focused. The setBackground* methods either
 * resolve a color resource through the app-wide context or take a color int directly. They do
 * nothing for a null view or below Jelly Bean. The public create* methods also take a resting
 * color or drawable and fall back to state lists before Lollipop.
 */
package com.garrobex.mobile.mail.utils;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;

@SuppressWarnings("deprecation")
public class BackgroundDrawables {

	public static void setBackgroundRes(View view, @ColorRes int r) {

		setBackgroundRes(view, r, false);
	}

	public static void setBackgroundColor(View view, @ColorInt int r) {

		setBackgroundColor(view, r, false);
	}

	public static void setDefaultBackground(View view) {

		setBackgroundRes(view, R.color.white);
	}

	public static void setWhiteBackground(View view, boolean bounded) {

		setBackgroundRes(view, R.color.white, bounded);
	}

	public static void setBackgroundRes(View view, @ColorRes int r, boolean bounded) {

		// View.setBackground needs API 16 (Jelly Bean), so on older versions, or with a null view,
		// the view keeps its current background.
		if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			// The color resource is resolved through AppGlobals.appContext rather than the view's
			// own context.
			view.setBackground(createBackground(AppGlobals.appContext.getResources().getColor(r), bounded));
		}
	}

	public static void setBackgroundColor(View view, @ColorInt int r, boolean bounded) {

		if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			view.setBackground(createBackground(r, bounded));
		}
	}

	private static Drawable createBackground(@ColorInt int color, boolean bounded) {

		// The bounded flag only matters for the ripple path; the pre-Lollipop state list ignores
		// it.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? createRippleDrawable(color, bounded) : createPressedDrawable(color);
	}

	private static Drawable createPressedDrawable(@ColorInt int color) {

		StateListDrawable sld = new StateListDrawable();

		// Keeps the RGB channels and sets alpha to 100 of 255, about 39% opacity. For example,
		// 0xFF2196F3 becomes 0x642196F3.
		int c = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));
		// There is no default entry, so in the resting state nothing matches and the background
		// draws nothing.
		sld.addState(new int[] { android.R.attr.state_pressed }, createColorDrawable(c));

		sld.addState(new int[] { android.R.attr.state_focused }, createColorDrawable(c));

		return sld;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Drawable createRippleDrawable(@ColorInt int color, boolean bounded) {

		ColorStateList colorStateList = createColorStateList(color);

		if (bounded) {
			// The rectangular mask keeps the ripple inside the view's bounds. Without a mask, as
			// on the unbounded path below, the ripple can spread past the view.
			ShapeDrawable mask = new ShapeDrawable(new RectShape());

			return new RippleDrawable(colorStateList, null, mask);
		}

		return new RippleDrawable(colorStateList, null, null);
	}

	private static ColorStateList createColorStateList(@ColorInt int color) {

		// A single empty state set matches every state, so the ripple uses this color whatever
		// state the view is in.
		return new ColorStateList(new int[][] { new int[0] }, new int[] { color });
	}

	private static ColorDrawable createColorDrawable(@ColorInt int color) {

		return new ColorDrawable(color);
	}

	public static Drawable createPressableDrawable(int normalColor, int pressedColor) {

		// The normal color is the ripple's content layer, so it shows at rest and the ripple in
		// pressedColor draws over it.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new RippleDrawable(ColorStateList.valueOf(pressedColor), createColorDrawable(normalColor), null) : createStateListDrawable(normalColor,
				pressedColor);
	}

	public static StateListDrawable createStateListDrawable(int normalColor, int pressedColor) {

		StateListDrawable sld = new StateListDrawable();

		// A StateListDrawable uses the first entry that matches. The empty wildcard state
		// therefore has to be added last, or it would win in every state.
		sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));

		sld.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(pressedColor));

		sld.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(pressedColor));

		sld.addState(new int[] {}, new ColorDrawable(normalColor));

		return sld;
	}

	public static StateListDrawable createDrawableStateList(Drawable drawable, int pressedColor) {

		StateListDrawable sld = new StateListDrawable();

		sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));

		sld.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(pressedColor));

		sld.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(pressedColor));

		// The given drawable is the fallback for any state other than pressed, focused or
		// activated.
		sld.addState(new int[] {}, drawable);

		return sld;
	}

	public static Drawable createRippleForDrawable(Drawable drawable, int pressedColor) {

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new RippleDrawable(ColorStateList.valueOf(pressedColor), drawable, null) : createDrawableStateList(drawable, pressedColor);
	}
}
