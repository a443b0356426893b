/*
 * Keeps the current theme's style id in static state and derives status bar colors, action bar
 * colors, stack images and card color resources from it. updateTheme chooses dark or light from
 * the session settings. When a dark schedule is set, computeSchedule turns the start and end
 * minutes of day into a window around today. scheduleThemeSwitches then arms one-shot Timers that
 * later flip currentTheme and send the "ACTION_DARK_THEME_ALARM" broadcast. All getters read
 * currentTheme as it stands, so before anything resolves a theme they return light or default
 * values.
 */
package com.garrobex.mobile.mail.utils;

import android.app.Activity;
import android.content.Intent;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds a style resource id. The first resolveTheme (an activity applying the current theme)
 * computes it from the settings; updateTheme or a ThemeSwitchTask updates it afterwards.
 */
public class ThemeManager {
	/**
	 * 0 means not resolved yet, which makes resolveTheme compute it. ThemeSwitchTask also writes
	 * this field from a Timer's own thread.
	 */
	private static int currentTheme;

	/**
	 * Holds at most one pending switch in each direction; arming a new one cancels the one it
	 * replaces.
	 */
	private static Timer darkStartTimer;
	private static Timer darkEndTimer;

	/**
	 * dark says whether the current minute falls inside the window. startMillis and endMillis are
	 * epoch milliseconds used to arm the switch timers.
	 */
	public static class ScheduleWindow {
		public boolean dark;
		public long startMillis;
		public long endMillis;

		public ScheduleWindow(boolean dark, long startMillis, long endMillis) {

			this.dark = dark;
			this.startMillis = startMillis;
			this.endMillis = endMillis;
		}
	}

	/**
	 * Runs on the Timer's background thread. It only changes currentTheme; activities keep their
	 * theme until something handling the broadcast applies it again.
	 */
	static class ThemeSwitchTask extends TimerTask {

		boolean dark;

		public ThemeSwitchTask(boolean dark) {
			this.dark = dark;
		}

		@Override
		public void run() {
			if (dark) {
				currentTheme = R.style.AppTheme_Dark;
			} else {
				currentTheme = R.style.AppTheme_Light;
			}

			// Receivers have to register for this exact action string to hear about the switch.
			AppGlobals.appContext.sendBroadcast(new Intent("ACTION_DARK_THEME_ALARM"));
		}
	}

	public static void applyTheme(Activity activity, boolean updateTheme) {
		int theme = resolveTheme(updateTheme);

		setActivityTheme(activity, theme);
	}

	public static void applyCurrentTheme(Activity activity) {
		int theme = resolveTheme(false);

		setActivityTheme(activity, theme);
	}

	public static void setActivityTheme(Activity activity, int theme) {

		activity.setTheme(theme);
	}

	public static int resolveTheme(boolean updateTheme) {

		// Computes the theme lazily on first use, or again whenever the caller forces it.
		// Otherwise it returns the cached style.
		if (updateTheme || currentTheme == 0) {
			updateTheme();
		}

		return currentTheme;
	}

	public static int getTheme() {

		return currentTheme;
	}

	public static void updateTheme() {

		// Choosing the theme can also arm or replace the switch timers.
		boolean darkTheme = shouldUseDarkTheme();

		if (darkTheme) {
			currentTheme = R.style.AppTheme_Dark;
		} else {
			currentTheme = R.style.AppTheme_Light;
		}
	}

	/**
	 * With no session the result is light. The schedule is consulted only when both
	 * isDarkThemeEnabled and isDarkThemeScheduled are true. In that case the window's verdict replaces
	 * the first flag, and future switch timers are armed as a side effect.
	 */
	private static boolean shouldUseDarkTheme() {

		boolean darkTheme = false;

		if (AppGlobals.getSession() != null) {
			darkTheme = AppGlobals.getSession().isDarkThemeEnabled();

			if (darkTheme && AppGlobals.getSession().isDarkThemeScheduled()) {

				long darkHourStart = AppGlobals.getSession().getDarkThemeStartTime();
				long darkHourEnd = AppGlobals.getSession().getDarkThemeEndTime();

				Calendar currentTime = Calendar.getInstance();
				int hour = currentTime.get(Calendar.HOUR_OF_DAY);
				int minute = currentTime.get(Calendar.MINUTE);
				// For example, 21:30 gives 21 * 60 + 30 = 1290.
				int currentTimeInMinutes = hour * 60 + minute;

				ScheduleWindow window = computeSchedule(currentTimeInMinutes, darkHourStart, darkHourEnd);

				if (window != null) {
					// The timers are re-armed on every recompute while a schedule is active;
					// scheduleThemeSwitches cancels any timer it replaces.
					scheduleThemeSwitches(window.startMillis, window.endMillis);

					// A non-null window always replaces the enabled flag, so outside the scheduled
					// hours the result is light even though dark theme is enabled.
					darkTheme = window.dark;
				}
			}
		}

		return darkTheme;
	}

	/**
	 * All three arguments are minutes of the day (0 to 1439). Every Calendar here starts from
	 * today's date, and only the time fields are overwritten.
	 */
	public static ScheduleWindow computeSchedule(long currentTimeInMinutes, long startTimeInMinutes, long endTimeInMinutes) {

		Calendar now = Calendar.getInstance();
		// The cast applies before the division, which gives the same hour for any value in range.
		now.set(Calendar.HOUR_OF_DAY, (int) currentTimeInMinutes / 60);
		now.set(Calendar.MINUTE, (int) currentTimeInMinutes % 60);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		Date currentTimeAsDate = now.getTime();

		boolean advanceStartDay = false;
		boolean advanceEndDay = false;

		// the dark period spans midnight: move the start back or the end forward by a day
		if (currentTimeInMinutes < endTimeInMinutes && endTimeInMinutes < startTimeInMinutes) {
			// For example, with start 22:00 (1320), end 06:00 (360) and now 02:00 (120), 120 < 360
			// < 1320 holds. The comparison uses yesterday 22:00 to today 06:00, so the result is
			// dark. At 23:00 or at 12:00 the other branch applies instead and the end moves to
			// tomorrow 06:00; 23:00 is dark and 12:00 is light.
			advanceStartDay = true;
		} else if (endTimeInMinutes < startTimeInMinutes) {
			advanceEndDay = true;
		}

		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, (int) startTimeInMinutes / 60);
		start.set(Calendar.MINUTE, (int) startTimeInMinutes % 60);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// The returned start is captured before the day shift below. At 02:00 in the example
		// above, the window therefore reports tonight's 22:00, which lies in the future, so a dark
		// timer still gets armed.
		long startTimeInMillis = start.getTimeInMillis();

		if (advanceStartDay) {
			start.add(Calendar.DATE, -1);
		}

		Date startTimeAsDate = start.getTime();

		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, (int) endTimeInMinutes / 60);
		end.set(Calendar.MINUTE, (int) endTimeInMinutes % 60);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		if (advanceEndDay) {
			end.add(Calendar.DATE, 1);
		}

		Date endTimeAsDate = end.getTime();

		boolean dark = false;

		// should use dark theme
		if (currentTimeAsDate.equals(startTimeAsDate) || (currentTimeAsDate.after(startTimeAsDate) && currentTimeAsDate.before(endTimeAsDate))) {

			// The start minute counts as inside and the end minute does not. If start equals end,
			// only that exact minute is dark.
			dark = true;
		}

		// The end includes any move to tomorrow, so the light timer fires on the correct day.
		return new ScheduleWindow(dark, startTimeInMillis, end.getTimeInMillis());
	}

	private static void scheduleThemeSwitches(long startMillis, long endMillis) {

		long currentMillis = System.currentTimeMillis();

		// Only future times get a timer. A time that has already passed leaves any existing timer
		// for that direction in place.
		if (startMillis > currentMillis) {
			if (darkStartTimer != null) darkStartTimer.cancel();

			// Each new Timer starts its own background thread; cancelling the replaced timer stops
			// its thread.
			darkStartTimer = new Timer();
			darkStartTimer.schedule(new ThemeSwitchTask(true), new Date(startMillis));
		}

		if (endMillis > currentMillis) {
			if (darkEndTimer != null) darkEndTimer.cancel();

			darkEndTimer = new Timer();
			darkEndTimer.schedule(new ThemeSwitchTask(false), new Date(endMillis));
		}
	}

	/**
	 * After this both fields are null, so the next scheduled recompute creates fresh timers.
	 */
	public static void cancelScheduledSwitches() {

		if (darkStartTimer != null) {
			darkStartTimer.cancel();
			darkStartTimer = null;
		}

		if (darkEndTimer != null) {
			darkEndTimer.cancel();
			darkEndTimer = null;
		}
	}

	public static boolean isDarkTheme() {

		// Only the dark style counts; the Blue style and the unresolved value 0 both report false.
		return (currentTheme == R.style.AppTheme_Dark);
	}

	public static int getStatusBarColor(int defaultColor) {

		int color = defaultColor;

		// The dark theme takes priority, the Blue style has its own color, and any other theme
		// returns defaultColor unchanged.
		if (isDarkTheme()) {
			color = AppGlobals.getColor2(R.color.dark_status_bar_color);
		} else {
			switch (currentTheme) {
			case R.style.AppTheme_Blue:
				color = AppGlobals.getColor2(R.color.blue_status_bar_color);
				break;
			default:
				break;
			}
		}

		return color;
	}

	public static int getActionBarColor(int defaultColor) {

		int color = defaultColor;

		if (isDarkTheme()) {
			color = AppGlobals.getColor2(R.color.dark_action_bar_color);
		} else {
			switch (currentTheme) {
			case R.style.AppTheme_Blue:
				color = AppGlobals.getColor2(R.color.blue_action_bar_color);
				break;
			default:
				break;
			}
		}

		return color;
	}

	/**
	 * Maps a light stack image to its dark variant under the dark theme. Ids not listed, and every
	 * id outside the dark theme, pass through unchanged.
	 */
	public static int getStackImage(int defaultImageResource) {
		int imageResource = defaultImageResource;

		if (isDarkTheme()) {
			switch (defaultImageResource) {
			case R.drawable.stack_image_unread:
				imageResource = R.drawable.stack_image_unread_dark;
				break;
			case R.drawable.stack_image_photos:
				imageResource = R.drawable.stack_image_photos_dark;
				break;
			case R.drawable.stack_image_starred:
				imageResource = R.drawable.stack_image_starred_dark;
				break;
			case R.drawable.stack_image_files:
				imageResource = R.drawable.stack_image_files_dark;
				break;
			case R.drawable.stack_image_social:
				imageResource = R.drawable.stack_image_social_dark;
				break;
			case R.drawable.stack_image_snoozed:
				imageResource = R.drawable.stack_image_snoozed_dark;
				break;
			case R.drawable.stack_image_personal:
				imageResource = R.drawable.stack_image_personal_dark;
				break;
			case R.drawable.stack_image_generic:
				imageResource = R.drawable.stack_image_generic_dark;
				break;
			case R.drawable.stack_image_shopping:
				imageResource = R.drawable.stack_image_shopping_dark;
				break;
			case R.drawable.stack_image_travel:
				imageResource = R.drawable.stack_image_travel_dark;
				break;
			case R.drawable.stack_image_finance:
				imageResource = R.drawable.stack_image_finance_dark;
				break;
			}
		}

		return imageResource;
	}

	public static int getMessageListTimeColor() {
		// Unlike getStatusBarColor and getActionBarColor, this and the following card getters
		// return color resource ids, not resolved color ints.
		return isDarkTheme() ? R.color.dark_message_list_time_color : R.color.message_list_time_color;
	}

	public static int getCardTextColor(int messageType) {
		int textColor = R.color.calendar_card_text_color;
		return isDarkTheme() ? R.color.dark_card_item_text_color : textColor;
	}

	public static int getCardTimeTextColor(int messageType) {
		// Message type 2 gets the calendar time color and every other type gets black; the dark
		// theme overrides both.
		int timeTextColor = messageType == 2 ? R.color.calendar_card_time_text_color : R.color.black;
		return (isDarkTheme() ? R.color.dark_card_item_text_color : timeTextColor);
	}

	public static int getDashboardBackgroundColor() {
		int dashboardBackgroundColor = R.color.dashboard_background_color;
		return isDarkTheme() ? R.color.dark_dashboard_background_color : dashboardBackgroundColor;
	}

	public static int getCardUpdatedInfoTextColor() {
		int updatedInfoTextColor = R.color.card_updated_info_text_color;
		return isDarkTheme() ? R.color.dark_card_updated_info_text_color : updatedInfoTextColor;
	}

	public static int getCardAccentColor(int messageType) {
		// Unlisted message types keep the light travel color, in either theme.
		int cardType = R.color.card_travel_color;
		switch (messageType) {
		case 1:
		case 2:
		case 3:
		case 4:
			cardType = isDarkTheme() ? R.color.dark_card_travel_color : R.color.card_travel_color;
			break;
		case 5:
			cardType = isDarkTheme() ? R.color.dark_card_shopping_color : R.color.card_shopping_color;
			break;
		case 7:
		case 8:
		case 11:
		case 12:
		case 13:
			cardType = isDarkTheme() ? R.color.dark_card_event_color : R.color.card_event_color;
			break;
		case 1001:
			// Type 1001 uses the same deal color in both themes.
			cardType = R.color.card_deal_color;
		}

		return cardType;
	}

	public static int getCardTitleColor(int messageType) {
		int cardType = R.color.black;
		// The dark theme uses one title color for every type; the light theme picks per type and
		// defaults to black.
		if (isDarkTheme()) {
			cardType = R.color.dark_card_title_text;
		} else {
			switch (messageType) {
			case 1:
			case 2:
			case 3:
			case 4:
				cardType = R.color.card_travel_color;
				break;
			case 5:
				cardType = R.color.card_shopping_color;
				break;
			case 7:
			case 8:
			case 11:
			case 12:
			case 13:
				cardType = R.color.card_event_color;
				break;
			case 1001:
				cardType = R.color.card_deal_color;
				break;
			}
		}

		return cardType;
	}

}
