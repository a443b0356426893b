/*
 * Builds a train-trip card from reservation JSON: each element of "reservationFor" becomes a
 * TrainSegment with station names, codes, zones and times. The organizer comes from the entity's
 * seller name, else the sender, else from. refresh picks the segment that applies to the current
 * time and derives an integer status from that segment's departure day. That status drives
 * defaultAlarm, createSchedule and getDaysUntilDeparture, and setLink can overwrite it and rewrite
 * every segment time relative to now. Methods that go through getSelectedSegment need at least one
 * segment, which is why refresh and isValid run only when segments is non-null.
 */
package com.garrobex.mobile.mail.cards2;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.alarms.CardAlarmInfo;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainCard extends CalendarItem {
	private static final String TAG = "TrainCard";

	private String carrier;
	private String confirmationCode;
	private String title;
	private String reservationId;
	/**
	 * Stays -1 until updateStatus or setLink assigns it; the other methods compare it with the
	 * codes that updateStatus sets.
	 */
	private int status = -1;
	private int originalStatus = -1;
	private List<TrainSegment> segments;
	/**
	 * -2 and -1 mean no segment was matched to the current day, and getSelectedSegment then falls
	 * back to segment 0.
	 */
	private int selectedSegmentIndex;
	private String providerName; 
	private String location;

	public TrainCard(JSONObject root, JSONObject entity, String sender, String from) {
		super(2, 0);
		
		setReservationId(root.optString("reservationId"));

		JSONArray trainReservations = root.optJSONArray("reservationFor");

		if (trainReservations != null && trainReservations.length() > 0)
		{
			for (int i=0; i < trainReservations.length(); i++) {
				// Each element has its own try, so an element that is not a JSON object is logged
				// and skipped while the rest are still read.
				try 
				{
					JSONObject trainJson = trainReservations.getJSONObject(i);

					TrainSegment model = new TrainSegment();

					JSONObject departStationJson = trainJson.optJSONObject("departureStation");

					if (departStationJson != null) {						
						model.setDepartureName(departStationJson.optString("name"));
						model.setDepartureStationName(departStationJson.optString("name"));
						model.setDepartureCode(departStationJson.optString("code"));
						model.setDepartureTimeZone(departStationJson.optString("x-timezone"));
					}

					// When the date can't be parsed the segment keeps departure time 0, which
					// makes the card invalid if that segment ends up selected.
					Calendar departureTime = parseCardDate(trainJson.optString("departureTime"));

					if (departureTime != null) {
						model.setDepartureTime(departureTime.getTimeInMillis());
					}
					
					JSONObject arrivalStationJson = trainJson.optJSONObject("arrivalStation");

					if (arrivalStationJson != null) {
						model.setArrivalName(arrivalStationJson.optString("name"));
						model.setArrivalStationName(arrivalStationJson.optString("name"));
						model.setArrivalCode(arrivalStationJson.optString("code"));
						model.setArrivalTimeZone(arrivalStationJson.optString("x-timezone"));
					}

					Calendar arrivalTime = parseCardDate(trainJson.optString("arrivalTime"));

					if (arrivalTime != null) {
						model.setArrivalTime(arrivalTime.getTimeInMillis());
					}

					model.setDescription(trainJson.optString("description"));
					model.setTrainNumber(trainJson.optString("trainNumber"));

					addSegment(model);
				}
				catch(JSONException e) {
					Logger2.error(TAG, "Exception parsing train data, e:" + e.toString() + ", " + root.toString());
				}
			}
		}

		String organizer = null;

		if (entity != null) {
			JSONObject sellerJson = entity.optJSONObject("seller");

			if (sellerJson != null) {
				organizer = sellerJson.optString("name");
			}
		}

		// The seller name wins; an empty sender falls through to from.
		if (TextUtils.isEmpty(organizer)) {
			organizer = (!TextUtils.isEmpty(sender)) ? sender : from;
		}

		setProviderName(organizer);
		setOrganizer(organizer);
		
		// segments is null only when nothing was added; skipping refresh then keeps
		// getSelectedSegment from reading a null list.
		if (segments != null) {
			refresh();
		}
		
		// The && short-circuits, so isValid is never called on a card without segments.
		setCancelled(segments != null && isValid());
	}

	@Override
	protected boolean isValid() {
		// Requires a non-empty segment list, because getSelectedSegment indexes into it.
		return (getSelectedSegment().getDepartureTime() > 0);
	}

	/**
	 * Select the displayed segment for today, update its status and setup segment-specific members. 
	 */
	public void refresh()
	{
		// Order matters: updateStatus reads the segment that selectSegment just chose.
		selectSegment();
		updateStatus();
		
		onSetup();
	}

	/**
	 * Looks for the card date-specific segment to display
	 */
	public void selectSegment() {
		List<TrainSegment> segs = getSegments();
		if ( segs != null && segs.size() >0) {
			
			// Whole-trip checks come first: a first departure beyond tomorrow gives -2, and a last
			// departure before yesterday gives -1.
			if (DateTimeUtils.isBeyondTomorrow(segs.get(0).getDepartureTime())) {
				selectedSegmentIndex = -2;
			} 
			else if (DateTimeUtils.isBeforeYesterday(segs.get(segs.size() - 1).getDepartureTime())) {
				selectedSegmentIndex = -1;
			}
			else {
				// Otherwise the first segment whose departure, converted into its departure zone,
				// is at or after now is chosen, and the index stays 0 if every segment has
				// departed. Example: with three segments where the first left this morning and the
				// second leaves tonight, index 1 is chosen.
				selectedSegmentIndex = 0;
				for(int i = 0; i < segs.size(); ++ i)
				{
					TrainSegment segment = segs.get(i);
					long departNow = CardUtils.toMillisInZone(segment.getDepartureTime(), segment.getDepartureTimeZone());
					if (departNow >= DateTimeUtils.currentMillis()) {
						selectedSegmentIndex = i;
						break;
					}
				}
			}
		}
	}

	/**
	 * 
	 * @return the currently selected segment
	 */
	public TrainSegment getSelectedSegment()
	{
		// Negative indices map to the first segment; an empty or null list makes this throw.
		return (selectedSegmentIndex > -1) ? getSegments().get(selectedSegmentIndex) : getSegments().get(0);
	}

	private void updateStatus() {
		TrainSegment seg = getSelectedSegment(); 
    	
    	Calendar currCalendar = Calendar.getInstance();
    	
    	// Without a departure zone, the day comparisons below use the device default zone.
    	if (!TextUtils.isEmpty(seg.getDepartureTimeZone()))
    		currCalendar.setTimeZone(TimeZone.getTimeZone(seg.getDepartureTimeZone()));
    	
    	currCalendar.setTimeInMillis(seg.getDepartureTime());
    	
    	// The checks run in this order and the first match sets the code: yesterday gives 4, two
    	// or more days ago 3, more than one day ahead 0, today 2, tomorrow 1, and none of these
    	// -1.
    	if (DateTimeUtils.isYesterday(currCalendar)) {
    		status = 4;
    	} 
    	else if (DateTimeUtils.isBeforeDaysAgo(currCalendar, 2)) {
    		status = 3;
    	}
    	else if (DateTimeUtils.isBeyondDays(currCalendar, 1)) {
    		status = 0;
    	} 
    	else if (DateTimeUtils.isToday(currCalendar)) {
    		status = 2;
    		
    		// A departure today that has already passed in its own zone gets 5 instead of 2.
    		if (CardUtils.isInPast(seg.getDepartureTime(), seg.getDepartureTimeZone()))
    			status = 5;
    		
    	} 
    	else if (DateTimeUtils.isTomorrow(currCalendar)) {
    		status = 1;
    	} 
    	else {
    		status = -1;
    	}
	}

	/**
	 * Use this to setup members specific to displayed segment.
	 */
	private void onSetup() {
			
	}
	

	public String getTitle()
	{
		return title;
	}

	public void setReservationId(String reservationId) {
		this.reservationId = reservationId;
	}

	public String getReservationId() {
		return reservationId;
	}

	/**
	 * The list is created on the first add, so segments is either null or non-empty.
	 */
	public void addSegment(TrainSegment segment) {
		if (segments == null)
			segments = new ArrayList<TrainSegment>();

		segments.add(segment);
	}

	public List<TrainSegment> getSegments() {
		return segments;
	}

	public void setProviderName(String name) {
		providerName = name;
	}
	
	public String getProviderName() {
		return providerName;
	}

	public String getConfirmationCode()
	{
		return confirmationCode;
	}
	
	public String getCarrier()
	{
		return carrier;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public int getOriginalStatus()
	{
		return originalStatus;
	}

	/**
	 * 
	 * @return details card departure based on first segment
	 */
	public long getDepartureTime() {
		long time = 0;
		// Returns the first segment's departure, or 0 when there are no segments.
		if (segments != null && segments.size() > 0) {

			TrainSegment seg = segments.get(0);
			if (seg != null) {
				time = seg.getDepartureTime();
			}
		}

		return time;
	}

	/**
	 * 
	 * @return card arrival time based on last segment arrival
	 */
	public long getArrivalTime() {
		long time = 0;
		
		if (segments != null && segments.size() > 0) {

			// Uses the last segment, so a multi-leg trip ends at its final arrival.
			TrainSegment seg = segments.get(segments.size()-1);
			
			if (seg != null) {
				time = seg.getArrivalTime();
			}
		}

		return time;
	}
	
	public int getDaysUntilDeparture() {
		int daysUntil = 0;
		// Computed only for status 0; every other status yields 0.
		if (status == 0) {
			long time = 0;
			if (segments != null && segments.size() > 0) {

				TrainSegment seg = segments.get(0);
				if (seg != null) {
					time = seg.getDepartureTime();
				}
			}

			daysUntil = CardUtils.getDateOfInterestDayIndex(time);
		}
		
		return daysUntil;
	}

	/**
	 * The train card sub-type is linked to the departure or arrival date of the segment that most closely matches the system time.
	 */
	@Override
	public String getKind() {
		String label = "";

		if (segments != null && segments.size() > 0) {
			long currentTime = DateTimeUtils.currentMillis();

			TrainSegment departureSegment = segments.get(0);

			// The departure label is used only while the first departure is still in the future;
			// otherwise the last segment's arrival is labelled.
			if (departureSegment != null && departureSegment.getDepartureTime() > currentTime)
				label = CardUtils.formatDateWithLabelDefault(R.string.train_card_depart, departureSegment.getDepartureTime(), departureSegment.getDepartureTimeZone());

			if (TextUtils.isEmpty(label)) {
				TrainSegment arrivalSegment = segments.get((segments.size() - 1));

				if (arrivalSegment != null) {
					label = CardUtils.formatDateWithLabelDefault(R.string.train_card_arrive, arrivalSegment.getArrivalTime(), arrivalSegment.getArrivalTimeZone());
				}
			}

			// If the arrival label is also empty, the departure label is used anyway.
			if (TextUtils.isEmpty(label))
				label = CardUtils.formatDateWithLabelDefault(R.string.train_card_depart, departureSegment.getDepartureTime(), departureSegment.getDepartureTimeZone());
		}

		return label;
	}

	@Override
	public void setLink(ReminderSetting link) {
		if (link != null) {
			// The link's offset type replaces the status before the switch, and for -100 it is
			// then replaced by 0.
			status = link.getOffsetType();
			// Each case moves the trip to start a fixed number of hours from now: -100 gives 168,
			// 0 gives 240, 1 gives 24, 2 gives 0 and 3 gives -240. Other types leave the times
			// alone but keep the new status, and selectedSegmentIndex is not recomputed here.
			switch(status) {
			
				case -100:
				{
					long current = DateTimeUtils.currentMillis();
					long newCurrent = DateTimeUtils.addHours(current, 168);
					
					shiftSegmentTimes(newCurrent);
					
					status = 0;
					break;
				}
				case 0:
				{
					long current = DateTimeUtils.currentMillis();
					long newCurrent = DateTimeUtils.addHours(current, 240);
	
					shiftSegmentTimes(newCurrent);
					
					break;
				}
				case 1:
				{
					long current = DateTimeUtils.currentMillis();
					long newCurrent = DateTimeUtils.addHours(current, 24);
					
					shiftSegmentTimes(newCurrent);
					
					break;
				}
				case 2:
				{
					long current = DateTimeUtils.currentMillis();
					long newCurrent = DateTimeUtils.addHours(current, 0);
					
					shiftSegmentTimes(newCurrent);
					
					break;
				}
				case 3:
				{
					long current = DateTimeUtils.currentMillis();
					long newCurrent = DateTimeUtils.addHours(current, -240);
					
					shiftSegmentTimes(newCurrent);
					
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Lays the segments end to end from newCurrent, with five hours from each departure to its
	 * arrival and five more before the next departure. Example: starting at T, segment 0 runs from
	 * T to T+5h and segment 1 from T+10h to T+15h; the zones are left unchanged.
	 */
	private void shiftSegmentTimes(long newCurrent) {
		if (segments != null) {
			for(TrainSegment segment : segments) {
				segment.setDepartureTime(newCurrent);
				
				newCurrent = DateTimeUtils.addHours(newCurrent, 5);
				
				segment.setArrivalTime(newCurrent);
				
				newCurrent = DateTimeUtils.addHours(newCurrent, 5);
			}
		}
	}

	@Override
	public CardAlarmInfo defaultAlarm()
	{
		CardAlarmInfo alarm;
		// Only statuses 0 and 1 get a day-before alarm on the selected segment; every other status
		// gets an all-zero alarm.
		if (status == 0 || status == 1) {
			alarm = buildAlarm(1);			
		}
		else {
			alarm = new CardAlarmInfo(0, 0, 0);
		}
		
		return alarm;
	}
	
	@Override
	public CardAlarmInfo createAlarm(int option) {
		// Ignores the option and always returns an all-zero alarm.
		CardAlarmInfo alarm = new CardAlarmInfo(0, 0, 0);
		
		return alarm;
	}
	
	/**
	 * Day before alerts (dayIsOffset)
	 * 
	 * @return the alert
	 */
	private CardAlarmInfo buildAlarm(int dayIsOffset) {
		CardAlarmInfo alarm;
		// Only offset 1 builds an alarm period; any other value yields an all-zero alarm.
		switch(dayIsOffset) {
			case 1: {
				alarm = CardUtils.buildAlarmPeriodForDay(getSelectedSegment().getDepartureTime(), getSelectedSegment().getDepartureTimeZone(), dayIsOffset);
				break;
			}
			default: {
				alarm = new CardAlarmInfo(0, 0, 0);
				break;
			}
		}
		
		return alarm;
	}
	
	@Override
	public CardNotification getGeoTrigger(int option, Context context) {
		String title = "";
		String description = "";
		StringBuilder content = new StringBuilder(description);
		List<CardAction> actions = new ArrayList<CardAction>();
		
		// Only option 1 sets a title, so every other option returns null.
		if (option == 1) {
			title = context.getResources().getString(R.string.train_notification_title);
			
			// The station and time are quoted only when both exist; otherwise a generic text
			// without a time is used.
			if (!TextUtils.isEmpty(getSelectedSegment().getDepartureStationName()) && getSelectedSegment().getDepartureTime() > 0) {
				content.append(context.getResources().getString(R.string.train_notification_day_before_content, 
								getSelectedSegment().getDepartureStationName(), 
								CardUtils.formatTimeInTimeZone(getSelectedSegment().getDepartureTime(), getSelectedSegment().getDepartureTimeZone())));
			} 
			else {
				content.append(context.getResources().getString(R.string.train_notification_day_before_content_without_time));
			}
		}
		
		// Actions use location when it is set, otherwise a directions search for the departure
		// station prefixed with "Train Station, ". With neither, the action list stays empty.
		if (!TextUtils.isEmpty(location)) {
			actions.add(CardUtils.buildDetailsCta(context));
			actions.add(CardUtils.buildTicketCta(context, location));
		} 
		else if (!TextUtils.isEmpty(getSelectedSegment().getDepartureStationName())) {
			actions.add(CardUtils.buildDetailsCta(context));
			actions.add(CardUtils.buildDirectionsCta(context, "Train Station, " + getSelectedSegment().getDepartureStationName()));
		}
		
		String msg = content.toString();
		CardNotification notif = null;
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(msg))
			notif = new CardNotification(title, msg, actions);
		
		return notif;
	}
	
	@Override
	public TimeRange createSchedule(long dateOfInterest) {
		long dateOfInterestEnd = getArrivalTime();
		
		long dateOfInterestForSave = 0;
		long dateOfInterestEndForSave = 0;
		
		// Statuses 0, 1 and 2 schedule from departure to arrival. Any other status schedules at
		// the arrival alone, or at the departure when there is no arrival, with an end of 0.
		switch(status) {
			case 1:
			case 0:
			case 2: {
				dateOfInterestForSave = getDepartureTime();
				if (dateOfInterestEnd > 0)
					dateOfInterestEndForSave = dateOfInterestEnd;
				
				break;
			}
			default: {
				if (dateOfInterestEnd > 0)
					dateOfInterestForSave = dateOfInterestEnd;
				else 
					dateOfInterestForSave = getDepartureTime();
				
				break;
			}
		}
		
		// The caller's date is kept only when no time was found. Example: status 3 with departure
		// 1,000 and arrival 5,000 gives the range (5,000, 0).
		dateOfInterest = dateOfInterestForSave > 0 ? dateOfInterestForSave : dateOfInterest;
    	dateOfInterestEnd = dateOfInterestEndForSave > 0 ? dateOfInterestEndForSave : 0;
    	
    	Logger2.debug(TAG, "date of interest " + dateOfInterest + ", " + dateOfInterestEnd);
    	
    	return new TimeRange(dateOfInterest, dateOfInterestEnd);
	}
}
