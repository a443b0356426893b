/*
 * Builds a hotel booking card from a parsed reservation JSON object plus optional email data, then
 * drives scheduling, alarms and notifications from its check-in and check-out times. The
 * constructor fills the fields, resolves the hotel name through a chain of fallbacks and calls
 * updateStage. defaultAlarm, getCheckinCountdown and createSchedule then read the resulting stage
 * code. setLink can later overwrite both times and the stage from a reminder's offset type, so
 * stage and times are mutable state shared across these methods.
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

public class HotelCard extends CalendarItem
{
	private String hotelName;
	private String address;
	private String city;
	private Long checkinTime;
	private boolean checkinTimeKnown;
	private Long checkoutTime;
	private boolean checkoutTimeKnown;
	private String bookingId;
	private String telephone;
	private int days;
	private String reservationStatus;
	private String reservationNumber;
	private int stage = -1; //checkin tomrrow, checkin today, checkout today, in hotel
	private String checkinTimezone;
	private String checkoutTimezone;
	private String brokerName;
	private int lastStage = -1;
	private String reservationLabel;

	public HotelCard(JSONObject obj, JSONObject email, String orgName, String token)
	{
		super(4, 0);

		String checkinTimeStr = obj.optString("checkinTime");
		String checkoutTimeStr = obj.optString("checkoutTime");

		// When parseCardDate yields null the matching time stays null, and later code reads that
		// as epoch zero.
		Calendar checkinTime = parseCardDate(checkinTimeStr);
		if (checkinTime != null)
		{
			setCheckinTime(checkinTime.getTimeInMillis());
			// Any time part beginning with T00, such as "T00:00" or "T00:45", marks the time as
			// unknown, while "T15:00" counts as known.
			setCheckinTimeKnown(checkinTimeStr.contains("T00") ? false : true);
		}

		Calendar checkoutTime = parseCardDate(checkoutTimeStr);
		if (checkoutTime != null)
		{
			setCheckoutTime(checkoutTime.getTimeInMillis());
			setCheckoutTimeKnown(checkoutTimeStr.contains("T00") ? false : true);
		}

		JSONObject reservationFor = obj.optJSONObject("reservationFor");

		//parse reservationFor object
		if (reservationFor != null)
		{
			setHotelName(reservationFor.optString("name"));
			String addressStr = reservationFor.optString("address");
			if (TextUtils.isEmpty(addressStr))
			{
				addressStr = reservationFor.optString("x-address");
			}

			// Both zones come from the same x-timezone key. When the key is absent the current
			// value is kept, which is null on a fresh card.
			setCheckinTimezone(reservationFor.optString("x-timezone", getCheckinTimezone()));
			setCheckoutTimezone(reservationFor.optString("x-timezone", getCheckoutTimezone()));
			setAddress(addressStr);
			setTelephone(reservationFor.optString("telephone"));
			// A missing x-days defaults to 1.
			setDays(reservationFor.optInt("x-days", 1));
		}

		setReservationStatus(obj.optString("reservationStatus"));

		// reservationId takes precedence, and reservationNumber is read only when reservationId is
		// empty.
		if (TextUtils.isEmpty(obj.optString("reservationId")))
		{
			setReservationNumber(obj.optString("reservationNumber"));
		}
		else
		{
			setReservationNumber(obj.optString("reservationId"));
		}

		// Name fallbacks run in order: the reservationFor name, the email's seller name, orgName,
		// then token. Each step applies only while the name is still empty.
		if (TextUtils.isEmpty(getHotelName()) && email != null)
		{
			JSONObject json = email.optJSONObject("seller");
			if (json != null)
				setHotelName(json.optString("name"));
		}

		//fallback to tag usage
		if (TextUtils.isEmpty(getHotelName()))
		{
			setHotelName(TextUtils.isEmpty(orgName) ? token : orgName);
		}

		// The organizer is set after every fallback has run, so it matches the final hotel name.
		setOrganizer(getHotelName());

		if (obj.has("broker"))
		{
			// optJSONObject gives null when broker is not an object, and brokerName then stays
			// null.
			JSONObject broker = obj.optJSONObject("broker");
			if (broker != null)
				brokerName = broker.optString("name");
		}

		// This must come after both times are parsed, because computeStage reads them.
		updateStage();

		setCancelled(isValid());
	}

	public void updateStage()
	{
		// The stage is computed before the hook runs, so onStageChanged always sees the new value.
		computeStage();
		onStageChanged();
	}

	@Override
	protected boolean isValid()
	{
		// A card is valid only with a non-empty hotel name and a positive check-in time; a null or
		// zero check-in fails whatever the name.
		boolean ok = !TextUtils.isEmpty(getHotelName());
		if (getCheckinTime() != null && getCheckinTime() > 0)
		{
			return ok;
		}
		else
		{
			return false;
		}
	}

	private void computeStage()
	{
		// A null time becomes epoch zero, which lies in the past for every date test below.
		Calendar checkinCal = Calendar.getInstance();
		checkinCal.setTimeInMillis(checkinTime != null ? checkinTime : 0);

		Calendar checkoutCal = Calendar.getInstance();
		checkoutCal.setTimeInMillis(checkoutTime != null ? checkoutTime : 0);

		// The tests run in order and the first match wins. The far-future check-in test outranks
		// all the others, and the old-checkout test outranks the tomorrow and today tests. When
		// nothing matches the stage is -1.
		if (DateTimeUtils.isBeyondDays(checkinCal, 1))
		{
			stage = 0;
		}
		else if (DateTimeUtils.isBeforeDaysAgo(checkoutCal, 2))
		{
			stage = 5;//past
		}
		else if (DateTimeUtils.isTomorrow(checkinCal))
		{
			stage = 1;
		}
		else if (DateTimeUtils.isToday(checkinCal))
		{
			stage = 2;
		}
		else if (DateTimeUtils.isToday(checkoutCal))
		{
			stage = 3;
		}
		else if (DateTimeUtils.isYesterday(checkoutCal))
		{
			stage = 6;//just checked out
		}
		else if (DateTimeUtils.isBeforeDaysAgo(checkinCal, 0) && DateTimeUtils.isBeyondDays(checkoutCal, 0))
		{
			stage = 4;
		}
		else
		{
			stage = -1;
		}
	}

	private void onStageChanged()
	{
	}

	public void setHotelName(String hotelName)
	{
		this.hotelName = hotelName;
	}

	public String getHotelName()
	{
		return hotelName;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getAddress()
	{
		return address;
	}

	public void setCheckinTime(Long checkinTime)
	{
		this.checkinTime = checkinTime;
	}

	public Long getCheckinTime()
	{
		return checkinTime;
	}

	public boolean isCheckinTimeKnown()
	{
		return checkinTimeKnown;
	}

	public void setCheckinTimeKnown(boolean checkinTimeKnown)
	{
		this.checkinTimeKnown = checkinTimeKnown;
	}

	public void setCheckoutTime(Long checkoutTime)
	{
		this.checkoutTime = checkoutTime;
	}

	public Long getCheckoutTime()
	{
		return checkoutTime;
	}

	public boolean isCheckoutTimeKnown()
	{
		return checkoutTimeKnown;
	}

	public void setCheckoutTimeKnown(boolean checkoutTimeKnown)
	{
		this.checkoutTimeKnown = checkoutTimeKnown;
	}

	public String getBookingId()
	{
		return bookingId;
	}

	public String getTelephone()
	{
		return telephone;
	}

	public void setTelephone(String telephone)
	{
		this.telephone = telephone;
	}

	public int getDays()
	{
		return days;
	}

	public void setDays(int days)
	{
		this.days = days;
	}

	public void setReservationStatus(String reservationStatus)
	{
		this.reservationStatus = reservationStatus;
	}

	public void setReservationNumber(String reservationNumber)
	{
		this.reservationNumber = reservationNumber;
	}

	public String getCity()
	{
		return city;
	}

	public int getStage()
	{
		return stage;
	}

	public String getCheckinTimezone()
	{
		return checkinTimezone;
	}

	public void setCheckinTimezone(String checkinTimezone)
	{
		this.checkinTimezone = checkinTimezone;
	}

	public String getCheckoutTimezone()
	{
		return checkoutTimezone;
	}

	public void setCheckoutTimezone(String checkoutTimezone)
	{
		this.checkoutTimezone = checkoutTimezone;
	}

	public String getReservationLabel()
	{
		return reservationLabel;
	}

	public int getCheckinCountdown()
	{
		// Only stage 0 gets a check-in day index; every other stage reports 0.
		return (stage == 0 ? CardUtils.getDateOfInterestDayIndex(checkinTime) : 0);
	}

	public boolean isCheckoutDue()
	{
		return CardUtils.isInPast(getCheckoutTime(), getCheckoutTimezone());
	}

	public String getBrokerName()
	{
		return brokerName;
	}

	@Override
	public String getKind()
	{
		String text = "";
		long now = DateTimeUtils.currentMillis();

		// While check-in is still ahead the check-in label is used. Otherwise, or when that text
		// is empty, it falls back to the checkout label and finally to check-in again.
		if (checkinTime > now)
		{
			text = CardUtils.formatDateWithLabel(R.string.hotel_checkin, checkinTime, checkinTimezone, DateTimeUtils.isMidnight(checkinTime));
		}

		if (TextUtils.isEmpty(text))
		{
			text = CardUtils.formatDateWithLabel(R.string.hotel_checkout, checkoutTime, checkoutTimezone, DateTimeUtils.isMidnight(checkoutTime));
		}
		if (TextUtils.isEmpty(text))
		{
			text = CardUtils.formatDateWithLabel(R.string.hotel_checkin, checkinTime, checkinTimezone, DateTimeUtils.isMidnight(checkinTime));
		}

		return text;
	}

	@Override
	public void setLink(ReminderSetting rm)
	{
		if (rm != null)
		{
			// The reminder's offset type becomes the stage directly, and the times are rewritten
			// relative to now to fit it; computeStage is not rerun here.
			stage = rm.getOffsetType();

			switch (stage)
			{
			case -100:
				// For example, offset -100 puts check-in 168 hours ahead and checkout 240 hours
				// ahead, then reports stage 0.
				checkinTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24 * 7);
				checkoutTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 2 * 24 * 5);
				stage = 0;
				break;

			case 0:
				checkinTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 2 * 24 * 5);
				checkoutTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 2 * 24 * 5);
				break;
			case 1:
				// Stage 1 puts check-in 24 hours ahead and checkout 48 hours ahead.
				checkinTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24);
				checkoutTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 2 * 24);
				break;

			case 2:
				checkinTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24);
				checkoutTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24 * 3);
				break;

			case 3:
				checkinTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -24 * 3);
				checkoutTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24);
				break;

			case 4:
				checkinTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -2 * 24);
				checkoutTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 2 * 24);
				break;

			case 5:
				checkinTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -5 * 24);
				checkoutTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -3 * 24);
				break;

			case 6:
				checkinTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -2 * 24);
				checkoutTime = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -1 * 24);
				break;

			// Other offset types keep both times, but the stage is still left set to the offset
			// value.
			default:
				break;
			}

		}

	}

	@Override
	public CardAlarmInfo defaultAlarm()
	{
		CardAlarmInfo info = null;
		// Stages 0 and 1 map to alarm type 1, stage 2 to type 2, and stages 3 and 4 to type 3.
		// Stages -1, 5 and 6 get an empty CardAlarmInfo(0, 0, 0).
		switch (stage)
		{
		case 0:
		case 1:
			info = buildAlarm(1);
			break;

		case 2:
			info = buildAlarm(2);
			break;

		case 3:
		case 4:
			info = buildAlarm(3);
			break;

		default:
			info = new CardAlarmInfo(0, 0, 0);
			break;
		}

		return info;
	}

	@Override
	public CardAlarmInfo createAlarm(int customAlarmType)
	{
		CardAlarmInfo info = null;
		// Custom type 1 maps to alarm type 2 and custom type 2 to alarm type 3; any other value
		// yields the empty alarm.
		switch (customAlarmType)
		{
		case 1:
			info = buildAlarm(2);
			break;

		case 2:
			info = buildAlarm(3);
			break;

		default:
			info = new CardAlarmInfo(0, 0, 0);
			break;
		}

		return info;
	}

	private CardAlarmInfo buildAlarm(int alarmType)
	{
		CardAlarmInfo info;
		// Type 1 uses the check-in time and zone for a single day. Type 2 spans from 0 to
		// check-in. Type 3 spans from check-in to checkout in the checkout zone.
		switch (alarmType)
		{
		case 1:
			info = CardUtils.buildAlarmPeriodForDay(checkinTime, checkinTimezone, alarmType);
			break;

		case 2:
			info = CardUtils.buildAlarmPeriodRange(0, checkinTime, checkinTimezone, alarmType, true);
			break;

		case 3:
			info = CardUtils.buildAlarmPeriodRange(checkinTime, checkoutTime, checkoutTimezone, alarmType, true);
			break;

		default:
			info = new CardAlarmInfo(0, 0, 0);
			break;

		}
		return info;
	}

	@Override
	public CardNotification getGeoTrigger(int type, Context context)
	{
		String title = context.getResources().getString(R.string.hotel_notification_title);
		StringBuilder body = new StringBuilder("");
		List<CardAction> ctaList = new ArrayList<CardAction>();
		// Types 1 and 2 add a body only when a hotel name is set. Type 2 includes the city when
		// one is set, and type 3 always adds the checkout text.
		switch (type)
		{
		case 1:
			if (!TextUtils.isEmpty(hotelName))
				body.append(context.getResources().getString(R.string.hotel_notification_check_in_day_before_content, hotelName));
			break;

		case 2:
			if (!TextUtils.isEmpty(hotelName))
			{
				if (!TextUtils.isEmpty(city))
				{
					body.append(context.getResources().getString(R.string.hotel_notification_check_in_day_content_with_city, city, hotelName));
				}
				else
				{
					body.append(context.getResources().getString(R.string.hotel_notification_check_in_day_content_without_city, hotelName));
				}
			}
			break;

		case 3:
			body.append(context.getResources().getString(R.string.hotel_notification_check_out_day_content));
			;
			break;

		default:
			// Clearing the title makes unknown types return null below.
			title = "";
			break;
		}

		//set cta
		if (!TextUtils.isEmpty(address))
		{
			ctaList.add(CardUtils.buildDetailsCta(context));
			ctaList.add(CardUtils.buildDirectionsCta(context, address));//maps
		}

		String body2 = body.toString();

		// The result is null whenever the title or body is empty, for example type 1 or 2 with no
		// hotel name.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body2))
			return new CardNotification(title, body2, ctaList);
		else
			return null;
	}

	@Override
	public TimeRange createSchedule(long fallbackTime)
	{
		long start = 0;
		long end = 0;
		long out = 0;

		// Stages 0 to 2 get a window that starts at check-in. Every other stage gets only a start,
		// and end stays 0.
		switch (stage)
		{
		case 0:
		case 1:
		case 2:
			start = checkinTime;
			end = DateTimeUtils.startOfNextDayInZone(checkinTime, checkinTimezone);
			// end no later than six hours before checkout
			out = checkoutTime - 1000 * 60 * 60 * 6;
			// Example: check-in at 15:00 and checkout at 04:00 the next day give out = 22:00, so
			// end moves back to 22:00. A checkout under six hours after check-in pulls end below
			// check-in, and the next test lifts it back to check-in.
			if (end > out)
				end = out;
			if (end < checkinTime)
				end = checkinTime;
			break;

		default:
			// Checkout is preferred, then check-in, then 0.
			if (checkoutTime != null && checkoutTime > 0)
			{
				start = checkoutTime;
			}
			else
			{
				start = checkinTime != null ? checkinTime : 0;
			}
			break;
		}

		// With no usable start time, the caller's fallbackTime is used instead.
		long dayTime = start > 0 ? start : fallbackTime;
		Logger2.debug("HotelCard", "date of interest " + dayTime + ", " + end);
		return new TimeRange(dayTime, end);

	}

}
