/*
 * Groups booking and event cards into one itinerary entry. The constructor orders the cards by
 * type, derives the trip's overall start and end times and a trip-type code, and then asks
 * DayRangeUtils for a priority over the ordered list. The order matters: computePriority reads the
 * list that buildCardIndex builds, while updateTimes walks the list it is passed. The title, time
 * span and booking flag come only from the card types handled in the switches.
 */
package com.garrobex.mobile.mail.cards2;

import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.DayRangeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ItineraryCard extends CalendarItem {

    private String title;
    private long startTime = 0;
    private long endTime = 0;
    private int tripType;
    private ArrayList<CalendarItem> cards;
    /**
     * Holds the index chosen by DayRangeUtils.selectRideEventIndex over the ordered cards;
     * getPriority returns it.
     */
    private int priority2 = 0;
    /**
     * Becomes true once any card of type 1 to 4 is present: flight, train, car rental or hotel.
     */
    private boolean hasBookingCards = false;

    public ItineraryCard(ArrayList<CalendarItem> cards) {
        super(1000, 0);
        buildCardIndex(cards);
        updateTimes(cards);
        computePriority();
    }

    @Override
    protected boolean isValid() {
        return false;

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The first non-empty title wins and later calls never replace it. For example, an event's
        // provider name seen before a restaurant's is kept.
        if (TextUtils.isEmpty(this.title)) {
            if (!TextUtils.isEmpty(title)) {
                this.title = title;
            }
        }
    }

    public ArrayList<CalendarItem> getCards() {
        return cards;
    }

    public void updateTimes(ArrayList<CalendarItem> cards) {
        if (cards != null) {


            for (CalendarItem card : cards) {
                if (card != null) {

                    long minTime = 0;
                    long maxTime = 0;
                    // Types other than 1, 2, 3, 4, 7 and 8 add nothing to the span. A flight
                    // assigns startTime and endTime outright from its first departure and last
                    // arrival, while the other types only fill minTime and maxTime.
                    switch (card.getSequence()) {
                        case 1: {
                            FlightCard flightCard = (FlightCard) card;
                            startTime = flightCard.getFirstDepartureMillis();
                            endTime = flightCard.getLastArrivalMillis();
                        }
                        break;
                        case 2: {
                            TrainCard trainCard = (TrainCard) card;
                            minTime = trainCard.getDepartureTime();
                            maxTime = trainCard.getArrivalTime();
                        }
                        break;
                        case 3: {
                            CarRentalCard carCard = (CarRentalCard) card;
                            minTime = carCard.getPickupMillis();
                            maxTime = carCard.getDropoffMillis();
                        }
                        break;
                        case 4: {
                            HotelCard hotelCard = (HotelCard) card;
                            minTime = hotelCard.getCheckinTime();
                            maxTime = hotelCard.getCheckoutTime();
                        }
                        break;
                        case 7: {
                            EventCard evCard = (EventCard) card;
                            minTime = evCard.getStartTime();
                            maxTime = evCard.getEndTime();
                            setTitle(evCard.getProviderName());
                        }
                        break;
                        case 8: {
                            RestaurantCard restaurantCard = (RestaurantCard) card;
                            minTime = restaurantCard.getTime();
                            maxTime = restaurantCard.getEndTime();
                            setTitle(restaurantCard.getProviderName());
                        }
                        break;
                    }

                    // Zero times are skipped. A card can only widen a span that is already
                    // nonzero, pulling the start earlier or pushing the end later.
                    if (minTime != 0 && startTime != 0 && minTime < startTime) {
                        startTime = minTime;
                    }
                    if (maxTime != 0 && endTime != 0 && maxTime > endTime) {
                        endTime = maxTime;
                    }
                }
            }
        }

        // tripType stays 0 when no start time was found. Otherwise the first matching test wins:
        // far-future start 0, long-past end 4, start today 2, start tomorrow 1, ended yesterday 3,
        // and 5 for anything else.
        tripType = 0;
        if (startTime > 0) {
            Calendar fromDate = Calendar.getInstance(AppGlobals.getLocale());
            fromDate.setTimeInMillis(startTime);
            Calendar toDate = Calendar.getInstance(AppGlobals.getLocale());
            toDate.setTimeInMillis(endTime);

            if (DateTimeUtils.isBeyondDays(fromDate, 1)) {
                tripType = 0;
            } else if (DateTimeUtils.isBeforeDaysAgo(toDate, 2)) {
                tripType = 4;
            } else if (DateTimeUtils.isToday(fromDate)) {
                tripType = 2;
            } else if (DateTimeUtils.isTomorrow(fromDate)) {
                tripType = 1;
            } else if (DateTimeUtils.isYesterday(toDate)) {
                tripType = 3;
            } else {
                tripType = 5;
            }

        }

    }

    public int getTripType()
    {
        return tripType;
    }

    private void buildCardIndex(ArrayList<CalendarItem> cards)
    {
        this.cards = new ArrayList<>();
        // Maps each sequence value to the input indexes that hold it, keeping input order within a
        // type; null items are skipped.
        HashMap<Integer, ArrayList<Integer>> typeMap = new HashMap<>();
        if (cards != null)
        {
            for (int j = 0; j < cards.size(); j++)
            {
                CalendarItem item = cards.get(j);
                if (item != null)
                {
                    int key = item.getSequence();

                    ArrayList<Integer> indexList = typeMap.get(key);
                    if (indexList == null)
                    {
                        indexList = new ArrayList<Integer>();
                        typeMap.put(key, indexList);
                    }
                    indexList.add(j);

                }
            }
        }

        if(typeMap != null && typeMap.size() > 0)
        {
            // Groups are appended in a fixed order: flights, trains, car rentals, hotels,
            // restaurants, then events. So [hotel, flight, restaurant, flight] becomes [flight,
            // flight, hotel, restaurant], and types outside these six are left out of this.cards.
            addCardsOfType(1,typeMap, cards);
            addCardsOfType(2,typeMap, cards);
            addCardsOfType(3,typeMap, cards);
            addCardsOfType(4,typeMap, cards);
            addCardsOfType(8,typeMap, cards);
            addCardsOfType(7,typeMap, cards);
        }


    }

    private void addCardsOfType(int key,HashMap<Integer, ArrayList<Integer>> typeMap, ArrayList<CalendarItem> cards)
    {

        ArrayList<Integer> indexList = typeMap.get(key);
        if(indexList != null)
        {
            for(int idx : indexList)
            {
                // Items are copied by their original index from the input list.
                this.cards.add(cards.get(idx));
            }

        }

        if(indexList != null && indexList.size() > 0)
        {
            switch (key)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                    hasBookingCards = true;
                    break;
            }
        }

    }


    private void computePriority()
    {
        priority2 = DayRangeUtils.selectRideEventIndex(cards);
    }

    public int getPriority()
    {
        return priority2;
    }


    public int getDayCount()
    {
        int days = 0;
        // A day count is given only when tripType is 0 and a start time is known; every other trip
        // reports 0.
        if(tripType == 0 && startTime > 0)
        {
            Calendar fromDate = Calendar.getInstance(AppGlobals.getLocale());
            fromDate.setTimeInMillis(startTime);
            days = DateTimeUtils.daysFromToday(fromDate);
        }

        return days;
    }

    public boolean hasBookings()
    {
        return hasBookingCards;
    }

    public int getCardCount()
    {
        return (cards!= null ? cards.size() : 0);
    }





}
