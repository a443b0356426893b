/*
 * Builds a flight card from a reservation JSON object: the constructor turns each flight entry
 * into a segment, inserts it in departure order, attaches tickets and seat holders, copies
 * matching ticket links from other reservations, and then calls refresh. refresh splits the sorted
 * segments into trip groups through segmentStarts and picks the current group in currentIndex,
 * with -2 for a first departure beyond tomorrow and -1 for a last arrival before yesterday. From
 * that group it derives flightState, timeState and the status bits kept in minutes, which getKind
 * and the alarm, schedule and geofence methods read. Every group lookup indexes segmentStarts, so
 * it must be rebuilt before any of them runs. setLink rewrites segment times from a reminder
 * setting and recomputes only part of this state.
 */
package com.garrobex.mobile.mail.cards2;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.CardAlarmInfo;
import com.garrobex.mobile.mail.geofences.GeoFenceIds;
import com.garrobex.mobile.mail.geofences.GeoFenceRegion;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Flight reservation card: parses flight segments and tickets and tracks the
// state of the current group of segments.

public class FlightCard extends CalendarItem
{
	private String					reservationNumber			= "";
	private String					reservationStatus			= "";
	private String					statusLabel					= "";

	private String					airlineName					= "";
	private String					airlineCode					= "";

	private String					gateInfo					= "";
	/**
	 * Overwritten by each ticket in turn, so the last ticket's token is the one kept.
	 */
	private String					ticketToken;

	/**
	 * Created lazily by addTicket, so it stays null for a reservation without tickets.
	 */
	private List<TicketInfo>		tickets						= null;
	/**
	 * Kept sorted by departure time in each departure airport's zone, because addSegment inserts
	 * in order; null until the first segment arrives.
	 */
	private ArrayList<FlightSegment> segments;
	/**
	 * Index into segments of the first segment of each trip group, in ascending order; group g
	 * runs from its start through getGroupEnd(g). Only rebuildSegmentStarts fills it, so it stays
	 * empty until refresh runs.
	 */
	ArrayList<Integer>				segmentStarts				= new ArrayList<Integer>();
	/**
	 * Group the card is about, 0 or more, or -2 and -1 as the sentinels set by
	 * computeCurrentIndex; it stays at its default of 0 when there are no segments, because
	 * computeCurrentIndex then leaves it untouched.
	 */
	private int						currentIndex;

	/**
	 * One of the flightState constants, set by computeFlightState or taken straight from a
	 * reminder setting in setLink.
	 */
	private int						flightState;
	private int						timeState;
	/**
	 * Code of the airport the device is near, or the one chosen by selectEndpoint or
	 * selectNextStop; getActiveSegments compares it case-insensitively with departure codes.
	 */
	private String	 				currentAirport;
	private String                  sellerName                  = "";

	private String					url							= "";
	private String					checkInLink					= "";
	private String					reservationLink				= "";
	/**
	 * Other reservations parsed from entity unions, kept so their per-segment ticket links can be
	 * copied onto this card's segments.
	 */
	private List<FlightCard>	reservations				= new ArrayList<FlightCard>();
	
	long                            staleThresholdMillis        = 43200000L; //12 hours after departure time

	/**
	 * Set by the constructor when at least one ticket carries a non-empty url.
	 */
	protected boolean               flagged;
	/**
	 * Set by isPastArrival when the device is not near the arrival airport; nothing in this class
	 * sets it back to false.
	 */
	boolean                         locationMissing;
	
	/**
	 * Values for timeState, chosen by computeTimeState and computeStateFromSegments or taken from
	 * a reminder setting.
	 */
	static final int                timeStateBeforeTwoDays      = 0;
	static final int                timeStateDayOf              = 2;
	static final int                timeStateInflight           = 3;
	static final int                timeStateArrived            = 4;
	static final int                timeStateLayover            = 5;
	
	/**
	 * Values for flightState; computeFlightState maps currentIndex -1 to flightStateDayWithArrival
	 * and -2 to flightStateUnknown.
	 */
	static final int                flightStateUnknown          = 0;
	static final int                flightStateTomorrowDeparture= 1;
	static final int                flightStateTodayDepartArrive= 2;
	static final int                flightStateYesterdayArrival = 3;
	static final int                flightStateDayWithArrival   = 4;
	
	

	/**
	 * Same as the full constructor with no entity unions to merge.
	 */
	public FlightCard(JSONObject mainReservation, JSONObject dummyReservation, String source, String dummySource)
	{
		this(mainReservation, dummyReservation, source, dummySource, null);
	}

	public FlightCard(JSONObject mainReservation, JSONObject dummyReservation, String source, String dummySource, List<JSONObject> entityUnions)
	{
		super(1, 0);

		// The status label and the reservation status are both taken from reservationStatus.
		setStatusLabel(mainReservation.optString("reservationStatus"));

		// reservationId wins; reservationNumber is used only when the id is missing or empty.
		if (TextUtils.isEmpty(mainReservation.optString("reservationId")))
			setReservationNumber(mainReservation.optString("reservationNumber"));
		else
			setReservationNumber(mainReservation.optString("reservationId"));
		setReservationStatus(mainReservation.optString("reservationStatus"));
		checkInLink = mainReservation.optString("checkinUrl");
		reservationLink = mainReservation.optString("modifyReservationUrl");

		List<String> names = new ArrayList<String>();

		String dataSource = "";

		JSONArray flightArray = mainReservation.optJSONArray("reservationFor");
		if (flightArray != null && flightArray.length() > 0)
		{
			try
			{
				for (int i = 0; i < flightArray.length(); i++)
				{
					JSONObject json = flightArray.getJSONObject(i);
					FlightSegment seg = new FlightSegment();
					// Only entries whose type is Flight, in any case, become segments; a missing
					// type comes back from optString as an empty string and is skipped as well.
					String tp = json.optString("type");
					if (tp != null && !tp.equalsIgnoreCase("Flight"))
						continue;
					seg.setSeat(json.optString("x-airplaneSeat"));
					JSONObject airportJson = json.optJSONObject("departureAirport");
					if (airportJson != null)
					{
						seg.setDepartureName(airportJson.optString("name"));
						seg.setDepartureCode(airportJson.optString("iataCode"));
						seg.setDepartureRawName(airportJson.optString("x-rawName"));
						seg.setDepartureTimeZone(airportJson.optString("x-timezone"));

						// Coordinates are passed on as strings, and a geo key holding a non-object
						// value is ignored.
						if (airportJson.has("geo"))
						{
							JSONObject geoJson = airportJson.optJSONObject("geo");
							if (geoJson != null)
								seg.setDepartureCoords(geoJson.optString("latitude"), geoJson.optString("longitude"), geoJson.optString("elevation"));
						}
					}
					airportJson = json.optJSONObject("arrivalAirport");
					if (airportJson != null)
					{
						seg.setArrivalName(airportJson.optString("name"));
						seg.setArrivalCode(airportJson.optString("iataCode"));
						seg.setArrivalRawName(airportJson.optString("x-rawName"));
						seg.setDestination(airportJson.optBoolean("x-destination"));
						seg.setArrivalTimeZone(airportJson.optString("x-timezone"));

						if (airportJson.has("geo"))
						{
							JSONObject geoJson = airportJson.optJSONObject("geo");
							if (geoJson != null)
								seg.setArrivalCoords(geoJson.optString("latitude"), geoJson.optString("longitude"), geoJson.optString("elevation"));
						}
					}
					String departureTime = json.optString("departureTime");
					String arrivalTime = json.optString("arrivalTime");

					// A time that parseDate cannot read leaves the matching setter uncalled, so
					// isValid later finds no positive time for that segment.
					Calendar depCal = CalendarItem.parseDate(departureTime);
					if (depCal != null)
						seg.setDepartureMillis(depCal.getTimeInMillis());
					Calendar arrCal = CalendarItem.parseDate(arrivalTime);
					if (arrCal != null)
						seg.setArrivalMillis(arrCal.getTimeInMillis());

					// setOrganizer runs for every segment that has an airline or seller, so the
					// card's organizer ends up as the last such name.
					JSONObject airlineJson = json.optJSONObject("airline");
					if (airlineJson == null) // Handle case where airline and
					// seller are combined in seller
						airlineJson = json.optJSONObject("seller");
					String airline = null;
					if (airlineJson != null)
					{
						airline = airlineJson.optString("name");
						setOrganizer(airline);
						seg.setAirline(airline);
						seg.setAirlineCode(airlineJson.optString("iataCode"));
					}
					else
					{
						// Without airline or seller data the segment's airline falls back to the
						// mail source, or dummySource when that is empty.
						seg.setAirline(!TextUtils.isEmpty(source) ? source : dummySource);
					}

					// names collects distinct non-empty airline names; exactly one distinct name
					// later becomes the seller name.
					if (!TextUtils.isEmpty(airline))
					{
						if (!names.contains(airline))
							names.add(airline);
					}
					seg.setFlightNumber(json.optString("flightNumber"));

					seg.setGate(json.optString("departureGate"));

					// Change history is applied before addSegment so the segment is sorted by its
					// updated departure time.
					applyChangeHistory(json.optJSONArray("x-changeHistory"), seg);

					addSegment(seg);

					// When several entries carry x-dataSource, the last one wins.
					if (json.has("x-dataSource"))
						dataSource = json.optString("x-dataSource");
				}
			}
			catch (JSONException e)
			{
			}
		}

		// A JSONException in the loop above ends parsing silently; the segments added before it
		// are kept and processing continues here.
		if (!TextUtils.isEmpty(dataSource))
			setLocation(dataSource);

		JSONArray ticketArray = mainReservation.optJSONArray("reservedTicket");
		boolean hasTicketUrl = false;
		if (ticketArray != null)
		{
			int c = ticketArray.length();
			if (c > 0)
			{
				try
				{
					// Tickets per segment, for spreading tickets over segments in order. For
					// example 4 tickets and 2 segments give factor 2, so tickets 0 and 1 go to
					// segment 0 and tickets 2 and 3 to segment 1; 3 tickets give factor 1, and the
					// third is clamped onto the last segment.
					int factor = (segments != null && segments.size() > 0) ? Math.max(1, c / segments.size()) : 0;
					for (int i = 0; i < c; i++)
					{
						JSONObject json = ticketArray.getJSONObject(i);
						TicketInfo ticket = new TicketInfo();

						JSONObject ownerJson = json.optJSONObject("underName");
						if (ownerJson != null)
							ticket.setHolderName(ownerJson.optString("name"));

						ticket.setTicketNumber(json.optString("ticketNumber"));
						// Token and url are replaced by each ticket, so the last ticket's values
						// remain.
						setTicketToken(json.optString("ticketToken"));
						setUrl(json.optString("url"));

						// segmentStarts is still empty during construction, so getCurrentSegments
						// yields an empty list and getPrimaryUrl returns url; hasTicketUrl becomes
						// true when any ticket has a non-empty url.
						if (!TextUtils.isEmpty(getPrimaryUrl()))
							hasTicketUrl = true;

						JSONObject seatJson = json.optJSONObject("ticketedSeat");
						if (seatJson != null)
						{
							String row = seatJson.optString("seatRow");
							String number = seatJson.optString("seatNumber");
							// Row and number are concatenated, as in row 12 and seat C giving 12C;
							// an empty number gives null even when a row is present.
							String seatInfo = !TextUtils.isEmpty(number) ? (!TextUtils.isEmpty(row) ? (row + number) : number) : null;

							if (!TextUtils.isEmpty(seatInfo))
							{
								ticket.setSeat(seatInfo);
								// Only tickets with a seat are tied to a segment, where they add
								// the holder as a passenger and set the segment's ticket link.
								FlightSegment segment = factor > 0 ? segments.get(Math.min(i / factor, segments.size() - 1)) : null;
								if (segment != null)
								{
									segment.addPassenger(ticket.getName());
									segment.setTicketUrl(json.optString("url"));
								}
							}
						}
						addTicket(ticket);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (hasTicketUrl)
			setFlagged(true);

		// Seller name is the single distinct airline name; otherwise the dummy reservation's
		// seller when that reservation exists, else the mail source or dummySource.
		if (names.size() == 1)
			setSellerName(names.get(0));
		else if (dummyReservation != null)
		{
			JSONObject seller = dummyReservation.optJSONObject("seller");
			if (seller != null)
				setSellerName(seller.optString("name"));
		}
		else
			setSellerName(!TextUtils.isEmpty(source) ? source : dummySource);

		// Each union's entityDetails is parsed as a separate card; a union missing that object is
		// logged and skipped.
		if (entityUnions != null)
		{
			for (JSONObject combinedReservation : entityUnions)
			{
				try
				{
					JSONObject entityDetail = combinedReservation.getJSONObject("entityDetails");
					// Built with the four-argument constructor, so these cards never parse further
					// unions.
					FlightCard reservation = new FlightCard(entityDetail, null, source, dummySource);
					// The flag set from the card's isValid result is read back through isCancelled
					// to decide whether this reservation is kept.
					reservation.setCancelled(reservation.isValid());

					if (reservation.isCancelled())
						reservations.add(reservation);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			// For every pair of matching segments the other reservation's ticket link replaces
			// this segment's, so when several match, the last one processed wins.
			for (FlightCard ni : reservations)
			{
				if (getSegments() == null || ni.getSegments() == null)
					continue;
				for (FlightSegment fs : getSegments())
				{
					for (FlightSegment fs2 : ni.getSegments())
					{
						if (segmentsMatch(fs, fs2))
							fs.setTicketUrl(fs2.getTicketUrl());
					}
				}
			}
		}

		// Runs only after all segments and links are in place, because group starts, the current
		// group and both states depend on the full sorted list.
		refresh();

		// record the validity check once the segments are refreshed
		setCancelled(isValid());
	}

	/**
	 * Checks three tests in order: equal flight numbers, then equal departure and arrival codes,
	 * then equal departure and arrival names.
	 */
	private boolean segmentsMatch(FlightSegment fs1, FlightSegment fs2)
	{
		String flightNo1 = fs1.getFlightNumber();
		String flightNo2 = fs2.getFlightNumber();

		// Equal non-null flight numbers decide the match without looking at airports.
		if (flightNo1 != null && flightNo2 != null && flightNo1.equals(flightNo2))
			return true;

		String from1 = fs1.getDepartureCode();
		String from2 = fs2.getDepartureCode();

		String to1 = fs1.getArrivalCode();
		String to2 = fs2.getArrivalCode();

		// Codes count only when all four are non-empty; a partial set falls through to the name
		// test.
		if (!TextUtils.isEmpty(from1) && !TextUtils.isEmpty(from2) && !TextUtils.isEmpty(to1) && !TextUtils.isEmpty(to2)
				&& from1.equals(from2) && to1.equals(to2))
			return true;

		String from3 = fs1.getDepartureName();
		String from4 = fs2.getDepartureName();

		String to3 = fs1.getArrivalName();
		String to4 = fs2.getArrivalName();

		// Once all four names are present, their equality is the answer; otherwise the segments do
		// not match.
		if (!TextUtils.isEmpty(from3) && !TextUtils.isEmpty(from4) && !TextUtils.isEmpty(to3) && !TextUtils.isEmpty(to4))
			return (from3.equals(from4) && to3.equals(to4));

		return false;
	}

	public void setFlagged(boolean f)
	{
		flagged = f;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	/**
	 * Replays a segment's change history onto it: status, time and gate changes in array order.
	 */
	private void applyChangeHistory(JSONArray changeJsonArr, FlightSegment seg)
	{
		try
		{
			if (changeJsonArr != null)
			{
				// Working copies of the segment's current times; changed times are written back
				// only after the whole history is read.
				long arrival = 0;
				long departure = 0;

				long ua = seg.getArrivalMillis();
				long ud = seg.getDepartureMillis();

				departure = ud;
				arrival = ua;

				boolean update = false;
				for (int i = 0; i < changeJsonArr.length(); i++)
				{
					JSONObject json = changeJsonArr.getJSONObject(i);

					if (json != null)
					{
						String field = json.optString("x-field");
						json.optString("x-oldValue");
						String newValue = json.optString("x-newValue");

						boolean emptyField = TextUtils.isEmpty(field);
						boolean emptyValue = TextUtils.isEmpty(newValue);

						// An entry with an empty field or new value ends the whole replay, so any
						// entries after it are ignored.
						if (emptyField || emptyValue)
							break;

						if (field.equals("x-status"))
						{
							// A status of C, in any case, sets status flag 1 on the segment and
							// sets the card's minutes to 1.
							if (newValue.equalsIgnoreCase("C"))
							{
								seg.setStatusFlag(1);
								minutes = 1;
							}
						}
						else if (field.equals("departureTime") || field.equals("arrivalTime"))
						{
							update = true;
							long millis = 0;
							Calendar cal = parseDate(newValue);
							if (cal != null)
								millis = cal.getTimeInMillis();

							// A new time that does not parse, or is not positive, leaves the
							// current value in place.
							if (millis > 0)
							{
								if (field.equals("departureTime"))
									departure = millis;
								else
									arrival = millis;
							}
						}
						else if (field.equals("departureGate"))
						{
							// A gate entry sets status flag 4 and replaces the gate; when a
							// non-empty old gate differs case-insensitively from the new one, the
							// change is reported through Utils.logException.
							seg.setStatusFlag(4);
							String oldGate = seg.getGate();
							seg.setGate(newValue);
							if (!TextUtils.isEmpty(oldGate) && !TextUtils.isEmpty(newValue) && !oldGate.equalsIgnoreCase(newValue))
								Utils.logException(new Exception("FLIGHT_GATE_CHANGED > AssetValue:" + oldGate + ", newValue:" + newValue));
						}
					}
				}

				// The delay is measured against the segment's time before the replay. For example,
				// a departure moved from 10:00 to 10:25 is 25 minutes later, at least 10, so flag
				// 2 is set; a move to 10:05 sets no flag.
				if (update)
				{
					long ua2 = seg.getArrivalMillis();
					long ud2 = seg.getDepartureMillis();

					// a departure delayed by ten minutes or more marks the segment as delayed
					if (departure > ud2 && (departure - ud2) >= (10 * 60 * 1000))
						seg.setStatusFlag(2);

					// Each time is written only when it differs from the stored one.
					if (ud2 != departure)
						seg.setDepartureMillis(departure);
					if (ua2 != arrival)
						seg.setArrivalMillis(arrival);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Utils.logException(e);
		}
		return;
	}

	/**
	 * A non-null list passes as soon as one segment has an airline, a departure and an arrival
	 * name or raw name, and positive departure and arrival times; an empty list fails.
	 */
	@Override
	protected boolean isValid()
	{
		List<FlightSegment> segments = getSegments();
		if (segments != null)
		{
			// valid as soon as one segment carries all required data
			for (FlightSegment segment : segments)
			{
				if (segment != null)
				{
					if (TextUtils.isEmpty(segment.getAirline()))
						continue;
					if (TextUtils.isEmpty(segment.getDepartureName()) && TextUtils.isEmpty(segment.getDepartureRawName()))
						continue;
					if (TextUtils.isEmpty(segment.getArrivalName()) && TextUtils.isEmpty(segment.getArrivalRawName()))
						continue;
					if (segment.getDepartureMillis() <= 0)
						continue;
					if (segment.getArrivalMillis() <= 0)
						continue;
					return true;
				}
			}
			return false;
		}
		// With no segment list at all the card counts as valid.
		return true;
	}

	public void setReservationNumber(String r)
	{
		reservationNumber = r;
	}

	public String getReservationNumber()
	{
		return reservationNumber;
	}

	public void setReservationStatus(String s)
	{
		reservationStatus = s;
	}

	public void setStatusLabel(String t)
	{
		statusLabel = t;
	}

	public String getAirlineName()
	{
		return airlineName;
	}

	public String getAirlineCode()
	{
		return airlineCode;
	}

	public String getGateInfo()
	{
		return gateInfo;
	}

	public String getCheckInLink()
	{
		return checkInLink;
	}

	public String getReservationLink()
	{
		return reservationLink;
	}

	public void addTicket(TicketInfo t)
	{
		if (tickets == null)
			tickets = new ArrayList<TicketInfo>();

		tickets.add(t);
	}

	/**
	 * Inserts the segment before the first one whose departure, converted into its own departure
	 * zone, is later. For example, existing local departures 08:00 and 14:00 and a new 10:00 stop
	 * the loop at index 1, giving 08:00, 10:00, 14:00.
	 */
	public void addSegment(FlightSegment s)
	{
		if (segments == null)
			segments = new ArrayList<FlightSegment>();

		long mil = s.getDepartureMillis();
		long sl = DateTimeUtils.utcToZoneMillis(mil, s.getDepartureTimeZone());

		int c = segments.size();
		int i;
		for (i = 0; i < c; i++)
		{
			FlightSegment s1 = segments.get(i);
			long sl2 = DateTimeUtils.utcToZoneMillis(s1.getDepartureMillis(), s1.getDepartureTimeZone());
			// Strictly later only, so a segment with an equal time goes after the existing ones.
			if (sl2 > sl)
				break;
		}

		if (i >= 0)
			segments.add(i, s);
		else
			segments.add(s);
	}

	public String getSellerName()
	{
		return sellerName;
	}

	public void setSellerName(String z)
	{
		sellerName = z;
	}

	@Override
	public int getMinutes()
	{
		return (super.getMinutes());
	}

	public List<FlightSegment> getSegments()
	{
		return segments;
	}

	public void setTicketToken(String t)
	{
		ticketToken = t;
	}

	/**
	 * Order matters: group starts feed the current index, the index feeds both states, and
	 * applyStatusFlags reads flightState and timeState.
	 */
	public void refresh()
	{
		if (segments != null)
		{
			rebuildSegmentStarts();

			computeCurrentIndex();
			computeFlightState();
			computeTimeState();
			applyStatusFlags();
		}
	}

	/**
	 * With destination flags each group ends at a flagged segment. For example, flags on segments
	 * 1 and 3 of four give starts [0, 2].
	 */
	private void rebuildSegmentStarts()
	{
		segmentStarts.clear();

		if (segments != null)
		{
			int count = segments.size();

			int start = 0;

			for (int i = 0; i < count; i++)
			{
				FlightSegment sc = segments.get(i);
				// Segments after the last flagged one get no start of their own and fall into the
				// last group, because getGroupEnd extends the last group to the final segment.
				if (sc != null & sc.isDestination())
				{
					segmentStarts.add(start);
					start = i + 1;
				}
			}

			// if isDestination flag is missing for all segments, we calculate
			// start and end based on arrival/departure strings

			if (segmentStarts.size() == 0)
			{
				// Fallback grouping example: A to B, then B to C two hours later, then C to A five
				// days later give starts [0, 2], since the third segment departs more than 12
				// hours after the second arrives.
				FlightSegment lastSeg = null;
				if (count > 0)
				{
					segmentStarts.add(0);
					lastSeg = segments.get(0);
				}
				
				for (int i = 1; i < count; i++)
				{
					FlightSegment sg = segments.get(i);
                    if (!sameSegmentGroup(lastSeg, sg))
                    	segmentStarts.add(i);
				
					lastSeg = sg;
				}
			}
		}
	}

    /**
     * Two consecutive segments stay in one group when the second departs at most 12 hours after
     * the first arrives, an overlap included, and no pair of non-empty codes, names or raw names
     * differs, ignoring case.
     */
    private boolean sameSegmentGroup(FlightSegment s1, FlightSegment s2)
    {
        String arrivalCode1 = s1.getArrivalCode();
        String departureCode2 = s2.getDepartureCode();

        String arrivalName1 = s1.getArrivalName();
        String departureName2 = s2.getDepartureName();

        String arrivalRaw1 = s1.getArrivalRawName();
        String departureRaw2 = s2.getDepartureRawName();

        long diff = s2.getDepartureMillis() - s1.getArrivalMillis();

        if (diff <= 12 * 60 * 60 * 1000)
        {
            if ( !TextUtils.isEmpty(arrivalCode1) && (!TextUtils.isEmpty(departureCode2)) && !arrivalCode1.equalsIgnoreCase(departureCode2) )
                return false;
            if ( !TextUtils.isEmpty(arrivalName1) && (!TextUtils.isEmpty(departureName2)) && !arrivalName1.equalsIgnoreCase(departureName2) )
                return false;
            if ( !TextUtils.isEmpty(arrivalRaw1) && (!TextUtils.isEmpty(departureRaw2)) && !arrivalRaw1.equalsIgnoreCase(departureRaw2) )
                return false;                
        }
        else
        	return false;

        return true;
    }

	/**
	 * Returns a copy, so callers can change the list without touching segments; a group at or
	 * beyond the group count gives an empty list.
	 */
	public List<FlightSegment> getSegmentsForGroup(int group)
	{
		if (getSegmentCount() > group)
		{
			int start = segmentStarts.get(group);
			int end = getGroupEnd(group);
			List<FlightSegment> segmentList = new ArrayList<FlightSegment>(segments.subList(start, end + 1));
			return (segmentList);
		}
		else
			return Collections.emptyList();
	}

	/**
	 * Null for the sentinels -1 and -2, so callers must check for null rather than emptiness.
	 */
	public List<FlightSegment> getCurrentSegments()
	{
		int cur = getCurrentIndex();
		if ( cur < 0 )
			return null;
		
		return (getSegmentsForGroup(cur));
	}

	/**
	 * Unlike getSegmentsForGroup, returns a live view of segments before the current group, empty
	 * when the current group is the first.
	 */
	public List<FlightSegment> getPastSegments()
	{
		int cur = getCurrentIndex();
		if (cur >= 0 && segments != null)
		{
			int start = segmentStarts.get(cur);
			List<FlightSegment> segmentList = segments.subList(0, start);
			return (segmentList);
		}

		return null;
	}

	/**
	 * Trims the current group to the part still relevant: from the segment departing the current
	 * airport, else the segment in the air now, else the first segment after one that has already
	 * landed. For example, with leg 1 landed and leg 2 not yet departed, the result starts at leg
	 * 2. When nothing matches the whole group is returned.
	 */
	public List<FlightSegment> getActiveSegments()
	{
		List<FlightSegment> curSegs = getCurrentSegments();
        if (curSegs != null)
        {
            boolean finished = false;
            int count = curSegs.size();
            for (int i = 0; i < count; i++)
            {
                FlightSegment segment = curSegs.get(i);
                if (segment.getDepartureCode().equalsIgnoreCase(currentAirport))
                    return curSegs.subList(i, count);
                else
                {
                    long now = DateTimeUtils.currentMillis();
                    long start = getSegmentTime(segment, true);
                    long end = getSegmentTime(segment, false);
                    
                    if ( now >= start && now <= end)
                        return curSegs.subList(i, count);
                    else if ( now > end )
                        finished = true;
                    else if ( finished )
                        return curSegs.subList(i, count);
                }
            }
        }

		return curSegs;
	}

	/**
	 * Counts groups, not segments.
	 */
	public int getSegmentCount()
	{
		return segmentStarts.size();
	}

	/**
	 * Returns the field itself, so changes by callers alter the grouping.
	 */
	public ArrayList<Integer> getSegmentStarts()
	{
		return segmentStarts;
	}

	/**
	 * With starts [0, 2] and 5 segments, group 0 ends at 1 and group 1, the last, ends at 4.
	 */
	public int getGroupEnd(int group)
	{
		if (group == segmentStarts.size() - 1)
			return segments.size() - 1;
		else
			return segmentStarts.get(group + 1) - 1;
	}

	/**
	 * Picks the first group whose last arrival has not yet passed, defaulting to the last group;
	 * segments must already be sorted, since only the first and last segments are checked for the
	 * sentinels.
	 */
	public void computeCurrentIndex()
	{
		List<FlightSegment> list = getSegments();

		if (list != null && list.size() > 0)
		{
			FlightSegment leadSegment = list.get(0);
			if (DateTimeUtils.isBeyondTomorrow(leadSegment.getDepartureMillis()))
				currentIndex = -2;

			else
			{
			    FlightSegment endSegment = list.get(list.size()-1);
			    
			    if (!DateTimeUtils.isBeforeYesterday(endSegment.getArrivalMillis()))
			    {
				    currentIndex = getSegmentCount() - 1;
				    for (int i = 0; i < getSegmentCount(); i++)
				    {
					    List<FlightSegment> segments = getSegmentsForGroup(i);
					    FlightSegment sc = segments.get(segments.size() - 1);

					    // The cutoff is the last arrival converted through the arrival airport's
					    // zone, then compared with the current time.
					    long arrivalCutoff = CardUtils.toMillisInZone(sc.getArrivalMillis(), sc.getArrivalTimeZone());

					    if (arrivalCutoff >= DateTimeUtils.currentMillis())
					    {
						    currentIndex = i;
						    break;
					    }
				    }
			    }
			    else
			    	currentIndex = -1;
			}
		}
	}

	/**
	 * Looks at the current group's first departure and last arrival: today on either wins over
	 * tomorrow's departure, which wins over yesterday's arrival.
	 */
	public void computeFlightState()
	{
        if (getCurrentIndex() == -1)
        {
        	flightState = flightStateDayWithArrival;
        }
        else if (getCurrentIndex() == -2)
        {
        	flightState = flightStateUnknown;
        }
        else
        {
    		List<FlightSegment> segs = getSegmentsForGroup(getCurrentIndex());
    		FlightSegment s1 = segs.get(0);
    		
    		// Each calendar carries its airport's zone, so the day tests see the airport's local
    		// date.
    		Calendar c = Calendar.getInstance(DateTimeUtils.getCachedTimeZone(s1.getDepartureTimeZone()));
    		c.setTimeInMillis(s1.getDepartureMillis());
    
    		FlightSegment s2 = segs.get(segs.size()-1);
    		Calendar a = Calendar.getInstance(DateTimeUtils.getCachedTimeZone(s2.getArrivalTimeZone()));
    		a.setTimeInMillis(s2.getArrivalMillis());
    		
            if ( DateTimeUtils.isToday(c) || DateTimeUtils.isToday(a))
    			flightState = flightStateTodayDepartArrive;
            else if (DateTimeUtils.isTomorrow(c))
            	flightState = flightStateTomorrowDeparture;
            else if (DateTimeUtils.isYesterday(a))
            	flightState = flightStateYesterdayArrival;
    		else
    			flightState = flightStateUnknown;
        }
	}

	/**
	 * The sentinels -2 and -1 both give timeStateBeforeTwoDays; otherwise the state comes from
	 * location and time.
	 */
	public void computeTimeState()
	{
        if ( getCurrentIndex() == -2 || getCurrentIndex() == -1 )
        	timeState = timeStateBeforeTwoDays;
        else
        {
    		List<FlightSegment> segs = getSegmentsForGroup(getCurrentIndex());
    		timeState = computeStateFromSegments(segs);
        }
	}

	public int getCurrentIndex()
	{
		return (currentIndex);
	}
	
	public int getFlightState()
	{
		return (flightState);
	}

	public int getTimeState()
	{
		return (timeState);
	}

	public void setUrl(String u)
	{
		url = u;
	}

	/**
	 * The first non-empty ticket link in the current group is preferred over the card-level url.
	 */
	public String getPrimaryUrl()
	{
		List<FlightSegment> currentSegs = getCurrentSegments();

		if (currentSegs != null && currentSegs.size() > 0)
		{
			for (FlightSegment seg : currentSegs)
			{
				if (!TextUtils.isEmpty(seg.getTicketUrl()))
					return seg.getTicketUrl();
			}
		}

		return url;
	}

	
	/**
	 * Location wins over time: near the group's first departure gives day-of, near its last
	 * arrival gives arrived, and near any other airport in the group gives in-flight, with
	 * currentAirport set as a side effect.
	 */
	private int computeStateFromSegments(List<FlightSegment> segments)
	{
		Map<String, Location> coords = new HashMap<String, Location>();

		if (segments != null && segments.size() > 0)
		{
			for (FlightSegment segment : segments)
			{
				// Keys are airport codes, so a connecting airport shared by two segments gets one
				// entry, holding the later segment's location.
				coords.put(segment.getDepartureCode(), segment.getDepartureLocation());
				coords.put(segment.getArrivalCode(), segment.getArrivalLocation());
			}

			// HashMap order is unspecified, so when the device is near several of these airports
			// the chosen one is not fixed.
			for (Map.Entry<String, Location> entry : coords.entrySet())
			{
				if (entry.getValue() != null)
				{
					if (isNearAirport(entry.getValue()))
					{
						currentAirport = entry.getKey();
						if (segments.get(0).getDepartureCode().equalsIgnoreCase(currentAirport))
							return timeStateDayOf;
						else if (segments.get(segments.size() - 1).getArrivalCode().equalsIgnoreCase(currentAirport))
							return timeStateArrived;
						else
							return timeStateInflight;
					}
				}
			}

				// This time check runs after the airport loop, once no airport was found nearby.
				FlightSegment seg = segments.get(0);
			    // Time example: leg 1 from 08:00 to 10:00 and leg 2 from 12:00 to 14:00. At 11:00
			    // now is after leg 1 ends and before leg 2 starts, giving in-flight; at 09:00 the
			    // first test fails and the second gives layover; at 15:00 neither passes.
			    long s1 = getSegmentTime(seg, true);
			    long e1 = getSegmentTime(seg, false);
				
				seg = segments.get(segments.size()-1);
	            long s2 = getSegmentTime(seg, true);
	            long e2 = getSegmentTime(seg, false);

	            long now = DateTimeUtils.currentMillis();
	            
	            if ( now > e1 && now < s2)
	            	return timeStateInflight;
	            else if ( now > s1 && now < e2)
	            	return timeStateLayover;
		}

		return timeStateBeforeTwoDays;
	}

	/**
	 * distanceTo returns metres, so an airport counts as near within 3218.68 m of the session's
	 * last location; no location or no last fix means not near.
	 */
	private boolean isNearAirport(Location location)
	{
		if (location != null && AppGlobals.getSession().getLastLocation() != null)
		{
			float fd = AppGlobals.getSession().getLastLocation().distanceTo(location);
			return (fd < 3218.68F);
		}
		return false;
	}


	/**
	 * Compares now with the last arrival of the current group; false when there is no current
	 * group.
	 */
	public boolean isPastArrival()
	{
		Calendar now = DateTimeUtils.getNowCalendar();
		List<FlightSegment> segments = getCurrentSegments();
		FlightSegment lastSegment = segments != null ? segments.get(segments.size() - 1) : null;

		boolean pastArrival = false;
		if (lastSegment != null)
		{
			Calendar arrivalCal = Calendar.getInstance(DateTimeUtils.getCachedTimeZone(lastSegment.getArrivalTimeZone()));
			arrivalCal.setTimeInMillis(lastSegment.getArrivalMillis());

            if ( !isNearAirport(lastSegment.getArrivalLocation()) )
                locationMissing = true;
			
			pastArrival = (now.after(arrivalCal));
		}
		return pastArrival;
	}

	/**
	 * True once the current group's last departure lies at least staleThresholdMillis in the past;
	 * for example a departure 13 hours ago qualifies and one 11 hours ago does not.
	 */
	public boolean hasDepartedLongAgo()
	{
		Calendar now = DateTimeUtils.getNowCalendar();
		List<FlightSegment> segments = getCurrentSegments();
		FlightSegment last = null;
		if (segments != null)
			last = segments.get(segments.size() - 1);

		if (last != null)
		{
			Calendar dcal = Calendar.getInstance(DateTimeUtils.getCachedTimeZone(last.getDepartureTimeZone()));
			dcal.setTimeInMillis(last.getDepartureMillis());
			return (now.getTimeInMillis() - dcal.getTimeInMillis()) >= staleThresholdMillis;
		}

		return false;
	}

	/**
	 * For today or tomorrow the card's minutes become the status flags of the first active or
	 * current segment; in all other states minutes are cleared.
	 */
	private void applyStatusFlags()
	{
		switch (flightState)
		{

		case flightStateTodayDepartArrive:
		case flightStateTomorrowDeparture:
		{
			List<FlightSegment> segs;
			if (flightState == flightStateTodayDepartArrive && (timeState == timeStateInflight || timeState == timeStateLayover))
			{
				segs = getActiveSegments();
			}
			else
				segs = getCurrentSegments();

			if (segs != null && segs.size() > 0)
			{
				minutes = segs.get(0).getStatusFlags();
			}
		}
			break;

		default:
		{
			// keep flag 1 only when it is the sole flag set

			if (minutes != 1)
				minutes = 0;
		}
			break;
		}
	}

	/**
	 * minutes is read as a bit set, and each of these three getters tests one bit value: 1, 4 and
	 * 2.
	 */
	public boolean isBoardingFlag()
	{
		return ((minutes & 1) == 1);
	}

	public boolean isCancelledFlag()
	{
		return ((minutes & 4) == 4);
	}

	public boolean isGateChangedFlag()
	{
		return ((minutes & 2) == 2);
	}

	/**
	 * 0 when there are no groups, so callers cannot tell a missing time from epoch zero.
	 */
	public long getFirstDepartureMillis()
	{
		ArrayList<Integer> starts = getSegmentStarts();
		if (starts != null)
		{
			if (starts.size() > 0)
			{
				List<FlightSegment> segList = getSegmentsForGroup(0);
				if (segList != null && segList.size() > 0)
				{
					FlightSegment s = segList.get(0);
					if (s != null)
						return (s.getDepartureMillis());
				}
			}
		}

		return 0;
	}

	public long getLastArrivalMillis()
	{
		ArrayList<Integer> starts = getSegmentStarts();
		if (starts != null)
		{
			if (starts.size() > 0)
			{
				List<FlightSegment> segList = getSegmentsForGroup(starts.size() - 1);
				if (segList != null && segList.size() > 0)
				{
					FlightSegment s = segList.get(segList.size() - 1);
					if (s != null)
						return (s.getArrivalMillis());
				}
			}
		}

		return 0;
	}

	/**
	 * Builds the date label: the final arrival for -1, the first departure for -2, and otherwise
	 * the next departure or arrival after now within the relevant segments.
	 */
	@Override
	public String getKind()
	{
		String kind = "";

		ArrayList<Integer> starts = getSegmentStarts();

		int cur = getCurrentIndex();

		switch (cur)
		{
		case -1:
			if (starts != null)
			{
				if (starts.size() > 0)
				{
					List<FlightSegment> segList = getSegmentsForGroup(starts.size() - 1);
					if (segList != null && segList.size() > 0)
					{
						FlightSegment s = segList.get(segList.size() - 1);
						kind = CardUtils.formatDateWithLabelDefault(R.string.flight_card_arrive, s.getArrivalMillis(), s.getArrivalTimeZone());
					}
				}
			}
			break;

		case -2:
		{
			List<FlightSegment> segList = getSegmentsForGroup(0);
			if (segList != null && segList.size() > 0)
			{
				FlightSegment s = segList.get(0);
				kind = CardUtils.formatDateWithLabelDefault(R.string.flight_card_depart, s.getDepartureMillis(), s.getDepartureTimeZone());
			}
		}
			break;

		default:
		{
			List<FlightSegment> segList;
			if ( flightState == flightStateTodayDepartArrive && ( timeState == timeStateInflight || timeState == timeStateLayover))
				segList = getActiveSegments();
			else
				segList = getCurrentSegments();
				
			// The first segment not yet departed gives a departure label; one already departed but
			// not yet landed gives an arrival label.
			long now = DateTimeUtils.currentMillis();
			if ( segList != null )
			{
				for ( FlightSegment seg : segList )
				{
					if ( seg.getDepartureMillis() > now)
					{
						kind = CardUtils.formatDateWithLabelDefault(R.string.flight_card_depart, 
								seg.getDepartureMillis(), seg.getDepartureTimeZone());
						break;
					}
					else if (seg.getArrivalMillis() >= now )
					{
						kind = CardUtils.formatDateWithLabelDefault(R.string.flight_card_arrive,  
								seg.getArrivalMillis(), seg.getArrivalTimeZone());
						break;
					}
				}
				
				// When every segment has landed, the group's last arrival is shown.
				if ( TextUtils.isEmpty(kind) && segList.size() > 0 )
				{
					FlightSegment s = segList.get(segList.size() - 1);
					if (s != null)
						kind = CardUtils.formatDateWithLabelDefault(R.string.flight_card_arrive, s.getArrivalMillis(), s.getArrivalTimeZone());
				}
					
			}
		}
			break;
		}

		return kind;
	}

	/**
	 * Only for the unknown flight state: day index of the first departure of group 0 for -2, or of
	 * the current group otherwise; every other state gives 0.
	 */
	public int getDayOffset()
	{
		if (flightState == flightStateUnknown)
		{
			List<FlightSegment> segList;
			if (getCurrentIndex() == -2)
				segList = getSegmentsForGroup(0);
			else
				segList = getSegmentsForGroup(getCurrentIndex());

			if (segList != null && segList.size() > 0)
			{
				FlightSegment seg = segList.get(0);
				if (seg != null)
					return CardUtils.getDateOfInterestDayIndex(seg.getDepartureMillis());
			}
		}

		return 0;
	}

	/**
	 * Overrides both states from the setting and rewrites all segment times around now so they fit
	 * those states. The time state is checked first; only when it is not day-of, in-flight,
	 * layover or arrived does the flight state pick the shift.
	 */
	@Override
	public void setLink(ReminderSetting state)
	{
		if (state != null)
		{
			this.flightState = state.getOffsetType();
			this.timeState = state.getHourOffset();

			boolean framed = false;

			// Day-of starts the trip now at its origin; in-flight and layover start it 10 hours
			// ago and point at the next stop; arrived ends it an hour ago at the destination.
			switch (timeState)
			{
			case timeStateDayOf:
				shiftForward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 0));
				selectEndpoint(false);
				refreshState();
				framed = true;
				break;

			case timeStateInflight:
				shiftForward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -10));
				selectNextStop();
				refreshState();
				framed = true;
				break;
				
			case timeStateLayover:
				shiftForward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -10));
				selectNextStop();
				refreshState();
				framed = true;
				break;

			case timeStateArrived:
				shiftBackward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -1));
				selectEndpoint(true);
				refreshState();
				framed = true;
				break;
			}

			// Flight-state shifts: arrival 120 or 24 hours ago, departure now or in 24 hours, and
			// 168 or 360 hours ahead for the two unknown cases.
			if (!framed)
			{
				switch (flightState)
				{
				case flightStateDayWithArrival:
					shiftBackward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -120)); 
                    refreshState();
					break;

				case flightStateYesterdayArrival:
					shiftBackward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -24));
					refreshState();
					break;

				case flightStateTodayDepartArrive:
					shiftForward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 0));
					refreshState();
					break;

				case flightStateTomorrowDeparture:
					shiftForward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24));
					refreshState();
					break;

				// -100 is stored as flightStateUnknown but shifted 168 hours ahead, 7 days.
				case -100:
					flightState = flightStateUnknown;
					shiftForward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 168));
					refreshState();
					break;

				case flightStateUnknown:
					shiftForward(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 360)); // 15 days
					refreshState();
					break;
				}
			}
		}
	}

    /**
     * Lays groups out from start going forward. With start T, a group of two gets departures T and
     * T+10h and arrivals T+5h and T+15h, and the next group departs at T+20h+72h = T+92h.
     */
    private void shiftForward(long start)
    {
        /* default offsets for advancing flight times */
        final int flightDuration = 5;
        final int layoverHours = 72;

        if (segmentStarts != null)
        {
            long millis = start;
            // All rewritten times use the device's default zone for both ends.
            String tz = TimeZone.getDefault().getID();

            for (int sg = 0; sg < segmentStarts.size(); sg++)
            {
                List<FlightSegment> segList = getSegmentsForGroup(sg);

                if (segList != null)
                {
                    for (FlightSegment seg : segList)
                    {
                        seg.setDepartureMillis(millis);
                        seg.setDepartureTimeZone(tz);

                        millis = DateTimeUtils.addHours(millis, flightDuration);
                        seg.setArrivalMillis(millis);
                        seg.setArrivalTimeZone(tz);

                        millis = DateTimeUtils.addHours(millis, flightDuration);
                    }
                }

                millis = DateTimeUtils.addHours(millis, layoverHours);
            }
        }
    }

    
	/**
	 * Mirror of shiftForward from the end. With start T, the last segment arrives at T and departs
	 * at T-5h, the one before arrives at T-10h, and the previous group ends 72 hours before that.
	 */
	private void shiftBackward(long start)
	{
        /* default offsets for backing up flight times */
		final int flightDuration = 5;
		final int layoverHours = 72;

		if (segmentStarts != null)
		{
			long millis = start;
			String tz = TimeZone.getDefault().getID();

			for (int sg = segmentStarts.size() - 1; sg >= 0; sg--)
			{
				List<FlightSegment> segList = getSegmentsForGroup(sg);

				if (segList != null)
				{
					for (int i = segList.size() - 1; i >= 0; i--)
					{
						FlightSegment seg = segList.get(i);
						seg.setArrivalMillis(millis);
						seg.setArrivalTimeZone(tz);

						millis = DateTimeUtils.addHours(millis, -flightDuration);
						seg.setDepartureMillis(millis);
						seg.setDepartureTimeZone(tz);

						millis = DateTimeUtils.addHours(millis, -flightDuration);
					}
				}

				millis = DateTimeUtils.addHours(millis, -layoverHours);
			}
		}
	}

	/**
	 * Unlike refresh, it rebuilds neither segmentStarts nor timeState, so the time state from
	 * setLink and the grouping already built are kept.
	 */
	private void refreshState()
	{
		if (segments != null)
		{
			computeCurrentIndex();
			computeFlightState();
			applyStatusFlags();
		}
	}

	/**
	 * true picks the last group's final arrival airport, false the first group's first departure
	 * airport; with no code the time state drops to timeStateBeforeTwoDays.
	 */
	private void selectEndpoint(boolean endpoint)
	{
		if (segmentStarts != null)
		{
			List<FlightSegment> segList = getSegmentsForGroup(endpoint ? segmentStarts.size() - 1 : 0);
			if (segList != null)
			{
				FlightSegment s = segList.get(endpoint ? segList.size() - 1 : 0);
				currentAirport = endpoint ? s.getArrivalCode() : s.getDepartureCode();

				if (TextUtils.isEmpty(currentAirport))
					timeState = timeStateBeforeTwoDays;
			}
		}
	}
	
	private void selectNextStop()
	{
		if (segmentStarts != null)
		{
			List<FlightSegment> segList = getSegmentsForGroup(0);
			if (segList != null && segList.size() > 1)
			{
				// Applies only when the first group holds at least two segments. The next stop is the
				// second segment's departure airport.
				FlightSegment s = segList.get(1);
				currentAirport = s.getDepartureCode();

				// A missing code drops the time state to timeStateBeforeTwoDays.
				if (TextUtils.isEmpty(currentAirport))
					timeState = timeStateBeforeTwoDays;
			}
		}
	}

	/**
	 * Alarm for group 0 when the trip is beyond tomorrow, an empty alarm when it is long past, and
	 * otherwise an alarm for the current group.
	 */
	@Override
	public CardAlarmInfo defaultAlarm()
	{
		CardAlarmInfo info = null;
		
		switch (getCurrentIndex())
		{
		case -2:
			info = createAlarmAt(0);
			break;
			
		case -1:
			info = new CardAlarmInfo(0, 0, 0);
			break;
			
		default:
		{
			info = createAlarmAt(getCurrentIndex());
			break;
		}
		}

		return info;
	}
	
	/**
	 * group is one-based here, matching the group + 1 written by createAlarmAt. For example, group
	 * 1 gives crt 0 and next 1, so with two or more groups an alarm for group 1 follows; with one
	 * group next stays 0 and the alarm is empty. Group 0 gives an alarm for group 0.
	 */
	@Override
	public CardAlarmInfo createAlarm(int group)
	{
		CardAlarmInfo info = null;
		
		int crt = group - 1;
		
		int next = nextIndex(crt);
		
        if ( next >= 0)
        {
    		if ( crt != next)
    			info = createAlarmAt(next);
    		else
    			info = new CardAlarmInfo(0, 0, 0);	
        }
        else
        	info = new CardAlarmInfo(0, 0, 0);
		
		return info;
	}


	/**
	 * The alarm opens 6 hours before the group's first departure and closes at that departure,
	 * carrying group + 1; otherwise an empty alarm is returned.
	 */
	private CardAlarmInfo createAlarmAt(int group)
	{
        CardAlarmInfo info = new CardAlarmInfo(0, 0, 0);
		
		if ( group >= 0 && segments != null )
		{
			// Bounded by the segment count; a group beyond the group count still yields an empty
			// list and the empty alarm.
			if ( group < segments.size())
			{
				List<FlightSegment> segList = getSegmentsForGroup(group);
				if (segList != null && segList.size() > 0)
				{
					FlightSegment s = segList.get(0);
					if (s != null)
					{
						long mil = s.getDepartureMillis();
						info = new CardAlarmInfo(mil - 6 * 60 * 60 * 1000, mil, group + 1);
					}
				}	
			}
		}
		
		return info;
	}


	/**
	 * Decodes subtype into a kind and a group, then builds a notification from the group's first
	 * segment.
	 */
	@Override
	public CardNotification getGeoTrigger(int subtype, Context context)
	{
		CardNotification note = null;
		
		String title = context.getResources().getString(R.string.flight_notification_title);
		
		StringBuilder s = new StringBuilder("");
		List actionList = new ArrayList();
		
		int ctype = classifyState(subtype);
		
		int group = -1;
		
		// Subtypes 1 to 100 map to group subtype - 1, 101 and up to subtype - 101; 0 leaves the
		// group at -1 and no notification is built.
		if ( ctype == 1)
			group = subtype - 1;
		else if ( ctype == 2)
			group = subtype - 101;
		
		if ( group >= 0 )
		{
			List<FlightSegment> segList = getSegmentsForGroup(group);
	
			if (segList != null && segList.size() > 0)
			{
				FlightSegment fseg = segList.get(0);
				
				if (fseg != null)
				{
					String code = fseg.getDepartureCode();
					String to = code;
					if (TextUtils.isEmpty(to))
						to = fseg.getDepartureName();
						
					
					switch (ctype)
					{
					// Kind 1 offers the ticket link, or details when there is no url, plus
					// directions; the text names the departure code or, failing that, the airport
					// name with the departure time.
					case 1:
						
						if (!TextUtils.isEmpty(code))
						{
							if (!TextUtils.isEmpty(url))
								actionList.add(CardUtils.buildTicketCta(context, url));
							else
								actionList.add(CardUtils.buildDetailsCta(context));
							
							actionList.add(CardUtils.buildDirectionsCta(context, "Airport " + code));
						}
						
						if (!TextUtils.isEmpty(to))
						{
							s.append(context.getResources().getString(R.string.flight_card_notification_content, to, 
									CardUtils.formatTimeInTimeZone(fseg.getDepartureMillis(), fseg.getDepartureTimeZone())));
						}
						
						break;
						
					// Kind 2 offers details plus a ticket action from url or airline name, or else
					// a status action, and always adds the at-airport text with the departure
					// time.
					case 2:
						
						if (!TextUtils.isEmpty(code))
						{
							actionList.add(CardUtils.buildDetailsCta(context));
							
							if (!TextUtils.isEmpty(url))
								actionList.add(CardUtils.buildTicketCta(context, url));
							else if (!TextUtils.isEmpty(airlineName))
								actionList.add(CardUtils.buildTicketCta(context, airlineName));
							else
								actionList.add(CardUtils.buildStatusCta(context));
						}
				
						s.append(context.getResources().getString(R.string.flight_card_notification_at_airport_content, 
								CardUtils.formatTimeInTimeZone(fseg.getDepartureMillis(), fseg.getDepartureTimeZone())));
						
						break;
					}
				}
			}
	
	
			String content = s.toString();
			// Without both title and content no notification is returned.
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content))
				note = new CardNotification(title, content, actionList);
		}
		
		return note;
	}


	/**
	 * Hidden on the day of departure and while bit 1 of minutes is set.
	 */
	public boolean shouldShowCard()
	{
		return ( getTimeState() != timeStateDayOf && !isBoardingFlag() );
	}
	
	/**
	 * Schedule window: a 15-minute departure window when the trip is far ahead, the final arrival
	 * when it is long past, otherwise the active range; a start of 0 or less becomes now.
	 */
	@Override
	public TimeRange createSchedule(long now)
	{
		TimeRange range = null;
		
		switch ( getCurrentIndex() )
		{
		case -2:
			range = getDepartureRange();
			break;
			
		case -1:
			 range = getArrivalRange();
			break;
			
 		default:
 			range = getActiveRange();
		}

		if ( range.getStart() <= 0)
			range.setStart(now);

		Logger2.debug("FlightCard", "date of interest " + range.getStart() + ", " + range.getEnd()); 
		
		return range;
	}
	
	private TimeRange getArrivalRange()
	{
		ArrayList<Integer> starts = getSegmentStarts();

        long start = 0;
        
        if (starts != null && starts.size() > 0)
		{
			List<FlightSegment> segList = getSegmentsForGroup(starts.size() - 1);
			if (segList != null && segList.size() > 0)
			{
				FlightSegment s = segList.get(segList.size() - 1);
				if (s != null)
					start = s.getArrivalMillis();
			}	
		}
		
		// The end stays 0; only the final arrival time is filled in.
		return new TimeRange(start, 0);
	}
	
	private TimeRange getDepartureRange()
	{
		ArrayList<Integer> starts = getSegmentStarts();

        long start = 0;
        long end = 0;
        
        if (starts != null && starts.size() > 0)
		{
			List<FlightSegment> segList = getSegmentsForGroup(0);
			if (segList != null && segList.size() > 0)
			{
				FlightSegment s = segList.get(0);
				if (s != null)
				{
					start = s.getDepartureMillis();
					// Departure plus 15 minutes.
					end = start + 15 * 60 * 1000;
				}
			}	
		}
		
		return new TimeRange(start, end);
	}


	/**
	 * The first segment whose departure plus 15 minutes is still ahead gives that 15-minute
	 * window. Otherwise the window starts at the last arrival and, if another group follows, ends
	 * at the earlier of 12 hours after arrival and 12 hours before the next departure. For
	 * example, arrival at 0h and next departure at 48h give end 12h; next departure at 20h gives
	 * end 8h.
	 */
	private TimeRange getActiveRange()
	{
        long start = 0;
        long end = 0;
    	
		int cur = getCurrentIndex();
    	List<FlightSegment> list = getSegmentsForGroup(cur);
        
        if ( list != null && list.size() > 0 )
        {
        	long sample = 0;

            boolean found = false;
           
            long eval = DateTimeUtils.currentMillis();
            for ( FlightSegment seg : list )
            {
            	if ( seg == null )
            		continue;
            	
            	sample = seg.getDepartureMillis() + 15 * 60 * 1000;
            	   
   				if ( sample > eval )
   				{
                    start = seg.getDepartureMillis();
                    end = sample;
                    found = true;
                    break;
   				}
            }
            
            if ( !found )
            {       
                start = list.get(list.size()-1).getArrivalMillis();
                
                int next = nextIndex(cur);
                
                // With no following group the end stays 0.
                if (next != cur )
                {
                	List<FlightSegment> nextList = getSegmentsForGroup(next);
                    if ( nextList != null && nextList.size() > 0 )
                    {
                    	FlightSegment aseg = nextList.get(0);
                        sample = start + 12 * 60 * 60 * 1000;

                        end = aseg.getDepartureMillis() - 12 * 60 * 60 * 1000;
                        
                        // end at whichever comes first
                        if ( end >= sample )
                        {
                        	end = sample;
                        }
                    }
                }
            }
        }
        
		return new TimeRange(start, end );
	}
	
	/**
	 * Returns the following group when it exists, otherwise the same group, so callers compare the
	 * result with the argument to detect the last group.
	 */
	private int nextIndex(int group)
	{	
		int next = group + 1;
		
		if (next >= 0 && next < getSegmentCount())
			return next;
		else
			return group;
	}
	
	/**
	 * No geofence for the sentinel states -1 and -2.
	 */
	@Override
	public GeoFenceRegion getGeofence(int cardType, int extra, String data)
	{
		Logger2.debug("FlightCard", "getGeoFenceInfo");
		
		GeoFenceRegion geo = null;
		int currentState = getCurrentIndex();
		
		switch ( currentState )
		{
		case -1:
		case -2:
			break;

		default:
		{
			geo = buildGeoFence(cardType, extra, data);
			break;
		}
		}
		
		return geo;
	}
	
	
	/**
	 * A fence of 3218.69 m around the current group's first departure airport, built only while
	 * now is more than 15 minutes before that departure and the airport has a location.
	 */
	private GeoFenceRegion buildGeoFence(int cardType, int extra, String data)
	{
		List<FlightSegment> segList = getSegmentsForGroup(getCurrentIndex());
		
		if (segList != null && segList.size() > 0)
		{
			long now = DateTimeUtils.currentMillis();
			FlightSegment s = segList.get(0);
			if (s != null)
			{
				long timeTillDeparture = 15*60*1000L;
				long departureTime = s.getDepartureMillis();
				// Departure minus 15 minutes; a non-positive result, as when no departure time is
				// set, builds no fence.
				long dwellTime = departureTime - timeTillDeparture;
				
                if ( dwellTime > 0 && now < dwellTime)
                {
                	Location loc = s.getDepartureLocation();
                    if (loc != null)
                    {
                		GeoFenceRegion info = new GeoFenceRegion(GeoFenceIds.buildRequestId(cardType, extra, this.sequence, data), loc.getLatitude(), loc.getLongitude(), 3218.69F,
                				dwellTime, 1);
                        Logger2.debug("FlightCard", "geofence info latitude " + info.getLatitude() +  ", longitude " + info.getLongitude());
                    	return info;
                    }
                }
			}
		}

        return null;
	}

	/**
	 * currentIndex + 101 falls in the range classifyState reports as 2, and getGeoTrigger
	 * subtracts 101 to get the group back; the sentinel states give 0.
	 */
	@Override
	public int getVersion()
	{
		Logger2.debug("FlightCard", "getCurrentGeoFenceState");
        return currentIndex >= 0 ? (currentIndex + 101) : 0;  
	}

	/**
	 * 0 gives 0, 1 to 100 give 1, and every other value, negative ones included, gives 2.
	 */
	private int classifyState(int state)
	{
		if ( state == 0 )
			return 0;
		else if ( state >= 1 && state < 101 )
			return 1;
        else
        	return 2;
	}


    public boolean isLocationMissing()
    {
        return locationMissing;
    }
    
    /**
     * Returns the stored epoch millis for the departure or arrival; the Calendar's zone does not
     * change getTimeInMillis. A null segment gives 0.
     */
    public long getSegmentTime(FlightSegment seg, boolean departure)
    {
        long time = 0;
        if ( seg != null )
        {
            if ( departure )
            {
                Calendar c = Calendar.getInstance(DateTimeUtils.getCachedTimeZone(seg.getDepartureTimeZone() )  );
                c.setTimeInMillis(seg.getDepartureMillis());
                time = c.getTimeInMillis();
            }
            else
            {
                Calendar c = Calendar.getInstance(DateTimeUtils.getCachedTimeZone(seg.getArrivalTimeZone() )  );
                c.setTimeInMillis(seg.getArrivalMillis());
                time = c.getTimeInMillis();
            }
        }
     
        return time;
    }
}
