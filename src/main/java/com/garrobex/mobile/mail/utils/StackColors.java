/*
 * Maps integer stack types to four resource ids: a small icon, a large icon, a toolbar color and a
 * status bar color. All four are held in one static HashMap that the static block fills once when
 * the class loads. The icon getters return raw resource ids. The color getters resolve colors
 * through AppGlobals.getColor2, but for stack type 0 they may use the current account's color
 * instead. When a type has no registered color, the color getters fall back to the
 * actionbar_background_color resource.
 */
package com.garrobex.mobile.mail.utils;

import android.graphics.Color;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.account.Account;

import java.util.HashMap;

public class StackColors {
	private static String smallIconSuffix = "small_icon";
	private static String largeIconSuffix = "large_icon";
	private static String toolbarColorSuffix = "toolbar_bg_color";
	private static String statusBarColorSuffix = "statusbar_bg_color";

	// keyed by stack type followed by one of the suffixes above
	private static HashMap<String, Integer> stackColorMap = new HashMap<String, Integer>();

	static {
		// Putting a type a second time would overwrite its entries, so each type appears once
		// here. Type 7 uses the close icon for both icon slots and black for both colors, and
		// types 6 and 15 share the generic large icon.
		registerStack(7, R.drawable.stack_nav_close, R.drawable.stack_nav_close, R.color.black, R.color.black);
		registerStack(1, R.drawable.burger_menu, R.drawable.stack_image_photos, R.color.toolbar_bg_color_photo_stack, R.color.statusbar_bg_color_photo_stack);
		registerStack(2, R.drawable.burger_menu, R.drawable.stack_image_files, R.color.toolbar_bg_color_document_stack, R.color.statusbar_bg_color_document_stack);
		registerStack(3, R.drawable.burger_menu, R.drawable.stack_image_unread, R.color.toolbar_bg_color_unread_stack, R.color.statusbar_bg_color_unread_stack);
		registerStack(4, R.drawable.burger_menu, R.drawable.stack_image_starred, R.color.toolbar_bg_color_starred_stack, R.color.statusbar_bg_color_starred_stack);
		registerStack(13, R.drawable.burger_menu, R.drawable.stack_image_snoozed, R.color.toolbar_bg_color_snoozed_stack, R.color.statusbar_bg_color_snoozed_stack);
		registerStack(0, R.drawable.burger_menu, R.drawable.stack_nav_icon_filter_none, R.color.toolbar_bg_color_filter_none, R.color.statusbar_bg_color_filter_none);
		registerStack(5, R.drawable.burger_menu, R.drawable.stack_image_shopping, R.color.toolbar_bg_color_shopping_stack, R.color.statusbar_bg_color_shopping_stack);
		registerStack(8, R.drawable.burger_menu, R.drawable.stack_image_travel, R.color.toolbar_bg_color_travel_stack, R.color.statusbar_bg_color_travel_stack);
		registerStack(9, R.drawable.burger_menu, R.drawable.stack_image_finance, R.color.toolbar_bg_color_finance_stack, R.color.statusbar_bg_color_finance_stack);
		registerStack(11, R.drawable.burger_menu, R.drawable.stack_image_social, R.color.toolbar_bg_color_social_stack, R.color.statusbar_bg_color_social_stack);
		registerStack(10, R.drawable.burger_menu, R.drawable.stack_image_personal, R.color.toolbar_bg_color_conversation_stack, R.color.statusbar_bg_color_conversation_stack);
		registerStack(6, R.drawable.burger_menu, R.drawable.icon_stack_generic, R.color.toolbar_bg_color_user_stack, R.color.statusbar_bg_color_user_stack);
		registerStack(15, R.drawable.burger_menu, R.drawable.icon_stack_generic, R.color.toolbar_bg_color_dashboard, R.color.statusbar_bg_color_dashboard);
	}

	public static int getSmallIconRes(int stackType) {
		Integer res = stackColorMap.get(smallIconKey(stackType));
		// -1 marks a missing entry; it is never stored, because every registered value is a
		// resource id.
		int resId = res != null ? res : -1;

		if (resId == -1) {
			// An unknown type falls back to type 11's small icon. For example, getSmallIconRes(99)
			// finds no "99small_icon" and returns the value stored under "11small_icon". This
			// relies on type 11 staying registered above, because unboxing a null here would
			// throw.
			resId = stackColorMap.get(smallIconKey(11)).intValue();
		}

		return resId;
	}

	public static int getLargeIconRes(int stackType) {
		Integer res = stackColorMap.get(largeIconKey(stackType));
		// Unlike the small icon, an unknown type returns -1 with no fallback, so callers have to
		// check for it.
		return res != null ? res.intValue() : -1;
	}

	public static int getToolbarColor(int stackType) {
		// Account id 0 is used, so account colors apply only if findAccountById(0) resolves to a
		// single, non-aggregate account.
		return getToolbarColorForAccount(stackType, 0);
	}

	/**
	 * The result is a resolved color int, not a resource id.
	 */
	public static int getToolbarColorForAccount(int stackType, int accId) {
		int backgroundColor = AppGlobals.getColor2(R.color.actionbar_background_color);
		Account account = AppGlobals.getSession().getAccountManager().findAccountById(accId);
		// The account color is used only when all five conditions hold: the account exists, it is
		// not aggregated, the stack type is 0, account colors are enabled, and the
		// color-in-toolbar preference is set. Otherwise the per-type color applies.
		if (account != null && !account.isAggregated() && stackType == 0 && AppGlobals.getSession().isAccountColorsEnabled() && AppGlobals.getSession().getPreferences(AppGlobals.appContext).isColorInToolbar()) {
			// Color.parseColor throws IllegalArgumentException if the account's color string
			// cannot be parsed.
			backgroundColor = Color.parseColor(Utils.getAccountColor(account));
		} else {
			// Despite its name, this holds a color resource id looked up by the map key, not a
			// key.
			Integer key = stackColorMap.get(toolbarColorKey(stackType));

			if (key != null) {
				backgroundColor = AppGlobals.getColor2(key.intValue());
			}
		}

		return backgroundColor;
	}

	public static int getStatusBarColor(int stackType) {
		return getStatusBarColorForAccount(stackType, 0);
	}

	public static int getStatusBarColorForAccount(int stackType, int accId) {
		int backgroundColor = AppGlobals.getColor2(R.color.actionbar_background_color);
		Account account = AppGlobals.getSession().getAccountManager().findAccountById(accId);
		if (account != null && !account.isAggregated() && stackType == 0 && AppGlobals.getSession().isAccountColorsEnabled() && AppGlobals.getSession().getPreferences(AppGlobals.appContext).isColorInToolbar()) {
			// The conditions match getToolbarColorForAccount, but the account color is darkened
			// here, so the status bar shows a darker shade of the toolbar's color.
			backgroundColor = Utils.darkenColor(Color.parseColor(Utils.getAccountColor(account)));
		} else {
			Integer key = stackColorMap.get(statusBarColorKey(stackType));

			if (key != null) {
				backgroundColor = AppGlobals.getColor2(key.intValue());
			}
		}

		return backgroundColor;
	}

	private static String toolbarColorKey(int stackType) {
		// For example, stack type 13 gives "13toolbar_bg_color". Every suffix starts with a letter
		// and the prefix is only digits or a minus sign, so keys for different types cannot
		// collide.
		return String.valueOf(stackType) + toolbarColorSuffix;
	}

	private static String largeIconKey(int stackType) {
		return String.valueOf(stackType) + largeIconSuffix;
	}

	private static String smallIconKey(int stackType) {
		return String.valueOf(stackType) + smallIconSuffix;
	}

	private static String statusBarColorKey(int stackType) {
		return String.valueOf(stackType) + statusBarColorSuffix;
	}

	/**
	 * Each type gets all four entries, so the color getters' null checks only fail for types that
	 * were never registered.
	 */
	private static void registerStack(int stackType, int smallIconRes, int largeIconRes, int toolbarColorRes, int statusBarColorRes) {
		stackColorMap.put(smallIconKey(stackType), smallIconRes);
		stackColorMap.put(largeIconKey(stackType), largeIconRes);
		stackColorMap.put(toolbarColorKey(stackType), toolbarColorRes);
		stackColorMap.put(statusBarColorKey(stackType), statusBarColorRes);
	}
}
