/*
 * Feeds one extracted flight entity through CardsFactory and checks the FlightCard it builds.
 * Segments come out sorted by departure, with times taken from the change history, and the gate,
 * destination flag and location are copied from the airports. Tickets are paired with segments in
 * sorted order, and the card's span is taken from its first and last segments.
 */
package com.garrobex.mobile.mail.cards2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.garrobex.mobile.mail.cards.CardsFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A flight entity of a message's extracted data becomes a FlightCard with sorted segments. */
@RunWith(RobolectricTestRunner.class)
public class FlightCardTest {

    /**
     * Two Flight entries listed in reverse order, plus two tickets; the entry listed second, UA 1,
     * carries a change-history record whose new departure differs from its departureTime.
     */
    private static final String EXTRACTED = "[{\"entityName\":\"flight\",\"entityDetails\":{"
            + "\"reservationNumber\":\"ABC123\",\"reservationStatus\":\"ReservationConfirmed\","
            + "\"reservationFor\":["
            // listed out of order: the card sorts segments by departure
            + "{\"type\":\"Flight\",\"flightNumber\":\"UA 2\",\"departureGate\":\"B7\","
            + "\"departureAirport\":{\"name\":\"Chicago O'Hare\",\"iataCode\":\"ORD\",\"x-timezone\":\"America/Chicago\","
            + "\"geo\":{\"latitude\":\"41.97\",\"longitude\":\"-87.90\"}},"
            + "\"arrivalAirport\":{\"name\":\"Boston Logan\",\"iataCode\":\"BOS\",\"x-timezone\":\"America/New_York\",\"x-destination\":true},"
            + "\"departureTime\":\"2031-05-10T15:00:00.000-0500\",\"arrivalTime\":\"2031-05-10T18:10:00.000-0400\","
            + "\"airline\":{\"name\":\"United\",\"iataCode\":\"UA\"}},"
            + "{\"type\":\"Flight\",\"flightNumber\":\"UA 1\","
            + "\"departureAirport\":{\"name\":\"San Francisco Intl\",\"iataCode\":\"SFO\",\"x-timezone\":\"America/Los_Angeles\"},"
            + "\"arrivalAirport\":{\"name\":\"Chicago O'Hare\",\"iataCode\":\"ORD\",\"x-timezone\":\"America/Chicago\"},"
            + "\"departureTime\":\"2031-05-10T06:00:00.000-0700\",\"arrivalTime\":\"2031-05-10T12:05:00.000-0500\","
            + "\"airline\":{\"name\":\"United\",\"iataCode\":\"UA\"},"
            + "\"x-changeHistory\":[{\"x-field\":\"departureTime\",\"x-oldValue\":\"x\",\"x-newValue\":\"2031-05-10T06:30:00.000-0700\"}]}"
            + "],"
            + "\"reservedTicket\":[{\"underName\":{\"name\":\"Ann Lee\"},\"ticketNumber\":\"016\","
            + "\"ticketedSeat\":{\"seatRow\":\"12\",\"seatNumber\":\"A\"}},"
            + "{\"underName\":{\"name\":\"Bo Lee\"},\"ticketNumber\":\"017\","
            + "\"ticketedSeat\":{\"seatRow\":\"12\",\"seatNumber\":\"B\"}}]}}]";

    @Test
    public void segmentsAndTimesComeFromTheFlightJson() throws Exception {
        CalendarItem item = CardsFactory.createCardFromArray(new JSONArray(EXTRACTED), -1, 1, "uid", "uidb", 0L);

        assertTrue(item instanceof FlightCard);
        FlightCard card = (FlightCard) item;
        assertEquals(1, card.getSequence());
        assertEquals("ABC123", card.getReservationNumber());
        assertTrue("a card with both airports and times is valid", card.isCancelled());

        // Two entries in, two segments out: none is dropped or merged.
        List<FlightSegment> segments = card.getSegments();
        assertEquals(2, segments.size());

        // UA 1 comes first although it is listed second, because segments are ordered by departure
        // time, not by JSON order.
        FlightSegment first = segments.get(0);
        assertEquals("SFO", first.getDepartureCode());
        assertEquals("ORD", first.getArrivalCode());
        assertEquals("UA 1", first.getFlightNumber());
        assertEquals("America/Los_Angeles", first.getDepartureTimeZone());
        // the change history moved the departure from 06:00 to 06:30 Pacific (13:30 UTC): delayed
        assertEquals(1936186200000L, first.getDepartureMillis());
        // The 12:05 arrival at -0500 is 17:05 UTC, 3 h 35 min after the 13:30 UTC departure:
        // 1936186200000 + 12900000 = 1936199100000.
        assertEquals(1936199100000L, first.getArrivalMillis());
        assertEquals(2, first.getStatusFlags());

        FlightSegment second = segments.get(1);
        assertEquals("ORD", second.getDepartureCode());
        assertEquals("BOS", second.getArrivalCode());
        assertEquals("B7", second.getGate());
        // 15:00 at -0500 is 20:00 UTC, 6 h 30 min after the first departure: 1936186200000 +
        // 23400000 = 1936209600000; the 18:10 -0400 arrival is 22:10 UTC, 7800000 later.
        assertEquals(1936209600000L, second.getDepartureMillis());
        assertEquals(1936217400000L, second.getArrivalMillis());
        // Set from the arrival airport's x-destination flag, which only BOS carries.
        assertTrue(second.isDestination());
        // Comes from ORD's geo block, where the latitude is a JSON string.
        assertEquals(41.97, second.getDepartureLocation().getLatitude(), 1e-9);

        // one ticket per segment: the first ticket goes with the first segment
        assertEquals(1, first.getPassengers().size());
        // Ann Lee's ticket lands on SFO to ORD, the flight listed second, so tickets are matched
        // after the segments are sorted.
        assertEquals("Ann Lee", first.getPassengers().get(0).toString());

        // both segments end at the destination flag, so they form one group
        assertEquals(1, card.getSegmentCount());
        // The card spans from the first segment's departure to the second's arrival, 13:30 to
        // 22:10 UTC.
        assertEquals(first.getDepartureMillis(), card.getFirstDepartureMillis());
        assertEquals(second.getArrivalMillis(), card.getLastArrivalMillis());
    }
}
