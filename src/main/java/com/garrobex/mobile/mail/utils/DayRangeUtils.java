/*
 * Computes day-start instants relative to a given time and picks which calendar item a ride
 * request should refer to. The day-start helpers all delegate to offsetDayStart, which works in
 * the default zone. selectRideEventIndex scans the items once, keeping the last flight, train, car
 * rental and hotel with their positions. Then the hotel stage, a qualifying flight and a
 * qualifying train each may set the result, with later steps overriding earlier ones. For two-part
 * trips, pickSlot compares the real clock with the connection window to prefer the car rental or
 * hotel index.
 */
package com.garrobex.mobile.mail.utils;

import android.text.format.DateUtils;

import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.FlightSegment;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards2.TrainSegment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DayRangeUtils {

    /**
     * Adds the days before truncating to midnight, so an offset of 1 from 22:00 gives 00:00 of the
     * next day; negative offsets move back.
     */
    public static long offsetDayStart(long timeMillis, int offset){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        cal.add(Calendar.DAY_OF_YEAR, offset);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    };


    public static long nextDayStart(long timeMillis) {

        return offsetDayStart(timeMillis, 1);
    };

    public static long dayStart(long timeMillis) {

        return offsetDayStart(timeMillis, 0);
    };

    public static long dayStartPlus(long timeMillis, int days){

        return offsetDayStart(timeMillis, days);
    };

    /**
     * With days 0 this is the next day's start, the same as nextDayStart.
     */
    public static long dayStartAfter(long timeMillis, int days) {
        return offsetDayStart(timeMillis, days + 1);
    };


    public static long dayStartBefore(long timeMillis, int days) {
        return offsetDayStart(timeMillis, 0 - days);
    };


    /**
     * The offset is 1 - days: days 1 gives today's start and days 3 gives the start of two days
     * ago.
     */
    public static long dayStartShifted(long timeMillis, int days) {
        return offsetDayStart(timeMillis, 1 - days);
    };


    /**
     * Eight days ahead, one more than weekStartBefore goes back.
     */
    public static long weekStartAfter(long timeMillis) {
        return offsetDayStart(timeMillis, 8);
    };

    public static long weekStartBefore(long timeMillis) {
        return offsetDayStart(timeMillis, -7);
    };


    /**
     * Returns 0 for a null list or when no rule below fires.
     */
    public static int selectRideEventIndex(ArrayList<CalendarItem> calendarItems){

        int eventIndex = 0;
        // Advances for every position, null entries included, so stored indices match positions in
        // the list.
        int idx = 0;

        if(calendarItems != null){

            FlightCard flight = null;
            HotelCard hotel = null;
            CarRentalCard carRental = null;
            TrainCard train = null;

            // These defaults remain only when no card of that type is found, and then they are
            // never read, because each index is used only together with its card.
            int flightIdx = 0;
            int trainIdx = 1;
            int carRentalIdx = 2;
            int hotelIdx = 3;

            for(CalendarItem c: calendarItems){

                 if(c != null) {

                    if (c instanceof FlightCard){
                        flight = (FlightCard)c;
                        flightIdx = idx;
                    }

                    else if(c instanceof TrainCard){
                        train = (TrainCard)c;
                        trainIdx = idx;
                    }

                    else if(c instanceof CarRentalCard){
                        carRental = (CarRentalCard)c;
                        carRentalIdx = idx;
                    }

                    else if(c instanceof HotelCard){
                        hotel = (HotelCard)c;
                        hotelIdx = idx;
                    }

                }

                idx++;
            }

            boolean carRentalPresent = carRental != null;

            boolean hotelPresent = hotel != null;

            if(hotelPresent){
                // Only stages 2, 3 and 4 select the hotel; other stages leave the result at 0.
                switch(hotel.getStage()){

                    case 2:
                    case 3:
                    case 4:
                        eventIndex = hotelIdx;
                        break;
                }
            }

            if (flight != null){

                // Other flight states leave the result from the hotel step.
                boolean fulfilledFlight = flight.getFlightState() == 0 ||
                        flight.getFlightState() == 2;

                if(fulfilledFlight){

                    List<FlightSegment> segments = flight.getSegments();
                    List<Integer> leg2Idxs = flight.getSegmentStarts();

                    // Two segment starts mean two legs; element 1 is the index of the first
                    // segment of the second leg, so the segment before it ends the first leg.
                    if(leg2Idxs.size() == 2) {

                        int leg2Idx = leg2Idxs.get(1);
                        FlightSegment segment1 = segments.get(leg2Idx - 1);
                        FlightSegment segment2 = segments.get(leg2Idx);
                        FlightSegment segment3 = segments.get(segments.size() - 1);

                        // The window runs from arrival at the end of the first leg, through
                        // departure of the second leg, to departure of the final segment, each
                        // converted with its own zone.
                        long inZoneFlightStartMillis = CardUtils.toMillisInZone(segment1.getArrivalMillis(), segment1.getArrivalTimeZone());
                        long inZoneConnectionStartMillis = CardUtils.toMillisInZone(segment2.getDepartureMillis(), segment2.getDepartureTimeZone());
                        long inZoneConnectoionEndMillis = CardUtils.toMillisInZone(segment3.getDepartureMillis(), segment3.getDepartureTimeZone());

                        eventIndex = pickSlot(inZoneFlightStartMillis, inZoneConnectionStartMillis,
                                inZoneConnectoionEndMillis, carRentalPresent, carRentalIdx, hotelPresent, hotelIdx, flightIdx);
                    }
                    else {
                        eventIndex = flightIdx;
                    }

                }
            }

            // Evaluated after the flight, so a qualifying train replaces any flight result.
            if(train != null) {

                boolean fulfilledTrain = train.getStatus() == 0
                        || train.getStatus() == 2;

                if(fulfilledTrain){

                    List<TrainSegment> subtrips = train.getSegments();

                    // Any segment count other than two selects the train itself.
                    if(subtrips.size() == 2) {

                        TrainSegment subtrip1 = subtrips.get(0);
                        TrainSegment subtrip2 = subtrips.get(1);

                        long inZoneTrainStartMillis = CardUtils.toMillisInZone(subtrip1.getArrivalTime().longValue(), subtrip1.getArrivalTimeZone());
                        long inZoneConnectionStartMillis = CardUtils.toMillisInZone(subtrip2.getDepartureTime().longValue(), subtrip2.getDepartureTimeZone());
                        long inZoneConnectionEndMillis = CardUtils.toMillisInZone(subtrip2.getArrivalTime().longValue(), subtrip2.getArrivalTimeZone());

                        eventIndex = pickSlot(inZoneTrainStartMillis, inZoneConnectionStartMillis,
                                inZoneConnectionEndMillis, carRentalPresent, carRentalIdx, hotelPresent, hotelIdx, trainIdx);
                    }
                    else {
                        eventIndex = trainIdx;
                    }
                }
            }
        }

        return eventIndex;
    }

    /**
     * Reads System.currentTimeMillis rather than DateTimeUtils.currentMillis, so the override time
     * has no effect. The last parameter receives the travel card's index, whether flight or train.
     */
    private static int pickSlot(long originStartMillis, long destStartMillis, long destEndMillis,
                                boolean carRentalPresent, int carRentalIdx, boolean hotelPresent, int hotelIdx,
                                int flightIdx ){

        long nowMillis = System.currentTimeMillis();
        int eventIndex = flightIdx;

        // Example: with arrival at 10:00 and now 10:30, this picks the car rental if present, else
        // the hotel, else the travel index.
        if(nowMillis >= originStartMillis && nowMillis <= (originStartMillis + DateUtils.HOUR_IN_MILLIS )){
            // within the first hour after the start
            if(carRentalPresent)
                eventIndex = carRentalIdx;

            else if(hotelPresent)
                eventIndex = hotelIdx;
        }
        else if (nowMillis > originStartMillis && nowMillis < destEndMillis){

            // Inside the trip window, take arrival 10:00 and a connection at 08:00 the next day.
            // At 14:00 the hotel is chosen because the connection is on another day. At 07:30 the
            // next morning, within the hour before departure, the car rental or travel index is
            // chosen; any other time stays on the travel index.
            int indexAfterHotel = hotelPresent ? hotelIdx : flightIdx;

            if(nowMillis >= (destStartMillis - DateUtils.HOUR_IN_MILLIS) && nowMillis < destStartMillis) {
                eventIndex = carRentalPresent ? carRentalIdx : flightIdx;
            }
            else if(nowMillis < destStartMillis && ! DateTimeUtils.isSameDay(nowMillis, destStartMillis))
            // before the day of the destination start
            {
                // Without a hotel, indexAfterHotel is the travel index.
                eventIndex = indexAfterHotel;
            }

        }

        return eventIndex;

    };
}
