package com.garrobex.mobile.mail.ui.dialog;

import android.content.Context;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Builds snooze options for codes 1–8. Timed options are computed from the current moment and the
 * user's snooze preferences.
 */
public class SnoozeOptionFactory {
	
	/**
	 * Fixed far-future time used by the indefinite option.
	 */
	public static long FOREVER_TIME = 2999999999000L;
	
	/**
	 * 5*365*24*60*60 = 157,680,000 fits in an int. The final 1000L makes the product a long,
	 * 157,680,000,000, and leap days are ignored.
	 */
	public static long SNOOZE_HORIZON_MILLIS = 5 * 365 * 24 * 60 * 60 * 1000L;  // about 5 years out
	
	/**
	 * An unknown code yields an empty option with code 0, not null. Codes 3 and 5 return null when
	 * the current time rules them out.
	 */
	public SnoozeOption createOption(Context context, int code) {
		SnoozeOption option;
		
		switch(code) {
		
		case 1:
			option = new SnoozeOption(context.getString(R.string.snooze_option_unsnooze),code);
			break;
		case 2:
			option = createInHours(context);
			break;
		case 3:
			option = createLater(context);
			break;
		case 4:
			option = createTomorrow(context);
			break;
		case 5:
			option = createTomorrowPm(context);
			break;
		case 6:
			option = createWeekend(context);
			break;
		case 7:
			option = createIndefinite(context);
			break;
		case 8:
			option = new SnoozeOption(context.getString(R.string.snooze_option_custom), code);
			break;
		default:
			option = new SnoozeOption();
			break;
		
		} 
		
		
		
		return option;
	}

    SnoozeOption createIndefinite(Context context) {
        return new SnoozeOption(context.getString(R.string.snooze_option_indef),
                "", 7, FOREVER_TIME);
        
    }

    // Helper:  based on the preference value of minute quartile, return a # of min
	private int minutesFor(int quartile) {
		int m;
		switch (quartile) {
		case 0:
			m = 0;
			break;
		case 1:
			m = 15;
			break;
		case 2:
			m = 30;
			break;
		case 3:
			m = 45;
			break;
		// Quartiles outside 0–3 count as 0 minutes.
		default:
			m = 0;
			break;
		}
		return m;
	}
	
	SnoozeOption createInHours(Context context) {
		Calendar c = Calendar.getInstance();
		// Get current value from user preference and use to determine minutes 
		int hours = AppGlobals.getSession().getPreferences(context).getSnoozeSettingHour();
		int minquartile = AppGlobals.getSession().getPreferences(context).getSnoozeSettingMinutes();

		// Example: hours 2 with quartile 1 gives now + 2 h 15 min. Hours 0 with quartile 3 gives
		// now + 45 min.
		int min = minutesFor(minquartile);
		
		c.add(Calendar.HOUR_OF_DAY, hours);
		c.add(Calendar.MINUTE, min);
		
		SimpleDateFormat format = DateTimeUtils.getCardTimeFormat();
		String time = format.format(c.getTime());
		
		String text;
		// Hours 0 shows minutes only. For 1 or more hours the wording is singular or plural, and
		// minutes are left out when the quartile is 0.
		switch (hours) {
		case 0:
			text = context.getResources().getString(R.string.snooze_in_minutes, min);
			break;
		case 1:
			text = (minquartile == 0) ? 
					context.getResources().getString(R.string.snooze_in_hour, hours) :
					context.getResources().getString(R.string.snooze_in_hour_minutes, hours, min);
			break;
		default:
			text = (minquartile == 0) ? 
					context.getResources().getString(R.string.snooze_in_hours, hours) :
					context.getResources().getString(R.string.snooze_in_hours_minutes, hours, min);
			break;
		}
		
		return new SnoozeOption(text, time, 2, c.getTimeInMillis());
		
	}
	
	// "Later" option: the preferred later time of today; not offered once that time has passed
	SnoozeOption createLater(Context context) {
	    
        Calendar c = Calendar.getInstance();
        
        int slpm = AppGlobals.getSession().getPreferences(context).getSnoozeSettingTonight();
        // Values up to 24 are hours; convert them to minutes of the day
        if (slpm <= 24) {
            // Example: 18 becomes 1080, i.e. 18:00; 1200 is already in minutes and stays.
            slpm = slpm * 60;
        }
        
        int ntminofday =  c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
 
        // The test is strictly before. At exactly that minute the option is dropped, and
        // createTomorrowPm, which uses >= on the same value, offers it for tomorrow instead.
        if (ntminofday < slpm) {
            
            // Schedule for the later time today
            int[] res = DateTimeUtils.splitMinutesOfDay(slpm);
            c.set(Calendar.HOUR_OF_DAY, res[0]);
            c.set(Calendar.MINUTE, res[1]);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            
            // Forces the calendar to resolve the fields set above; the result itself is unused.
            c.getTimeInMillis();
            SimpleDateFormat format = DateTimeUtils.getCardTimeFormat();
            String details = format.format(c.getTime());

            return new SnoozeOption(context.getString(R.string.snooze_option_later), details, 3, c.getTimeInMillis());
        } else {
            // Return null to indicate no option for this
            return null;
        }
        

	}
	
	// "Tomorrow" option at the preferred time of day
	SnoozeOption createTomorrow(Context context) {

	    Calendar c = Calendar.getInstance();
        int min = AppGlobals.getSession().getPreferences(context).getSnoozeSettingTomorrow();
        
        // Calendar is lenient by default, so day-of-year + 1 on 31 December rolls over to 1
        // January of the next year.
        int []res = DateTimeUtils.splitMinutesOfDay(min);
        
        // Move to tomorrow
        c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);

        // Set the preferred time of day
        c.set(Calendar.HOUR_OF_DAY, res[0]);
        c.set(Calendar.MINUTE, res[1]);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        c.getTimeInMillis();

        SimpleDateFormat format = DateTimeUtils.getCardTimeFormat();
        String details = format.format(c.getTime());

        return new SnoozeOption(context.getString(R.string.snooze_tomorrow), details, 4, c.getTimeInMillis());
	}
	
	// "Tomorrow PM" option: the preferred later time, tomorrow; only offered once that time has passed today
    SnoozeOption createTomorrowPm(Context context) {
        
        Calendar c = Calendar.getInstance();
        
        int slpm = AppGlobals.getSession().getPreferences(context).getSnoozeSettingTonight();
        // Values up to 24 are hours; convert them to minutes of the day
        if (slpm <= 24) {
            slpm = slpm * 60;
        }
        
        int ntminofday =  c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
 
        SnoozeOption option = null;
        
        // This is the complement of createLater: at any moment exactly one of Later and Tomorrow
        // PM is offered.
        if (ntminofday >= slpm) {
        
            int[] res = DateTimeUtils.splitMinutesOfDay(slpm);        
                        
            // Move to tomorrow
            c.add(Calendar.DAY_OF_YEAR, 1);

            // Set the preferred time of day
            c.set(Calendar.HOUR_OF_DAY, res[0]);
            c.set(Calendar.MINUTE, res[1]);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        
            c.getTimeInMillis();

            // Fixed pattern of weekday plus 12-hour time, regardless of the 24-hour setting.
            SimpleDateFormat format = new SimpleDateFormat("EEE h:mm a");
            String details = format.format(c.getTime());

            option = new SnoozeOption(context.getString(R.string.snooze_option_tomorrow_pm), details, 5, c.getTimeInMillis());

        }
           
        return option;
    }
   
    
    // Format for the weekend option, following the 24-hour setting
    private SimpleDateFormat weekendFormat(Context context) {
        String pattern;
        if (DateTimeUtils.is24HourFormat()) {
            pattern = context.getString(R.string.date_format_snooze_weekend_24);
        } else {
            pattern = context.getString(R.string.date_format_snooze_weekend);
        }

        return new SimpleDateFormat(pattern);
    }

	/**
	 * Weekend option at the preferred weekend time; its day depends on today and on the weekend
	 * start preference.
	 */
	SnoozeOption createWeekend(Context context) {
		
        Calendar c = Calendar.getInstance();

        int dow = c.get(Calendar.DAY_OF_WEEK);
        
        int minutes =  AppGlobals.getSession().getPreferences(context).getSnoozeSettingWeekend();
        int []res = DateTimeUtils.splitMinutesOfDay(minutes);
        
        int startOfWeekend = AppGlobals.getSession().getPreferences(context).getSnoozeSettingWeekendIndex();
        // The preference counts days one below Calendar's numbering, so 6 is Saturday
        boolean saturdayCountsAsWeekend = (startOfWeekend == 6);

        boolean weekendSet = false;
        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
            // Treat "this weekend" like "next"
            c.add(Calendar.WEEK_OF_YEAR, 1);
        } else {
            // Convert to Calendar's day numbering
            startOfWeekend++;
            // Example: a preference of 5 becomes 6 (Friday). On Wednesday (4) this week's Friday
            // is used; on Friday itself (6 >= 6) next week's is used.
            if (dow >= startOfWeekend) {
                // This week's weekend has already started, use next week's
                c.add(Calendar.WEEK_OF_YEAR, 1);
            }
            weekendSet = true;
            // The date that DAY_OF_WEEK lands on follows the calendar's first day of the week,
            // which depends on the locale.
            c.set(Calendar.DAY_OF_WEEK, startOfWeekend);
        }
                
        // Didn't set the day of the weekend yet
        if (!weekendSet) {
            // Only reached on Saturday or Sunday, with one week already added.
            if (saturdayCountsAsWeekend) {
                c.set(Calendar.DAY_OF_WEEK, 7);                    
            } else {
                // Add week again, and go to sunday
                c.add(Calendar.WEEK_OF_YEAR, 1);
                c.set(Calendar.DAY_OF_WEEK, 1);
            }
        }
        

        
        // The time of day is applied last so that it holds for every branch above.
        c.set(Calendar.HOUR_OF_DAY, res[0]);
        c.set(Calendar.MINUTE, res[1]);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        c.getTimeInMillis();

        SimpleDateFormat format = weekendFormat(context);
        String details = format.format(c.getTime());

        return new SnoozeOption(context.getString(R.string.snooze_weekend), details, 6, c.getTimeInMillis());
	}
}
