/*
 * Builds a group card with type code 11 from a list of calendar items. In list order, it collects
 * every card whose start time equals the first card's start time. It counts the later cards that
 * fall on the same day at a different time, remembering the status of the last one counted. It
 * stops at the first card from another day.
 */
package com.garrobex.mobile.mail.cards2;

import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class DayGroupCard extends CalendarItem{

    ArrayList<CalendarItem> cards;
    int groupCount = 0;
    /**
     * Status of the last same-day card that was counted but not collected; stays 0 when no such
     * card exists.
     */
    long lastStatus = 0;

    public DayGroupCard(ArrayList<CalendarItem> items) {
        super(11, 0);

        groupByDay(items);
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    // Collects cards sharing the first start time; counts the remaining cards of the same day
    private void groupByDay(ArrayList<CalendarItem> items){
        cards = new ArrayList<>();
        groupCount=0;
        if(items!=null){
            Calendar group = Calendar.getInstance();
            long groupTime = 0;

            for(CalendarItem item : items){
                // Every item must be a CalendarCard or the cast throws ClassCastException; a null
                // item casts to null and is skipped.
                CalendarCard calCard = (CalendarCard)item;
                if(calCard!=null){
                    long calTime = calCard.getStartTime();
                    // A groupTime of 0 means "not set yet", so a card whose start time is 0 is
                    // added without fixing the group, and the next card's time becomes the group
                    // time.
                    if(groupTime == 0)
                    {
                        groupTime = calTime;
                        group.setTimeInMillis(groupTime);
                    }

                    if(groupTime == calTime) {
                        cards.add(calCard);
                        continue;
                    } else {

                        Calendar thisDay = Calendar.getInstance();
                        thisDay.setTimeInMillis(calTime);

                        if(DateTimeUtils.isSameDay(group, thisDay))
                        {
                            groupCount++;
                            lastStatus = calCard.getStatus();
                            continue;
                        } else {
                            // Items after the first different-day item are ignored even if they
                            // fall on the group's day. Example: times 9:00, 9:00, 11:00, next day
                            // 8:00, then same day 14:00 give 2 cards and groupCount 1.
                            break;
                        }
                    }
                }
            }
        }
    }

    public ArrayList<CalendarItem> getCards(){
        return cards;
    }

    public int getGroupCount(){
        return groupCount;
    }

    public long getLastStatus() {
        return lastStatus;
    }
}
