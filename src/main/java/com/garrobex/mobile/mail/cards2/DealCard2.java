/*
 * Wraps a parsed offer as a calendar item whose schedule and uid come from the offer's validity
 * window. startOrDefault uses validFrom unless it is 0. expiryOrDefault uses the offer's expiry
 * or, when that is 0, a date derived from the start. fetchTime, set at construction, is the
 * fallback start for validity, while createSchedule and getUid take their fallback from the
 * caller.
 */
package com.garrobex.mobile.mail.cards2;

import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.DateTimeUtils;

import org.json.JSONObject;

public class DealCard2  extends CalendarItem{
	private String couponUrl = "";
	private OfferInfo offer;	
	private long fetchTime = 0;
	


	public DealCard2(JSONObject offerObj, long time){
		super(1001, 0);
		offer = new OfferInfo();		
		offer.parse(offerObj);
		fetchTime = time;
		String organizer = offer.getOfferedBy();
		if (!TextUtils.isEmpty(organizer)) {
			setOrganizer(organizer);			
		}	
		setCancelled(isValid());
	}
	
	@Override
	protected boolean isValid(){
		// Valid when the offer has a name and its expiry, defaulted from validFrom or fetchTime,
		// is not before now.
		boolean valid = offer != null && !TextUtils.isEmpty(offer.getName()) && (expiryOrDefault(startOrDefault(fetchTime)) >= DateTimeUtils.currentMillis());
		return valid;
	}
	
	public OfferInfo getOffer() {
		return offer;
	}
	
	@Override
	public TimeRange createSchedule(long defaultRemove) {
		long dueDate = 0;
		long now = DateTimeUtils.currentMillis();
		if (offer != null) {
			// If the window has not ended, the due date is the start while that is still ahead,
			// otherwise the end. A past window keeps the caller's value, and the returned range
			// has equal start and end.
			long startTime = startOrDefault(defaultRemove);
			long end = expiryOrDefault(startTime);
			if (end >= now)
				dueDate = (startTime > now) ? startTime : end;
		}
		defaultRemove = dueDate > 0 ? dueDate : defaultRemove; 
		return new TimeRange(defaultRemove, defaultRemove);
	}
	
	public void setCouponUrl(String url){
		this.couponUrl = url;
	}

	public String getCouponUrl(){
		return couponUrl;
	}
	
	@Override
	public String getUid(long defaultUid) {		
		uid = Long.toString(expiryOrDefault(startOrDefault(defaultUid)));		
		return uid;
	}

	private long startOrDefault(long defaultZero) {
		long valid = defaultZero;
		long validFrom = offer.getValidFrom();
		if (validFrom != 0)
			valid = validFrom;
		return valid;	
	}
	
	private long expiryOrDefault(long defaultValid) {
		long expiry = offer.getExpiry();
		if (expiry == 0)
			expiry = DateTimeUtils.startOfNextDayInZone(DateTimeUtils.addHours(defaultValid, 336), "");
		return expiry;
	}
	
	public String getImageUrl(){
		String imageUrl = "";
		if (offer != null) {
			String url = offer.getImage();
			String offeredBy = offer.getOfferedBy();
			// For one offeredBy name only, the last path segment is rewritten to its first
			// character plus a fixed size suffix, so .../abc.jpg becomes .../a1400x840.jpg. With
			// no slash, a slash at index 0 or a trailing slash, the result stays empty.
			if (!TextUtils.isEmpty(offeredBy) && offeredBy.equalsIgnoreCase("Groupon") && !TextUtils.isEmpty(url)) {

			
				int index = url.lastIndexOf("/");
				int length = url.length(); 
				String dimension = "";
				if (index > 0 && index < length - 1) {
					dimension = url.substring(index + 1, length);
					imageUrl = url.substring(0, index + 1) + dimension.charAt(0) + "1400x840.jpg";
				}
			}
		}
		return imageUrl;
	}
}
