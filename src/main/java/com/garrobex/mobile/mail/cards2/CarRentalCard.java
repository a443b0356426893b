/*
 * Turns a car rental reservation JSON object, plus optional data from the enclosing email, into a
 * calendar card. The constructor reads the company, pickup and dropoff times, addresses and zones,
 * then calls refreshState to sort the rental against today into timeState. defaultAlarm,
 * createSchedule and getDaysUntilPickup branch on that state, while getKind and getGeoTrigger
 * build text from the stored fields. setLink can rewrite both times and the state from a reminder
 * setting without rerunning computeDayState.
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

import org.json.JSONObject;

public class CarRentalCard extends CalendarItem {
	private String carName;
	private String carType;
	private String company;
	/**
	 * Boxed Long starting at 0, so isValid and computeDayState see 0 rather than null when a time
	 * is absent or fails to parse; isValid rejects 0.
	 */
	private Long pickupMillis = (long) 0;
	private Long dropoffMillis = (long) 0;
	private String pickupAddress;
	private String dropoffAddress;
	private String contactPhone;
	private String rentalUrl;
	/**
	 * Day state: computeDayState picks 0, 1, 2, 4, 5, 6, 7 or 8, or -1 when none of its checks
	 * match, and setLink can store any offset type here.
	 */
	private int timeState = -1;
	private int lastState = -1;
	private boolean pickupAllDay;
	private boolean dropoffAllDay;
	private String pickupTimeZone;
	private String dropoffTimeZone;
	private String reservationId;
	
	public CarRentalCard(JSONObject eCardObject, JSONObject emailObject, String cardFrom, String cardSubject){
		super(3, 0);
		
		String car = "";
		String carType = "";
        String company = "";
        // Company lookup falls back in order: reservationFor.operatingCompany, provider.name,
        // seller.name, then the email's seller.name; the first non-empty value wins.
        JSONObject reservation = eCardObject.optJSONObject("reservationFor");
        if (reservation != null) {
        	car = reservation.optString("name");
        	carType = reservation.optString("type");
        	company = reservation.optString("operatingCompany");
        	// When operatingCompany is an object, its name replaces the text read just above.
        	JSONObject operator = reservation.optJSONObject("operatingCompany");
        	if (operator != null) {
        		company = operator.optString("name");
        	}
        }
        setCarName(car);
        setCarType(carType);
        if (TextUtils.isEmpty(company)) {        		
            JSONObject provider = eCardObject.optJSONObject("provider");
            if (provider != null) {
            	company = provider.optString("name");
            }
            if (TextUtils.isEmpty(company)) {        		
	            JSONObject seller = eCardObject.optJSONObject("seller");
	            if (seller != null) {
	        		company = seller.optString("name");
	        	}
            }
        }
        if (TextUtils.isEmpty(company) && emailObject != null) {
            JSONObject seller = emailObject.optJSONObject("seller");
            if (seller != null) {
        		company = seller.optString("name");
        	}
        }
        // A found company replaces the sender name. With none, an empty sender falls back to the
        // subject, and the result becomes both company and organizer.
        if (!TextUtils.isEmpty(company)) {
        	cardFrom = company;
        } else if (TextUtils.isEmpty(cardFrom)) {
        	cardFrom = cardSubject;
        }
        setCompany(cardFrom);
        setOrganizer(cardFrom);
        
        
        String pickupDate = eCardObject.optString("pickupTime");
        String dropoffDate = eCardObject.optString("dropoffTime");
        
        Calendar pickup = null, dropoff = null;
    	
		// Empty text skips parsing, so pickupMillis stays 0 and the card fails isValid.
		if (!TextUtils.isEmpty(pickupDate)) {
	        pickup = parseCardDate(pickupDate);
		}
        
        if (pickup != null) { 
        	setPickupMillis(pickup.getTimeInMillis());
            // A time string containing T00:00 marks the pickup as all-day, but the parsed millis
            // are still stored.
            if (pickupDate.contains("T00:00"))
            	setPickupAllDay(true);
            
        } 
        
		if (!TextUtils.isEmpty(dropoffDate)) {
	        dropoff = parseCardDate(dropoffDate);
		}
        
        if (dropoff != null) { 
        	setDropoffMillis(dropoff.getTimeInMillis());
            if (dropoffDate.contains("T00:00"))
            	setDropoffAllDay(true);
            
        } 
        
        String address = "";
        JSONObject pickupObject = eCardObject.optJSONObject("pickupLocation");
        if (pickupObject != null) {
            address = pickupObject.optString("address");
            if (TextUtils.isEmpty(address)) {
            	address = pickupObject.optString("x-address");
            }
            // With no x-timezone key, the current value is kept, which is null at construction.
            setPickupTimeZone(pickupObject.optString("x-timezone", this.getPickupTimeZone()));
        }
        setPickupAddress(address);

        address = "";
        JSONObject dropoffObject = eCardObject.optJSONObject("dropoffLocation");
        if (dropoffObject != null) {
            address = dropoffObject.optString("address");
            if (TextUtils.isEmpty(address))
            	address = dropoffObject.optString("x-address");
            setDropoffTimeZone(dropoffObject.optString("x-timezone", this.getDropoffTimeZone()));
        }
        setDropoffAddress(address);       
        
        // The state is computed only after both times are set, because computeDayState reads
        // pickupMillis and dropoffMillis.
        refreshState();
        
		setCancelled(isValid());
	}
	
	public void refreshState(){
		computeDayState();
		reset();
	}
	
	@Override
	protected boolean isValid(){
		boolean valid = true;
		if (!(!TextUtils.isEmpty(getCompany()) && getDropoffMillis() > 0 && getPickupMillis() > 0))
			valid = false;
		return valid;
		
	}
	
	/**
	 * Checks run in order and the first match wins, with dropoff checks first. For example, a
	 * dropoff reported as yesterday gives 6 even when pickup was also yesterday, which alone would
	 * give 8. Both calendars use the device default zone, not the stored zone strings.
	 */
	private void computeDayState(){
		Calendar startDate = Calendar.getInstance();
		startDate.setTimeInMillis(pickupMillis);
		
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(dropoffMillis);
		
		
		if(DateTimeUtils.isYesterday(endDate))
			timeState = 6;
		else if(DateTimeUtils.isBeforeDaysAgo(endDate, 1)){
			timeState = 7;
		}else if(DateTimeUtils.isBeyondDays(startDate, 1)){
			timeState = 0;
		}else if(DateTimeUtils.isToday(startDate))
			timeState = 2;
		else if(DateTimeUtils.isTomorrow(startDate))
			timeState = 1;
		else if(DateTimeUtils.isToday(endDate))
			timeState = 5;
		else if(DateTimeUtils.isTomorrow(endDate))
			timeState = 4;
		else if(DateTimeUtils.isYesterday(startDate))
			timeState = 8;
		else
			timeState = -1;
		
	}
	
	private void reset(){
	}
		
	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompany() {
		return company;
	}

	public String getRentalUrl() {
		return rentalUrl;
	}
	
	public void setPickupAddress(String address) {
		this.pickupAddress = address;
	}

	public String getPickupAddress() {
		return pickupAddress;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public String getCarName() {
		return carName;
	}

	public void setPickupMillis(Long pickupDate) {
		this.pickupMillis = pickupDate;
	}

	public Long getPickupMillis() {
		return pickupMillis;
	}

	public void setPickupAllDay(boolean pickupAllDay) {
		this.pickupAllDay = pickupAllDay;
	}
	
	public void setDropoffAllDay(boolean dropoffAllDay) {
		this.dropoffAllDay = dropoffAllDay;
	}

	public void setDropoffMillis(Long dropoffDate) {
		this.dropoffMillis = dropoffDate;
	}

	public Long getDropoffMillis() {
		return dropoffMillis;
	}

	public void setDropoffAddress(String address) {
		this.dropoffAddress = address;
	}

	public String getDropoffAddress() {
		return dropoffAddress;
	}
	

	public String getContactPhone() {
		return contactPhone;
	}

	public String getCarType() {
		return carType;
	}

	public void setCarType(String carType) {
		this.carType = carType;
	}

	public int getTimeState() {
		return timeState;
	}
	
	public String getPickupTimeZone() {
		return pickupTimeZone;
	}

	public void setPickupTimeZone(String pickupTimeZone) {
		this.pickupTimeZone = pickupTimeZone;
	}
	
	public String getDropoffTimeZone() {
		return dropoffTimeZone;
	}

	public void setDropoffTimeZone(String dropoffTimeZone) {
		this.dropoffTimeZone = dropoffTimeZone;
	}

	public String getReservationId() {
		return reservationId;
	}

	/**
	 * Only state 0 asks CardUtils for a day index from pickupMillis; every other state gives 0.
	 */
	public int getDaysUntilPickup(){
		return timeState == 0 ? CardUtils.getDateOfInterestDayIndex(pickupMillis) : 0;
	}
		
	@Override
	public String getKind(){
		// Label order: the pickup label when pickup is still ahead of now, otherwise the return
		// label, and the pickup label again if that is empty. The result can still be empty if
		// every call returns empty text.
		String label = "";
		long millisNow = DateTimeUtils.currentMillis();
		if(pickupMillis > millisNow)
			label = CardUtils.formatDateWithLabelDefault(R.string.car_rental_pickup, pickupMillis, pickupTimeZone);
		
		if(TextUtils.isEmpty(label)) 
			label = CardUtils.formatDateWithLabelDefault(R.string.car_rental_return, dropoffMillis, dropoffTimeZone);
		
		if(TextUtils.isEmpty(label)) 
			label = CardUtils.formatDateWithLabelDefault(R.string.car_rental_pickup, pickupMillis, pickupTimeZone);
		return label;
	}

	@Override
	public void setLink(ReminderSetting state) {
		// A null setting changes nothing. Otherwise timeState first takes the offset type, and the
		// listed types set both times at fixed hour offsets from now; for example, type 1 puts
		// pickup 24 h and dropoff 48 h ahead. Type -100 sets pickup 168 h and dropoff 240 h ahead,
		// then stores state 0. Unlisted types change only timeState.
		if(state != null){
			timeState = state.getOffsetType();
			switch(timeState){
				case -100:
					setPickupMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 168));
					setDropoffMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 240));
					timeState = 0;
					break;
				
				case -1:
					setPickupMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -24));
					setDropoffMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 48));
					break;
				
				case 0:
					setPickupMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 240));
					setDropoffMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 288));
					break;
					
				case 1:
					setPickupMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24));
					setDropoffMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 48));
					break;
	
				case 2:
					setPickupMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 0));
					setDropoffMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 48));
					break;
					
				case 4:
					setPickupMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -24));
					setDropoffMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24));
					break;
	
				case 5:
					setPickupMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -24));
					setDropoffMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 0));
					break;
				
				case 7:
					setPickupMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -240));
					setDropoffMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -192));
					break;

				default:
					break;
			}
		}
	}		

	@Override
	public CardAlarmInfo defaultAlarm() {
		// States 0 and 1 get the pickup-day alarm, 2 the range up to pickup, and 5 the
		// pickup-to-dropoff range; every other state gets an all-zero CardAlarmInfo.
		switch (timeState) {
		case 0:
		case 1:
			{
				return buildAlarm(1);
			}
		case 2:
			return buildAlarm(2);
		case 5:
			return buildAlarm(3);
			
		default:
			return new CardAlarmInfo(0, 0, 0);
		}		
	}

	@Override
	public CardAlarmInfo createAlarm(int userState) {
		// User state 1 maps to buildAlarm(2) and 2 maps to buildAlarm(3), so the numbers are
		// shifted by one compared with defaultAlarm.
		switch (userState) {
		case 1:
			return buildAlarm(2);
		case 2:
			return buildAlarm(3);
		default:
			return new CardAlarmInfo(0, 0, 0);
		}
	}
	
	/**
	 * Mode 1 uses the pickup day in the pickup zone, mode 2 spans from 0 to pickup in the pickup
	 * zone, and mode 3 spans pickup to dropoff in the dropoff zone. Each mode passes its own
	 * number on to CardUtils.
	 */
	private CardAlarmInfo buildAlarm(int state) {
		switch (state) {
		case 1:			
			return CardUtils.buildAlarmPeriodForDay(pickupMillis, pickupTimeZone, state);		
		case 2:
			return CardUtils.buildAlarmPeriodRange(0, pickupMillis, pickupTimeZone, state, true);
		case 3:
			return CardUtils.buildAlarmPeriodRange(pickupMillis, dropoffMillis, dropoffTimeZone, state, true);
		default:
			return new CardAlarmInfo(0, 0, 0);
		}		
	}

	@Override
	public CardNotification getGeoTrigger(int userState, Context context) {
		String title = context.getResources().getString(R.string.car_rental_card_notification_title); 
		String message;
		StringBuilder content = new StringBuilder(""); 
		List<CardAction> actions = new ArrayList<CardAction>(); 
		String url = "";
		if (!TextUtils.isEmpty(company)) {
			switch (userState) {
			case 1:
				content.append(context.getResources().getString(R.string.car_rental_card_notification_pickup_tomorrow_content, company));
				url = pickupAddress;
				break;				
			case 2:
				content.append(context.getResources().getString(R.string.car_rental_card_notification_pickup_today_content, company));
				url = pickupAddress;
				break;			
			case 3:
				content.append(context.getResources().getString(R.string.car_rental_card_notification_dropoff_today_content, company));
				url = dropoffAddress;
				break;
			default:
				title = "";
			}			
		}
		
		if (!TextUtils.isEmpty(url)) {
			if (!TextUtils.isEmpty(url)) {
				actions.add(CardUtils.buildDetailsCta(context));
				actions.add(CardUtils.buildDirectionsCta(context, url));
			}
		}
		
		message = content.toString();
		if (!TextUtils.isEmpty(title) &&  !TextUtils.isEmpty(message))
			return new CardNotification(title, message, actions); 
		return null;
	}

	@Override
	public TimeRange createSchedule(long dateOfInterest) {
		// In states 0 to 2 the window runs from pickup to the next day start in the pickup zone,
		// capped at 21600000 ms (six hours) before dropoff, and if the cap falls before pickup the
		// end becomes dropoff. For example, pickup at 10:00 and dropoff at 14:00 give a cap of
		// 08:00, which is before pickup, so the end becomes 14:00 whenever the helper returned
		// anything later than 08:00.
		long pickupToday = 0, returnToday = 0;
		switch (timeState) {
		case 0:
		case 1:
		case 2:
			pickupToday = pickupMillis;
			returnToday = DateTimeUtils.startOfNextDayInZone(pickupToday, pickupTimeZone);
			if (returnToday > (dropoffMillis - 21600000L))
				returnToday = dropoffMillis - 21600000L;
			if (returnToday < pickupToday)
				returnToday = dropoffMillis;
			break;
		// Other states start at dropoff, or at pickup when dropoff is 0, and leave the end at 0.
		default:
			if (dropoffMillis > 0) {
				pickupToday = dropoffMillis;
			} else {
				pickupToday = pickupMillis;
			}
		}
		// The passed date survives only when the chosen start is 0, for example on a card with no
		// parsed times.
		dateOfInterest = pickupToday > 0 ? pickupToday: dateOfInterest;
		Logger2.debug("CarRentalCard", "date of interest " + dateOfInterest +", " + returnToday);
		return new TimeRange(dateOfInterest, returnToday);
	}


	public boolean isPickupDay(){
		return CardUtils.isInPast(pickupMillis, pickupTimeZone);
	}
	
	public boolean isDropoffDay(){
		return CardUtils.isInPast(dropoffMillis, dropoffTimeZone);
	}
	
}
