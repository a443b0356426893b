/*
 * Static helpers for the mail app's cards. They turn parsed card objects into calendar event
 * models, map overflow menu ids for each card kind to dial, map, ride and link intents, and attach
 * click listeners, attribution lines, tinted icons and remote images to card views. The date
 * helpers format times in a card's own zone by re-zoning formatter objects shared through
 * DateTimeUtils. Unless told to keep the zone, they then set those formatters back to the device
 * zone, so those two steps must stay paired. The alarm helpers compute alarm windows from a card's
 * day or end time, and two database routines read card rows through a raw query URI and write
 * their changes back in one content provider batch. The only state kept here is the attribution
 * table, which is built on first lookup.
 */
package com.garrobex.mobile.mail.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.alarms.CardAlarmInfo;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.KeyedRange;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards.FolderGroup;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CardAction;
import com.garrobex.mobile.mail.cards2.FlightSegment;
import com.garrobex.mobile.mail.cards2.CardSummary;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards2.ItineraryCard;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.cards2.SonomaEventCard;
import com.garrobex.mobile.mail.cards2.TimeRange;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.ui.cards.CardMenuListener;
import com.garrobex.mobile.mail.ui.cards.CardModel;
import com.garrobex.mobile.mail.ui.cards.LinkClickListener;
import com.garrobex.mobile.mail.ui.cards.LinkOpenListener;
import com.garrobex.mobile.mail.ui.cards.MultiCardContainer;
import com.garrobex.mobile.mail.widget.ExtraActionViewHolder;
import com.garrobex.mobile.mail.widget.ImageMapViewHolder;
import com.garrobex.mobile.mailcore.callbacks.PairCallback;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class CardUtils {
    /**
     * Within this class the table is read only through lookupAttribution, which fills it through
     * initAttributions on the first call. It maps a lowercase attribution key to its icon and
     * texts.
     */
    public static HashMap<String,AttributionInfo> attributionsByKey;

    private static final Integer[] statusCodes = {1, 4, 3, 2, 13};
    /**
     * Arrays.asList gives a fixed-size list view backed by statusCodes. contains boxes the int
     * argument and matches by Integer.equals, so 13 is tracked and 5 is not.
     */
    private static List<Integer> statusCodeList = Arrays.asList(statusCodes);

    public static String statusKey = "status";
    public static String eventTimeKey = "event_time";

    public static String orderCancelled = "OrderCancelled";
    public static String orderDelivered = "OrderDelivered";
    public static String orderInTransit = "OrderInTransit";
    public static String orderPaymentDue = "OrderPaymentDue";
    public static String orderPickupAvailable = "OrderPickupAvailable";
    public static String orderProblem = "OrderProblem";
    public static String orderProcessing = "OrderProcessing";
    public static String orderReturned = "OrderReturned";

    public static boolean isSignedIn() {
        return AppGlobals.getSession().isSignedIn();
    }

    /**
     * Membership test against the five codes above. Any other value, including 0 or a negative
     * number, gives false.
     */
    public static boolean isStatusCodeTracked(int statusCode) {
        return statusCodeList.contains(statusCode);
    }

    /**
     * Only 11, 12 and 13 count as inactive, and every other value, including unknown or negative
     * ones, is treated as active. 13 is both tracked by isStatusCodeTracked and inactive here, so
     * callers that check both see it accepted and then marked inactive.
     */
    public static boolean isActiveStatus(int trackingStatus) {
        switch (trackingStatus) {
            case 11:
            case 12:
            case 13:
                return false;
            default:
                return true;
        }
    }

    /**
     * Thin wrapper that sends untagged debug text to Logger2. The scan routine uses it to mark
     * where it starts and ends.
     */
    static void logMessage(String msg) {
        Logger2.debug(msg);
    }

    /**
     * Appends a key built from the account string and the store, with a fixed "fieldValue" part
     * and an empty last part. A null list is ignored. Unlike addFieldIfAbsent, no duplicate check
     * is made, so repeated calls add equal keys.
     */
    public static void addFieldValue(ArrayList<FolderGroup.FolderKey> fieldList, String aidStr, String store) {
        if (fieldList == null) return;
        FolderGroup.FolderKey field = new FolderGroup.FolderKey(aidStr, store, "fieldValue", "");
        fieldList.add(field);
    }

    public static void addFieldIfAbsent(ArrayList<FolderGroup.FolderKey> fieldList, String aidStr, String scheme, String value, String store) {

        // The key is built before the null check so that contains, which relies on
        // FolderKey.equals, has something to compare. A null list, or an equal key already in the
        // list, leaves the list unchanged.
        FolderGroup.FolderKey field = new FolderGroup.FolderKey(aidStr, scheme, value, store);
        if ((fieldList == null) || fieldList.contains(field)) return;
        fieldList.add(field);
    }

    /**
     * Utility method to build one card model per flight segment group.
     *
     * @param originalFlightCard Original flight card object.
     * @return List of card models, one for each segment group.
     */
    public static ArrayList<CardModel> buildFlightCards(FlightCard originalFlightCard, Context context) {
        // Only the number of segment starts is used: each index from 0 to count minus 1 asks the
        // card for that group's segments. Group 0 is built without a confirmation message and
        // every later group with one. A group whose segment list is null or empty produces no
        // model and is skipped. A null or empty start list yields an empty result. Example: three
        // starts give up to three models, and only the first has no message.
        ArrayList<CardModel> flightCardModels = new ArrayList<>();
        ArrayList<Integer> segmentStarts = originalFlightCard.getSegmentStarts();
        if (segmentStarts != null && segmentStarts.size() > 0) {
            for (int i = 0; i < segmentStarts.size(); i++) {
                List<FlightSegment> segments = originalFlightCard.getSegmentsForGroup(i);

                CardModel cardModel = buildFlightCard(segments, i != 0, context);
                if (cardModel != null) {
                    flightCardModels.add(cardModel);
                }
            }
        }

        return flightCardModels;
    }

    /**
     * Summarizes one segment group as a calendar model. The title names the last segment's
     * arrival, the location uses the first segment's departure code, and the time span runs from
     * the first departure to the last arrival. Returns null for a null or empty list.
     */
    private static CardModel buildFlightCard(List<FlightSegment> flightCardSegments, boolean hasConfirmationMessage,
            Context context) {
        CardModel cardModel = null;

        if (flightCardSegments != null && flightCardSegments.size() > 0) {
            String eventTitle;
            String confirmationMsg = "";
            String departureAirport = "";
            String flightName = "";

            // With a single segment both variables refer to the same element, so that segment's
            // own departure and arrival bound the event.
            FlightSegment departureSegment = flightCardSegments.get(0);
            FlightSegment arrivalSegment = flightCardSegments.get(flightCardSegments.size() - 1);

            if (arrivalSegment != null) {
                flightName = arrivalSegment.getArrivalName();

                // The arrival name is preferred. The arrival code is used only when the name is
                // null or empty.
                if (TextUtils.isEmpty(flightName)) {
                    flightName = arrivalSegment.getArrivalCode();
                }

                // Example: an arrival name of "Lisbon" becomes the format argument of the
                // with-name title resource. When neither name nor code is present, the plain title
                // resource is used.
                if (!TextUtils.isEmpty(flightName)) {
                    eventTitle = context.getResources().getString(R.string.flight_calendar_event_title_with_name,
                            flightName);
                } else {
                    eventTitle = context.getResources().getString(R.string.flight_calendar_event_title);
                }
            } else {
                eventTitle = "";
            }

            // Only later groups ask for a message. The with-name variant takes the full built
            // title as its argument, not the bare arrival name.
            if (hasConfirmationMessage) {
                if (!TextUtils.isEmpty(eventTitle) || !TextUtils.isEmpty(flightName)) {
                    confirmationMsg = context.getResources().getString(
                            R.string.flight_add_to_calendar_confirmation_message_with_name, eventTitle);
                } else {
                    confirmationMsg = context.getResources().getString(
                            R.string.flight_add_to_calendar_confirmation_message);
                }
            }

            if (departureSegment != null) {
                // The location text is the word "Airport" followed by the departure code, for
                // example "Airport LIS".
                departureAirport = "Airport " + departureSegment.getDepartureCode();
            }

            // A missing first or last segment contributes 0 for its time instead of stopping the
            // build, so a model is still produced.
            long startMillis = departureSegment != null ? departureSegment.getDepartureMillis() : 0;
            long endMillis = arrivalSegment != null ? arrivalSegment.getArrivalMillis() : 0;

            cardModel = new CardModel(eventTitle, startMillis, endMillis, departureAirport, confirmationMsg);
        }

        return cardModel;
    }

    /**
     * Maps a flight card menu id to an action and reports whether it was one of the four flight
     * items. The listener only gates the call: when it is null nothing runs and false is returned.
     * Unknown ids fall to the default branch and return false, so the caller can try other
     * handlers.
     */
    public static boolean handleFlightOverflowAction(FlightCard originalFlightCard, int menuItemId,
            CardUpdateListener cardUpdateListener, Context context, int itemPosition) {
        boolean handled = false;

        if (cardUpdateListener != null) {
            switch (menuItemId) {
                case R.id.menu_action_view_ticket:
                    // launchLinkOrToast shows a toast if the primary link cannot be opened. The
                    // item counts as handled either way.
                    launchLinkOrToast(originalFlightCard.getPrimaryUrl(), context);
                    handled = true;
                    break;
                case R.id.menu_contact_customer_service:
                    // dialPhoneNumber skips empty values, so the item counts as handled even when
                    // no dialer opens.
                    dialPhoneNumber(context, originalFlightCard.getGateInfo());
                    handled = true;
                    break;
                case R.id.menu_get_direction:
                    // Directions target the departure of the first current segment. When there are
                    // no current segments, the arrival of the last segment of the whole card is
                    // used instead. If both lists are empty, or the chosen location is null, no
                    // map opens but the item is still reported as handled.
                    Location departureLocation = null;
                    if (originalFlightCard.getCurrentSegments() != null
                            && originalFlightCard.getCurrentSegments().size() > 0) {
                        departureLocation = originalFlightCard.getCurrentSegments().get(0).getDepartureLocation();
                    } else if (originalFlightCard.getSegments() != null
                            && originalFlightCard.getSegments().size() > 0) {
                        departureLocation = originalFlightCard.getSegments().get(
                                originalFlightCard.getSegments().size() - 1).getArrivalLocation();
                    }

                    if (departureLocation != null) {
                        // Coordinates are passed as decimal strings built by String.valueOf, for
                        // example "38.77" and "-9.13".
                        Utils.openMapsForCoordinates(context, String.valueOf(departureLocation.getLatitude()),
                                String.valueOf(departureLocation.getLongitude()));
                    }
                    handled = true;
                    break;
                case R.id.menu_request_lyft:
                    // The ride request picks its location the same way as directions. When both
                    // segment lists are empty no request is made, yet true is still returned.
                    if (originalFlightCard.getCurrentSegments() != null &&
                            originalFlightCard.getCurrentSegments().size() > 0) {
                        RideActions.requestRide(context,
                                originalFlightCard.getCurrentSegments().get(0).getDepartureLocation(), itemPosition);
                    } else if (originalFlightCard.getSegments() != null &&
                            originalFlightCard.getSegments().size() > 0) {
                        RideActions.requestRide(context,
                                originalFlightCard.getSegments().get(originalFlightCard.getSegments().size() - 1)
                                        .getArrivalLocation(), itemPosition);
                    }
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * On the dropoff day, both directions and the ride request use the dropoff address; on any
     * other day they use the pickup address. isDropoffDay on the card decides. A null listener or
     * an unknown id returns false.
     */
    public static boolean handleCarRentalOverflowAction(CarRentalCard originalCarRentalCard, int menuItemId,
            CardUpdateListener cardUpdateListener, Context context, int itemPosition) {
        boolean handled = false;

        if (cardUpdateListener != null) {
            switch (menuItemId) {
                case R.id.menu_contact_customer_service:
                    dialPhoneNumber(context, originalCarRentalCard.getRentalUrl());
                    handled = true;
                    break;
                case R.id.menu_get_direction:
                    if (originalCarRentalCard.isDropoffDay()) {
                        Utils.openMapsForAddress(context, originalCarRentalCard.getDropoffAddress());
                    } else {
                        Utils.openMapsForAddress(context, originalCarRentalCard.getPickupAddress());
                    }

                    handled = true;
                    break;
                case R.id.menu_request_lyft:
                    if (originalCarRentalCard.isDropoffDay()) {
                        RideActions.requestRideForAddress(context, originalCarRentalCard.getDropoffAddress(),
                                itemPosition);
                    } else {
                        RideActions.requestRideForAddress(context, originalCarRentalCard.getPickupAddress(),
                                itemPosition);
                    }
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * Only the contact item guards against a null card or context. In that case the problem is
     * logged and false is returned instead of dialing. Directions and ride requests use the hotel
     * address directly.
     */
    public static boolean handleHotelOverflowAction(HotelCard originalHotelCard, int menuItemId,
            CardUpdateListener cardUpdateListener, Context context, int itemPosition) {
        boolean handled = false;

        if (cardUpdateListener != null) {
            switch (menuItemId) {
                case R.id.menu_contact_customer_service:
                    if (context != null && originalHotelCard != null) {
                        dialPhoneNumber(context, originalHotelCard.getTelephone());
                        handled = true;
                    } else {
                        Utils.logException(new Exception("handleOverFlowActionsForHotelCard : null hotelCard object "));
                    }
                    break;
                case R.id.menu_get_direction:
                    Utils.openMapsForAddress(context, originalHotelCard.getAddress());
                    handled = true;
                    break;
                case R.id.menu_request_lyft:
                    RideActions.requestRideForAddress(context, originalHotelCard.getAddress(), itemPosition);
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }


    /**
     * Handles only the contact item for this card. Every other id, and any call with a null
     * listener, returns false.
     */
    public static boolean handleEventOverflowAction(ShoppingCard originalEventCard, int menuItemId,
            CardUpdateListener cardUpdateListener, Context context) {
        boolean handled = false;

        if (cardUpdateListener != null) {
            switch (menuItemId) {
                case R.id.menu_contact_customer_service:
                    dialPhoneNumber(context, originalEventCard.getConfirmationCode());
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * Same shape as the handler above: the contact item is the only one handled, and a null
     * listener makes it return false.
     */
    public static boolean handleTrainOverflowAction(TrainCard originalEventCard, int menuItemId,
            CardUpdateListener cardUpdateListener, Context context) {
        boolean handled = false;

        if (cardUpdateListener != null) {
            switch (menuItemId) {
                case R.id.menu_contact_customer_service:
                    dialPhoneNumber(context, originalEventCard.getCarrier());
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * Returns true only for the open-message item when a listener is present. Other ids return
     * false and never reach the listener.
     */
    public static boolean handleOpenMessageAction(int accountId, int localId, String folderName,
            int menuItemId, CardUpdateListener cardUpdateListener, Context context) {
        boolean handled = false;

        // The outer check already ensures the listener is not null. The account id, local id and
        // folder name are handed to it.
        if (cardUpdateListener != null && menuItemId == R.id.menu_action_open_message) {
            if (cardUpdateListener != null) {
                cardUpdateListener.onTextUpdated(accountId, localId, folderName);
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Same as bindDialOnClickWithAction with no card summary attached.
     */
    public static boolean bindDialOnClick(final String phoneNumber, View view, final Context context,
            final ViewState viewState, final boolean isFullScreen) {

        return bindDialOnClickWithAction(phoneNumber, view, context, viewState, isFullScreen, null);
    }

    /**
     * Installs a LinkOpenListener carrying the phone text only when that text is non-empty. With
     * an empty value the view keeps whatever click listener it already had, and false tells the
     * caller that nothing was bound.
     */
    public static boolean bindDialOnClickWithAction(final String phoneNumber, View view, final Context context,
            final ViewState viewState, final boolean isFullScreen, final CardSummary cardSummary) {
        boolean bound = false;

        if (!TextUtils.isEmpty(phoneNumber)) {
            view.setOnClickListener(new LinkOpenListener(phoneNumber, context, viewState, isFullScreen,
                    cardSummary));
            bound = true;
        }

        return bound;
    }

    /**
     * Binds a map lookup for the address on click. An empty address leaves the view's listener
     * untouched and returns false.
     */
    public static boolean bindAddressOnClick(final String address, View view, final Context context,
            final ViewState viewState, final boolean isFullScreen) {
        boolean bound = false;

        if (!TextUtils.isEmpty(address)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A loading view state suppresses opening maps, but the click is still tracked.
                    if (viewState == null || !viewState.isLoading()) {
                        Utils.openMapsForAddress(context, address);
                    }

                    Utils.trackCardMainCtaEvent(isFullScreen, 0);
                }
            });

            bound = true;
        }

        return bound;
    }

    /**
     * Latitude and longitude are converted to strings once, at bind time, so later changes to the
     * Location object do not affect the click. A null location binds nothing and returns false.
     */
    public static boolean bindLocationOnClick(Location location, View view, final Context context,
            final ViewState viewState, final boolean isFullScreen) {
        boolean bound = false;

        if (location != null) {
            final String latitude = String.valueOf(location.getLatitude());
            final String longitude = String.valueOf(location.getLongitude());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As in the address variant, a loading view state suppresses the map while the
                    // click is still tracked.
                    if (viewState == null || !viewState.isLoading()) {
                        Utils.openMapsForCoordinates(context, latitude, longitude);
                    }

                    Utils.trackCardMainCtaEvent(isFullScreen, 0);
                }
            });

            bound = true;
        }

        return bound;
    }

    /**
     * Unlike the other binders, this one always installs a listener and returns true, even for an
     * empty or null address. In that case the map is opened with an empty string.
     */
    public static boolean bindTextOnClick(final String address, View view, final Context context,
            final ViewState viewState , final boolean isFullScreen) {
        boolean bound = true;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewState == null || !viewState.isLoading()) {
                    Utils.openMapsForAddress(context, TextUtils.isEmpty(address) ? "" : address);
                }

                Utils.trackCardMainCtaEvent(isFullScreen, 0);
            }
        });

        return bound;
    }

    /**
     * Uses LinkClickListener rather than LinkOpenListener and passes no card summary. An empty URL
     * binds nothing and returns false.
     */
    public static boolean bindDetailsOnClick(final String detailsUrl, View view, final Context context,
            final ViewState viewState, final boolean isFullScreen) {
        boolean bound = false;

        if (!TextUtils.isEmpty(detailsUrl)) {
            view.setOnClickListener(new LinkClickListener(detailsUrl, context, viewState, isFullScreen));

            bound = true;
        }

        return bound;
    }

    /**
     * Unknown ids and a null listener return false. The contact, directions and ride items take
     * the restaurant's telephone and address straight from the card.
     */
    public static boolean handleRestaurantOverflowAction(RestaurantCard originalRestaurantCard, int menuItemId,
            CardUpdateListener cardUpdateListener, Context context, int itemPosition) {
        boolean handled = false;

        if (cardUpdateListener != null) {
            switch (menuItemId) {
                case R.id.menu_action_manage_reservation:
                    // Manage reservation opens the provider link with ACTION_VIEW, and a toast is
                    // shown when no app can handle it. An empty link opens nothing, but the item
                    // is still reported as handled.
                    String reservationUrl = originalRestaurantCard.getProviderUrl();
                    if (!TextUtils.isEmpty(reservationUrl)) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reservationUrl)));
                        } catch (ActivityNotFoundException e) {
                            Utils.showToast(context, R.string.can_not_launch_app_to_view_link);
                        }
                    }
                    handled = true;
                    break;
                case R.id.menu_contact_customer_service:
                    dialPhoneNumber(context, originalRestaurantCard.getTelephone());
                    handled = true;
                    break;
                case R.id.menu_get_direction:
                    Utils.openMapsForAddress(context, originalRestaurantCard.getAddress());
                    handled = true;
                    break;
                case R.id.menu_request_lyft:
                    RideActions.requestRideForAddress(context, originalRestaurantCard.getAddress(), itemPosition);
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * Reports whether the id is one of the four items a SonomaEventCard supports. No action runs,
     * and the card, context and position are not read. A null listener gives false.
     */
    public static boolean isSupportedOverflowAction(SonomaEventCard originalSonomaEventCard, int menuItemId,
            CardUpdateListener cardUpdateListener, Context context, int itemPosition) {
        boolean handled = false;

        if (cardUpdateListener != null) {
            switch (menuItemId) {
                case R.id.menu_action_manage_reservation:
                case R.id.menu_contact_customer_service:
                case R.id.menu_get_direction:
                case R.id.menu_request_lyft:
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * Shortest overload in the chain: it adds the at-time label, never adds the year, and resets
     * the shared formatters afterwards.
     */
    public static String formatCardDate(long dateInMillis, String zoneId) {
        return formatCardDateWithTime(dateInMillis, true, zoneId);
    }

    /**
     * Keeps the caller's choice of time label. The year is never added and the formatters are
     * reset.
     */
    public static String formatCardDateWithTime(long dateInMillis, boolean showAtLabel, String zoneId) {
        return formatCardDateWithDetails(dateInMillis, false, showAtLabel, zoneId);
    }

    /**
     * Passes save as false, so the shared formatters return to the device zone after formatting.
     */
    public static String formatCardDateWithDetails(long dateInMillis, boolean addYearNumberIfNotCurrent,
            boolean showAtLabel, String zoneId) {
        return formatCardDateFull(dateInMillis, addYearNumberIfNotCurrent, showAtLabel, zoneId, false);
    }

    /**
     * DateTimeUtils hands out shared formatter objects. Before formatting, this method sets the
     * card zone on the date pattern formatter and the time formatter. At the end it sets them back
     * to the device default unless save is true. Callers that pass save as true leave the card
     * zone on those shared formatters for whoever uses them next.
     */
    public static String formatCardDateFull(long dateInMillis, boolean addYearNumberIfNotCurrent,
            boolean showAtLabel, String time_zone, boolean save) {

        boolean includeYear = false;
        // The calendar uses the device's default zone with the app locale. The current year and
        // the item year are therefore both read in that zone, not in the card zone.
        Calendar calendar = Calendar.getInstance(AppGlobals.getLocale());

        // An empty zone leaves the formatters in whatever zone they already had.
        if (!TextUtils.isEmpty(time_zone)) {
            TimeZone timeZone = DateTimeUtils.getCachedTimeZone(time_zone);

            DateTimeUtils.getPatternFormat(
                    AppGlobals.getString2(R.string.date_format_card)).setTimeZone(timeZone);
            DateTimeUtils.getCardTimeFormat().setTimeZone(timeZone);
        }
        // The current year must be read before setTimeInMillis replaces the calendar's time with
        // the item's time.
        int currentYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(dateInMillis);
        int itemYear = calendar.get(Calendar.YEAR);
        // Example: with the flag set, an item from an earlier year than now sets includeYear. That
        // selects the expanded pattern and drops the time label below.
        if (addYearNumberIfNotCurrent) {
            includeYear = currentYear != itemYear;
        }

        int pattern = includeYear ? R.string.date_format_expaded_message_current_year
                : R.string.date_format_card;

        StringBuilder dateString = new StringBuilder();
        // The year pattern comes from getCustomFormat, which was not re-zoned above. The card
        // pattern comes from getPatternFormat, which was.
        dateString.append(includeYear ? DateTimeUtils.getCustomFormat(
                AppGlobals.getString2(pattern)).format(calendar.getTime())
                : DateTimeUtils.getPatternFormat(
                AppGlobals.getString2(pattern)).format(calendar.getTime()));

        // The time label is added only when no year is shown. The result reads: date, the "at"
        // text, then the time in the card zone.
        if (showAtLabel && !includeYear) {
            dateString
                    .append(" ")
                    .append(AppGlobals.getString2(R.string.date_format_message_header_details_at_string))
                    .append(" ")
                    .append(DateTimeUtils.getCardTimeFormat().format(calendar.getTime()));
        }
        if (showAtLabel && !TextUtils.isEmpty(time_zone)) {
            //only add timezone if the timezone of the message is different from the timezone of the device
            //if its the same dont add the timezone ,to avoid users wonder why two of the same times appears
            TimeZone messageTimeZone = TimeZone.getTimeZone(time_zone);
            // Device default time zone
            TimeZone localTimeZone = Calendar.getInstance().getTimeZone();
            // Raw offsets ignore daylight saving, so two zones with the same standard offset count
            // as equal even when their wall clocks differ. When the offsets differ, the zone name
            // from the shared zone-name format is appended. This also happens when the time label
            // was dropped because a year is shown.
            if (localTimeZone.getRawOffset() != messageTimeZone.getRawOffset()) {
                SimpleDateFormat zoneNameFormat = DateTimeUtils.getZoneNameFormat();
                zoneNameFormat.setTimeZone(messageTimeZone);
                String zoneName = zoneNameFormat.format(calendar.getTime());
                dateString.append(" ").append(zoneName);
            }
        }
        // When save is false, the two shared formatters are set back to TimeZone.getDefault().
        // When it is true, the zone chosen above stays on them.
        if (!save) {
            DateTimeUtils.getPatternFormat(
                    AppGlobals.getString2(R.string.date_format_card)).setTimeZone(TimeZone.getDefault());
            DateTimeUtils.getCardTimeFormat().setTimeZone(TimeZone.getDefault());
        } else {
            DateTimeUtils.getPatternFormat(
                    AppGlobals.getString2(R.string.date_format_card));
        }

        return dateString.toString();
    }


    /**
     * Builds a new SimpleDateFormat from the deal pattern on every call. It therefore formats in
     * the device's default zone and locale and touches no shared formatter.
     */
    public static String formatDealDate(long timestamp) {
        Calendar calendar = Calendar.getInstance(AppGlobals.getLocale());
        calendar.setTimeInMillis(timestamp);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                AppGlobals.getString2(R.string.date_format_deal_card));

        StringBuilder dateString = new StringBuilder();
        dateString.append(simpleDateFormat.format(calendar.getTime()));

        return dateString.toString();
    }

    /**
     * Formats only the time of day in the given zone through the shared card time formatter, then
     * resets that formatter to the device zone in every case. The zone object comes from the
     * DateTimeUtils cache.
     */
    public static String formatTimeInZone(long dateInMillis, String zoneId) {
        Calendar calendar = Calendar.getInstance(AppGlobals.getLocale());
        if (!TextUtils.isEmpty(zoneId)) {
            TimeZone timeZone = DateTimeUtils.getCachedTimeZone(zoneId);
            DateTimeUtils.getCardTimeFormat().setTimeZone(timeZone);
        }
        calendar.setTimeInMillis(dateInMillis);
        String time = DateTimeUtils.getCardTimeFormat().format(calendar.getTime());
        DateTimeUtils.getCardTimeFormat().setTimeZone(TimeZone.getDefault());

        return time;
    }

    /**
     * View ticket parses the ticket token as a URI and opens it with ACTION_VIEW. An empty token
     * opens nothing but still counts as handled. The other three items use the event's telephone
     * and address.
     */
    public static boolean handleEventCardOverflowAction(EventCard originalEventCard, int menuItemId,
            CardUpdateListener cardUpdateListener, Context context, int itemPosition) {
        boolean handled = false;

        if (cardUpdateListener != null) {
            switch (menuItemId) {
                case R.id.menu_action_view_ticket:
                    String ticketUrl = originalEventCard.getTicketToken();
                    if (!TextUtils.isEmpty(ticketUrl)) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl)));
                    }
                    handled = true;
                    break;
                case R.id.menu_contact_customer_service:
                    dialPhoneNumber(context, originalEventCard.getTelephone());
                    handled = true;
                    break;
                case R.id.menu_get_direction:
                    Utils.openMapsForAddress(context, originalEventCard.getAddress());
                    handled = true;
                    break;
                case R.id.menu_request_lyft:
                    RideActions.requestRideForAddress(context, originalEventCard.getAddress(), itemPosition);
                    handled = true;
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * Determines if the given time lies before now.
     *
     * @param dateInMillis Time in milliseconds
     * @param zoneId Time zone
     * @return True if the time is in the past, otherwise false.
     */
    public static boolean isInPast(long dateInMillis, String zoneId) {
        // Calendar.after compares instants, so equal instants give false: a time exactly at now is
        // not in the past.
        Calendar current = DateTimeUtils.getNowCalendar();
        Calendar calendar = Calendar.getInstance();

        if (!TextUtils.isEmpty(zoneId)) {
            TimeZone timeZone = DateTimeUtils.getCachedTimeZone(zoneId);
            calendar.setTimeZone(timeZone);
        }
        calendar.setTimeInMillis(dateInMillis);

        return current.after(calendar);
    }

    /**
     * @param time time of event.
     * @param zoneId Time zone
     * @return the time in milliseconds after applying the time zone.
     */
    public static long toMillisInZone(long time, String zoneId) {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(zoneId)) {
            TimeZone timeZone = DateTimeUtils.getCachedTimeZone(zoneId);
            calendar.setTimeZone(timeZone);
        }

        calendar.setTimeInMillis(time);
        return calendar.getTimeInMillis();
    }

    /**
     * Same flow as formatTimeInZone, but the zone is resolved with TimeZone.getTimeZone on each
     * call instead of the cache. The shared time formatter is reset to the device zone afterwards
     * so other callers are not affected.
     */
    public static String formatTimeInTimeZone(long dateInMillis, String timeZoneId) {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(timeZoneId)) {
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            DateTimeUtils.getCardTimeFormat().setTimeZone(timeZone);
        }
        calendar.setTimeInMillis(dateInMillis);
        String time = DateTimeUtils.getCardTimeFormat().format(calendar.getTime());
        DateTimeUtils.getCardTimeFormat().setTimeZone(TimeZone.getDefault());

        return time;
    }

    /**
     * Each CTA builder pairs a localized label with a fixed action code and an optional target.
     * Details uses code 0 and an empty target.
     */
    public static CardAction buildDetailsCta(Context context) {
        String ctaLabel = context.getResources().getString(R.string.card_notification_cta_details);

        return new CardAction(ctaLabel, 0, "");
    }

    /**
     * Directions use code 2, with the maps URI as the target.
     */
    public static CardAction buildDirectionsCta(Context context, String mapsUri) {
        String ctaLabel = context.getResources().getString(R.string.card_notification_cta_directions);

        return new CardAction(ctaLabel, 2, mapsUri);
    }

    /**
     * Ticket uses code 1, with the details URI as the target.
     */
    public static CardAction buildTicketCta(Context context, String detailsUri) {
        String ctaLabel = context.getResources().getString(R.string.card_notification_cta_ticket);

        return new CardAction(ctaLabel, 1, detailsUri);
    }

    /**
     * Status uses code 3 and has no target.
     */
    public static CardAction buildStatusCta(Context context) {
        String ctaLabel = context.getResources().getString(R.string.card_notification_cta_status);

        return new CardAction(ctaLabel, 3, "");
    }

    /**
     * Builds the alarm window for the day before dayMillis, in the card's zone, or the device zone
     * when zoneId is empty. Example: a dayMillis on the 10th gives the 9th from 08:00 to 23:55.
     * Seconds and milliseconds are kept from dayMillis.
     */
    public static CardAlarmInfo buildAlarmPeriodForDay(long dayMillis, String zoneId, int alarmState) {
        Calendar calendar;
        if (!TextUtils.isEmpty(zoneId)) {
            TimeZone timeZone = TimeZone.getTimeZone(zoneId);
            calendar = Calendar.getInstance(timeZone);
        } else {
            calendar = Calendar.getInstance();
        }

        calendar.setTimeInMillis(dayMillis);
        // Stepping back by DAY_OF_YEAR rolls over month and year as needed, so 1 March becomes the
        // last day of February.
        calendar.add(Calendar.DAY_OF_YEAR,-1);

        // period start time is 8 in the morning of the previous day
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        long startPeriod = calendar.getTimeInMillis();

        // period end time is 11:55 pm
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 55);
        long endPeriod = calendar.getTimeInMillis();

        return new CardAlarmInfo(startPeriod, endPeriod, alarmState);
    }

    /**
     * Builds the alarm window with state 1 in the card's zone, or the device zone when zoneId is
     * empty. Example for a user date on the 10th: the 9th from 00:00 to 23:55.
     */
    public static CardAlarmInfo buildAlarmPeriodForDate(long dayMillis, String zoneId, boolean isUser) {
        Calendar calendar;

        if (!TextUtils.isEmpty(zoneId)) {
            TimeZone timeZone = TimeZone.getTimeZone(zoneId);
            calendar = Calendar.getInstance(timeZone);
        } else {
            calendar = Calendar.getInstance();
        }

        calendar.setTimeInMillis(dayMillis);
        // Non-user example: a date on the 10th starts at 23:15 on the 8th. The day is then moved
        // forward to the 9th and the window ends at 23:55, just over 24 hours later. The state
        // passed in is 1 for both kinds.
        calendar.add(Calendar.DAY_OF_YEAR, isUser ? -1 : -2);
        // user dates start at midnight the day before, others at 11:15 pm two days before
        calendar.set(Calendar.HOUR_OF_DAY, isUser ? 0 : 23);
        calendar.set(Calendar.MINUTE, isUser ? 0 : 15);
        long startPeriod = calendar.getTimeInMillis();

        // period end time is 11:55 pm of the day before, so non-user dates move one day forward
        if (!isUser) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 55);
        long endPeriod = calendar.getTimeInMillis();

        return new CardAlarmInfo(startPeriod, endPeriod, 1);
    }

    /**
     * Delegates with start 0 and the all-day flag off, so the window runs from six hours to five
     * minutes before the end time.
     */
    public static CardAlarmInfo buildAlarmPeriod(long sonomaEndTime, String zoneId, int alarmState) {
        return buildAlarmPeriodRange(0, sonomaEndTime, zoneId, alarmState, false);
    }

    /**
     * Builds the alarm window that ends just before sonomaEndTime. The all-day treatment applies
     * only when the flag is set and DateTimeUtils finds the end time at midnight in the zone. The
     * start is never earlier than sonomaStartTime: a later given start replaces the computed one.
     */
    public static CardAlarmInfo buildAlarmPeriodRange(long sonomaStartTime, long sonomaEndTime, String zoneId,
            int alarmState, boolean isAllDayOrSomeThing) {
        Calendar calendar;
        if (!TextUtils.isEmpty(zoneId)) {
            TimeZone timeZone = TimeZone.getTimeZone(zoneId);
            calendar = Calendar.getInstance(timeZone);
        } else {
            calendar = Calendar.getInstance();
        }

        calendar.setTimeInMillis(sonomaEndTime);

        boolean isAllDay = isAllDayOrSomeThing && DateTimeUtils.isMidnightInZone(sonomaEndTime, zoneId);

        // All-day example: an end at midnight on the 10th gives a window from 08:00 to 18:00 on
        // the 10th, in the zone.
        if (isAllDay) {
            // all day: period starts at 8 am of that day
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
        } else {
            // regular: period start is 6 hours before the given time
            calendar.add(Calendar.HOUR_OF_DAY, -6);
        }

        long startPeriod = calendar.getTimeInMillis();
        // Example: end 14:00, start 10:00, not all day. The computed start of 08:00 is replaced by
        // 10:00, and the end is 13:55. With a start of 0 the computed 08:00 stays.
        if (sonomaStartTime > startPeriod) {
            startPeriod = sonomaStartTime;
        }

        // The calendar is reset to the end time because the start calculation moved it.
        calendar.setTimeInMillis(sonomaEndTime);
        if (isAllDay) {
            // all day: period ends at 6 pm of that day
            calendar.set(Calendar.HOUR_OF_DAY, 18);
            calendar.set(Calendar.MINUTE, 0);
        } else {
            // regular: period ends 5 minutes before the given time
            calendar.add(Calendar.MINUTE, -5);
        }

        long endPeriod = calendar.getTimeInMillis();

        return new CardAlarmInfo(startPeriod, endPeriod, alarmState);
    }

    /**
     * Shows a toast only when launchUrl reports that it could not open the link.
     */
    public static void launchLinkOrToast(String link, Context context) {
        if(!Utils.launchUrl(context, link)) {
            Utils.showToast(context, R.string.can_not_launch_app_to_view_link);
        }
    }

    /**
     * Compares the default alarm with the one stored for the same account, gid and card type. With
     * no stored row, the default is returned unchanged. The query is assembled as raw SQL from the
     * three ints, only the first matching row is read, and the cursor is closed before any further
     * work.
     */
    public static CardAlarmInfo resolveAlarmPeriod(CardAlarmInfo defaultAlarmInfo,
            CalendarItem calendarItem, int aidId, int gid, int cardType) {
        CardAlarmInfo existingAlarmInfo = null;
        String query = "SELECT * FROM cards where aid=" + aidId + " and gid=" + gid + " and card_type=" + cardType;
        Cursor c = AppGlobals.appContext.getContentResolver().query(MailProviderContract.CardColumns.rawQueryUri,
                null, query, null, null);
        if ((c != null) && (c.getCount()>0)) {
            if (c.moveToPosition(0)) {
                long alarmPeriodStartTime = c.getLong(c.getColumnIndex("alarm_period_start_time"));
                long alarmPeriodEndTime = c.getLong(c.getColumnIndex("alarm_period_end_time"));
                int state = c.getInt(c.getColumnIndex("alarm_state"));
                existingAlarmInfo = new CardAlarmInfo(alarmPeriodStartTime, alarmPeriodEndTime , state);
            }
        }
        if (c != null) {
            c.close();
        }

        long nowMillis = System.currentTimeMillis() ;
        CardAlarmInfo alarmInfo = defaultAlarmInfo;

        if (existingAlarmInfo != null) {
            int alarmState = existingAlarmInfo.getState();
            // While the default state is nonzero and differs from the stored state, the candidate
            // is replaced by calendarItem.createAlarm as long as its start is nonzero and already
            // past. Example: stored state 1 and a default with state 2 that started an hour ago
            // lead to createAlarm(2). A candidate starting in the future, or with start 0, ends
            // the loop.
            int defaultAlarmState = defaultAlarmInfo.getState() ;

            // move on to the next alarm while the current one already started and differs from the stored one
            while ((defaultAlarmState != 0) && (defaultAlarmState != alarmState)
                    && (alarmInfo.getStartTime() != 0) && (alarmInfo.getStartTime() < nowMillis)) {
                alarmInfo = calendarItem.createAlarm(defaultAlarmState) ;
            }
        }

        return alarmInfo;
    }

    /**
     * Rebuilds the alarm window and date-of-interest columns of every valid card from its stored
     * JSON. Nothing happens unless at least one flag is set. Each row is parsed into a
     * CalendarItem through CardsFactory and its new values are collected. All changes are written
     * in one applyBatch at the end, so a failure before that point writes nothing. Any exception
     * is logged, and the cursor is closed in finally.
     */
    public static void scanExistingAssetsToSetAlarmsAndDOIInfo(final Context context, boolean doUpdateDataOfInterest ,
            boolean doUpdateAlarmTimes) {
        if (doUpdateDataOfInterest || doUpdateAlarmTimes) {
            Logger2.debug("CardUtils", "scanExistingAssetsToSetAlarmsAndDOIInfo");
            logMessage("scanExistingAssetsToSetAlarmsAndDOIInfo");

            if (context != null) {
                // The LEFT JOIN keeps cards that have no matching message. For those rows the
                // joined date column is null.
                String updateCatchDate = "SELECT  cards.card_info, cards.card_type, cards.gid, cards.aid,"
                        + " cards.asset_id, cards.local_card_thread_id, cards._id, messages.date"
                        + " FROM cards LEFT JOIN messages ON messages.aid = cards.aid AND messages.gid = cards.gid"
                        + " WHERE cards.valid=1";

                Cursor c = context.getContentResolver().query(MailProviderContract.CardColumns.rawQueryUri,
                        null, updateCatchDate, null, null);
                try {
                    // moveToFirst is needed before the do-while because the loop body reads the
                    // current row before the first moveToNext.
                    if (c != null && !c.isClosed() && c.getCount() > 0) {
                        c.moveToFirst();
                        ArrayList<ContentProviderOperation> updateOps = new ArrayList<ContentProviderOperation>();

                        do {
                            String cardInfo = c.getString(c.getColumnIndex("card_info"));
                            int cardType = c.getInt(c.getColumnIndex("card_type"));
                            int g_id = c.getInt(c.getColumnIndex("gid"));
                            int a_id = c.getInt(c.getColumnIndex("aid"));
                            String assetId = c.getString(c.getColumnIndex("asset_id"));
                            String localCardThreadId = c.getString(c
                                    .getColumnIndex("local_card_thread_id"));
                            long messageDate = c.getLong(c.getColumnIndex("date"));
                            CalendarItem calendarItem = null;

                            if (!TextUtils.isEmpty(cardInfo)) {
                                try {
                                    JSONArray cardInfoArray = new JSONArray(cardInfo);

                                    String format = "";
                                    String timezone = "";

                                    // Parsing uses -1, empty format and zone strings, and the
                                    // message date. A JSON error is logged and the row is skipped,
                                    // since calendarItem stays null.
                                    calendarItem = CardsFactory.createCardFromArray(cardInfoArray, -1, cardType, format,
                                            timezone, messageDate);

                                } catch (JSONException exception) {
                                    Logger2.warn("CardUtils", " Exception parsing json array " + cardInfo);

                                    Exception e = new Exception( "scanExistingAssetsToSetAlarmsAndDOIInfo: Exception parsing json array"
                                            + cardType + ", assetId:" + assetId);
                                    Utils.logException(e);
                                }
                            }

                            if (calendarItem != null) {
                                int cardId = c.getInt(c.getColumnIndex("_id"));
                                ContentValues values = new ContentValues();

                                if (doUpdateDataOfInterest) {
                                    // The schedule's start and end become the date-of-interest
                                    // columns. The AlarmUtils call for the end time runs right
                                    // away for each row, before the batch is applied.
                                    TimeRange timeRange = calendarItem.createSchedule(messageDate);
                                    Logger2.debug("CardUtils",
                                            "updating table with next date of interest info - " + timeRange.getStart()
                                                    + ", " + timeRange.getEnd());
                                    values.put("date_of_interest", timeRange.getStart());
                                    values.put("date_of_interest_expiry_time", timeRange.getEnd());
                                    AlarmUtils.setCardAlarmToUpdateDOIIfValid(context, g_id, a_id, assetId,
                                            localCardThreadId, cardType, timeRange.getEnd());
                                }

                                if (doUpdateAlarmTimes) {
                                    CardAlarmInfo cardAlarmInfo = calendarItem.defaultAlarm();
                                    int alarmState = cardAlarmInfo.getState();

                                    // A default alarm with state 0 writes no alarm columns.
                                    if (alarmState != 0) {
                                        Logger2.debug("CardUtils", "Updating existing cards with new alarm info - "
                                                + cardAlarmInfo.getStartTime() + ", " + cardAlarmInfo.getExpiryTime()
                                                + ", " + cardAlarmInfo.getState());

                                        values.put("alarm_period_start_time", cardAlarmInfo.getStartTime());
                                        values.put("alarm_period_end_time", cardAlarmInfo.getExpiryTime());
                                        values.put("alarm_state", cardAlarmInfo.getState());
                                    }
                                }

                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newUpdate(MailProviderContract.CardColumns.contentUri);
                                builder.withValues(values);
                                builder.withSelection("_id=?", new String[] { "" + cardId });
                                // A builder is created for every parsed card, but only cards with
                                // at least one value are queued. When neither branch adds a value,
                                // the card's row is left as it is.
                                if (values.size() > 0) {
                                    updateOps.add(builder.build());
                                }
                            }
                        } while (c.moveToNext());

                        if (updateOps != null && updateOps.size() > 0) {
                            context.getContentResolver().applyBatch(MailProviderContract.authority, updateOps);
                        }
                    }
                } catch (Exception e) {
                    Utils.logException(e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            logMessage("end scanExistingAssetsToSetAlarmsAndDOIInfo");
        }
    }

    /**
     * Finds the flight segment whose flight number equals assetId and returns a short label for
     * it: the arrival code, else the arrival name, else the airline. Returns an empty string when
     * no card data loads, when no flight card is found, or when no matching segment has any of the
     * three values.
     */
    public static String findAttributionTextForAsset(Context context, int aid, int gid, String assetId) {
        // get the calendar item
        Object object = DbQueryHelper.loadCardData(context, aid, gid);

        String attributionString = "";

        if (object == null) {
            return attributionString;
        }

        // look for the selected segment
        CalendarItem o = (CalendarItem) object;
        FlightCard flightCard = null;

        // Sequence 1 means the card itself is cast to a flight. Sequence 1000 means an itinerary,
        // whose first child with sequence 1 is used. Any other sequence leaves flightCard null.
        if (o.getSequence() == 1) {
            flightCard = (FlightCard) o;
        } else if (o.getSequence() == 1000) {
            // In case of multicard - iterate individual cards
            ItineraryCard itineraryCard = (ItineraryCard) o;
            List<CalendarItem> cards = itineraryCard.getCards();
            for (CalendarItem card : cards) {
                if (card.getSequence() == 1) {
                    flightCard = (FlightCard) card;
                    break;
                }
            }
        }

        // iterate the segments - look for the one with name = assetId
        if (flightCard != null) {
            List<FlightSegment> segments = flightCard.getSegments();
            if (segments != null) {
                for (FlightSegment segment : segments) {
                    if (segment.getFlightNumber().equals(assetId)) {
                        attributionString = segment.getArrivalCode();
                        if (TextUtils.isEmpty(attributionString)) {
                            attributionString = segment.getArrivalName();
                        }
                        if (TextUtils.isEmpty(attributionString)) {
                            attributionString = segment.getAirline();
                        }
                        // A matching segment with all three values empty does not end the search,
                        // so later segments with the same number are still tried.
                        if (!TextUtils.isEmpty(attributionString)) {
                            return attributionString;
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Only extra action 7 does anything: it hands the action object to the holder's invite data. A
     * null holder or any other code is ignored.
     */
    public static void handleExtraAction(Context context, int extraAction, Object actionObject,
            ExtraActionViewHolder extraActionViewHolder) {
        switch (extraAction) {
            case 7:
                if (extraActionViewHolder != null) {
                    extraActionViewHolder.setInviteData(actionObject);
                }
                break;
            default:
        }
    }

    /**
     * Shows a provider line under a card when its location text matches a known attribution key,
     * ignoring case. An empty location or an unknown key hides the whole view, because the
     * powered-by text is then empty. A known key with an icon shows the image next to the
     * powered-by text. A key with icon -1 hides the image and appends the entry's name, or the raw
     * location when the entry has no name.
     */
    public static void bindAttribution(CalendarItem calendarItem, View view) {
        String attributionText = calendarItem.getLocation();

        if (!TextUtils.isEmpty(attributionText)) {
            AttributionInfo info = lookupAttribution(attributionText);

            int attributionIcon = getAttributionIcon(info);
            String attributionPowered = getAttributionPowered(info);

            if (TextUtils.isEmpty(attributionPowered)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);

                TextView attributionPoweredView = (TextView) view.findViewById(R.id.card_attribution);
                ImageView attributionImageView = (ImageView) view.findViewById(R.id.card_attribution_image);

                if (attributionIcon == -1) {
                    attributionImageView.setVisibility(View.GONE);
                    String attributionTitle = getAttributionName(info);

                    if (!TextUtils.isEmpty(attributionTitle)) {
                        // Example: a powered-by text of "Powered by" and a name of "Stats" become
                        // "Powered by Stats".
                        attributionPowered += (" " + attributionTitle);
                    } else {
                        attributionPowered += (" " + attributionText);
                    }
                } else {
                    attributionImageView.setVisibility(View.VISIBLE);
                    attributionImageView.setImageResource(attributionIcon);
                }

                attributionPoweredView.setText(attributionPowered);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Matching ignores case because the keys are stored in lower case and the text is lowered with
     * the default locale before get. An unknown key returns null, which the getters below turn
     * into defaults.
     */
    private static AttributionInfo lookupAttribution(String attributionText) {
        if(attributionsByKey == null) {
            initAttributions();
        }

        String key = attributionText.toLowerCase();

        return attributionsByKey.get(key);
    }

    /**
     * These three getters turn a missing entry into defaults: icon -1, empty powered-by text and
     * empty name.
     */
    private static int getAttributionIcon(AttributionInfo info) {
        return (info != null) ? info.iconResId : -1;
    }

    private static String getAttributionPowered(AttributionInfo info) {
        return (info != null) ? info.poweredByText : "";
    }

    private static String getAttributionName(AttributionInfo info) {
        // For an entry built with the two-argument constructor nameText is null, which
        // TextUtils.isEmpty also treats as empty.
        return (info != null) ? info.nameText : "";
    }

    /**
     * Creates two keys: one with an image and powered-by text, and one with icon -1 plus a name
     * and powered-by text. The strings are resolved through the application context when the
     * entries are constructed.
     */
    private static void initAttributions() {
        attributionsByKey = new HashMap<String, AttributionInfo>();
        attributionsByKey.put("ups", new AttributionInfo(R.drawable.card_attribution_ups, R.string.powered_by));
        attributionsByKey.put("flightstats", new AttributionInfo(-1, R.string.text_flight_stats, R.string.powered_by));
    }

    /**
     * Resolves the color resource to a color int, then delegates with the title flag off.
     */
    public static void bindCardColorAndIcon(Context context, int cardColor, int cardIcon, View bgView, ImageView foView) {
        bindCardColorAndIconFull(context, context.getResources().getColor(cardColor), cardIcon, bgView, foView, false);
    }

    /**
     * Paints bgView with the color and builds the foreground icon from the ic_card_background
     * layer list. Layer 0, a circle, is filled with the card color and given a border in the
     * theme's background color. The layer with id card_icon is replaced by the icon, tinted for
     * the theme.
     */
    public static void bindCardColorAndIconFull(Context context, int cardColor, int cardIcon, View bgView, ImageView foView , boolean isTitleColor) {
        bgView.setBackgroundColor(cardColor);
        foView.setContentDescription(context.getString(R.string.flight_illustration));

        LayerDrawable shape = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_card_background);

        if (shape != null) {
            // mutate gives this drawable its own state, so recoloring the circle does not change
            // other drawables loaded from the same resource.
            shape.mutate();

            // The cast requires layer 0 of the resource to be a GradientDrawable; any other layer
            // type throws ClassCastException.
            GradientDrawable circularShape = (GradientDrawable) shape.getDrawable(0);

            if (circularShape != null) {
                int iconBorderColour = ThemeManager.isDarkTheme() ? R.color.dark_card_background : R.color.white;
                iconBorderColour = context.getResources().getColor(iconBorderColour);

                circularShape.setColor(cardColor);
                circularShape.setStroke(context.getResources().getDimensionPixelSize(R.dimen.card_icon_border),
                        iconBorderColour);
            }

            Drawable iconDrawable = ContextCompat.getDrawable(context, cardIcon);

            if (iconDrawable != null) {
                int iconColor = ThemeManager.isDarkTheme() ? R.color.dark_card_cta_text : R.color.white;
                // SRC_ATOP paints the color over the icon's opaque pixels while keeping its alpha,
                // so the icon's shape survives the tint.
                iconDrawable.setColorFilter(context.getResources().getColor(iconColor), PorterDuff.Mode.SRC_ATOP);

                shape.setDrawableByLayerId(R.id.card_icon, iconDrawable);
            }

            foView.setImageDrawable(shape);
        }
    }

    /**
     * Acts only in the dark theme. The view must be an ImageView because it is cast. The drawable
     * is mutated before tinting so the shared resource state is not recolored.
     */
    public static void applyDarkTitleTint(View titleView) {
        if(ThemeManager.isDarkTheme() && (titleView != null)) {
            ImageView foView = (ImageView) titleView;
            Drawable iconDrawable = foView.getDrawable();

            if(iconDrawable != null) {
                iconDrawable.mutate();

                iconDrawable.setColorFilter(titleView.getResources().getColor(R.color.dark_card_title_text), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Returns an empty string when there is no context. Otherwise a taxi-service setting of 1
     * selects one ride label resource and any other value selects the other.
     */
    public static String getRideActionLabel(Context context) {
        return context != null ?
                AppGlobals.getSession().getTaxiService() == 1 ?
                        context.getResources().getString(R.string.card_action_request_uber) :
                        context.getResources().getString(R.string.card_action_request_lyft)
                : "";
    }

    /**
     * Pulls an id out of JSON-like text without parsing it: it finds the quoted key, skips past it
     * plus two characters, and reads up to the next double quote. The offsets 7 and 12 are the
     * quoted key lengths, 5 and 10, plus 2, which expects a colon and an opening quote right after
     * the key. Example: for {"UID":"ab12"} the key starts at 1, reading starts at 8, and "ab12" is
     * returned. UID is used when present; otherwise EVENT_ID is tried, and null is returned when
     * neither fits.
     */
    public static String extractEventId(String text) {
        String eventId = null;
        if(!TextUtils.isEmpty(text)) {
            int index = text.indexOf("\"UID\"");

            if(index > -1) {
                index += 7;
                String substring = text.substring(index);
                index = substring.indexOf('"');

                if(index > -1) {
                    eventId = substring.substring(0, index);
                }
            } else {
                index = text.indexOf("\"EVENT_ID\"");

                if(index > -1) {
                    index += 12;
                    String substring = text.substring(index);
                    index = substring.indexOf('"');

                    if(index > -1) {
                        eventId = substring.substring(0, index);
                    }
                }
            }
        }

        return eventId;
    }

    /**
     * For a positive timestamp, returns DateTimeUtils.daysFromToday for that time in the app
     * locale. A timestamp of 0 or less gives 0 without any calendar work.
     */
    public static int getDateOfInterestDayIndex(long timeStamp) {
        int dayIndex = 0;

        if(timeStamp > 0) {
            Calendar calendar = Calendar.getInstance(AppGlobals.getLocale());
            calendar.setTimeInMillis(timeStamp);
            dayIndex = DateTimeUtils.daysFromToday(calendar);
        }

        return dayIndex;
    }

    /**
     * Installs a CardMenuListener that carries all the card context on the container. With a null
     * container or record nothing is bound, and any earlier listener stays.
     */
    public static void bindCardClick(View cardContainer, Context context, MessageRecord messageRecord,
            ArrayList<CardMenuItem> menuItems, ArrayList<FolderGroup.FolderKey> readOnlyFields, ViewState viewState,
            CardUpdateListener cardUpdateListener, KeyedRange htmlRange, boolean isFullScreen) {
        if ((cardContainer != null) && (messageRecord != null)) {
            cardContainer.setOnClickListener(new CardMenuListener(context, messageRecord,
                    menuItems, readOnlyFields, viewState, cardUpdateListener, htmlRange, isFullScreen));
        }
    }

    /**
     * Opens the dialer with a tel: URI instead of placing the call. An empty number does nothing.
     * A missing dialer app is logged and reported with a toast.
     */
    public static void dialPhoneNumber(Context context, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            try{
                final Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e){
                Logger2.errorWithCause("CardUtils", "Unable to make a call",e);
                Utils.showToast(context, R.string.card_error_unable_to_make_a_call);
            }
        }
    }

    /**
     * Example: start 10:00 with end 0 gives 11:00 through DateTimeUtils.addHours. A positive end
     * is kept as given, and a start of 0 or less leaves the end unchanged.
     */
    public static long resolveEndTime(long startTime, long endTime) {
        if ((endTime <= 0) && (startTime > 0)) {
            // default to 1 hour
            endTime = DateTimeUtils.addHours(startTime, 1);
        }

        return endTime;
    }

    /**
     * The event id is read from the clicked view's tag at click time, so the tag must hold a Long
     * when the user taps; the cast unboxes it. An id of 0 opens nothing. Otherwise the calendar
     * event opens with ACTION_VIEW on its Events content URI.
     */
    public static void bindCalendarEventClick(View cardContainer) {
        cardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                long eventId = (long) v.getTag();

                if ((context != null) && (eventId != 0)) {
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Binds the itinerary's child cards one by one, in list order, but only when the container's
     * bind call returns true. A null itinerary or a null child list binds no children. The
     * container must be non-null whenever the itinerary is present.
     */
    public static void bindMultiCardContainer(ItineraryCard itineraryCard, MultiCardContainer multiCardContainer,
            ViewState viewState, CardUpdateListener cardUpdateListener, MessageRecord messageRecord, int cardCount) {
        if (itineraryCard != null) {
            if (multiCardContainer.bind(messageRecord, viewState, cardUpdateListener, itineraryCard.getPriority(),
                    cardCount)) {
                ArrayList<CalendarItem> cards = itineraryCard.getCards();

                if (cards != null) {
                    int cardsSize = cards.size();

                    for (int index = 0; index < cardsSize; index++) {
                        multiCardContainer.bindCard(cards.get(index));
                    }
                }
            }
        }
    }

    /**
     * Picks a status line from the trip type. hasBookings chooses between the multi-card string
     * set and the single-event string set. The default is the booked or scheduled text, and
     * unknown trip types keep it.
     */
    public static void bindTripStatus(Context context, ItineraryCard itineraryCard, TextView guidanceText) {
        if (itineraryCard != null) {
            boolean hasMultipleBookings = itineraryCard.hasBookings();
            int statusStringId = hasMultipleBookings ? R.string.multi_card_trip_status_booked :
                    R.string.event_card_status_scheduled;

            switch (itineraryCard.getTripType()) {
                // Type 0 with 2 to 7 days writes a formatted count directly; for example, 3 days
                // gives the in-days text with 3. It then sets the id to -1 so the final setText is
                // skipped. One day, or more than 7, keeps the default.
                case 0:
                    int dayCount = itineraryCard.getDayCount();
                    if ((dayCount > 1) && (dayCount <= 7)) {
                        statusStringId = -1;
                        guidanceText.setText(context.getResources().getString(hasMultipleBookings ?
                                        R.string.multi_card_trip_status_in_few_days :
                                        R.string.event_card_status_in_days, dayCount));
                    }
                    break;
                case 1:
                    statusStringId = hasMultipleBookings ? R.string.multi_card_trip_status_tomorrow :
                            R.string.event_card_status_tomorrow;
                    break;
                case 2:
                    statusStringId = hasMultipleBookings ? R.string.multi_card_trip_status_today :
                            R.string.event_card_status_today;
                    break;
                case 3:
                case 4:
                    statusStringId = hasMultipleBookings ? R.string.multi_card_trip_status_booked
                            : R.string.event_card_status_ticket_booked;
                    break;
                case 5:
                    statusStringId = hasMultipleBookings ? R.string.multi_card_trip_status_in_trip :
                            R.string.event_card_status_during_event;
                    break;
            }

            if (statusStringId != -1) {
                guidanceText.setText(
                        context.getResources()
                        .getString(statusStringId)
                );
            }
        }
    }

    /**
     * Returns time and label formatted string.
     * @param prefixResId String resource Id of the prefix, or -1 for none
     * @param timeStamp Date time stamp as long.
     * @param timeZoneId
     * @param showTime Whether the time is appended after the date
     */
    public static String formatDateWithLabel(int prefixResId,
            long timeStamp, String timeZoneId, boolean showTime ) {
        // showTime controls the at-time label through formatCardDateWithTime. With prefix -1 and a
        // positive timestamp only the formatted date is returned. With a prefix resource the
        // result is that string, a space, then the date. A timestamp of 0 or less returns an empty
        // string.
        String timeText = "";

        if (timeStamp > 0) {
            String shipmentTime =
                    CardUtils.formatCardDateWithTime(timeStamp, showTime, timeZoneId);

            String prefix = prefixResId != -1 ?
                    AppGlobals.appContext.getResources().getString(prefixResId) + " ":
                    "";

            timeText = prefix + shipmentTime;
        }

        return timeText;
    }

    /**
     * Shorthand for formatDateWithLabel that always appends the time.
     */
    public static String formatDateWithLabelDefault(int prefixResId,
            long timeStamp, String timeZoneId) {
        return formatDateWithLabel(prefixResId, timeStamp, timeZoneId, true);
    }

    /**
     * Invalidates the account's cards whose date of interest has passed, limited to message card
     * types 11 and 12, and clears the card type on their messages. All updates run in one batch
     * after the scan. Exceptions are sent to Crashlytics, and the cursor is always closed.
     */
    public static void clearExpiredCardAlarms(Context context, int accountId) {
        long currentTimeMillis = System.currentTimeMillis();

        // The account id and the current time are written into the SQL text. Because the filter
        // already requires date_of_interest before now, the loop only has to decide based on the
        // expiry time.
        String query = "SELECT  cards._id, messages.gid, messages.aid, cards.date_of_interest,"
                + " cards.date_of_interest_expiry_time "
                + " FROM cards LEFT JOIN messages ON messages.aid = cards.aid AND messages.gid = cards.gid"
                + " WHERE cards.aid= " + accountId + " AND valid=1 AND date_of_interest<" + currentTimeMillis
                + " AND messages.card_type IN  (11, 12)";

        Cursor c = context.getContentResolver().query(MailProviderContract.CardColumns.rawQueryUri, null,
                query, null, null);

        try {
            if (c != null && !c.isClosed() && c.getCount() > 0) {
                c.moveToFirst();
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                do {
                    int cardId = c.getInt(c.getColumnIndex("_id"));
                    int g_id = c.getInt(c.getColumnIndex("gid"));
                    int a_id = c.getInt(c.getColumnIndex("aid"));
                    long userSelectedDate = c.getLong(c.getColumnIndex("date_of_interest"));
                    long sonomaEndTime = c.getLong(c.getColumnIndex("date_of_interest_expiry_time"));

                    // expired cards are removed; cards without an expiry time stay for the first hour
                    boolean removeCard = (sonomaEndTime <= currentTimeMillis)
                            && ((sonomaEndTime != 0)
                            || ((currentTimeMillis - userSelectedDate) >= (60 * 60 * 1000)));

                    // Example: with expiry 0, a card whose date of interest was 90 minutes ago is
                    // removed and one from 30 minutes ago is kept. A nonzero expiry in the past
                    // removes the card at once, and one in the future keeps it.
                    if (removeCard) {
                        ContentValues values = new ContentValues();
                        // The card row is marked invalid by _id, and its message rows, matched by
                        // account and gid, get card_type 0. Both updates go into the same batch.
                        values.put("valid", 0);

                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(MailProviderContract.CardColumns.contentUri);
                        builder.withValues(values);
                        builder.withSelection("_id=?", new String[] { "" + cardId });
                        operations.add(builder.build());

                        ContentValues values2 = new ContentValues();
                        values2.put("card_type", 0);

                        ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(MailProviderContract.MessageColumns.contentUri);
                        builder2.withValues(values2);
                        builder2.withSelection("aid=? AND gid=?", new String[] { "" + a_id, ""  + g_id });
                        operations.add(builder2.build());
                    }
                } while (c.moveToNext());

                context.getContentResolver().applyBatch(MailProviderContract.authority, operations);
            }
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
        } finally {
            if (c != null) {
                c.close() ;
            }
        }
    }

    public static void bindSimpleClick(final CardUpdateListener cardUpdateListener,
            final MessageRecord messageRecord, View cardContainer, final boolean isFullScreen) {
        cardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the listener or the record is missing. Otherwise the
                // message's account and local id are passed on and the click is tracked.
                if ((cardUpdateListener != null) && (messageRecord != null)) {
                    cardUpdateListener.onRangeUpdated(messageRecord.getAid(), messageRecord.getLid());
                    Utils.trackCardMainCtaEvent(isFullScreen, 0);
                }
            }
        });
    }

    /**
     * Passes the whole record and the full-screen flag to onItemChanged and tracks the card
     * summary. A null listener or record makes the click do nothing.
     */
    public static void bindClickWithAction(final CardUpdateListener cardUpdateListener,
            final MessageRecord messageRecord, View cardContainer, final boolean isFullScreen, final CardSummary cardSummary) {
        cardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((cardUpdateListener != null) && (messageRecord != null)) {
                    cardUpdateListener.onItemChanged(messageRecord, isFullScreen);
                    Utils.trackCardSummaryAction(cardSummary);
                }
            }
        });
    }

    /**
     * Any other title leaves the container untouched, so a listener bound earlier remains active.
     */
    public static void disableDetailsClick(int titleStringId, View cardContainer) {
        // A card whose title is the view-details action stops reacting to clicks on the whole container
        if (titleStringId == R.string.card_action_view_details) {
            cardContainer.setOnClickListener(null);
            cardContainer.setClickable(false);
            cardContainer.setFocusable(false);
            cardContainer.setLongClickable(false);
        }
    }

    /**
     * Turns a card object into calendar models according to cardType. The object must be the class
     * that matches the type, since each case casts it. A flight can yield several models, each
     * other supported type yields one, and an unsupported type yields an empty list. Strings come
     * from the application context.
     */
    public static ArrayList<CardModel> buildCalendarCards(Object calendarCard, int cardType) {
        ArrayList<CardModel> calendarEventModels = new ArrayList<CardModel>();
        Context context = AppGlobals.appContext;

        switch (cardType){
            case 1:
                FlightCard flightCard = (FlightCard) calendarCard;

                calendarEventModels.addAll(buildFlightCards(flightCard, context));
                break;
            case 2:
                TrainCard trainCard = (TrainCard) calendarCard;

                // The train title and location both use the selected segment's departure station.
                // The location is prefixed with "Train Station, ".
                String stationName = trainCard.getSelectedSegment().getDepartureStationName();
                String eventTitle = "";

                if (!TextUtils.isEmpty(stationName)) {
                    eventTitle = context.getResources().getString(R.string.train_calendar_event_title_with_name,
                            stationName);
                } else {
                    eventTitle = context.getResources().getString(R.string.train_calendar_event_title);
                }

                CardModel trainCardModel = new CardModel(eventTitle, trainCard.getDepartureTime(),
                        trainCard.getArrivalTime(), "Train Station, " + trainCard.getSelectedSegment().getDepartureStationName());

                calendarEventModels.add(trainCardModel);
                break;
            case 3:
                CarRentalCard carCard = (CarRentalCard) calendarCard;

                String company = carCard.getCompany();
                String carRentalTitle = "";

                if (!TextUtils.isEmpty(company)) {
                    carRentalTitle = context.getResources().getString(
                            R.string.car_rental_calendar_event_title_with_name, company);
                } else {
                    carRentalTitle = context.getResources().getString(R.string.car_rental_calendar_event_title);
                }

                CardModel carRentalCardModel = new CardModel(carRentalTitle, carCard.getPickupMillis(),
                        carCard.getDropoffMillis(), carCard.getPickupAddress());

                calendarEventModels.add(carRentalCardModel);
                break;
            case 4:
                HotelCard hotelCard = (HotelCard) calendarCard;

                String hotelName = hotelCard.getHotelName();
                String hotelEventTitle = "";

                if (!TextUtils.isEmpty(hotelName)) {
                    hotelEventTitle = context.getResources().getString(R.string.hotel_calendar_event_title_with_name,
                            hotelName);
                } else {
                    hotelEventTitle = context.getResources().getString(R.string.hotel_calendar_event_title);
                }

                CardModel hotelCardModel = new CardModel(hotelEventTitle, hotelCard.getCheckinTime(),
                        hotelCard.getCheckoutTime(), hotelCard.getAddress());

                calendarEventModels.add(hotelCardModel);
                break;
            case 8:
                RestaurantCard restaurantCard = (RestaurantCard) calendarCard;

                String restaurantName = restaurantCard.getName();
                String restaurantTitle = "";

                // A restaurant without a name gets an empty title. The flight, train, car rental
                // and hotel cases fall back to a generic title resource instead.
                if (!TextUtils.isEmpty(restaurantName)) {
                    restaurantTitle = context.getResources().getString(R.string.restaurant_calendar_event_title,
                            restaurantName);
                }

                // Missing end times for restaurants and events are filled in as one hour after the
                // start through resolveEndTime. Trains, rentals and hotels pass their end times as
                // stored.
                CardModel restaurantCardModel = new CardModel(restaurantTitle, restaurantCard.getTime(),
                        resolveEndTime(restaurantCard.getTime(), restaurantCard.getEndTime()),
                        restaurantCard.getAddress());

                calendarEventModels.add(restaurantCardModel);
                break;
            case 7:
                EventCard eventCard = (EventCard) calendarCard;

                // Events use the location name directly as the calendar title.
                CardModel eventCardModel = new CardModel(eventCard.getLocationName(), eventCard.getStartTime(),
                        resolveEndTime(eventCard.getStartTime(), eventCard.getEndTime()), eventCard.getAddress());

                calendarEventModels.add(eventCardModel);
                break;
            default:
        }

        return calendarEventModels;
    }

    /**
     * Example: "entity" and "Harbor View" give "entity:harbor view"; only the value is lowercased.
     * An empty value yields an empty key.
     */
    public static String buildLowercaseKey(String imageType, String fieldValue) {
        String key = "";

        if (!TextUtils.isEmpty(fieldValue)) {
            key = imageType + ":" + fieldValue.toLowerCase();
        }

        return key;
    }

    /**
     * Loads the image only when the view's current tag still equals the given tag, so a view
     * rebound to other content in the meantime is not overwritten. An empty tag or empty text
     * skips loading.
     */
    public static void updateTaggedAttribution(ImageView iconView,
            TextView attributionText, String tag, String attributionText2) {
        String currentTag;

        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(attributionText2)) {
            // The cast requires the view's tag to be a String or null.
            currentTag = (String) iconView.getTag();

            if (!TextUtils.isEmpty(currentTag) && currentTag.equals(tag)) {
                ImageUtils.loadImageCrossfade(iconView, attributionText, attributionText2);
            }
        }
    }

    /**
     * Shows the error image at once, then asks the session for an entity image by the trimmed
     * name. The holder's tag is set to the lowercase key before the request. The callback loads
     * the image, using the error resource as placeholder, only when the returned tag still matches
     * the holder's tag and the URL is non-empty.
     */
    public static void bindEntityImage(final ImageMapViewHolder imageMapViewHolder,
            String entityName, final int errorResId) {
        imageMapViewHolder.setImageResource(errorResId);

        if (!TextUtils.isEmpty(entityName)) {
            // Trimming happens before both the key and the request, so " Bistro " and "Bistro"
            // share a key and a request.
            entityName = entityName.trim();
            String requestTag = CardUtils.buildLowercaseKey("entity", entityName);
            imageMapViewHolder.setTag(requestTag);

            AppGlobals.getSession().requestImage("entity", entityName,
                    new PairCallback() {
                        @Override
                        public void onResult(String tag, String logoUrl) {
                            String currentTag;

                            if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(logoUrl)) {
                                currentTag = (String) imageMapViewHolder.getTag();

                                if (!TextUtils.isEmpty(currentTag) && currentTag.equals(tag)) {
                                    ImageUtils.loadImageWithPlaceholder(imageMapViewHolder, logoUrl, errorResId);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The placeholder is set first so the view does not keep a previous image. An empty URL hides
     * the view; otherwise the view is shown and loaded with the placeholder as the error image.
     */
    public static void bindOptionalImage(ImageView imageView, String imageUrl, int placeholderResId) {
        imageView.setImageResource(placeholderResId);

        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            ImageUtils.loadImageWithErrorRes(imageView, imageUrl, placeholderResId);
        }
    }

    /**
     * Plain holder whose texts are resolved from string resources at construction. nameText stays
     * null with the two-argument constructor. Construction needs AppGlobals.appContext to be set.
     */
    public static class AttributionInfo {
        public int iconResId;
        public String poweredByText;
        public String nameText;

        public AttributionInfo(int iconResId, int poweredByTextId) {
            this.iconResId = iconResId;
            this.poweredByText = AppGlobals.appContext.getString(poweredByTextId);
        }

        public AttributionInfo(int iconResId, int nameTextId, int poweredByTextId) {
            this.iconResId = iconResId;
            this.nameText = AppGlobals.appContext.getString(nameTextId);
            this.poweredByText = AppGlobals.appContext.getString(poweredByTextId);
        }
    }

    /**
     * Adds fake bold on top of the foreground color, so highlighted text looks bold without a bold
     * typeface.
     */
    private static class BoldForegroundSpan extends ForegroundColorSpan {

        public BoldForegroundSpan(int color) {
            super(color);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setFakeBoldText(true);
        }
    }

    /**
     * Returns null for empty input. The end is clamped: if it is below start, or not below the
     * length, the span runs to the end of the string. Example: "Updated" (7 characters) with start
     * 0 and end 20 colors 0 to 7, and with end 3 it colors 0 to 3. The start index is used as
     * given.
     */
    public static Spannable highlightText(String str, int start, int end){
        Spannable result = null;
        if (!TextUtils.isEmpty(str)) {
            Spannable spannable = new SpannableString(str);
            int strLength = str.length();
            end = ((end >= start) && (end < strLength)) ? end : strLength;
            int colorRes = ThemeManager.getCardUpdatedInfoTextColor();
            int color = AppGlobals.getColor2(colorRes);
            spannable.setSpan(new BoldForegroundSpan(color),start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = spannable;
        }

        return result;
    }

}
