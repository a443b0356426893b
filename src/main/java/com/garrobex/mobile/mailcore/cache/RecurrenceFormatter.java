package com.garrobex.mobile.mailcore.cache;

import android.content.Context;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.garrobex.mobile.mailcore.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RecurrenceFormatter {

    private static SimpleDateFormat dateOnlyFormat;
    private static SimpleDateFormat dateWithYearFormat;

    private static SimpleDateFormat getDateOnlyFormat(Context context) {
        if (dateOnlyFormat == null)
            dateOnlyFormat = new SimpleDateFormat(context.getString(R.string.date_format_message_header_details_date_only));

        return dateOnlyFormat;
    }

    private static SimpleDateFormat getDateWithYearFormat(Context context) {
        if (dateWithYearFormat == null)
            dateWithYearFormat = new SimpleDateFormat(context.getString(R.string.date_format_message_header_details_date_with_year));

        return dateWithYearFormat;
    }

    private static boolean isInCurrentYear(long timeInMillis) {
        Calendar nowTimeCal = Calendar.getInstance();
        int currentYear = nowTimeCal.get(Calendar.YEAR);
        nowTimeCal.setTimeInMillis(timeInMillis);
        return currentYear == nowTimeCal.get(Calendar.YEAR);
    }

    private static SimpleDateFormat createTimeFormat(Context context, Locale locale) {
        return new SimpleDateFormat(
                context.getString(DateFormat.is24HourFormat(context) ?
                        R.string.time_format_card_24hr :
                        R.string.time_format_card), locale);
    }

    public static CharSequence formatRecurrence(Context context, Locale locale, String recurringValue, long startTime, long endTime, boolean formatForCard) {

        String startTimeStr =  createTimeFormat(context, locale).format(startTime);
        String endTimeStr =  createTimeFormat(context, locale).format(endTime);;
        boolean startTimeFillYear = !isInCurrentYear(startTime);
        boolean endTimeFillYear = !isInCurrentYear(endTime);

        String startTimeDateStr;
        String endTimeDateStr;
        if (startTimeFillYear && endTimeFillYear) {
            startTimeDateStr = getDateWithYearFormat(context).format(startTime);
            endTimeDateStr = getDateWithYearFormat(context).format(endTime);
        } else if (startTimeFillYear) {
            startTimeDateStr = getDateWithYearFormat(context).format(startTime);
            endTimeDateStr = getDateOnlyFormat(context).format(endTime);
        } else if (endTimeFillYear) {
            startTimeDateStr = getDateOnlyFormat(context).format(startTime);
            endTimeDateStr = getDateWithYearFormat(context).format(endTime);
        } else {
            startTimeDateStr = getDateOnlyFormat(context).format(startTime);
            endTimeDateStr = getDateOnlyFormat(context).format(endTime);
        }

        if (endTime == 0)
            endTimeDateStr = "";

        //split recurring value into key value pairs
        String[] recurringValueArray = recurringValue.split(";");
        CharSequence recurringDisplay = "";
        if (recurringValueArray != null && recurringValueArray.length > 0) {
            String frequency = "";
            String count = "";
            String interval = "";
            String until = "";
            String byDay = "";
            String byMonthDay = "";
            String byWeekday = "";
            int byOrdinalDay = 0;
            boolean fullWeek = false;
            boolean weekdays = false;
            String byYearDay = "";

            for (int i = 0; i < recurringValueArray.length; i++) {
                String[] keyValue = recurringValueArray[i].split("=");

                if (keyValue == null || keyValue.length != 2)
                    continue;

                String key = keyValue[0];
                String value = keyValue[1];

                switch (key) {
                    case "FREQ":
                        frequency = value;
                        break;
                    case "COUNT":
                        count = value;
                        endTime = addRecurrenceInterval(frequency, String.valueOf((Integer.parseInt(value) - 1) * getRuleInterval(recurringValueArray)), startTime);
                        endTimeDateStr = isInCurrentYear(endTime) ? getDateOnlyFormat(context).format(endTime) : getDateWithYearFormat(context).format(endTime);
                        break;
                    case "INTERVAL":
                        interval = value;
                        break;
                    case "UNTIL":
                        until = value;
                        endTime = parseUntilDate(locale, value, endTime);
                        endTimeDateStr = isInCurrentYear(endTime) ? getDateOnlyFormat(context).format(endTime) : getDateWithYearFormat(context).format(endTime);
                        break;
                    case "BYMONTHDAY":
                        byMonthDay = value;
                        break;
                    case "BYDAY":
                        //BYDAY can be like the following
                        //a) SU, MO, etc
                        //b) 2MO, -1SU, etc
                        //c) SU,MO, etc
                        if (value.contains(",")) {
                            String[] byDayArray = value.split(",");
                            if (byDayArray != null) {
                                int byDayArraySize = byDayArray.length;
                                if (byDayArraySize > 0) {
                                    weekdays = byDayArraySize >= 5 && !value.contains("SA") && !value.contains("SU");
                                    fullWeek = byDayArraySize == 7;

                                    if (byDayArraySize == 1)
                                        byDay = getWeekdayName(context, byDayArray[0]);
                                    else if (byDayArraySize == 2) {
                                        if (value.contains("SA") && value.contains("SU"))
                                            byDay = context.getString(R.string.weekly_weekends);
                                        else
                                            byDay = getWeekdayName(context, byDayArray[0]) + " " + getWeekdayConjunction(context) + " " + getWeekdayName(context, byDayArray[1]);
                                    } else {
                                        for (int j = 0; j < byDayArraySize; j++) {
                                            byDay += getWeekdayName(context, byDayArray[j]);
                                            if (j < byDayArraySize - 1)
                                                byDay += j == byDayArraySize - 2 ? " " + getWeekdayConjunction(context) + " " : ", ";
                                        }
                                    }

                                    //Find out the date of the last occurrence
                                    if (byDayArraySize > 1 && !TextUtils.isEmpty(count)) {
                                        endTime = findNextWeekdayOccurrence(context, Integer.parseInt(count), byDay, startTime);
                                        endTimeDateStr = isInCurrentYear(endTime) ? getDateOnlyFormat(context).format(endTime) : getDateWithYearFormat(context).format(endTime);
                                    }
                                }
                            }
                        } else {
                            int valueLen = value.length();
                            if (valueLen > 2) {
                                //Find byOrdinalDay and remaining day
                                int byOrdinalDayLen = valueLen - 2;
                                byOrdinalDay = 1;
                                try {
                                    byOrdinalDay = Integer.parseInt(value.substring(0, byOrdinalDayLen));
                                } catch (NumberFormatException e) {
                                }
                                byWeekday = getWeekdayName(context, value.substring(valueLen - 2));
                            } else {
                                byWeekday = getWeekdayName(context, value);
                            }
                        }

                        break;
                    case "BYWEEKNO":
                        break;
                    case "BYYEARDAY":
                        byYearDay = value;
                        break;
                }
            }

            //Display as below
            boolean hasInterval = !TextUtils.isEmpty(interval) && !interval.equals("1");
            String recurringPattern;
            switch (frequency) {
                case "DAILY":
                    if (hasInterval) {
                        if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.daily_forever_interval_all, getMonthDayWord(context, interval), startTimeDateStr) :
                                    formatHtmlString(context, R.string.daily_forever_interval, getMonthDayWord(context, interval), startTimeStr, endTimeStr, startTimeDateStr);
                        } else {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.daily_until_occur_interval_all, getMonthDayWord(context, interval), startTimeDateStr, endTimeDateStr) :
                                    formatHtmlString(context, R.string.daily_until_occur_interval, getMonthDayWord(context, interval), startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                        }
                    } else {
                        if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.daily_forever_all, startTimeDateStr) :
                                    formatHtmlString(context, R.string.daily_forever, startTimeStr, endTimeStr, startTimeDateStr);
                        } else {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.daily_until_occur_all, startTimeDateStr, endTimeDateStr) :
                                    formatHtmlString(context, R.string.daily_until_occur, startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                        }
                    }
                    break;
                case "WEEKLY":
                    recurringPattern = "";
                    if (!TextUtils.isEmpty(byDay)) {
                        recurringPattern = byDay;
                    } else if (!TextUtils.isEmpty(byWeekday)) {
                        recurringPattern = byWeekday;
                    } else {
                        recurringPattern = getTodayWeekdayName(context);
                    }

                    if (hasInterval) {
                        if (weekdays)
                            recurringPattern = context.getString(R.string.weekly_weekdays);
                        else if (fullWeek)
                            recurringPattern = context.getString(R.string.weekly_all_days);

                        if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.weekly_forever_interval_all, getMonthDayWord(context, interval), recurringPattern, startTimeDateStr) :
                                    formatHtmlString(context, R.string.weekly_forever_interval, getMonthDayWord(context, interval), recurringPattern, startTimeStr, endTimeStr, startTimeDateStr);
                        } else {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.weekly_until_occur_interval_all, getMonthDayWord(context, interval), recurringPattern, startTimeDateStr, endTimeDateStr) :
                                    formatHtmlString(context, R.string.weekly_until_occur_interval, getMonthDayWord(context, interval), recurringPattern, startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                        }
                    } else {
                        if (weekdays) {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.weekly_weekdays_foreever_all, startTimeDateStr) :
                                        formatHtmlString(context, R.string.weekly_weekdays_foreever, startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.weekly_weekdays_until_occur_all, startTimeDateStr, endTimeDateStr) :
                                        formatHtmlString(context, R.string.weekly_weekdays_until_occur, startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        } else if (fullWeek) {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.daily_forever_all, startTimeDateStr) :
                                        formatHtmlString(context, R.string.daily_forever, startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.daily_until_occur_all, startTimeDateStr, endTimeDateStr) :
                                        formatHtmlString(context, R.string.daily_until_occur, startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        } else {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.weekly_somedays_forever_all, recurringPattern, startTimeDateStr) :
                                        formatHtmlString(context, R.string.weekly_somedays_forever, recurringPattern, startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.weekly_somedays_until_occur_all, recurringPattern, startTimeDateStr, endTimeDateStr) :
                                        formatHtmlString(context, R.string.weekly_somedays_until_occur, recurringPattern, startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        }
                    }
                    break;

                case "MONTHLY":
                    if (TextUtils.isEmpty(byMonthDay))
                        byMonthDay = getDayOfMonth(startTime);
                    if (TextUtils.isEmpty(byWeekday))
                        byWeekday = getTodayWeekdayName(context);
                    if (hasInterval) {
                        if (byOrdinalDay > 0) {
                            //Every n month on ?byOrdinalDay ?byWeekday
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever_onweek_interval, getMonthDayWord(context, interval), getWeekWord(context, byOrdinalDay), byWeekday, startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur_onweek_interval, getMonthDayWord(context, interval), getWeekWord(context, byOrdinalDay), byWeekday, startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        } else if (!TextUtils.isEmpty(byMonthDay)) {
                            //Every n month on day ?byMonthDay
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever_onday_interval, getMonthDayWord(context, interval), getSuperscriptDay(context, byMonthDay), startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur_onday_interval, getMonthDayWord(context, interval), getSuperscriptDay(context, byMonthDay), startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        } else {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever_interval, getMonthDayWord(context, interval), startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur_interval, getMonthDayWord(context, interval), startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        }
                    } else {
                        if (byOrdinalDay > 0) {
                            //On ?byOrdinalDay ?byWeekday
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever_onweek, getWeekWord(context, byOrdinalDay), byWeekday, startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur_onweek, getWeekWord(context, byOrdinalDay), byWeekday, startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        } else if (!TextUtils.isEmpty(byMonthDay)) {
                            //Day ?byMonthDay
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever_onday, getSuperscriptDay(context, byMonthDay), startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur_onday, getSuperscriptDay(context, byMonthDay), startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        } else {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever, startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur, startTimeStr, endTimeStr, startTimeDateStr, endTimeDateStr);
                            }
                        }
                    }
                    break;
                case "YEARLY":
                    SimpleDateFormat dateOnlyFormat = new SimpleDateFormat(context.getString(R.string.date_format_message_header_details_date_with_year));

                    String untilTime = dateOnlyFormat.format(endTime);

                    if (hasInterval) {
                        if (!TextUtils.isEmpty(byYearDay)) {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.yearly_forever_interval_onday, getMonthDayWord(context, interval), getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context), startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.yearly_until_occur_interval_onday, getMonthDayWord(context, interval), getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context), startTimeStr, endTimeStr, startTimeDateStr, untilTime);
                            }
                        } else {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.yearly_forever_interval, getMonthDayWord(context, interval), startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.yearly_until_occur_interval, getMonthDayWord(context, interval), startTimeStr, endTimeStr, startTimeDateStr, untilTime);
                            }

                        }
                    } else {
                        if (!TextUtils.isEmpty(byYearDay)) {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.yearly_forever_onday, getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context), startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.yearly_until_occur_onday, getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context), startTimeStr, endTimeStr, startTimeDateStr, untilTime);
                            }
                        } else {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.yearly_forever, startTimeStr, endTimeStr, startTimeDateStr);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.yearly_until_occur, startTimeStr, endTimeStr, startTimeDateStr, untilTime);
                            }
                        }
                    }

                    break;

                default:
                    recurringDisplay = "";
                    break;
            }

        }
        if (recurringDisplay != null && recurringDisplay.toString().endsWith("\n\n"))
            recurringDisplay = recurringDisplay.subSequence(0, recurringDisplay.length() - 2);

        return recurringDisplay;
    }


    public static String getTodayWeekdayName(Context context) {
        String weekday;
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                weekday = getWeekdayName(context, "SU");
                break;
            case Calendar.MONDAY:
                weekday = getWeekdayName(context, "MO");
                break;
            case Calendar.TUESDAY:
                weekday = getWeekdayName(context, "TU");
                break;
            case Calendar.WEDNESDAY:
                weekday = getWeekdayName(context, "WE");
                break;
            case Calendar.THURSDAY:
                weekday = getWeekdayName(context, "TH");
                break;
            case Calendar.FRIDAY:
                weekday = getWeekdayName(context, "FR");
                break;
            case Calendar.SATURDAY:
                weekday = getWeekdayName(context, "SA");
                break;
            default:
                weekday = "";
        }
        return weekday;
    }

    public static String getTodayDayOfMonth() {
        return "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static String getDayOfMonth(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        return "" + cal.get(Calendar.DAY_OF_MONTH);
    }

    public static String getWeekdayName(Context context, String date) {
        String dayOfWeek;

        switch (date) {
            case "MO":
                dayOfWeek = context.getString(R.string.week_day_monday);
                break;
            case "TU":
                dayOfWeek = context.getString(R.string.week_day_tuesday);
                break;
            case "WE":
                dayOfWeek = context.getString(R.string.week_day_wednesday);
                break;
            case "TH":
                dayOfWeek = context.getString(R.string.week_day_thursday);
                break;
            case "FR":
                dayOfWeek = context.getString(R.string.week_day_friday);
                break;
            case "SA":
                dayOfWeek = context.getString(R.string.week_day_saturday);
                break;
            case "SU":
                dayOfWeek = context.getString(R.string.week_day_sunday);
                break;
            default:
                dayOfWeek = "";
                break;
        }

        return dayOfWeek;
    }

    private static String getWeekdayConjunction(Context context) {
        return context.getString(R.string.week_day_conjunction);
    }

    private static String getMonthDayWord(Context context, String interval) {
        int n;
        try {
            n = Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            return interval;
        }
        String[] dayWords = context.getResources().getStringArray(R.array.calendar_day_words_1_31);
        int index = n - (n > 0 ? 1 : 0);
        return index >= 0 && index < dayWords.length ? dayWords[index] : String.valueOf(n);
    }

    private static String getSuperscriptDay(Context context, String day) {
        String dayWithSuperscript;
        switch (day.charAt(day.length() - 1)) {
            case '1':
                dayWithSuperscript = day + context.getString(R.string.date_super_script_1);
                break;
            case '2':
                dayWithSuperscript = day + context.getString(R.string.date_super_script_2);
                break;
            case '3':
                dayWithSuperscript = day + context.getString(R.string.date_super_script_3);
                break;
            default:
                dayWithSuperscript = day + context.getString(R.string.date_super_script_all);
                break;
        }
        return dayWithSuperscript;
    }

    private static String getWeekWord(Context context, int n) {
        String[] weekWords = context.getResources().getStringArray(R.array.calendar_week_words);
        return n < 1 || n > weekWords.length ? weekWords[weekWords.length - 1] : weekWords[n - 1];
    }

    private static long addRecurrenceInterval(String unit, String value, long timeInMillis) {
        int interval = Integer.parseInt(value);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        switch (unit) {
            case "DAILY":
                calendar.add(Calendar.DAY_OF_YEAR, interval);
                break;
            case "WEEKLY":
                calendar.add(Calendar.WEEK_OF_YEAR, interval);
                break;
            case "MONTHLY":
                calendar.add(Calendar.MONTH, interval);
                break;
            case "YEARLY":
                calendar.add(Calendar.YEAR, interval);
                break;
        }
        return calendar.getTimeInMillis();
    }


    private static int getRuleInterval(String[] ruleParts) {
        for (String part : ruleParts) {
            if (part.startsWith("INTERVAL=")) {
                try {
                    return Integer.parseInt(part.substring("INTERVAL=".length()));
                } catch (NumberFormatException e) {
                    return 1;
                }
            }
        }
        return 1;
    }

    private static long findNextWeekdayOccurrence(Context context, int count, String daysOfWeek, long timeInMillis) {
        boolean[] dayOfWeek = new boolean[7];
        String[] daysOfWeekArray = daysOfWeek.split(",");

        //Handle day conjunction
        String[] dayArray = null;
        int dayArraySize = daysOfWeekArray.length;
        int lastDayIdx = daysOfWeekArray.length - 1;
        if (daysOfWeekArray[lastDayIdx].contains(context.getString(R.string.week_day_conjunction))) {
            dayArray = daysOfWeekArray[lastDayIdx].split(context.getString(R.string.week_day_conjunction));
            dayArraySize++;
        }

        String[] dayOfWeekArray = new String[dayArraySize];
        for (int i = 0; i < daysOfWeekArray.length - 1; i++) {
            dayOfWeekArray[i] = daysOfWeekArray[i];
        }

        if (dayArray != null) {
            dayOfWeekArray[dayArraySize - 1] = dayArray[1];
            dayOfWeekArray[dayArraySize - 2] = dayArray[0];
        }


        //Process days of week
        for (int i = 0; i < dayOfWeekArray.length; i++) {
            String dayStr = dayOfWeekArray[i].trim();
            if (dayStr.equals(context.getString(R.string.week_day_sunday))) dayOfWeek[0] = true;
            if (dayStr.equals(context.getString(R.string.week_day_monday))) dayOfWeek[1] = true;
            if (dayStr.equals(context.getString(R.string.week_day_tuesday))) dayOfWeek[2] = true;
            if (dayStr.equals(context.getString(R.string.week_day_wednesday))) dayOfWeek[3] = true;
            if (dayStr.equals(context.getString(R.string.week_day_thursday))) dayOfWeek[4] = true;
            if (dayStr.equals(context.getString(R.string.week_day_friday))) dayOfWeek[5] = true;
            if (dayStr.equals(context.getString(R.string.week_day_saturday))) dayOfWeek[6] = true;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        boolean found = false;

        while (!found) {
            if (dayOfWeek[currentDayOfWeek++]) {
                count--;
            }
            if (currentDayOfWeek > 6) currentDayOfWeek = 0;

            if (count > 0) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            } else {
                found = true;
            }
        }
        return calendar.getTimeInMillis();
    }

    private static long parseUntilDate(Locale locale, String untilStr, long endTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(untilStr.length() == 8 ? "yyyyMMdd" : untilStr.endsWith("Z") ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd'T'HHmmss", locale);
        try {
            dateFormat.setTimeZone(untilStr.length() == 8 ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
            dateFormat.parse(untilStr);
            endTime = dateFormat.getCalendar().getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return endTime;
    }


    private static CharSequence formatHtmlString(Context context, int stringId, Object... args) {
        // escape string arguments so they stay literal text in the HTML
        for (int i = 0; i < args.length; i++)
            args[i] = args[i] instanceof String ? TextUtils.htmlEncode((String)args[i]) : args[i];
        String htmlString = Html.toHtml(new SpannedString(context.getText(stringId)));
        return Html.fromHtml(String.format(htmlString, args));
    }


    public static CharSequence formatRecurrenceWithoutDates(Context context, String recurringValue, long startTime, boolean formatForCard) {

        //split recurring value into key value pairs
        String[] recurringValueArray = recurringValue.split(";");
        CharSequence recurringDisplay = "";
        if (recurringValueArray != null && recurringValueArray.length > 0) {
            String frequency = "";
            String count = "";
            String interval = "";
            String until = "";
            String byDay = "";
            String byMonthDay = "";
            String byWeekday = "";
            int byOrdinalDay = 0;
            boolean fullWeek = false;
            boolean weekdays = false;
            String byYearDay = "";

            for (int i = 0; i < recurringValueArray.length; i++) {
                String[] keyValue = recurringValueArray[i].split("=");

                if (keyValue == null || keyValue.length != 2)
                    continue;

                String key = keyValue[0];
                String value = keyValue[1];

                switch (key) {
                    case "FREQ":
                        frequency = value;
                        break;
                    case "COUNT":
                        count = value;
                        break;
                    case "INTERVAL":
                        interval = value;
                        break;
                    case "UNTIL":
                        until = value;
                        break;
                    case "BYMONTHDAY":
                        byMonthDay = value;
                        break;
                    case "BYDAY":
                        //BYDAY can be like the following
                        //a) SU, MO, etc
                        //b) 2MO, -1SU, etc
                        //c) SU,MO, etc
                        if (value.contains(",")) {
                            String[] byDayArray = value.split(",");
                            if (byDayArray != null) {
                                int byDayArraySize = byDayArray.length;
                                if (byDayArraySize > 0) {
                                    weekdays = byDayArraySize >= 5 && !value.contains("SA") && !value.contains("SU");
                                    fullWeek = byDayArraySize == 7;

                                    if (byDayArraySize == 1)
                                        byDay = getWeekdayName(context, byDayArray[0]);
                                    else if (byDayArraySize == 2) {
                                        if (value.contains("SA") && value.contains("SU"))
                                            byDay = context.getString(R.string.weekly_weekends);
                                        else
                                            byDay = getWeekdayName(context, byDayArray[0]) + " " + getWeekdayConjunction(context) + " " + getWeekdayName(context, byDayArray[1]);
                                    } else {
                                        for (int j = 0; j < byDayArraySize; j++) {
                                            byDay += getWeekdayName(context, byDayArray[j]);
                                            if (j < byDayArraySize - 1)
                                                byDay += j == byDayArraySize - 2 ? " " + getWeekdayConjunction(context) + " " : ", ";
                                        }
                                    }
                                }
                            }
                        } else {
                            int valueLen = value.length();
                            if (valueLen > 2) {
                                //Find byOrdinalDay and remaining day
                                int byOrdinalDayLen = valueLen - 2;
                                byOrdinalDay = 1;
                                try {
                                    byOrdinalDay = Integer.parseInt(value.substring(0, byOrdinalDayLen));
                                } catch (NumberFormatException e) {
                                }
                                byWeekday = getWeekdayName(context, value.substring(valueLen - 2));
                            } else {
                                byWeekday = getWeekdayName(context, value);
                            }
                        }

                        break;
                    case "BYWEEKNO":
                        break;
                    case "BYYEARDAY":
                        byYearDay = value;
                        break;
                }
            }

            //Display as below
            boolean hasInterval = !TextUtils.isEmpty(interval) && !interval.equals("1");
            String recurringPattern;
            switch (frequency) {
                case "DAILY":
                    if (hasInterval) {
                        if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.daily_forever_interval_all_nd, getMonthDayWord(context, interval)) :
                                    formatHtmlString(context, R.string.daily_forever_interval_nd, getMonthDayWord(context, interval));
                        } else {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.daily_until_occur_interval_all_nd, getMonthDayWord(context, interval)) :
                                    formatHtmlString(context, R.string.daily_until_occur_interval_nd, getMonthDayWord(context, interval));
                        }
                    } else {
                        if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.daily_forever_all_nd) :
                                    formatHtmlString(context, R.string.daily_forever_nd);
                        } else {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.daily_until_occur_all_nd) :
                                    formatHtmlString(context, R.string.daily_until_occur_nd);
                        }
                    }
                    break;
                case "WEEKLY":
                    recurringPattern = "";
                    if (!TextUtils.isEmpty(byDay)) {
                        recurringPattern = byDay;
                    } else if (!TextUtils.isEmpty(byWeekday)) {
                        recurringPattern = byWeekday;
                    } else {
                        recurringPattern = getTodayWeekdayName(context);
                    }

                    if (hasInterval) {
                        if (weekdays)
                            recurringPattern = context.getString(R.string.weekly_weekdays);
                        else if (fullWeek)
                            recurringPattern = context.getString(R.string.weekly_all_days);

                        if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.weekly_forever_interval_all_nd, getMonthDayWord(context, interval), recurringPattern) :
                                    formatHtmlString(context, R.string.weekly_forever_interval_nd, getMonthDayWord(context, interval), recurringPattern);
                        } else {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.weekly_until_occur_interval_all_nd, getMonthDayWord(context, interval), recurringPattern) :
                                    formatHtmlString(context, R.string.weekly_until_occur_interval_nd, getMonthDayWord(context, interval), recurringPattern);
                        }
                    } else {
                        if (weekdays) {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.weekly_weekdays_foreever_all_nd) :
                                        formatHtmlString(context, R.string.weekly_weekdays_forever_nd);
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.weekly_weekdays_until_occur_all_nd) :
                                        formatHtmlString(context, R.string.weekly_weekdays_until_occur_nd);
                            }
                        } else if (fullWeek) {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.daily_forever_all_nd) :
                                        formatHtmlString(context, R.string.daily_forever_nd);
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.daily_until_occur_all_nd) :
                                        formatHtmlString(context, R.string.daily_until_occur_nd);
                            }
                        } else {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.weekly_somedays_forever_all_nd, recurringPattern) :
                                        formatHtmlString(context, R.string.weekly_somedays_forever_nd, recurringPattern);
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.weekly_somedays_until_occur_all_nd) :
                                        formatHtmlString(context, R.string.weekly_somedays_until_occur_nd, recurringPattern);
                            }
                        }
                    }
                    break;

                case "MONTHLY":
                    if (TextUtils.isEmpty(byMonthDay)) {
                        if (startTime > 0)
                            byMonthDay = getDayOfMonth(startTime);
                        else
                            byMonthDay = getTodayDayOfMonth();
                    }
                    if (TextUtils.isEmpty(byWeekday))
                        byWeekday = getTodayWeekdayName(context);
                    if (hasInterval) {
                        if (byOrdinalDay > 0) {
                            //Every n month on ?byOrdinalDay ?byWeekday
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever_onweek_interval_nd, getMonthDayWord(context, interval), getWeekWord(context, byOrdinalDay), byWeekday);
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur_onweek_interval_nd, getMonthDayWord(context, interval), getWeekWord(context, byOrdinalDay), byWeekday);
                            }
                        } else if (!TextUtils.isEmpty(byMonthDay)) {
                            //Every n month on day ?byMonthDay
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever_onday_interval_nd, getMonthDayWord(context, interval), getSuperscriptDay(context, byMonthDay));
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur_onday_interval_nd, getMonthDayWord(context, interval), getSuperscriptDay(context, byMonthDay));
                            }
                        } else {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_foreever_interval_nd, getMonthDayWord(context, interval));
                            } else {
                                recurringDisplay = formatHtmlString(context, R.string.monthly_until_occur_interval_nd, getMonthDayWord(context, interval));
                            }
                        }
                    } else {
                        if (byOrdinalDay > 0) {
                            //On ?byOrdinalDay ?byWeekday
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.monthly_foreever_onweek_nd, getWeekWord(context, byOrdinalDay), byWeekday) :
                                        formatHtmlString(context, R.string.monthly_foreever_onweek_nd, getWeekWord(context, byOrdinalDay), byWeekday);
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.monthly_until_occur_onweek_nd, getWeekWord(context, byOrdinalDay), byWeekday) :
                                        formatHtmlString(context, R.string.monthly_until_occur_onweek_nd, getWeekWord(context, byOrdinalDay), byWeekday);
                            }
                        } else if (!TextUtils.isEmpty(byMonthDay)) {
                            //Day ?byMonthDay
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.monthly_foreever_onday_nd, getSuperscriptDay(context, byMonthDay)) :
                                        formatHtmlString(context, R.string.monthly_foreever_onday_nd, getSuperscriptDay(context, byMonthDay));
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.monthly_until_occur_onday_nd, getSuperscriptDay(context, byMonthDay)) :
                                        formatHtmlString(context, R.string.monthly_until_occur_onday_nd, getSuperscriptDay(context, byMonthDay));
                            }
                        } else {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.monthly_until_occur_nd):
                                    formatHtmlString(context, R.string.monthly_until_occur_nd);
                        }
                    }
                    break;

                case "YEARLY":
                    if (hasInterval) {
                        if (!TextUtils.isEmpty(byYearDay)) {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.yearly_forever_interval_onday_nd, getMonthDayWord(context, interval), getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context)) :
                                        formatHtmlString(context, R.string.yearly_forever_interval_onday_nd, getMonthDayWord(context, interval), getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context));
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.yearly_until_occur_interval_onday_nd, getMonthDayWord(context, interval), getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context)) :
                                        formatHtmlString(context, R.string.yearly_until_occur_interval_onday_nd, getMonthDayWord(context, interval), getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context));
                            }
                        } else {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.yearly_forever_interval_nd, getMonthDayWord(context, interval)) :
                                        formatHtmlString(context, R.string.yearly_forever_interval_nd, getMonthDayWord(context, interval));
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.yearly_until_occur_interval_nd, getMonthDayWord(context, interval)) :
                                        formatHtmlString(context, R.string.yearly_until_occur_interval_nd, getMonthDayWord(context, interval));
                            }

                        }
                    } else {
                        if (!TextUtils.isEmpty(byYearDay)) {
                            if (TextUtils.isEmpty(until) && TextUtils.isEmpty(count)) {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.yearly_forever_onday_nd, getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context)) :
                                        formatHtmlString(context, R.string.yearly_forever_onday_nd, getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context));
                            } else {
                                recurringDisplay = formatForCard ?
                                        formatHtmlString(context, R.string.yearly_until_occur_onday_nd, getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context)) :
                                        formatHtmlString(context, R.string.yearly_until_occur_onday_nd, getSuperscriptDay(context, byYearDay), getTodayWeekdayName(context));
                            }
                        } else {
                            recurringDisplay = formatForCard ?
                                    formatHtmlString(context, R.string.yearly_nd) :
                                    formatHtmlString(context, R.string.yearly_nd);
                        }
                    }

                    break;

                default:
                    recurringDisplay = "";
                    break;
            }

        }
        if (recurringDisplay != null && recurringDisplay.toString().endsWith("\n\n"))
            recurringDisplay = recurringDisplay.subSequence(0, recurringDisplay.length() - 2);

        return recurringDisplay;
    }
}
