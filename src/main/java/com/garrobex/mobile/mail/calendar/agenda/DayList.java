/*
 * Keeps Day objects in ascending order of their start of day and merges incoming days into that
 * order. setDays and addDays are the entry points; the insert helpers walk the list comparing
 * DateTimeUtils.startOfDay keys. A new day is inserted before the first later day, or its events
 * are copied into the day with the same key through mergeEvents. After each change, updateIfToday
 * re-selects the upcoming event on today's Day. getDayOffset turns a day index into a row offset
 * in which each day takes its events plus two rows.
 */
package com.garrobex.mobile.mail.calendar.agenda;

import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DayList {

    private ArrayList<Day> days = new ArrayList<Day>();

    /* constructor */
    public DayList() {

    }

    /* methods and properties */

    public void setDays(List<Day> newDays, boolean append, boolean removeDuplicates) {
        // With append true, the current days are discarded and replaced by newDays. An empty list
        // just takes a copy and returns early. Otherwise newDays are merged in by date.
        final int numCurrentDays = this.days.size();
        if (append) {
            this.days.clear();
            this.days.addAll(newDays);
        } else if (numCurrentDays == 0) {
            this.days.addAll(newDays);
            for (Day day : newDays) {
                updateIfToday(day);
            }
            return;
        }
        else {
            this.insertDays(newDays, removeDuplicates);
        }
        // Runs for every supplied day, including those merged into an existing day; a merged day
        // is already re-marked inside mergeEvents.
        for (Day day : newDays) {
            updateIfToday(day);
        }
    }

  /**
   * Same merge path as setDays, but before merging into an existing day it removes that day's
   * events whose eventId equals currentViewId, and duplicates of the same type are always
   * replaced.
   */
  public void addDays(List<Day> newDays, int currentViewId)
  {
    if (days.size() == 0)
      {
        days.addAll(newDays);
        for (Day day : newDays)
          {
            updateIfToday(day);
          }
      }
    else
      {
        this.insertDaysAt(newDays, currentViewId);
        for (Day day : newDays)
          {
            updateIfToday(day);
          }
      }
  }

    private void insertDays(List<Day> newDays, boolean removeDuplicates) {
        for (Day newDay : newDays) {
            // ix counts the days passed; if the loop runs off the end, inserted stays true and the
            // new day is appended at size.
            int ix = 0;
            // Days later than all current days are appended at the end
            boolean inserted = true;
            Iterator<Day> currentDays = days.iterator();
            while (currentDays.hasNext()) {
                Day currentDay = currentDays.next();
                long newDayKeyTime = DateTimeUtils.startOfDay(newDay
                        .getTimeMillis());
                long currentDayKeyTime = DateTimeUtils
                        .startOfDay(currentDay.getTimeMillis());
                // Relies on days being sorted by start of day, and the insertion keeps it sorted:
                // with Mon and Wed present, a new Tue passes Mon (ix = 1), stops at Wed and lands
                // at index 1.
                if (newDayKeyTime < currentDayKeyTime) {
                    inserted = true;
                    break;
                } else if (currentDayKeyTime == newDayKeyTime) {
                    // Merge events
                    this.mergeEvents(newDay, currentDay, removeDuplicates);
                    // The new Day object is dropped here; only its events move into the existing
                    // day.
                    inserted = false;
                    break;
                }
                ix += 1;
            }
            if (inserted) {
                this.days.add(ix, newDay);
                updateIfToday(newDay);
            }
        }
    }

  private void insertDaysAt(List<Day> newDays, int currentViewId)
  {
    for (Day newDay : newDays)
      {
        int ix = 0;
        // Days later than all current days are appended at the end
        boolean inserted = true;
        Iterator<Day> currentDays = days.iterator();
        while (currentDays.hasNext())
          {
            Day currentDay = currentDays.next();
            long newDayKeyTime = DateTimeUtils.startOfDay(newDay.getTimeMillis());
            long currentDayKeyTime = DateTimeUtils.startOfDay(currentDay.getTimeMillis());

            if (newDayKeyTime < currentDayKeyTime)
              {
                inserted = true;
                break;
              }
            else if (currentDayKeyTime == newDayKeyTime)
              {

                removeEventsById(currentDay, currentViewId);
                this.mergeEvents(newDay, currentDay, true);
                inserted = false;
                break;
              }

            ix += 1;
          }

        if (inserted)
          {
            // No today check here; addDays runs updateIfToday over every new day afterwards.
            this.days.add(ix, newDay);
          }

      }
  }

  /**
   * Each pass rescans from the start and removes the first event with this eventId, repeating
   * until a pass finds none, so every match goes. Removal goes straight to the list, leaving the
   * Day's weights and topType unchanged.
   */
  private void removeEventsById(Day currentDay,int eventId)
  {
    boolean found;
    do
      {
        found =  false;
        int removeIndex = -1;
        for(int ix=0;ix<currentDay.getEvents().size();ix++)
          {
            Event event=currentDay.getEvent(ix);
            if( event.eventId == eventId )
              {
                found = true;
                removeIndex = ix;
                break;
              }
          }

        if (removeIndex >= 0)
          {
            currentDay.getEvents().remove(removeIndex);
          }
      }
    while(found);

  }

  /**
   * With removeDuplicates, the first existing event whose type equals the incoming type
   * (case-sensitive) is removed before the insert. All-day events go to position 0. A timed event
   * goes before the first timed event that starts later, with all-day events counted but skipped:
   * given [all-day A, 9:00 B, 11:00 C], a 10:00 event gets position 2, between B and C. If no
   * timed event starts later, it is appended.
   */
  private void mergeEvents(Day newDay, Day currentDay,
                           boolean removeDuplicates) {
        for (Event event : newDay.getEvents()) {
            if (removeDuplicates) {
                boolean eventPresent = false;
                int eventIndex = 0;
                for (Event currentEvent : currentDay.getEvents()) {
                    if (event.type.equals(currentEvent.type)) {
                        eventPresent = true;
                        break;
                    }
                    eventIndex += 1;
                }
                if (eventPresent) {
                    currentDay.removeEvent(eventIndex);
                }
            }
            // Find proper position

            int eventPosition = 0;
            if (!event.allDay) {
                eventPosition = 0;
                for (Event currentEvent : currentDay.getEvents()) {

                    eventPosition += 1;

                    if (currentEvent.allDay) {
                        continue;
                    }

                    if (event.startMillis < currentEvent.startMillis) {
                        eventPosition -= 1;
                        break;
                    }
                }
            }

            // insertEvent can still skip the event when an equal Event remains, and it adds the
            // event's hours to the day's weights.
            currentDay.insertEvent(eventPosition, event);

            updateIfToday(currentDay);
        }
    }

    /**
     * For each day, repeatedly removes the first event whose type matches eventType ignoring case
     * and whose label matches too; a null label matches any label. Each pass restarts because
     * removal shifts the indices.
     */
    public void removeEvent(String eventType, String label) {

        for (Day day : days) {
            int indexToRemove = -1;

            do {
                indexToRemove = -1;
                if (day.getEvents() != null) {
                  for(int ix=0;ix<day.getEvents().size();ix++)
                    {
                      Event event=day.getEvent(ix);
                      if( event.type.equalsIgnoreCase(eventType) && (label==null || label.equalsIgnoreCase(event.label)))
                        {
                          indexToRemove = ix;
                          break;
                        }
                    }

                    if (indexToRemove >= 0) {
                        day.getEvents().remove(indexToRemove);
                        updateIfToday(day);
                    }
                }
            } while (indexToRemove >= 0);
        }

    }

    public int getDayCount() {
        return days.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a day index outside the list.
     */
    public int getEventCount(int dayIndex) {
        return days.get(dayIndex).getEventCount();
    }

    /**
     * An index past the end falls back to the first day, and an empty list gives null; a negative
     * index reaches days.get and throws.
     */
    public Day getDay(int index) {
        if (days.size() > index) {
            return days.get(index);
        } else if (days.size() > 0) {
            return days.get(0);
        } else {
            return null;
        }
    }

    public ArrayList<Day> getDays() {
        return this.days;
    }

    /**
     * Out-of-range indexes give 0. For days with 3 and 1 events, index 2 gives (2 + 3) + (2 + 1) =
     * 8. The match is by identity.
     */
    public int getDayOffset(int index) {
        if (index < 0 || index >= days.size()) {
            return 0;
        }

        int offset = 0;
        for (Day day : days) {
            if (days.get(index) == day) {
                return offset;
            }

            // Each preceding day adds its events plus two further rows
            offset += 2 + day.getEventCount();
        }

        return offset;
    }

    public int indexOfDay(Day day) {
        return days.indexOf(day);
    }

    /**
     * Mark current events day if they belongs to today day
     */
    public void refreshToday() {
        Day today = findToday();
        if (today != null) {
            updateIfToday(today);
        }
    }

    /**
     * Get today day
     *
     * @return
     */
    private Day findToday() {
        for (Day day : getDays()) {
            if (isToday(day)) {
                return day;
            }
        }
        return null;
    }

    /**
     * Mark the events belongs to day if today
     *
     * @param day
     */
    private void updateIfToday(Day day) {
        if (isToday(day)) {
            markCurrentEvent(day);
        }
    }

    /**
     * Get if the day is today
     *
     * @param day
     * @return
     */
    private boolean isToday(Day day) {
        // Reads the current clock on each call, so which Day counts as today changes after
        // midnight.
        long todayStart = DateTimeUtils.startOfDay(System.currentTimeMillis());
        long daystart = DateTimeUtils.startOfDay(day.getTimeMillis());
        return todayStart == daystart;
    }

    /**
     * Mark the first event after current time
     *
     * @param currentDay
     */
    private void markCurrentEvent(Day currentDay) {
        // Selects the next timed event that has not yet begun, or none while one is in progress.
        // With now 11:30 and events 9–10, 10–11 and 12–13, the first two have ended and 12:00 is
        // after now, so index 2 is selected. With now 10:30, the 10–11 event has not ended but has
        // started, so nothing is selected.
        if (currentDay.getEvents() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        int currentEvent = -1;
        for (int i = 0; i < currentDay.getEvents().size(); i++)
          {
            Event event = currentDay.getEvent(i);
            boolean eventFinished = (now >= event.endMillis || event.allDay) ;
            boolean eventFound =  (now < event.endMillis && !event.allDay);

            if ( eventFound )
              {
                currentEvent = i;
                if ( event.startMillis < now)
                  {
                    currentEvent = -1;
                  }
                break;
              }
            else if ( ( eventFinished ) && (i < (currentDay.getEvents().size() - 1)) )
              {
                Event nextEvent = currentDay.getEvent(i + 1);
                if ( nextEvent.startMillis > now )
                  {
                    currentEvent = i + 1;
                    break;
                  }
              }
          }

        // Clears selected on every other event, so at most one event of the day is selected.
        for (int i = 0; i < currentDay.getEvents().size(); i++) {
          currentDay.getEvent(i).selected = (i == currentEvent);
        }
    }
}
