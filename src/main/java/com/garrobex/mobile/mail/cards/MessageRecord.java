/*
 * Represents one mail row together with an optional card model built from structured card data.
 * loadFromProvider fills the message fields and the attachment list, either from MessageCache or
 * from a joined messages/messagebody/cards query whose rows readCards splits into primary
 * attachments and secondaryItems. The cursor constructor reads card_type, and when event or parcel
 * tracking is on it may replace the type and attachments through configureCard. It then turns the
 * attachments into a CalendarItem via the session factory, reusing one from MailItemCache under
 * cacheKey when its sequence matches. Inside the constructor, configureCard runs before the model
 * is built, and setAllDay runs before applyReminderRule, because each later step reads fields the
 * earlier one sets.
 */
package com.garrobex.mobile.mail.cards;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.EmptyCard;
import com.garrobex.mobile.mail.cards2.ReminderSetting;
import com.garrobex.mobile.mail.models.MailItemCache;
import com.garrobex.mobile.mail.models.MessageCache;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.MessageInfo;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View/model for displaying individual messages. this representation loads from a database cursor
 * and includes structured data for message cards.
 */

public class MessageRecord extends MessageInfo {
    /**
     * Each configureCard call creates a new one, and applyReminderRule hands it to the card model;
     * it stays null if configureCard never runs.
     */
    ReminderSetting reminderRule;
    /**
     * Both branches of loadFromProvider assign it from contentType, so it can be null.
     */
    String cacheKey; // cache key for the message model
    /**
     * additional flight cards that share a type with a card already in the list.
     */
    List<MessageInfo.Attachment> secondaryItems;

    public List<String> threadIds;

    /**
     * Factory-built or cached model, an EmptyCard for type 1003, or null when the row shows as a
     * plain message.
     */
    CalendarItem cardModel;

    public void setThreadIds(List<String> threadIds) {
        this.threadIds = threadIds;
    }

    /**
     * database cursor ctor
     */
    public MessageRecord(Context context, Cursor c, boolean isHomogeneous) {
        // Resolves recordCardType and cardModel for a cursor row. On exit
        // recordCardType is 0 with no model, 1003 with an EmptyCard, or the type the model was built
        // for.
        super(context, c, isHomogeneous);

        // Starts true and is cleared unless the row's final type is 1003 and it was read without
        // error.
        boolean showBlankCalendar = true;
        boolean existingEvent = false;
        // Either preference being on sets existingEvent before any subject matching happens.
        boolean shouldTrackEvents = AppGlobals.getSession().getPreferences(context).isEventTrackingEnabled(false);
        boolean shouldTrackParcels = AppGlobals.getSession().getPreferences(context).isParcelTrackingEnabled(false);

        if (shouldTrackEvents || shouldTrackParcels)
            existingEvent = true;

        try {
            recordCardType = 0;

            // Only a column found past index 0 is read; otherwise the type stays 0.
            if (c.getColumnIndex("card_type") > 0)
                recordCardType = c.getInt(c.getColumnIndex("card_type"));

            // Reads as (events && type 0) || parcels. configureCard matches the subject text. On a
            // match it replaces recordCardType and attachments; a false return also clears
            // existingEvent.
            if (shouldTrackEvents && recordCardType == 0 || shouldTrackParcels) {
                // Example: with event tracking on, cursor type 0 and subject "Hotel : in 7 days",
                // recordCardType becomes 4, attachments hold one entry from hotel.json, and
                // reminderRule gets offset type -100.
                existingEvent = configureCard(context, subject);
            }

            // Keeps the blank-card option only for rows whose final type is 1003.
            if (recordCardType != 1003)
                showBlankCalendar = false;

        } catch (Exception err) {
            Logger2.error("MessageRecord", "Unable to read data from cursor, e:" + err.toString());
            err.printStackTrace();
            // Any failure while reading the row rules out the blank card; recordCardType keeps
            // whatever was set before the failure.
            showBlankCalendar = false;
        }

        // A positive type with a null or empty attachment list skips model building and ends up
        // either as a 1003 EmptyCard or at type 0.
        if (attachments != null && recordCardType > 0 && attachments.size() > 0 && (!TextUtils.isEmpty(contentType) || existingEvent)) {

            // Only the first attachment's event state is used, later as the model priority.
            int eventState = attachments.get(0).getEventState();
            // Saved for the fallback log, because recordCardType may be reset to 0 below.
            int intendedType = recordCardType;

            // check if we already have the model cached
            CalendarItem temp = getCachedCard(cacheKey);

            if (temp != null) {
                // a cached model is only reused if it matches the card type of this message
                if (temp.getSequence() == (recordCardType)) {
                    cardModel = temp;
                } else {
                    cardModel = null; // no models for this item.
                }
            }

            // Still null here when nothing was cached or the cached model had another sequence;
            // both cases build a new one.
            if (cardModel == null) {
                // secondaryItems is assigned only in readCards; if that did not run, null is
                // passed.
                cardModel = AppGlobals.getSession().getCardModelFactory().createCards(attachments, recordCardType,
                        fromName, fromEmail, date, secondaryItems);
                // A successful build is stored under cacheKey, so a later row with the same key
                // and matching type can reuse it.
                if (cardModel != null)
                    cacheCard(cacheKey, cardModel);
                else
                    recordCardType = 0;
            }


            if (cardModel != null) {

                // These setters also run on a reused cached model, so a shared model carries the
                // values of the last row that touched it.
                cardModel.setRevision(aid);
                cardModel.setAllDay(existingEvent);
                // Must follow setAllDay, because applyReminderRule reads that flag back.
                applyReminderRule(context);
                cardModel.setPriority(eventState);

                // Set only when a content type exists; the local id goes in as a string.
                if (!TextUtils.isEmpty(getContentType()))
                    cardModel.setRecurrence(new Recurrence(String.valueOf(lid), getContentType()));

                // The description is replaced only when cardInfo is non-empty, so a reused model
                // keeps its earlier one otherwise.
                if (!TextUtils.isEmpty(cardInfo))
                    cardModel.setDescription(cardInfo);

            } else {
                // Reached only when the factory returned null, which already set the type to 0.
                recordCardType = 0;
                // The error is reported only when no cached entry existed at all; a cached entry
                // with a different sequence followed by a failed build logs nothing.
                if (temp == null) {
                    String errorMessage = "Row - " + messageId + " Falling back to MESSAGE_CARD type though it was supposed to be of type - " + intendedType;
                    Logger2.error("MessageRecord", errorMessage);

                    Exception logException = new Exception(errorMessage);
                    Utils.logException(logException);
                }
            }
        } else if (showBlankCalendar) { // blank calendar card
            // Reached only for a row read without error as type 1003 that did not meet the
            // model-building conditions.
            cardModel = new EmptyCard();
            recordCardType = 1003;
        } else {
            recordCardType = 0;
            cardModel = null;
        }
    }

    /**
     * Fills subject, sender, recipients, attachments and related fields for messageId. A
     * MessageCache hit is reused unless the row is a card type and the cached copy has no
     * attachments; otherwise one SQL statement runs through the content resolver. Its cursor feeds
     * readCards only when isHomogeneous, and always feeds readSummary.
     */
    @Override
    protected void loadFromProvider(Context appContext, Cursor sc, boolean isHomogeneous) {
        boolean needsQuery;

        // Same index rule as the constructor: a column found at index 0 or not at all yields 0.
        int cardType = (sc.getColumnIndex("card_type") > 0) ? sc.getInt(sc.getColumnIndex("card_type")) : 0;

        MessageInfo sessionCopy = MessageCache.getInstance().lookup(messageId);

        if (sessionCopy != null) {
            // A plain message (type 0) accepts any cached copy. A card row needs cached
            // attachments, or it queries again.
            if (cardType > 0) {
                ArrayList<Attachment> temp = sessionCopy.getAttachments();
                needsQuery = (temp == null || temp.size() <= 0);
            } else
                needsQuery = false;
        } else {
            needsQuery = true;
        }

        if (needsQuery) {

            // A non-positive id leaves every field untouched and caches nothing.
            if (messageId > 0) {
                // Used by the date filter below: for types 1001 and 1002, only cards with
                // date_of_interest at or after this time join in.
                long currentTime = System.currentTimeMillis();

                ContentResolver cr = appContext.getContentResolver();
                Uri messageItem = MailProviderContract.MessageColumns.contentUri;

                // The cards condition sits in the LEFT JOIN's ON clause, so a message with no
                // valid card still yields one row, with null card columns.
                String selection = "SELECT DISTINCT messages.subject, case when messagebody.snippet is null then messages.snippet else messagebody.snippet end as snippet"
                        + ", messages.from_name, messages.from_email, messages.popped, messages.snoozeDate, messages.snoozed"
                        + ", messages.to_name, messages.to_email, messages.assetname, cards.card_info as card_info"
                        + ", cards.card_type as card_type, cards.calendar_event_state, cards.asset_id, cards.date_of_interest"
                        + ", cards.thread_id as cardthreadid ,cards.local_card_thread_id"
                        + " FROM messages LEFT JOIN messagebody ON messages.aid = messagebody.aid AND messages.gid = messagebody.gid"
                        + " LEFT JOIN cards ON messages.aid = cards.aid AND messages.gid = cards.gid AND cards.valid = 1 ";

                if (cardType == 1002 || cardType == 1001) {
                    // Appended before WHERE, so it joins the ON clause. For example, with
                    // currentTime 1000 a card with date_of_interest 999 is left out, but the
                    // message row still comes back.
                    selection += " AND cards.date_of_interest>=" + currentTime;
                }

                selection += " WHERE messages._id = " + messageId;

                // For type 1002, rows come back sorted by extra_sort_info and then local thread
                // id, which fixes the attachment order readCards builds.
                if (cardType == 1002) {
                    selection += " ORDER BY cards.extra_sort_info ASC, cards.local_card_thread_id ASC";
                }

                // MESSAGE_COLUMNS goes in as the projection, and the full SELECT text goes in as
                // the selection argument.
                Cursor c = cr.query(messageItem, MESSAGE_COLUMNS, selection, null, null);

                // readCards walks the cursor through every row before readSummary receives it.
                if (isHomogeneous)
                    readCards(c);

                // cache using the content type. may be null but it doesnt matter as
                // we are using this as a key into a session cache.
                cacheKey = contentType;
                readSummary(c);

                // Computed before close, because the count can't be read from a closed cursor.
                boolean found = c != null && c.getCount() > 0;
                if (c != null) {
                    c.close();
                }

                // store into stream cache; a row deleted meanwhile (an account refresh) is not
                // kept empty for the id that its reloaded row takes again
                if (found)
                    MessageCache.getInstance().store(messageId, this);
            }
        } else { // we already have this information in the cache
            // Fields are copied from the session copy; secondaryItems is not restored here and
            // keeps its previous value.
            subject = sessionCopy.getSubject();
            snippet = sessionCopy.getSnippet();
            fromEmail = sessionCopy.getFromEmail();
            fromName = sessionCopy.getFromName();
            toEmail = sessionCopy.getToEmail();
            toName = sessionCopy.getToName();
            assetName = sessionCopy.getAssetName();
            attachments = sessionCopy.getAttachments();
            label = sessionCopy.getLabel();
            contentType = sessionCopy.getContentType();
            cardInfo = sessionCopy.getCardInfo();
            cacheKey = contentType; // cards based on content type
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    protected void readSummary(Cursor c) {
        super.readSummary(c);
    }

    /**
     * Projection passed with the query in loadFromProvider.
     */
    private static final String[] MESSAGE_COLUMNS = {
            "subject",
            "snippet",
            "from_email",
            "from_name",
            "to_email",
            "to_name",
            "folder_name",
            "assetname",
            "attachmentCount",
            "card_info"
    };

    /**
     * ctor (no card modules, just basic mail item)
     */
    public MessageRecord(int aid, int lid, String cid, int gid) {
        // Bare item with ids only. No cursor or settings are read, so recordCardType and cardModel
        // keep their defaults.
        this.aid = aid;
        this.lid = lid;
        this.cid = cid;
        this.gid = gid;
    }

    /**
     * no arg ctor
     */
    public MessageRecord() {
        // gid is not assigned here and keeps its field default.
        aid = 0;
        lid = -1;
        cid = "-1";
        lid = -1;
    }

    /**
     * Reads a bundled asset as text, narrows it to its extractedData array when one is present,
     * and appends one Attachment wrapping that text with event state 0 and an empty thread string.
     * The list passed in is extended and returned; null starts a new list. An unreadable asset
     * still adds an Attachment, with empty text.
     */
    public ArrayList<Attachment> loadCardsFromAsset(Context context, String assetPathLocal, int cardType, ArrayList<Attachment> existingCards) {
        String jsonString = "";
        try {
            InputStream is = context.getAssets().open(assetPathLocal);

            // The buffer is sized by available() and filled by a single read call; the bytes are
            // decoded with the default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            jsonString = new String(buffer);
        } catch (IOException ex) {
            // unreadable asset: continue with an empty string
        }

        // When parsing fails or the key is absent, the raw file text is kept. For example, an
        // object with an extractedData array of two entries becomes the text of just that
        // two-entry array.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                String jsonKey = "extractedData";
                JSONObject obj = new JSONObject(jsonString);
                JSONArray jsonArray = obj.optJSONArray(jsonKey);

                if (jsonArray != null)
                    jsonString = jsonArray.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayList<Attachment> list = existingCards;

        if (list == null)
            list = new ArrayList<Attachment>();

        Attachment m = new Attachment(jsonString, 0, cardType, "");
        list.add(m);

        return list;
    }

    /**
     * Starts a new list instead of extending an existing one.
     */
    public ArrayList<Attachment> loadCardsFromAsset(Context context, String assetPathLocal, int cardType) {
        return loadCardsFromAsset(context, assetPathLocal, cardType, null);
    }

    /**
     * Null when the row has no card model.
     */
    public Object getCardModel() {
        return cardModel;
    }

    /**
     * Maps a subject label to a sample asset, card type and reminder rule. Labels compare
     * case-insensitively against the whole string. Returns true and sets recordCardType only when a
     * type is assigned. Listed labels with empty bodies, unknown labels and empty input all return
     * false.
     */
    boolean configureCard(Context context, String cardType) {
        int type = 0;
        boolean result = false;
        // Every call replaces the rule, even when no label matches.
        reminderRule = new ReminderSetting();

        if (!TextUtils.isEmpty(cardType)) {
            String assetPath = "";
            // Each test is a separate if rather than else-if, so every label is compared even
            // after a match. Only one non-empty block can match a given string.
            if (cardType.equalsIgnoreCase("car rental : in future")) {
                assetPath = "car_rental.json";
                type = 3;
                reminderRule.setOffsetType(0);

            }

            if (cardType.equalsIgnoreCase("car rental : in 7 days")) {
                assetPath = "car_rental.json";
                type = 3;
                // Every "in 7 days" label, across the card kinds, uses offset type -100.
                reminderRule.setOffsetType(-100);
            }

            if (cardType.equalsIgnoreCase("car rental : day before")) {
                assetPath = "car_rental.json";
                type = 3;
                reminderRule.setOffsetType(1);
            }

            if (cardType.equalsIgnoreCase("car rental : day of pick up")) {
                assetPath = "car_rental.json";
                type = 3;
                reminderRule.setOffsetType(2);
            }

            if (cardType.equalsIgnoreCase("car rental : day of drop off")) {
                assetPath = "car_rental.json";
                type = 3;
                reminderRule.setOffsetType(5);
            }

            if (cardType.equalsIgnoreCase("car rental : update")) {
            }

            if (cardType.equalsIgnoreCase("car rental : in past")) {
                assetPath = "car_rental.json";
                type = 3;
                reminderRule.setOffsetType(7);

            }

            if (cardType.equalsIgnoreCase("car rental : cancelled")) {
            }

            if (cardType.equalsIgnoreCase("car rental : drop off day is tomorrow")) {
                assetPath = "car_rental.json";
                type = 3;
                reminderRule.setOffsetType(4);
            }

            if (cardType.equalsIgnoreCase("car rental : while renting")) {
                assetPath = "car_rental.json";
                type = 3;
                reminderRule.setOffsetType(-1);
            }

            if (cardType.equalsIgnoreCase("event : in future")) {
                type = 7;
                assetPath = "event.json";
                reminderRule.setOffsetType(0);
            }
            if (cardType.equalsIgnoreCase("event : in 7 days")) {
                type = 7;
                assetPath = "event.json";
                reminderRule.setOffsetType(-100);
            }
            if (cardType.equalsIgnoreCase("event : day before")) {
                type = 7;
                assetPath = "event.json";
                reminderRule.setOffsetType(1);
            }
            if (cardType.equalsIgnoreCase("event : day of")) {
                type = 7;
                assetPath = "event.json";
                reminderRule.setOffsetType(2);
            }

            if (cardType.equalsIgnoreCase("event : in past")) {
                type = 7;
                assetPath = "event.json";
                reminderRule.setOffsetType(4);
            }

            if (cardType.equalsIgnoreCase("event : update")) {
            }

            if (cardType.equalsIgnoreCase("event : cancelled")) {
            }

            if (cardType.equalsIgnoreCase("event with ticket : in future")) {
                type = 7;
                assetPath = "event_with_ticket.json";
                reminderRule.setOffsetType(0);
            }
            if (cardType.equalsIgnoreCase("event with ticket : in 7 days")) {
                type = 7;
                assetPath = "event_with_ticket.json";
                reminderRule.setOffsetType(-100);
            }
            if (cardType.equalsIgnoreCase("event with ticket : day before")) {
                type = 7;
                assetPath = "event_with_ticket.json";
                reminderRule.setOffsetType(1);
            }
            if (cardType.equalsIgnoreCase("event with ticket : day of")) {
                type = 7;
                assetPath = "event_with_ticket.json";
                reminderRule.setOffsetType(2);
            }

            if (cardType.equalsIgnoreCase("event with ticket : in past")) {
                type = 7;
                assetPath = "event_with_ticket.json";
                reminderRule.setOffsetType(4);
            }

            if (cardType.equalsIgnoreCase("event with ticket : update")) {
            }

            if (cardType.equalsIgnoreCase("event with ticket : cancelled")) {
            }

            if (cardType.equalsIgnoreCase("restaurant : in future")) {
                type = 8;
                assetPath = "restaurant.json";
                reminderRule.setOffsetType(0);
            }
            if (cardType.equalsIgnoreCase("restaurant : in 7 days")) {
                type = 8;
                assetPath = "restaurant.json";
                reminderRule.setOffsetType(-100);
            }
            if (cardType.equalsIgnoreCase("restaurant : day before")) {
                type = 8;
                assetPath = "restaurant.json";
                reminderRule.setOffsetType(1);
            }
            if (cardType.equalsIgnoreCase("restaurant : day of")) {
                type = 8;
                assetPath = "restaurant.json";
                reminderRule.setOffsetType(2);
            }

            if (cardType.equalsIgnoreCase("restaurant : in past")) {
                type = 8;
                assetPath = "restaurant.json";
                reminderRule.setOffsetType(4);
            }

            if (cardType.equalsIgnoreCase("restaurant : update")) {
            }

            if (cardType.equalsIgnoreCase("restaurant : cancelled")) {
            }

            if (cardType.equalsIgnoreCase("hotel : in future")) {
                assetPath = "hotel.json";
                reminderRule.setOffsetType(0);
                type = 4;
            }

            if (cardType.equalsIgnoreCase("hotel : in 7 days")) {
                assetPath = "hotel.json";
                reminderRule.setOffsetType(-100);
                type = 4;
            }

            if (cardType.equalsIgnoreCase("hotel : day before check in")) {
                assetPath = "hotel.json";
                type = 4;
                reminderRule.setOffsetType(1);
            }
            if (cardType.equalsIgnoreCase("hotel : day of check in")) {
                assetPath = "hotel.json";
                type = 4;
                reminderRule.setOffsetType(2);
            }

            if (cardType.equalsIgnoreCase("hotel : day of check out")) {
                assetPath = "hotel.json";
                type = 4;
                reminderRule.setOffsetType(3);
            }
            if (cardType.equalsIgnoreCase("hotel : middle of trip")) {
                assetPath = "hotel.json";
                type = 4;
                reminderRule.setOffsetType(4);
            }

            if (cardType.equalsIgnoreCase("hotel : update")) {
            }
            if (cardType.equalsIgnoreCase("hotel : cancelled")) {
            }

            if (cardType.equalsIgnoreCase("hotel : day after checkout")) {
                assetPath = "hotel.json";
                type = 4;
                reminderRule.setOffsetType(6);
            }

            if (cardType.equalsIgnoreCase("hotel : in past")) {
                assetPath = "hotel.json";
                reminderRule.setOffsetType(5);
                type = 4;
            }

            // Shopping and shipment labels set minute and second offsets and never call
            // setOffsetType, so the offset type keeps whatever ReminderSetting starts with.
            if (cardType.equalsIgnoreCase("shopping : placed an order")) {
                type = 5;
                assetPath = "shopping_order.json";
                reminderRule.setMinuteOffset(0);
            }

            if (cardType.equalsIgnoreCase("shopping : order has been processed")) {
            }

            if (cardType.equalsIgnoreCase("shipment : order shipped without automated tracking")) {
                type = 5;
                assetPath = "shipment_info.json";
                reminderRule.setMinuteOffset(3);
            }

            if (cardType.equalsIgnoreCase("shipment : automated tracking - order is being processed")) {
                type = 5;
                assetPath = "tracked_shipment_info.json";
                reminderRule.setMinuteOffset(1);
                reminderRule.setSecondOffset(1);
            }

            if (cardType.equalsIgnoreCase("shipment : automated tracking - in transit")) {
                type = 5;
                assetPath = "tracked_shipment_info.json";
                reminderRule.setMinuteOffset(1);
                reminderRule.setSecondOffset(2);
            }

            if (cardType.equalsIgnoreCase("shipment : automated tracking - out for delivery")) {
                type = 5;
                assetPath = "tracked_shipment_info.json";
                reminderRule.setMinuteOffset(1);
                reminderRule.setSecondOffset(3);
            }

            // This label has no space before the colon, so only that spelling, ignoring case,
            // matches.
            if (cardType.equalsIgnoreCase("shipment: automated tracking - order delivered")) {
                type = 5;
                assetPath = "tracked_shipment_arrived_info.json";
                reminderRule.setMinuteOffset(2);
                reminderRule.setSecondOffset(4);
            }

            if (cardType.equalsIgnoreCase("shopping : order cancelled")) {
            }

            if (cardType.equalsIgnoreCase("shopping : order updated")) {
            }

            // flight cards
            if (cardType.equalsIgnoreCase("flight : Booking Confirmation - 1 way")) {
                assetPath = "flight_booked_1_way.json";
                type = 1;
                reminderRule.setOffsetType(0);
            }

            if (cardType.equalsIgnoreCase("flight : Booking Confirmation - Round Trip - 1 Stop")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(0);
            }

            if (cardType.equalsIgnoreCase("flight : Booking Confirmation - Round Trip - Multiple Stops")) {
                assetPath = "flight_booked_round_trip_multiple_stops.json";
                type = 1;
                reminderRule.setOffsetType(0);
            }

            if (cardType.equalsIgnoreCase("flight : in 7 days")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(-100);
            }

            if (cardType.equalsIgnoreCase("flight : it's time to check in")) {
            }

            if (cardType.equalsIgnoreCase("flight : Day Of / Checked In / Not At the Airport")) {
            }

            if (cardType.equalsIgnoreCase("flight : Day Of / Not Checked In / Not At the Airport")) {
            }

            // Day-of flight labels pair offset type 2 with an hour offset: 0, 2, 4 or 5 across
            // these blocks.
            if (cardType.equalsIgnoreCase("flight : Day Of / Checked In / At the Airport")) {
                assetPath = "boarding_card.json";
                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setHourOffset(2);
            }

            if (cardType.equalsIgnoreCase("flight : Day Of / Not Checked In / At the Airport")) {
            }

            if (cardType.equalsIgnoreCase("flight : Day Of / Not At the Departure Airport")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setHourOffset(0);
            }

            if (cardType.equalsIgnoreCase("flight : Day Of / At the Departure Airport")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setHourOffset(2);
            }

            if (cardType.equalsIgnoreCase("flight : day before")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(1);
                reminderRule.setHourOffset(0);
            }

            if (cardType.equalsIgnoreCase("flight : In between Flights")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setHourOffset(5);
            }

            // Flight status labels pair offset type 2 with minute offsets 1, 2, 4 and 6.
            if (cardType.equalsIgnoreCase("flight : cancelled")) {
                assetPath = "flight_cancel.json";
                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setMinuteOffset(1);
            }

            if (cardType.equalsIgnoreCase("flight : delayed")) {
                assetPath = "flight_delay.json";
                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setMinuteOffset(2);
            }

            if (cardType.equalsIgnoreCase("flight : gate changed")) {
                assetPath = "flight_gate.json";
                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setMinuteOffset(4);
            }

            if (cardType.equalsIgnoreCase("flight : delayed and gate updated")) {
                assetPath = "flight_delay_gate.json";

                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setMinuteOffset(6);
            }


            if (cardType.equalsIgnoreCase("flight : at arrival airport")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(2);
                reminderRule.setHourOffset(4);
            }

            if (cardType.equalsIgnoreCase("flight : day after")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(3);
            }

            if (cardType.equalsIgnoreCase("flight : in past")) {
                assetPath = "flight_booked_round_trip_1_stop.json";
                type = 1;
                reminderRule.setOffsetType(4);
            }

            // train cards
            if (cardType.equalsIgnoreCase("train : Booking Confirmation - 1 way")) {
                assetPath = "train.json";
                reminderRule.setOffsetType(0);
                type = 2;
            }
            if (cardType.equalsIgnoreCase("train : Booking Confirmation - Round Trip - 1 Stop")) {
            }
            if (cardType.equalsIgnoreCase("train : Booking Confirmation - Round Trip - Multiple Stops")) {
            }
            if (cardType.equalsIgnoreCase("train : in 7 days")) {
                assetPath = "train.json";
                type = 2;
                reminderRule.setOffsetType(-100);
            }

            if (cardType.equalsIgnoreCase("train : day before")) {
                assetPath = "train.json";
                type = 2;
                reminderRule.setOffsetType(1);
            }
            if (cardType.equalsIgnoreCase("train : day of departure")) {
                assetPath = "train.json";
                type = 2;
                reminderRule.setOffsetType(2);
            }
            if (cardType.equalsIgnoreCase("train : Day Of / Not At the Train Station")) {
            }
            if (cardType.equalsIgnoreCase("train : Day Of / At the Train Station")) {
            }
            if (cardType.equalsIgnoreCase("train : Day Of / At the Train Station / Boarding Pass")) {
            }
            if (cardType.equalsIgnoreCase("train : Day Of / At the Train Station")) {
            }
            if (cardType.equalsIgnoreCase("train : In between Trains")) {
            }
            if (cardType.equalsIgnoreCase("train : delayed")) {
            }

            if (cardType.equalsIgnoreCase("train : at arrival station")) {
            }

            if (cardType.equalsIgnoreCase("train : in past")) {
                assetPath = "train.json";
                type = 2;
                reminderRule.setOffsetType(3);
            }

            // An asset path set by any label wins; only when none was set is the multi-card label
            // checked.
            if (!TextUtils.isEmpty(assetPath)) {
                // Replaces any attachments already loaded from the database.
                attachments = loadCardsFromAsset(context, assetPath, type);
            } else if (cardType.equalsIgnoreCase("multi card message")) {
                // Four assets are appended to one list, in the order flight (1), car rental (3),
                // hotel (4), restaurant (8). The record type becomes 1000 while each attachment
                // keeps its own type.
                type = 1000;
                attachments = loadCardsFromAsset(context, "multi_card_flight.json", 1);
                attachments = loadCardsFromAsset(context, "multi_card_car_rental.json", 3, attachments);
                attachments = loadCardsFromAsset(context, "multi_card_hotel.json", 4, attachments);
                attachments = loadCardsFromAsset(context, "multi_card_restaurant.json", 8, attachments);
            }

            // With no match, type stays 0, so false is returned and recordCardType and attachments
            // are left unchanged.
            if (type != 0) {
                recordCardType = type;
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Turns the card rows of the query into Attachments, skipping rows with empty card_info. The
     * first row of each card type goes to the main list, and types 11 and 1001 keep every row.
     * Further type-1 rows go to secondaryItems, skipping any whose hash was already seen.
     * contentType and the cardInfo field come from the first row.
     */
    protected void readCards(Cursor c) {
        ArrayList<Attachment> r = new ArrayList<Attachment>();
        // Reset on every call, so after readCards it is empty rather than null, even for an empty
        // cursor.
        secondaryItems = new ArrayList<Attachment>();

        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            // The first row's asset_id becomes contentType and so, later, the cache key.
            contentType = c.getString(c.getColumnIndex("asset_id"));

            // Same index rule as card_type: a column found at index 0 is skipped.
            if (c.getColumnIndex("cardthreadid") > 0)
                cardInfo = c.getString(c.getColumnIndex("cardthreadid"));

            List<Integer> typeList = new ArrayList<Integer>();
            List<String> hashList = new ArrayList<>();

            do {
                // This local shadows the cardInfo field, which keeps the first row's cardthreadid.
                String cardInfo = c.getString(c.getColumnIndex("card_info"));

                if (!TextUtils.isEmpty(cardInfo)) {
                    int eventInfo = c.getInt(c.getColumnIndex("calendar_event_state"));
                    int cardType = c.getInt(c.getColumnIndex("card_type"));
                    // When the cursor has no hash column, hash stays null and no de-duplication
                    // happens.
                    int hashIndex = c.getColumnIndex("hash");
                    String eTicketNumbers = "";

                    if (c.getColumnIndex("local_card_thread_id") > 0)
                        eTicketNumbers = c.getString(c.getColumnIndex("local_card_thread_id"));

                    String hash = (hashIndex >= 0) ? c.getString(hashIndex) : null;

                    Attachment m = new Attachment(cardInfo, eventInfo, cardType, eTicketNumbers);
                    boolean validForGroupList = false;
                    // Example: types 1, 1, 4, 1 with hashes a, b, c, a. The main list gets the
                    // first type-1 row and the type-4 row, and hashList becomes [a]. The second
                    // type-1 row goes to secondaryItems, making hashList [a, b]. The last row is
                    // skipped because a is already listed.
                    if (!typeList.contains(cardType) || cardType == 11 || cardType == 1001) {
                        r.add(m);
                        typeList.add(cardType);
                        validForGroupList = true;
                    }

                    if (cardType == 1) {
                        if (!validForGroupList) {
                            //avoid adding duplicates
                            if (hash == null || !hashList.contains(hash)) {
                                secondaryItems.add(m);
                                if (hash != null) {
                                    hashList.add(hash);
                                }
                            }
                        } else if (hash != null) {
                            hashList.add(hash);
                        }
                    }
                }
            } while (c.moveToNext());
        }

        this.setCardList(r);
    }

    /**
     * Null input leaves an empty list; otherwise the given list itself becomes attachments,
     * whatever its size.
     */
    private void setCardList(ArrayList<Attachment> r) {
        attachments = new ArrayList<MessageInfo.Attachment>();

        if (r != null) {
            if (r.size() <= 1)
                attachments = r;
            else {
                attachments = r;
            }
        }
    }

    /**
     * Links reminderRule to the model only when the model's all-day flag is set and parcel
     * tracking is on. The constructor calls configureCard, which creates reminderRule, whenever
     * parcel tracking is on and reading card_type succeeds.
     */
    private void applyReminderRule(Context context) {
        boolean hasEvent = cardModel.isAllDay() && AppGlobals.getSession().getPreferences(context).isParcelTrackingEnabled(false);

        if (hasEvent) {
            cardModel.setLink(reminderRule);
        }
    }

    /**
     * Both cache helpers use the MailItemCache singleton, so a model is shared by every record
     * with the same key.
     */
    protected CalendarItem getCachedCard(String key) {
        MailItemCache m = MailItemCache.getInstance();
        return m.getItem(key);
    }

    protected void cacheCard(String key, CalendarItem item) {
        MailItemCache m = MailItemCache.getInstance();
        m.putItem(key, item);
    }

    /**
     * The card thread this row belongs to, as held by the base record.
     */
    public int getThreadId() {
        return threadId;
    }

    /**
     * The two halves of the message row's key: its account id and its local id.
     */
    public String getPrimaryKey() {
        return String.valueOf(getAid());
    }

    /**
     * Returns the local id as text, the second half of the row key.
     */
    public String getSecondaryKey() {
        return String.valueOf(getLid());
    }

}
