/*
 * Builds a restaurant reservation card from a JSON object and supplies the reminder alarms,
 * notifications and schedule date for it. The constructor copies venue, time and provider fields
 * from the JSON, picks the title, then calls computeStateFromTime and applyStatusText, which need
 * the start time and reservation status to be set first. The time-bucket code in state decides
 * which alarm defaultAlarm builds, and setLink can overwrite both state and time from a
 * ReminderSetting. getGeoTrigger turns the notification type into localized text plus action
 * buttons, and createSchedule reports the start time as the date of interest.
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

/**
 * Represents a restaurant reservation card
 *
 */
public class RestaurantCard extends CalendarItem {
    private String address;                 // venue address
    private String name;                    // venue name
    private String reservationId;           // reservation ID
    private String reservationStatus;       // reservation status
    private String telephone;               // venue phone number
    /**
     * Stays 0 when no start date parses, which makes isValid fail.
     */
    private long time;                      // event time
    /**
     * Stays 0 unless an end date parses; getEndTime then fills it in lazily.
     */
    private long endTime;                   // event end time
    private String timeZone;                // event time zone
    private String providerName;            // provider name
    private String providerUrl;             // provider URL
    private String description2;            // supplemental description
    /**
     * Time bucket set by computeStateFromTime: 0 none of the buckets, 1 tomorrow, 2 today, 3
     * yesterday, 4 more than two days ago; setLink can overwrite it.
     */
    private int state;                      // restaurant state
    /**
     * Defaults to 2 when the JSON has no partySize.
     */
    public int partySize;                   // party size

    // card parse constructor
    public RestaurantCard(JSONObject card) {
        super(8, 0);
        JSONObject reservationDetails = card.optJSONObject("reservationFor");
        if (reservationDetails != null) {
            // When "address" is missing or empty, the "x-address" value is used instead.
            setAddress(reservationDetails.optString("address"));
            if (TextUtils.isEmpty(getAddress())) {
                setAddress(reservationDetails.optString("x-address"));
            }

            setTimeZone(reservationDetails.optString("x-timezone"));
            setName(reservationDetails.optString("name"));
            setTelephone(reservationDetails.optString("telephone"));
        }

        // "startTime" is preferred, and "startDate" is read only when it is missing or empty.
        String jsonTime = card.optString("startTime");
        if (TextUtils.isEmpty(jsonTime)) {
            jsonTime = card.optString("startDate");
        }

        if (!TextUtils.isEmpty(jsonTime)) {
            Calendar calStart = parseCardDate(jsonTime);
            // If the date cannot be parsed, time keeps its default of 0.
            if (calStart != null) {
                setTime(calStart.getTimeInMillis());
            }
        }

        // The end time uses the same fallback, from "endTime" to "endDate".
        jsonTime = card.optString("endTime");
        if (TextUtils.isEmpty(jsonTime)) {
            jsonTime = card.optString("endDate");
        }

        if (!TextUtils.isEmpty(jsonTime)) {
            Calendar calEnd = parseCardDate(jsonTime);
            if (calEnd != null) {
                setEndTime(calEnd.getTimeInMillis());
            }
        }

        JSONObject provider = card.optJSONObject("provider");
        if (provider  != null) {
            setProviderName(provider.optString("name"));
            setProviderUrl(provider.optString("url"));
        }

        setReservationId(card.optString("reservationId"));
        setReservationStatus(card.optString("reservationStatus"));
        // optString returns an empty string for a missing key, so reservationStatus is never null
        // when applyStatusText runs below.
        setPartySize(card.optInt("partySize", 2));

        // The title is the provider name only when it matches "opentable" ignoring case; in every
        // other case, including an empty provider, it is the venue name.
        final String restaurantName = TextUtils.isEmpty(getProviderName()) || !getProviderName().equalsIgnoreCase("opentable")
            ? getName() : getProviderName();

        setTitle(restaurantName);

        // Must run after setTime, because the bucket is computed from time.
        computeStateFromTime();
        applyStatusText();

        boolean isValid = isValid();
        setCancelled(isValid);
    }

    @Override
    protected boolean isValid() {
        // A card counts as valid only when it has a non-empty title and a positive start time.
        boolean ret = !TextUtils.isEmpty(getTitle());
        ret = getTime() > 0 ? ret : false;
        return ret;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setPartySize(int partySize) {
        this.partySize = partySize;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long timeMillis) {
        time = timeMillis;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public long getEndTime() {
        // With no end time, the end is the start plus one hour (for example, 19:00 gives 20:00),
        // and it is cached in endTime.
        if (endTime <= 0 && time > 0) {
            endTime = DateTimeUtils.addHours(time, 1);
        }
        return endTime;
    }

    public void setEndTime(long timeInMillis) {
        this.endTime = timeInMillis;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public void setProviderUrl(String mProviderUrl) {
        this.providerUrl = mProviderUrl;
    }

    public String getDescription2() {
        return description2;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public String getReservationStatus() {
        return reservationStatus;
    }

    public void setReservationStatus(String reservationStatus) {
        this.reservationStatus = reservationStatus;
    }

    public void computeStateFromTime() {
        // Reset first so that a missing time, or one that falls in no bucket, leaves 0.
        state = 0;
        if (time > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);

            // The checks run in this order and the first match wins, so the past-two-days check
            // takes precedence over the later ones.
            if (DateTimeUtils.isBeforeDaysAgo(cal, 2)) {
                state = 4;
            }
            else if (DateTimeUtils.isToday(cal)) {
                state = 2;
            }
            else if (DateTimeUtils.isTomorrow(cal)) {
                state = 1;
            }
            else if (DateTimeUtils.isYesterday(cal)) {
                state = 3;
            }
        }
    }

    private void applyStatusText() {
        // Confirmed maps to status 0 and cancelled to 2; any other value, including an empty one,
        // maps to 1.
        if (reservationStatus.equalsIgnoreCase("ReservationConfirmed")) {
            setStatus(0);
        }
        else if (reservationStatus.equalsIgnoreCase("ReservationCancelled")) {
            setStatus(2);
        }
        else {
            setStatus(1);
        }
    }


    public int getState() {
        return state;
    }

    public int getAlarmOffset() {
        // Only cards in bucket 0 get a day index from CardUtils; every other bucket uses offset 0.
        return state == 0 ? CardUtils.getDateOfInterestDayIndex(getTime()) : 0;
    }

    @Override
    public String getKind() {
        return CardUtils.formatDateWithLabel(-1, getTime(), getTimeZone(), true);
    }


    @Override
    public void setLink(ReminderSetting detailsFromLink) {
        if (detailsFromLink != null) {
            // The offset type becomes the new state, and time is moved relative to now to fit it:
            // -100 gives now plus 7 days and then state 0, 0 gives plus 10 days, 1 gives plus 24
            // hours, 2 gives plus 4 hours, 4 gives minus 48 hours, and any other type leaves time
            // unchanged.
            state = detailsFromLink.getOffsetType();
            switch (state) {
                case -100:
                    time = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24 * 7);
                    state = 0;
                    break;
                case 0:
                    time = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24 * 10);
                    break;
                case 1:
                    time = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24);
                    break;
                case 2:
                    time = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 4);
                    break;
                case 4:
                    time = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -(24 * 2));
                    break;
            }
        }
    }

    @Override
    public CardAlarmInfo defaultAlarm() {
        CardAlarmInfo ai;
        // Tomorrow and unbucketed cards get a day-level alarm (type 1), and today's cards get a
        // period alarm (type 2); past buckets get an all-zero CardAlarmInfo.
        switch (state) {
            case 0:
            case 1:
                ai = createAlarm2(1);
                break;
            case 2:
                ai = createAlarm2(2);
                break;
            default:
                ai = new CardAlarmInfo(0, 0, 0);
                break;
        }

        return ai;
    }

    @Override
    public CardAlarmInfo createAlarm(int type) {
        // The requested type 1 is served by the period alarm (createAlarm2 with 2), and every
        // other type gets an all-zero alarm.
        return type == 1 ? createAlarm2(2) : new CardAlarmInfo(0, 0, 0);
    }


    private CardAlarmInfo createAlarm2(int type) {
        CardAlarmInfo ai;
        // The type is passed on to CardUtils unchanged; any type other than 1 or 2 yields an
        // all-zero alarm.
        switch (type) {
            case 1:
                ai = CardUtils.buildAlarmPeriodForDay(time, timeZone, type);
                break;
            case 2:
                ai = CardUtils.buildAlarmPeriod(time, timeZone, type);
                break;
            default:
                ai = new CardAlarmInfo(0, 0, 0);
                break;
        }
        return ai;
    }


    @Override
    public CardNotification getGeoTrigger(int type, Context context) {
        // All three buttons are built up front, and each case picks which of them to attach.
        String notTitle = context.getResources().getString(R.string.restaurant_card_notification_title);
        String notification = "";
        StringBuilder buf = new StringBuilder("");
        List<CardAction> notificationButtons = new ArrayList<>();
        CardAction btnDetails = CardUtils.buildDetailsCta(context);
        CardAction btnDirections = CardUtils.buildDirectionsCta(context, address);
        CardAction btnTickets = CardUtils.buildTicketCta(context, providerUrl);

        // Type 2 is the day-of notification and type 1 is the day-before one; any other type
        // clears the title so that null is returned.
        switch (type) {
            case 2: {
                // The name-and-time text is used only when both are present; otherwise generic
                // text is used.
                if (!(TextUtils.isEmpty(name) || time <= 0)) {
                    buf.append(context.getResources().getString(R.string.restaurant_card_notification_day_of_content, name,
                        CardUtils.formatTimeInTimeZone(time, timeZone)));
                } else {
                    buf.append(context.getResources().getString(R.string.restaurant_card_notification_day_of_content_without_location));
                }

                // The "reservation today" line is appended in both branches of the day-of text.
                buf.append(context.getResources().getString(R.string.restaurant_status_reservation_today));

                boolean hasTicketLink = !TextUtils.isEmpty(providerUrl);
                boolean hasLocation = !TextUtils.isEmpty(address);

                // Buttons depend on what is available: a URL and an address give tickets plus
                // directions, only one of them gives details plus that one, and neither gives no
                // buttons.
                if (hasTicketLink && hasLocation) {
                    notificationButtons.add(btnTickets);
                    notificationButtons.add(btnDirections);
                }
                else if (hasTicketLink) {
                    notificationButtons.add(btnDetails);
                    notificationButtons.add(btnTickets);
                }
                else if (hasLocation) {
                    notificationButtons.add(btnDetails);
                    notificationButtons.add(btnDirections);
                }
                break;
            }
            case 1: {
                // The day-before case reuses the day-of content string when the name and time are
                // known.
                if (!(TextUtils.isEmpty(name) || time <= 0)) {
                    buf.append(context.getResources().getString(R.string.restaurant_card_notification_day_of_content, name,
                        CardUtils.formatTimeInTimeZone(time, timeZone)));
                } else {
                    buf.append(context.getResources().getString(R.string.restaurant_card_notification_day_before_content_without_location));
                }

                // Buttons are added only when there is a provider URL; otherwise the list stays
                // empty.
                if (!TextUtils.isEmpty(providerUrl)) {
                    notificationButtons.add(btnDetails);
                    notificationButtons.add(btnTickets);
                }
                break;
            }
            default:
                notTitle = "";
                break;
        }

        notification = buf.toString();
        // Null is returned whenever the title or the text is empty.
        return TextUtils.isEmpty(notTitle) || TextUtils.isEmpty(notification) ? null : new CardNotification(notTitle, notification, notificationButtons);
    }

    // restaurant schedule date for reminder alarms
    @Override
    public TimeRange createSchedule(long currentTime) {
        // The start time is used when it is set, and the caller's current time otherwise; the
        // range length is always 0.
        long bestDate = time > 0 ? time : currentTime;
        Logger2.debug("RestaurantCard", "date of interest " + bestDate);
        return new TimeRange(bestDate, 0);
    }
}
