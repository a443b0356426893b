/*
 * Builds a shopping order or shipment-tracking card by walking a JSON array of entities and
 * merging each one into a single card, then supplies the schedule date and a setLink path that
 * fabricates delivery records. Each entity can raise the status, fill the tracking URL and price
 * only while they are still empty, replace the item list, seller, title and order number, and read
 * delivery status records through parseDeliveryStatus. Calls within each entity happen in a fixed
 * order: parseDeliveryStatus sets status 1 before the order status can raise it to delivered or
 * cancelled. After the loop, isValid decides validity from the status, seller, items, latest
 * delivery and expected arrival, and createSchedule picks a date from the latest delivery record,
 * falling back to the expected arrival.
 */
package com.garrobex.mobile.mail.cards2;

import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a shopping confirmation or shipment tracking card<br/>
 *
 */
public class ShoppingCard extends CalendarItem {
    /**
     * Set from the shipment order status: 1 processing, 2 in transit, 3 out for delivery, 4
     * delivered, 5 cancelled; setLink can also set it.
     */
    private int deliveryStage;

    /**
     * Replaced as a whole by each entity that has a non-empty "deliveryStatus" array.
     */
    private ArrayList<CardRecord> deliveryStatuses;

    private String sellerName;
    private String orderNumber;
    private String price;
    private ArrayList<String> items;
    private String trackingUrl;
    private String dataSource;
    private String sourceLabel;
    private String timeZone;
    private long expectedArrival;

    /**
     * Delivery records with the smallest and largest modified time, chosen by parseDeliveryStatus
     * or fabricated in setLink.
     */
    private CardRecord earliestDelivery;
    private CardRecord latestDelivery;
    private String shippingLabel;

    private String trackingNumber;
    private String carrier;
    private String merchant;
    private String notes;
    private String deliveryNote;
    private String confirmationCode;

    public ShoppingCard(JSONArray entities, String parentSourceOrigin, String parentSourceDelivered) {
        super(5, 0);

        // Text fields start empty rather than null, so the empty checks in the loop and in isValid
        // work on the first entity.
        sellerName = "";
        orderNumber = "";
        price = "";
        items = new ArrayList<>();
        notes = "";
        trackingUrl = "";
        dataSource = "";
        shippingLabel = "";
        trackingNumber = "";
        sourceLabel = "";

        expectedArrival = 0;
        deliveryStatuses = new ArrayList<>();

        try {
            // Entities are merged in order, so later entities overwrite the seller, title, order
            // number and items of earlier ones.
            for (int ii = 0; ii < entities.length(); ii++) {
                JSONObject entity = entities.getJSONObject(ii);
                JSONObject entityDetails = entity.optJSONObject("entityDetails");

                String entityName = entity.optString("entityName");

                String entTrackingUrl = entityDetails.optString("trackingUrl");
                // This is the status before the current entity is processed; it is reused below to
                // decide whether the arrival date is read.
                int state = getStatus();

                // A shipment raises the status to 3 unless it is already 1 or 2.
                if (state != 2 && state != 1 &&
                    entityName.equalsIgnoreCase("shipment")) {
                    setStatus(3);
                }

                // The tracking URL and price are taken from the first entity that has a non-empty
                // value.
                if (TextUtils.isEmpty(getTrackingUrl())) {
                    setTrackingUrl(entTrackingUrl);
                }

                if (TextUtils.isEmpty(getPrice())) {
                    setPrice(entityDetails.optString("x-price"));
                }

                String jsonTime = entityDetails.optString("expectedArrivalUntil");

                // The arrival date is read only while the earlier status was 0 or no arrival has
                // been stored yet; for example, a second entity on a card already at status 3 with
                // an arrival set is skipped.
                jsonTime = ((state == 0) || (getExpectedArrival() == 0)) ? jsonTime : "";

                if (!TextUtils.isEmpty(jsonTime)) {
                    Calendar calendar = parseCardDate(jsonTime);

                    if (calendar != null) {
                        setExpectedArrival(calendar.getTimeInMillis());
                        // The card's time zone comes from the zone ID of the parsed arrival date.
                        setTimeZone(calendar.getTimeZone().getID());
                    }
                }

                String itemSellerName = "";
                JSONArray jsonShipped = entityDetails.optJSONArray("itemShipped");
                ArrayList<String> shipItems = new ArrayList<>();

                // Shipped item names are preferred, and accepted offers are read only when
                // "itemShipped" is missing or empty.
                if (!(jsonShipped == null || jsonShipped.length() <= 0)) {
                    for (int shipIndex = 0; shipIndex < jsonShipped.length(); shipIndex++) {
                        try {
                            JSONObject jason = jsonShipped.getJSONObject(shipIndex);
                            String jsonName = jason.optString("name");

                            if (!TextUtils.isEmpty(jsonName)) {
                                shipItems.add(jsonName);
                            }
                        }
                        catch (JSONException e) {
                            Logger2.warn("ShoppingCard", "Exception parsing shipment data " + entityDetails);
                        }
                    }

                    // The list is replaced even if every name was empty, so an entity can clear
                    // the items of earlier ones.
                    setItems(shipItems);
                }
                else {
                    // Each offer contributes its item name, with a quantity suffix when it is
                    // above 1; for example "Mug" with quantity 3 becomes "Mug(3)", and offers with
                    // no name are dropped.
                    JSONArray jsonBought = entityDetails.optJSONArray("acceptedOffer");

                    if (!(jsonBought == null || jsonBought.length() <= 0)) {
                        for (int itemIndex = 0; itemIndex < jsonBought.length(); itemIndex++) {
                            try {
                                JSONObject jason = jsonBought.getJSONObject(itemIndex);
                                JSONObject jasonItem = jason.optJSONObject("itemOffered");

                                String jsonName = "";
                                if (jasonItem != null) {
                                    jsonName = jasonItem.optString("name");
                                }

                                int jsonQuantity = 0;

                                JSONObject jasonQuantity = jason.optJSONObject("eligibleQuantity");
                                if (jasonQuantity != null) {
                                    jsonQuantity = jasonQuantity.optInt("value");
                                }

                                if (!TextUtils.isEmpty(jsonName)) {
                                    StringBuffer nameQuantity = new StringBuffer(jsonName);

                                    if (jsonQuantity > 1) {
                                        nameQuantity.append("(").append(jsonQuantity).append(")");
                                    }
                                    shipItems.add(nameQuantity.toString());
                                }
                            }
                            catch (JSONException e) {
                                Logger2.warn("ShoppingCard", "Exception parsing purchase data " + entityDetails);
                            }
                        }
                    }

                    // This runs even when "acceptedOffer" is missing, leaving an empty item list.
                    setItems(shipItems);
                }

                // Called before the order status is read, so a delivered or cancelled order status
                // below overrides the status 1 that this call may set.
                parseDeliveryStatus(entityDetails);

                // The order number and seller come from "partOfOrder" when it is present, and from
                // the entity details otherwise.
                JSONObject jasonPartOfOrder = entityDetails.optJSONObject("partOfOrder");
                if (jasonPartOfOrder != null) {
                    orderNumber = jasonPartOfOrder.optString("orderNumber");
                    JSONObject jsonMerchant = jasonPartOfOrder.optJSONObject("merchant");

                    // When there is no "merchant", the "seller" object is used instead.
                    if (jsonMerchant == null) {
                        jsonMerchant = jasonPartOfOrder.optJSONObject("seller");
                    }

                    if (jsonMerchant != null) {
                        itemSellerName = jsonMerchant.optString("name");
                    }

                    // The order status is read only for shipment entities; values not in this list
                    // leave the stage and status unchanged.
                    if (entityName.equalsIgnoreCase("shipment")) {
                        String orderStatus = jasonPartOfOrder.optString("orderStatus");

                        if (!TextUtils.isEmpty(orderStatus)) {
                            if (orderStatus.equalsIgnoreCase("OrderDelivered")) {
                                setStatus(2);
                                deliveryStage = 4;
                            }
                            else if (orderStatus.equalsIgnoreCase("OrderInTransit")) {
                                deliveryStage = 2;
                            }
                            else if (orderStatus.equalsIgnoreCase("OrderProcessing")) {
                                deliveryStage = 1;
                            }
                            else if (orderStatus.equalsIgnoreCase("OrderOutForDelivery")) {
                                deliveryStage = 3;
                            }
                            else if (orderStatus.equalsIgnoreCase("OrderCancelled")) {
                                setStatus(4);
                                deliveryStage = 5;
                            }
                        }
                    }
                }
                else {
                    // Without "partOfOrder", orderNumber is still overwritten, with an empty
                    // string if the key is missing.
                    orderNumber = entityDetails.optString("orderNumber");
                    JSONObject jsonSeller = entityDetails.optJSONObject("seller");

                    if (jsonSeller != null) {
                        itemSellerName = jsonSeller.optString("name");
                    }
                }

                setOrderNumber(orderNumber);

                if (TextUtils.isEmpty(itemSellerName)) {
                    // With no seller in the JSON, the origin source is used, and the delivered
                    // source only when the origin is empty.
                    itemSellerName = !TextUtils.isEmpty(parentSourceOrigin) ? parentSourceOrigin : parentSourceDelivered;
                }

                setSellerName(itemSellerName);
                // The seller name also becomes the card title.
                setTitle(getSellerName());

                // "x-dataSource" is preferred, and the provider name is used only when it is
                // missing or empty.
                String jsonEntity = entityDetails.optString("x-dataSource");

                if (TextUtils.isEmpty(jsonEntity)) {
                    JSONObject jasonProvider = entityDetails.optJSONObject("provider");
                    if (jasonProvider != null) {
                        jsonEntity = jasonProvider.optString("name");
                    }
                }

                // An empty source leaves the location set by earlier entities in place.
                if (!TextUtils.isEmpty(jsonEntity)) {
                    setLocation(jsonEntity);
                }
            }
        }
        catch (JSONException e) {
            // A failure reading an entity stops the loop, but the fields already merged are kept
            // and validity is still computed.
            Logger2.error("ShoppingCard", "exception creating shopping card " + e.toString());
        }

        boolean isValid = isValid();
        setCancelled(isValid);
    }

    void parseDeliveryStatus(JSONObject entityDetails) {
        // A missing or empty array leaves the previous statuses and earliest and latest records in
        // place.
        JSONArray jsonStatuses = entityDetails.optJSONArray("deliveryStatus");
        ArrayList<CardRecord> statuses = new ArrayList<>();

        if (!(jsonStatuses == null || jsonStatuses.length() <= 0)) {
            // Any delivery history moves the card to status 1.
            setStatus(1);
            long lastModifiedTime = 0;
            long earliestModifiedTime = -1;
            CardRecord earlyRecord = null;
            CardRecord cardRecord = null;

            for (int ii = 0; ii < jsonStatuses.length(); ii++) {
                try {
                    JSONObject jasonStatus = jsonStatuses.getJSONObject(ii);
                    CardRecord record = new CardRecord();
                    JSONObject jasonLocation = jasonStatus.optJSONObject("location");
                    if (jasonLocation != null) {
                        JSONObject jasonAddress = jasonLocation.optJSONObject("address");
                        if (jasonAddress != null) {
                            // CardRecord slots are reused for delivery data: country, locality and
                            // region go in title, subtitle and footer, and the time-zone IDs of
                            // the start, end and modified dates go in actionLabel, actionUrl and
                            // detail.
                            String data = jasonAddress.optString("addressCountry");
                            record.setTitle(data);
                            data = jasonAddress.optString("addressLocality");
                            record.setSubtitle(data);
                            data = jasonAddress.optString("addressRegion");
                            record.setFooter(data);
                        }
                    }

                    String jsonTime = jasonStatus.optString("startDate");
                    Calendar calStart = parseCardDate(jsonTime);

                    if (calStart != null) {
                        record.setStartMillis(calStart.getTimeInMillis());
                        String tz = calStart.getTimeZone().getID();
                        record.setActionLabel(tz);
                    }

                    jsonTime = jasonStatus.optString("endDate");
                    Calendar calEnd = parseCardDate(jsonTime);

                    if (calEnd != null) {
                        record.setEndMillis(calEnd.getTimeInMillis());
                        String tz = calEnd.getTimeZone().getID();
                        record.setActionUrl(tz);
                    }

                    long timeInMillis = 0;
                    // Records are ranked by modified time; a record without one ranks at 0.
                    jsonTime = jasonStatus.optString("x-modifiedTime");
                    calStart = parseCardDate(jsonTime);

                    if (calStart != null) {
                        timeInMillis = calStart.getTimeInMillis();
                        record.setReminderMillis(timeInMillis);
                        String tz = calStart.getTimeZone().getID();
                        record.setDetail(tz);
                    }

                    String description = jasonStatus.optString("description");
                    record.setLinkUrl(description);

                    // Because the test is <=, a tie goes to the later entry; for example, modified
                    // times 100, 300 and 300 make the third record the latest.
                    if (lastModifiedTime <= timeInMillis) {
                        cardRecord = record;
                        lastModifiedTime = timeInMillis;
                    }

                    // The comparison is strict, so on a tie the first entry stays the earliest;
                    // with 100, 300 and 300 that is the first record.
                    if (earliestModifiedTime == -1 || earliestModifiedTime > timeInMillis) {
                        earlyRecord = record;
                        earliestModifiedTime = timeInMillis;
                    }

                    if (record != null) {
                        statuses.add(record);
                    }
                }
                catch (JSONException e) {
                    Logger2.warn("ShoppingCard", "Exception parsing delivery status data " + entityDetails);
                }
            }

            // Called only when the array was non-empty; if every entry failed to parse, the latest
            // and earliest records are null and the list is empty.
            setLatestDelivery(cardRecord);
            setEarliestDelivery(earlyRecord);
            setDeliveryStatuses(statuses);
        }
    }

    @Override
    protected boolean isValid() {
        boolean ret = true;
        int state = getStatus();

        // Statuses 0 to 3 need a seller and at least one item; every other status, such as 4 for
        // cancelled, is always valid.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                ret = !TextUtils.isEmpty(getSellerName());
                ret = (getItems() == null || getItems().size() == 0) ? false : ret;

                // Status 1 or 2 with a latest delivery record and a positive arrival is valid even
                // without a seller or items.
                ret = ((state == 1) || (state == 2)) &&
                        (getLatestDelivery() != null) && (getExpectedArrival() > 0) ? true : ret;
                break;
        }
        return ret;
    }

    public void setSellerName(String providerName) {
        sellerName = providerName;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setOrderNumber(String number) {
        orderNumber = number;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setPrice(String text) {
        price = text;
    }

    public String getPrice() {
        return price;
    }

    public void setItems(ArrayList<String> shipItems) {
        items = shipItems;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setTrackingUrl(String url) {
        trackingUrl = url;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public String getDataSource() {
        return sourceLabel;
    }

    public Long getExpectedArrival() {
        return expectedArrival;
    }

    public void setExpectedArrival(long timeInMilllis) {
        expectedArrival = timeInMilllis;
    }

    public String getTimeZone() { return timeZone; }

    public void setTimeZone(String tz) {
        timeZone = tz;
    }


    public void setDeliveryStatuses(ArrayList<CardRecord> statuses) {
        deliveryStatuses = statuses;
    }

    public void setLatestDelivery(CardRecord record) {
        latestDelivery = record;
    }

    public CardRecord getLatestDelivery() { return latestDelivery; }

    public void setEarliestDelivery(CardRecord record) {
        earliestDelivery = record;
    }

    public int getDeliveryStage() { return deliveryStage; }

    /**
     * Before binding: an order still shown as ordered (status 0) whose shipment is in transit or
     * out for delivery (stage 2 or 3) is shown as on the way (status 1).
     */
    public void prepare() {
        if (getStatus() == 0 && (deliveryStage == 2 || deliveryStage == 3))
            setStatus(1);
    }

    public String getCarrier() { return carrier; }

    public String getMerchant() { return merchant; }

    public String getDeliveryNote() { return deliveryNote; }

    public String getConfirmationCode() { return confirmationCode; }


    @Override
    public void setLink(ReminderSetting detailsFromLink) {
        if (detailsFromLink != null) {
            // The minute offset of the setting is used as the new status value.
            status = detailsFromLink.getMinuteOffset();
            // Only an on-the-way status (1) whose expected arrival has passed gets fabricated
            // data: arrival at now plus 48 hours and a processing record at now minus 48 hours.
            if (status == 1 && expectedArrival < DateTimeUtils.currentMillis()) {
                expectedArrival = DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24 * 2);

                CardRecord cardRecord = new CardRecord();
                cardRecord.setStartMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -(24 * 2)));
                cardRecord.setEndMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -(24 * 2)));
                cardRecord.setReminderMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -(24 * 2)));
                cardRecord.setLinkUrl("OrderProcessing");
                setEarliestDelivery(cardRecord);

                // The second offset picks the stage, and the latest record is placed relative to
                // now: 1 at minus 24 hours, 2 at plus 24 hours, 3 at plus 28 hours; any other
                // stage gets a blank record.
                deliveryStage = detailsFromLink.getSecondOffset();
                cardRecord = new CardRecord();

                switch (deliveryStage) {
                    case 1:
                        cardRecord.setStartMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -24));
                        cardRecord.setEndMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -24));
                        cardRecord.setReminderMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), -24));
                        cardRecord.setLinkUrl("OrderProcessing");
                        break;

                    case 2:
                        cardRecord.setStartMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24));
                        cardRecord.setEndMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24));
                        cardRecord.setReminderMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24));
                        cardRecord.setLinkUrl("OrderInTransit");
                        break;

                    case 3:
                        cardRecord.setStartMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24 + 4));
                        cardRecord.setEndMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24 + 4));
                        cardRecord.setReminderMillis(DateTimeUtils.addHours(DateTimeUtils.currentMillis(), 24 + 4));
                        cardRecord.setLinkUrl("OrderOutForDelivery");
                        break;
                }

                setLatestDelivery(cardRecord);
            }
        }
    }

    // shopping schedules are based on the latest delivery status
    @Override
    public TimeRange createSchedule(long currentTime) {
        // The latest record's start is preferred, then its end, then its reminder time; for
        // example, a start of 0 and an end of 5000 give 5000.
        long bestDate = 0;

        if (latestDelivery != null) {
            if (latestDelivery.getStartMillis() > 0) {
                bestDate = latestDelivery.getStartMillis();
            } else if (latestDelivery.getEndMillis() > 0) {
                bestDate = latestDelivery.getEndMillis();
            } else if (latestDelivery.getReminderMillis() > 0) {
                bestDate =latestDelivery.getReminderMillis();
            }
        }

        // With no usable record time, the expected arrival is used, and the caller's current time
        // is the last fallback.
        if (bestDate <= 0) {
            bestDate = expectedArrival;
        }

        if (bestDate <= 0) {
            bestDate = currentTime;
        }

        Logger2.debug("ShoppingCard", "date of interest " + bestDate + ", " + bestDate);
        return new TimeRange(bestDate, 0);
    }
}
