/*
 * A mutable record of one flight leg, filled field by field through setters and read back through
 * getters. Coordinates arrive as strings and parseLocation turns them into a Location, or null.
 * Status bits only accumulate.
 */
package com.garrobex.mobile.mail.cards2;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one flight leg of a reservation's reservationFor array. Times are epoch milliseconds with
 * 0 meaning unset. Strings default to empty, except the time zones, which start null.
 */
public class FlightSegment {
	private String departureName = "";
	private String departureCode = "";
	private String departureRawName = "";
	/**
	 * Null when not set, unlike the name and code strings, so check before building a TimeZone
	 * from it.
	 */
	private String departureTimeZone;
	private long departureMillis;
	/**
	 * Null until setDepartureCoords gets a latitude and longitude that both parse.
	 */
	private Location departureLocation;

	private String arrivalName = "";
	private String arrivalCode = "";
	private String arrivalRawName = "";
	private String arrivalTimeZone;
	private long arrivalMillis;
	private Location arrivalLocation;

	private String airline = "";
	private String airlineCode = "";
	private String flightNumber = "";
	private String gate = "";
	private String seat = "";
	private String ticketUrl = "";
	/**
	 * Set on the segment whose arrival airport ends a leg of the trip (x-destination).
	 */
	private boolean destination;
	/**
	 * Bits are only ever ORed in: 1 cancelled, 2 delayed, 4 gate changed.
	 */
	private int statusFlags;
	/**
	 * Passenger names in the order added; getPassengers returns this list itself, so changes made
	 * through it show here.
	 */
	private List<CharSequence> passengers = new ArrayList<CharSequence>();

	public String getDepartureName() {
		return departureName;
	}

	public void setDepartureName(String departureName) {
		this.departureName = departureName;
	}

	public String getDepartureCode() {
		return departureCode;
	}

	public void setDepartureCode(String departureCode) {
		this.departureCode = departureCode;
	}

	public String getDepartureRawName() {
		return departureRawName;
	}

	public void setDepartureRawName(String departureRawName) {
		this.departureRawName = departureRawName;
	}

	public String getDepartureTimeZone() {
		return departureTimeZone;
	}

	public void setDepartureTimeZone(String departureTimeZone) {
		this.departureTimeZone = departureTimeZone;
	}

	public long getDepartureMillis() {
		return departureMillis;
	}

	public void setDepartureMillis(long departureMillis) {
		this.departureMillis = departureMillis;
	}

	public Location getDepartureLocation() {
		return departureLocation;
	}

	/**
	 * Replaces any earlier location; a failed parse leaves null, not the old value.
	 */
	public void setDepartureCoords(String latitude, String longitude, String elevation) {
		departureLocation = parseLocation(latitude, longitude, elevation);
	}

	public String getArrivalName() {
		return arrivalName;
	}

	public void setArrivalName(String arrivalName) {
		this.arrivalName = arrivalName;
	}

	public String getArrivalCode() {
		return arrivalCode;
	}

	public void setArrivalCode(String arrivalCode) {
		this.arrivalCode = arrivalCode;
	}

	public String getArrivalRawName() {
		return arrivalRawName;
	}

	public void setArrivalRawName(String arrivalRawName) {
		this.arrivalRawName = arrivalRawName;
	}

	public String getArrivalTimeZone() {
		return arrivalTimeZone;
	}

	public void setArrivalTimeZone(String arrivalTimeZone) {
		this.arrivalTimeZone = arrivalTimeZone;
	}

	public long getArrivalMillis() {
		return arrivalMillis;
	}

	public void setArrivalMillis(long arrivalMillis) {
		this.arrivalMillis = arrivalMillis;
	}

	public Location getArrivalLocation() {
		return arrivalLocation;
	}

	/**
	 * Same as setDepartureCoords: a failed parse leaves null.
	 */
	public void setArrivalCoords(String latitude, String longitude, String elevation) {
		arrivalLocation = parseLocation(latitude, longitude, elevation);
	}

	public String getAirline() {
		return airline;
	}

	public void setAirline(String airline) {
		this.airline = airline;
	}

	public void setAirlineCode(String airlineCode) {
		this.airlineCode = airlineCode;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public String getGate() {
		return gate;
	}

	public void setGate(String gate) {
		this.gate = gate;
	}

	public void setSeat(String seat) {
		this.seat = seat;
	}

	public String getTicketUrl() {
		return ticketUrl;
	}

	public void setTicketUrl(String ticketUrl) {
		this.ticketUrl = ticketUrl;
	}

	public boolean isDestination() {
		return destination;
	}

	public void setDestination(boolean destination) {
		this.destination = destination;
	}

	public int getStatusFlags() {
		return statusFlags;
	}

	/**
	 * ORs the flag in, so setStatusFlag(1) then setStatusFlag(4) leaves 5; no method clears a bit.
	 */
	public void setStatusFlag(int flag) {
		statusFlags |= flag;
	}

	public void addPassenger(String name) {
		passengers.add(name);
	}

	public List<CharSequence> getPassengers() {
		return passengers;
	}

	// Latitude and longitude are required; the elevation is used only when it parses. Returns
	// null when a required coordinate is missing or malformed.
	private static Location parseLocation(String latitude, String longitude, String elevation) {
		try {
			// An empty provider name, since the location is built from text rather than from a
			// location provider.
			Location location = new Location("");
			// parseDouble throws NullPointerException for null and NumberFormatException for bad
			// text; both reach the outer catch.
			location.setLatitude(Double.parseDouble(latitude));
			location.setLongitude(Double.parseDouble(longitude));
			try {
				// Only this inner catch handles the elevation, so latitude and longitude stay set;
				// e.g. ("51.47", "-0.45", null) gives a Location without altitude.
				location.setAltitude(Double.parseDouble(elevation));
			} catch (Exception e) {
				// no elevation
			}
			return location;
		} catch (Exception e) {
			// Null rather than a partial Location: a bad longitude discards the latitude already
			// set.
			return null;
		}
	}
}
