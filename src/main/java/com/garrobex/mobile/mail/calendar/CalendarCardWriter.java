/*
 * Turns travel, event, reservation and shopping cards attached to mail messages into entries in
 * the app's calendar content provider. writeCards parses a card action's JSON label into a card
 * object, checks that its class matches the numeric type, and hands it to a builder for that kind
 * of card. Each builder fills a CalendarEvent and gives it an id built from account, message uid,
 * an optional slot index and the card type. It then passes the event to insertEvent, which drops
 * exact duplicates, removes any earlier copy with that id and saves. Builders that emit several
 * entries reuse one CalendarEvent, so each entry must be saved before its fields are overwritten,
 * and parseCardId and parseTrailingId read the ids back.
 */
package com.garrobex.mobile.mail.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards2.FlightSegment;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.cards2.TimeRange;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards2.TrainSegment;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.cache.CardsHelper.CardAction;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.EventColumns;

import java.util.ArrayList;
import java.util.List;

public class CalendarCardWriter
{

    /**
     * Supplies the content resolver for every query, delete and save in this class.
     */
    private Context context;
    private AltoCalendarManager calendarManager;
    /**
     * Parses card action labels into card objects; each writer creates its own.
     */
    private CardsFactory cardFactory;

    public CalendarCardWriter(Context context, AltoCalendarManager calendarManager)
    {
        this.context = context;
        this.calendarManager = calendarManager;
        this.cardFactory = new CardsFactory();
    }

    /**
     * An action whose label fails to parse, whose type has no case, or whose parsed class does not
     * match its type writes nothing. The instanceof checks keep a mismatched card from reaching a
     * builder and failing the cast; for example, type 7 produces an event only when the factory
     * returned an EventCard.
     */
    public void writeCards(int accountId, int emailUid, CardAction action)
    {

        if (action == null)
        {
            return;
        }

        int cardType = action.getActionType();

        // The label holds the card's JSON, and the card type tells the factory which class to
        // build; the remaining arguments are fixed as two empty strings and zero.
        CalendarItem cards = cardFactory.createFromJson(action.getLabel(), cardType, "", "", 0L);
        if (cards == null)
        {
            return;
        }
        switch (cardType)
        {
        case 1:
            if (cards instanceof FlightCard)
            {
                addFlightCards(accountId, emailUid, cardType, (FlightCard) cards);
            }
            break;

        case 2:
            if (cards instanceof TrainCard)
            {
                addTransitCards(accountId, emailUid, cardType, (TrainCard) cards);
            }

            break;

        case 3:
            if (cards instanceof CarRentalCard)
            {
                addRentalCards(accountId, emailUid, cardType, (CarRentalCard) cards);
            }

            break;

        case 4:
            if (cards instanceof HotelCard)
            {
                addHotelCards(accountId, emailUid, cardType, (HotelCard) cards);
            }
            break;

        case 7:
            if (cards instanceof EventCard)
            {
                addEventCards(accountId, emailUid, cardType, (EventCard) cards);
            }
            break;

        case 8:
            if (cards instanceof RestaurantCard)
            {
                addReservationCards(accountId, emailUid, cardType, (RestaurantCard) cards);
            }
            break;

        case 5:
            if (cards instanceof ShoppingCard)
            {
                addShoppingCards(accountId, emailUid, cardType, (ShoppingCard) cards);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Adds one calendar entry per flight segment and splits a segment into pieces by day when its
     * departure and arrival fall on different days.
     */
    private void addFlightCards(int accountId, int emailUid, int cardType, FlightCard flightItem)
    {

        if (flightItem == null)
        {
            return;
        }

        // One event object serves every segment: the fields common to all entries are set once
        // here, and the per-segment fields are overwritten on each pass after the previous entry
        // has been saved.
        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setCalendarIdString("/1488571231/alto/cal/id");
        calendarEvent.setAccountId(accountId);
        calendarEvent.setType(CalendarType.CARD);
        calendarEvent.setColor(AppGlobals.getColor2(R.color.card_travel_color));

        List<FlightSegment> segments = flightItem.getSegments();
        if (segments == null || segments.isEmpty())
        {
            return;
        }

        int i = 0;
        for (FlightSegment segment : segments)
        {

            // Airport codes are preferred over names at both ends, and the title stays empty
            // unless both ends end up with some value.
            String eventName = segment.getDepartureCode();
            String eventStation = segment.getArrivalCode();

            if (TextUtils.isEmpty(eventName))
            {
                eventName = segment.getDepartureName();
            }

            if (TextUtils.isEmpty(eventStation))
            {
                eventStation = segment.getArrivalName();
            }

            String eventNameStation = "";
            if (!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(eventStation))
            {
                eventNameStation = eventName + " > " + eventStation;
            }
            String eventDesc = segment.getFlightNumber();
            String tempDesc = "";
            String flightGate = segment.getGate();
            if (!TextUtils.isEmpty(flightGate))
            {
                tempDesc = AppGlobals.getString2(R.string.flight_card_gate) + " " + flightGate;
            }

            // The plural label is chosen from the full passenger count, but at most six seats are
            // listed; with eight passengers 1A to 8A, the label for 8 is followed by "1A, 2A, 3A,
            // 4A, 5A, 6A".
            List<CharSequence> seatAddresses = segment.getPassengers();
            if (seatAddresses != null && seatAddresses.size() > 0)
            {
                String seats = AppGlobals.appContext.getResources().getQuantityString(R.plurals.flight_seats_plurals, seatAddresses.size(), seatAddresses.size()) + " ";
                if (seatAddresses.size() >= 1)
                {
                    int j = 0;
                    for (CharSequence char1 : segment.getPassengers())
                    {
                        if (j > 0)
                        {
                            seats += ", ";
                        }
                        seats += char1;
                        j++;

                        if (j == 6)
                        {
                            break;
                        }
                    }
                }
                // Description parts are joined with five spaces, added only after something
                // already precedes. For example, gate B12, seats 12A and 12B and flight AB123 give
                // "<gate label> B12     <seats label> 12A, 12B     <flight label> AB123".
                tempDesc += TextUtils.isEmpty(tempDesc) ? "" : "     ";
                tempDesc += seats;
            }
            if (!TextUtils.isEmpty(eventDesc))
            {
                tempDesc += TextUtils.isEmpty(tempDesc) ? "" : "     ";
                tempDesc += AppGlobals.getString2(R.string.flight) + " " + eventDesc;
            }

            // Each end is converted with its own time zone, since departure and arrival zones can
            // differ.
            long startDate = CardUtils.toMillisInZone(segment.getDepartureMillis(), segment.getDepartureTimeZone());
            long endDate = CardUtils.toMillisInZone(segment.getArrivalMillis(), segment.getArrivalTimeZone());

            calendarEvent.setName(eventNameStation);
            calendarEvent.setDescription(tempDesc);
            calendarEvent.setStartDate(startDate);
            calendarEvent.setEndDate(endDate);
            // Slot numbers start at 1, so the second segment of message 42 in account 3 gets
            // "/3/42/2/1".
            i++;
            String idString = makeSlotCardId(accountId, emailUid, i, cardType);
            calendarEvent.setUid(idString);

            // deletePrev is true only for the first piece, so the delete by id runs once, before
            // the segment's first piece is saved, and never between its pieces.
            if (DateTimeUtils.isSameDay(startDate, endDate))
            {
                insertEvent(accountId, calendarEvent, true);
            }
            else
            {
                List<CalendarEvent> events = CalendarEventStore.splitByDay(calendarEvent);
                for (int j = 0; j < events.size(); j++)
                {
                    insertEvent(accountId, events.get(j), j == 0);
                }
            }
        }
    }

    /**
     * Pickup and drop-off each become a one-hour entry in slots 1 and 2. A time that converts to
     * zero or less is skipped, so a card can yield zero, one or two entries.
     */
    private void addRentalCards(int accountId, int emailUid, int cardType, CarRentalCard rentalItem)
    {

        if (rentalItem == null)
        {
            return;
        }
        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setCalendarIdString("/1488571231/alto/cal/id");
        calendarEvent.setAccountId(accountId);
        calendarEvent.setType(CalendarType.CARD);
        calendarEvent.setColor(AppGlobals.getColor2(R.color.card_travel_color));

        long startDate = CardUtils.toMillisInZone(rentalItem.getPickupMillis(), rentalItem.getPickupTimeZone());
        if (startDate > 0)
        {
            calendarEvent.setName(AppGlobals.appContext.getString(R.string.card_event_pickup, rentalItem.getCarName()));
            calendarEvent.setDescription(rentalItem.getPickupAddress());
            calendarEvent.setAllDay(false);
            calendarEvent.setStartDate(startDate);
            // 60 * 60 * 1000 milliseconds is one hour.
            calendarEvent.setEndDate(startDate + 60 * 60 * 1000);
            calendarEvent.setUid(makeSlotCardId(accountId, emailUid, 1, cardType));
            insertEvent(accountId, calendarEvent, true);
        }


        // The same event object is reused for the drop-off, and only the fields set below change.
        long endDate = CardUtils.toMillisInZone(rentalItem.getDropoffMillis(), rentalItem.getDropoffTimeZone());
        if (endDate > 0)
        {
            calendarEvent.setName(AppGlobals.appContext.getString(R.string.card_event_drop_off, rentalItem.getCarName()));
            calendarEvent.setDescription(rentalItem.getDropoffAddress());
            calendarEvent.setAllDay(false);
            calendarEvent.setStartDate(endDate);
            calendarEvent.setEndDate(endDate + 60 * 60 * 1000);
            calendarEvent.setUid(makeSlotCardId(accountId, emailUid, 2, cardType));
            insertEvent(accountId, calendarEvent, true);
        }
    }

    /**
     * Check-in and check-out become all-day entries in slots 1 and 2, anchored to the start of
     * their day, with end date 0.
     */
    private void addHotelCards(int accountId, int emailUid, int cardType, HotelCard hotelItem)
    {

        if (hotelItem == null)
        {
            return;
        }
        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setCalendarIdString("/1488571231/alto/cal/id");
        calendarEvent.setAccountId(accountId);
        calendarEvent.setType(CalendarType.CARD);
        calendarEvent.setColor(AppGlobals.getColor2(R.color.card_travel_color));

        hotelItem.getDays();

        long startDate = CardUtils.toMillisInZone(hotelItem.getCheckinTime(), hotelItem.getCheckinTimezone());
        // Names longer than 20 characters are cut to their first 20, so "Grand Palace Hotel
        // Downtown" becomes "Grand Palace Hotel D"; a null name becomes empty.
        String hotelName = hotelItem.getHotelName() == null ? "" : hotelItem.getHotelName().length() > 20 ? hotelItem.getHotelName().substring(0, 20) : hotelItem.getHotelName();
        if (startDate > 0)
        {

            calendarEvent.setName(AppGlobals.appContext.getString(R.string.card_hotel_check_in, hotelName));
            calendarEvent.setDescription(hotelItem.getAddress());
            calendarEvent.setAllDay(true);
            calendarEvent.setStartDate(DateTimeUtils.startOfDay(startDate));
            calendarEvent.setEndDate(0);
            calendarEvent.setUid(makeSlotCardId(accountId, emailUid, 1, cardType));
            insertEvent(accountId, calendarEvent, true);
        }

        long endDate = CardUtils.toMillisInZone(hotelItem.getCheckoutTime(), hotelItem.getCheckoutTimezone());
        if (endDate > 0)
        {
            calendarEvent.setName(AppGlobals.appContext.getString(R.string.card_hotel_check_out, hotelName));
            calendarEvent.setDescription(hotelItem.getAddress());
            calendarEvent.setAllDay(true);
            calendarEvent.setStartDate(DateTimeUtils.startOfDay(endDate));
            calendarEvent.setEndDate(0);
            calendarEvent.setUid(makeSlotCardId(accountId, emailUid, 2, cardType));
            insertEvent(accountId, calendarEvent, true);
        }
    }

    /**
     * Adds one entry per train segment, with no splitting by day; the title joins both codes even
     * when one of them is missing.
     */
    private void addTransitCards(int accountId, int emailUid, int cardType, TrainCard transitItem)
    {

        if (transitItem == null)
        {
            return;
        }

        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setCalendarIdString("/1488571231/alto/cal/id");
        calendarEvent.setAccountId(accountId);
        calendarEvent.setType(CalendarType.CARD);
        calendarEvent.setColor(AppGlobals.getColor2(R.color.card_travel_color));

        List<TrainSegment> segments = transitItem.getSegments();
        if (segments == null || segments.isEmpty())
        {
            return;
        }

        int i = 0;
        for (TrainSegment segment : segments)
        {
            calendarEvent.setName(segment.getDepartureCode() + " > " + segment.getArrivalCode());
            String trainNumber = segment.getTrainNumber();
            // When there is no train number, the departure station name is used as the
            // description.
            if (TextUtils.isEmpty(trainNumber))
            {
                trainNumber = segment.getDepartureStationName();
            }
            calendarEvent.setDescription(trainNumber);
            calendarEvent.setLocationName(segment.getDepartureName());
            long startDate = CardUtils.toMillisInZone(segment.getDepartureTime(), segment.getDepartureTimeZone());
            long endDate = CardUtils.toMillisInZone(segment.getArrivalTime(), segment.getArrivalTimeZone());
            // A missing arrival time gives an entry lasting one hour from departure.
            if (endDate <= 0)
            {
                endDate = startDate + 60 * 60 * 1000;
            }
            calendarEvent.setStartDate(startDate);
            calendarEvent.setEndDate(endDate);
            i++;
            // The ids follow the same "/account/uid/slot/type" form as flights, with slots counted
            // from 1.
            calendarEvent.setUid(makeSlotCardId(accountId, emailUid, i, cardType));
            insertEvent(accountId, calendarEvent, true);
        }
    }

    /**
     * A restaurant reservation gets a single id without a slot, and its times are stored as given,
     * without time zone conversion.
     */
    private void addReservationCards(int accountId, int emailUid, int cardType, RestaurantCard data)
    {
        if (data == null)
        {
            return;
        }

        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setCalendarIdString("/1488571231/alto/cal/id");
        calendarEvent.setAccountId(accountId);
        calendarEvent.setType(CalendarType.CARD);
        calendarEvent.setColor(AppGlobals.getColor2(R.color.card_event_color));
        calendarEvent.setName(data.getName());
        calendarEvent.setStartDate(data.getTime());
        calendarEvent.setEndDate(data.getEndTime());
        calendarEvent.setLocationName(data.getAddress());
        calendarEvent.setUid(makeCardId(accountId, emailUid, cardType));
        // The status is compared ignoring case. A cancelled reservation removes the stored entries
        // whose name and start match rather than adding one.
        if (data.getReservationStatus().equalsIgnoreCase("ReservationCancelled"))
        {
            deleteMatchingEvent(calendarEvent);
        }
        else
        {
            insertEvent(accountId, calendarEvent, true);
        }
    }

    private void addEventCards(int accountId, int emailUid, int cardType, EventCard data)
    {
        if (data == null)
        {
            return;
        }

        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setCalendarIdString("/1488571231/alto/cal/id");
        calendarEvent.setAccountId(accountId);
        calendarEvent.setType(CalendarType.CARD);
        calendarEvent.setColor(AppGlobals.getColor2(R.color.card_event_color));
        String organizer = data.getOrganizer();
        // The name is the organizer (the provider name), or the card's title when there is none.
        // A non-positive end becomes start plus one hour.
        calendarEvent.setName(TextUtils.isEmpty(organizer) ? data.getTitle() : organizer);
        calendarEvent.setDescription(data.getSummary());
        long startTime = CardUtils.toMillisInZone(data.getStartTime(), data.getTimeZone());
        // The end is converted only when it is positive; otherwise the raw value falls through to
        // the one-hour default below.
        long endTime = data.getEndTime() > 0 ? CardUtils.toMillisInZone(data.getEndTime(), data.getTimeZone()) : data.getEndTime();
        if (endTime <= 0)
        {
            endTime = startTime + 60 * 60 * 1000;
        }
        calendarEvent.setStartDate(startTime);
        calendarEvent.setEndDate(endTime);
        // The address is appended after a space, so location "Arena" with address "1 Main St"
        // gives "Arena 1 Main St"; with no address the location name stands alone.
        String address = TextUtils.isEmpty(data.getAddress()) ? "" : " " + data.getAddress();
        calendarEvent.setLocationName(data.getLocationName() + address);
        calendarEvent.setAllDay(data.isAllDay());
        // With no slot index, each message and card type maps to a single event id.
        calendarEvent.setUid(makeCardId(accountId, emailUid, cardType));
        insertEvent(accountId, calendarEvent, true);
    }

    /**
     * A shopping delivery becomes one entry lasting one hour from its expected time.
     */
    private void addShoppingCards(int accountId, int emailUid, int cardType, ShoppingCard data)
    {

        if (data == null)
        {
            return;
        }
        // The schedule's start takes precedence, and the expected arrival is the fallback when no
        // range is built.
        TimeRange timeRange = data.createSchedule(0);

        long startTime = timeRange != null ? timeRange.getStart() : data.getExpectedArrival();
        // Only deliveries still in the future are added
        if (startTime <= System.currentTimeMillis())
        {
            return;
        }

        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setCalendarIdString("/1488571231/alto/cal/id");
        calendarEvent.setAccountId(accountId);
        calendarEvent.setType(CalendarType.CARD);
        calendarEvent.setColor(AppGlobals.getColor2(R.color.card_shopping_color));
        ArrayList<String> items = data.getItems();
        // The title is the first listed item, or the seller name when there are no items or the
        // first item is empty.
        String item = items != null && items.size() > 0 ? items.get(0) : null;
        calendarEvent.setName(TextUtils.isEmpty(item) ? data.getSellerName() : item);
        // The description and the location both get "<order number>, <data source>".
        calendarEvent.setDescription(data.getOrderNumber() + ", " + data.getDataSource());
        long eventStartDate = startTime;
        long eventEndDate = eventStartDate + 60 * 60 * 1000;
        calendarEvent.setStartDate(eventStartDate);
        calendarEvent.setEndDate(eventEndDate);
        calendarEvent.setLocationName(data.getOrderNumber() + ", " + data.getDataSource());
        calendarEvent.setUid(makeCardId(accountId, emailUid, cardType));
        insertEvent(accountId, calendarEvent, true);
    }    
    
    /**
     * Builds an id without a slot; for example, account 3, message 42 and type 7 give "/3/42/7".
     */
    private String makeCardId(int accountId, int emailUid, int cardType)
    {
        return "/" + accountId + "/" + emailUid + "/" + cardType;
    }

    /**
     * Builds an id with a slot; for example, account 3, message 42, slot 2 and type 4 give
     * "/3/42/2/4". The card type stays last in both id forms, so it can be read from the tail.
     */
    private String makeSlotCardId(int accountId, int emailUid, int slotIdx, int cardType)
    {
        return "/" + accountId + "/" + emailUid + "/" + slotIdx + "/" + cardType;
    }

    /**
     * Returns the number after the last slash, which is the card type in both id forms, so
     * "/3/42/2/4" gives 4. Empty text, text without a slash, or a non-numeric tail give -1.
     */
    public static int parseTrailingId(String cardId)
    {

        if (TextUtils.isEmpty(cardId) || !cardId.contains("/"))
        {
            return -1;
        }
        String cardIdTail = cardId.substring(cardId.lastIndexOf("/") + 1);
        try
        {
            return Integer.parseInt(cardIdTail);
        }
        catch (NumberFormatException e)
        {
        }
        return -1;
    }

    /**
     * Returns {account, message uid, card type}, read from the first two fields and the last one,
     * so "/3/42/2/4" gives {3, 42, 4} and the slot is skipped. On any failure, values already
     * parsed are kept and the rest stay 0: "/3/x/7" gives {3, 0, 0}, and a null id gives {0, 0,
     * 0}.
     */
    public int[] parseCardId(String cardId)
    {

        int[] result =  {0,0,0};
        
        //Parse the cardId
        int aid = 0;
        int emailUid = 0;
        int cardType = 0;

        try
        {
            int slashInd1 = cardId.indexOf('/', 1);
            String idAsString = cardId.substring(1, slashInd1);
            aid = Integer.parseInt(idAsString);

            int slashInd2 = cardId.indexOf('/', slashInd1 + 1);
            idAsString = cardId.substring(slashInd1 + 1, slashInd2);
            emailUid = Integer.parseInt(idAsString);

            int slashInd3 = cardId.lastIndexOf('/');
            idAsString = cardId.substring(slashInd3 + 1);
            cardType = Integer.parseInt(idAsString);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        result[0] = aid;
        result[1] = emailUid;
        result[2] = cardType;
        
        return result;
    }

    /**
     * Returns true when the account already holds an entry with the same trimmed name, start and
     * end; the event name must not be null. The cursor is closed after counting, and a null cursor
     * counts as no match.
     */
    private boolean eventExists(int accountId, CalendarEvent calendarEvent)
    {

        Uri matchUri = EventColumns.contentUri;
        final String[] projection = EventColumns.idProjection;
        String whereClause = "name=? AND start_date =? AND end_date=? AND aid =? ";

        String[] whereArgs = { calendarEvent.getName().trim(), "" + calendarEvent.getStartDate(), "" + calendarEvent.getEndDate(), "" + accountId };

        Cursor allEvents = context.getContentResolver().query(matchUri, projection, whereClause, whereArgs, null);
        boolean eventExists = false;
        if (allEvents != null)
        {
            eventExists = allEvents.getCount() > 0;
            allEvents.close();
        }

        return eventExists;
    }

    /**
     * Skips accounts the account manager no longer knows, as well as exact duplicates. Otherwise,
     * when deletePrev is set, the stored entry with the same uid is deleted first, so reprocessing
     * a message replaces its older entry instead of adding a second one. Save failures are printed
     * and logged but not rethrown, so the remaining entries are still written.
     */
    private void insertEvent(int accountId, CalendarEvent calendarEvent, boolean deletePrev)
    {

        if (AppGlobals.getSession().getAccountManager().findAccountById(accountId) == null || eventExists(accountId, calendarEvent))
        {
            return;
        }

        try
        {
            if (deletePrev)
            {
                deleteEventById(calendarEvent);
            }
            CalendarEventStore.saveEvent(context.getContentResolver(), calendarEvent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utils.logException(new Exception("CalendarUtils::Events::Exception" + e));
        }
    }

    /**
     * Matches on name and start alone, across all accounts and calendars.
     */
    private void deleteMatchingEvent(CalendarEvent cEvent)
    {
        String selection = "name=? AND start_date=?";
        String args[] =
        { cEvent.getName(), "" + cEvent.getStartDate() };
        Uri mUri = EventColumns.contentUri;
        context.getContentResolver().delete(mUri, selection, args);
    }

    /**
     * The card uid is stored in the event_id column, and every row with that value is deleted.
     */
    public void deleteEventById(CalendarEvent cEvent)
    {
        String selection = "event_id=?";
        String args[] =
        { cEvent.getUid() };
        Uri mUri = EventColumns.contentUri;
        context.getContentResolver().delete(mUri, selection, args);
    }
}
