/*
 * Turns the JSON entity arrays pulled from mail messages into typed CalendarItem cards, and into
 * CardsHelper.Card records that carry one CardAction per card. parseExtractedData reads the
 * "extractedData" array and folds every entity's name into one combined type through
 * mergeCardType. For a single type it calls buildCard once with index -1; for a multi-card (1000)
 * or aggregated deals (1002) it calls buildCard once per entity index. createCards and
 * createFromJson build cards from attachment JSON, and createCard passes inline attachments
 * through as extra cards that flight cards use to find boarding passes. Besides the calendar flag
 * read from AppGlobals and the events lookup in getEventStatus, the methods share no state.
 */
package com.garrobex.mobile.mail.cards;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.CardAlarmInfo;
import com.garrobex.mobile.mail.cards2.CalendarCard;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards2.DayGroupCard;
import com.garrobex.mobile.mail.cards2.DealCard2;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards2.ItineraryCard;
import com.garrobex.mobile.mail.cards2.ReservationGroupCard;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.cards2.SonomaEventCard;
import com.garrobex.mobile.mail.cards2.TimeRange;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.cache.CardsHelper;
import com.garrobex.mobile.mailcore.calendar.MessageInfo.Attachment;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so its instance methods keep no state between calls, and the static builders can
 * be called without an instance.
 */
public class CardsFactory{

    /**
     * Builds one card from a raw JSON array string, using the same entity matching as buildCard
     * with index -1 and no extra boarding-pass cards. Returns null if the string is not a JSON
     * array or if no entity matches cardType.
     */
    public CalendarItem createFromJson(String extractedData, int cardType,  String uid, String uidb, long timeStamp)
    {
        CalendarItem card = null;
        try {

            JSONArray jsonArray = new JSONArray(extractedData);
            card = buildCard(jsonArray, -1, cardType,  uid,uidb, timeStamp, null);
        } catch (JSONException e1) {
            Logger2.debug("CardsFactory"," Exception parsing json array "+extractedData);
        }
        
        return card;
    }
	

	// This method is used to create a card from attachment.
    // Inline attachment gets converted to card directly.
	public CalendarItem createCards(ArrayList<Attachment> attachments, int cardType, String uid,String uidb, long timeStamp
			, final List<Attachment> inlineAttachments
			)
	{
		// Stays null when attachments is null or empty (outside the multi-card case), or when no
		// attachment has the requested type.
		CalendarItem card = null;
				
		// 1000: multi-card
		if(cardType == 1000)
		{
			
		    // Each attachment's result is kept whatever its own type is. So any non-empty
		    // attachments list yields an ItineraryCard, and a null or empty one leaves card null.
		    ArrayList<CalendarItem > cards = new ArrayList<CalendarItem>();

			if(attachments != null)
			{
				for(int i  = 0; i < attachments.size(); i++)
					cards.add(createCard(attachments.get(i),  uid, uidb, timeStamp, inlineAttachments));
			}
		    
			if(cards.size() > 0)
				card = new ItineraryCard(cards);
		}
		else if(attachments != null && attachments.size() > 0)
		{
	        // A day group needs more than one attachment and keeps only those of type 11. It is
	        // still created even if none of them match.
	        if(cardType == 11 && attachments.size() > 1)
            {
                ArrayList<CalendarItem > cards = new ArrayList<CalendarItem>();
                
                for(Attachment item : attachments)
                {
                    if(cardType == item.getCardType())
                        cards.add(createCard(item,  uid, uidb, timeStamp, inlineAttachments));
                }
                
                card = new DayGroupCard(cards);
            }
	        // 1001: deals, 1002: aggregated deals
	        else if((cardType == 1001 || cardType == 1002) && attachments.size() > 1)
	        {
                // Only attachments of type 1001 are kept, so an attachment of type 1002 is
                // dropped. The cast is sound because buildCard creates a DealCard2 for type 1001,
                // and the coupon URL is taken from the attachment's getMimeType value.
                ArrayList<CalendarItem > cards = new ArrayList<CalendarItem>();

                for(Attachment item : attachments){
                    if(item.getCardType() == 1001){
                        CalendarItem addedCard = createCard(item, uid, uidb, timeStamp, inlineAttachments);
                        if(addedCard != null){
                            ((DealCard2) addedCard).setCouponUrl(item.getMimeType());
                            cards.add(addedCard);
                        }
                    }
                }
                card = new ReservationGroupCard(cards);
	        }
			else
			{
				// Single-card case, including one-attachment day groups or deals: the first
				// attachment whose type equals cardType wins and the rest are ignored.
				for(Attachment item : attachments)
				{
					if(cardType == item.getCardType())
					{
						card = createCard(item,  uid, uidb, timeStamp, inlineAttachments);
						break;
					}
				}
			}
		}

		return card;
	}
	
	
	
	/**
	 * Builds a card from one attachment's card JSON. Returns null if the item is null, its JSON is
	 * empty, the JSON fails to parse, or buildCard finds no target entity.
	 */
	private CalendarItem createCard(Attachment item, String uid, String uidb, long timeStamp, List<Attachment> inlineAttachments)
    {
        CalendarItem card = null;
        if(item != null)
        {
            String extractedData = item.getCardJson();
            if(!TextUtils.isEmpty(extractedData))
            {
                try {
                    JSONArray jsonArray = new JSONArray(extractedData);
                    List<CalendarItem> boardingPasses = new ArrayList<CalendarItem>();
                    
                    // If attachments present, find out the boarding passes to put in flight card as a link.
                    if(inlineAttachments != null && inlineAttachments.size() > 0)
                    {
                        for(Attachment i : inlineAttachments)
                        {
                            // This recursion is one level deep only, because inline attachments
                            // are passed on with null for their own inline list. A card is kept
                            // only if it is non-null and its isCancelled() is true.
                            CalendarItem temp = createCard(i,  uid, uidb, timeStamp, null);
                            
                            if(temp != null && temp.isCancelled())
                                boardingPasses.add(temp);
                        }
                    }
                    
                    // The collected cards go to buildCard as its cards argument; only flight cards
                    // (type 1) use them, to gather boarding passes and flight details.
                    card = buildCard(jsonArray, -1, item.getCardType(), uid, uidb, timeStamp, boardingPasses);

                    if(card != null)
                        card.setAttachmentId(item.getEventState());
                } catch (JSONException e1) {
                    // 12: calendar
                    if(item.getCardType() == 12){
                        // A calendar attachment whose JSON fails to parse has its own card type
                        // reset to 0. This changes the caller's Attachment object, not only the
                        // local result.
                        item.setCardType(0);
                    }
                    Logger2.debug("CardsFactory"," Exception parsing json array "+extractedData);
                    Utils.logException(e1);
                }
            }
        }
             
        return card;
    }

	/**
	 * Returns every entity named "boardingPass" (any case) in the array, or null rather than an
	 * empty list when there are none. If reading an element throws, the scan stops and returns
	 * what it has gathered so far.
	 */
	private static List<JSONObject> findBoardingPasses(JSONArray jsonArray)
    {
        JSONObject rawObject;
        List<JSONObject> boardingPasses = null;

        if(jsonArray != null && jsonArray.length() > 0)
        {
            try {
                for (int index = 0; index < jsonArray.length(); index++) 
                {
                    rawObject = jsonArray.getJSONObject(index);
                    String name = rawObject.optString("entityName");
                    
                    if(name.equalsIgnoreCase("boardingPass"))
                    {
                        if(boardingPasses == null)
                            boardingPasses = new ArrayList<JSONObject>();
                        
                        boardingPasses.add(rawObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }        
        }
        
        return boardingPasses;
    }
    
    /**
     * Gathers boarding-pass entities from the raw data of each given card. cards must be non-null,
     * because the for-each would fail on null. A card whose raw data does not parse is skipped,
     * and the result is null when nothing is found.
     */
    private static List<JSONObject> collectBoardingPasses(List<CalendarItem> cards)
    {
        JSONArray jsonArray;
        List<JSONObject> boards = null;
        List<JSONObject> b;
        
        for(CalendarItem card: cards)
        {
            try {
                jsonArray = new JSONArray(card.getRawData());
                b = findBoardingPasses(jsonArray);
                
                if(b != null)
                {
                    if(boards == null)
                        boards = new ArrayList<JSONObject>();
                    
                    boards.addAll(b);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return boards;
        
    }

    /**
     * Builds a Card record from the message JSON, which must hold an "extractedData" array. On a
     * parse error the record is returned as constructed, with no type set here, because the type-0
     * fallback at the end is skipped.
     */
    public CardsHelper.Card parseExtractedData(String extractedData, 
            String messageId,
            String threadId,
            int aid,
            int gid,
            long timeStamp,
            String merchantName)
    {
        // Card and CardAction are inner classes, so each one needs an enclosing CardsHelper
        // instance to be created.
        CardsHelper.Card carda = (new CardsHelper()).new Card();

        try {
            
            JSONObject rootObj = new JSONObject(extractedData);
            JSONArray rootArray = rootObj.getJSONArray("extractedData");
            JSONObject rawObject;
            int cardType = 0;
            
            // Folds every entity into one type. Example: [purchase, flight] gives 5 and then 1 (a
            // single flight card); [flight, hotel] gives 1 and then 1000; [deal, deal] gives 1001
            // and then 1002.
            for (int index = 0; index < rootArray.length(); index++)
            {
                rawObject = rootArray.getJSONObject(index);
                String entityName = rawObject.optString("entityName");

                if ((entityName.equalsIgnoreCase("shipment"))
                        || (entityName.equalsIgnoreCase("purchase"))) {
                    cardType = mergeCardType(cardType,5);
                }

                if (entityName.equalsIgnoreCase("rentalCar")) {
                    cardType = mergeCardType(cardType,3);
                }

                if (entityName.equalsIgnoreCase("flight")) {
                    cardType = mergeCardType(cardType,1);
                }
                
                if (entityName.equalsIgnoreCase("boardingPass")) {
                    cardType = mergeCardType(cardType,1);
                }

                if (entityName.equalsIgnoreCase("hotel")) {
                    cardType = mergeCardType(cardType,4);
                }

                if (entityName.equalsIgnoreCase("train")) {
                    cardType = mergeCardType(cardType,2);
                }
                // Unlike the names above, "event", "restaurant" and "deal" are matched
                // case-sensitively.
                if (entityName.equals("event")){
                    cardType = mergeCardType(cardType,7);
                }
                if (entityName.equals("restaurant")){
                    cardType = mergeCardType(cardType,8);
                }
                // Calendar entities count only while the session has cards calendar enabled;
                // otherwise they add no type.
                if (AppGlobals.getSession().isCardsCalendarEnabled() && entityName.equalsIgnoreCase("calendar")){
                    cardType = mergeCardType(cardType,12);
                }
                if (entityName.equals("deal")) {
                    cardType = mergeCardType(cardType,1001);
                }
                
            }

            // Kept so the multi-entity branch can tell aggregated deals (1002) from a general
            // multi-card (1000).
            boolean dealCard = cardType == 1002;

            // 1000: multi-card, 1002: aggregated deals
            if(cardType != 1000 && cardType != 1002) {

                // With index -1, buildCard picks the first entity that matches the type. messageId
                // and threadId fill the card's uid and uidb.
                CalendarItem card = buildCard(rootArray, -1, cardType, messageId, threadId, timeStamp, null);

                // A deals card that is not displayable gets no card action
                boolean card_to_be_displayed = !(card != null && card.getSequence() == 1001  && card.isCancelled() == false);

                if (card_to_be_displayed) {
                    CardsHelper.CardAction cardAction = (new CardsHelper()).new CardAction();
                    cardAction.setLabel(rootArray.toString());
                    // For deals, a suffix built from index 0 is appended, so the identifier ends
                    // in "_deal_A"; for other types merchantName is used unchanged.
                    String identifier = appendDealSuffix(merchantName, cardType, 0);

                    if (card != null)
                    {
                        // The type is the card's own getSequence value only when its isCancelled()
                        // is true, and -1 otherwise. The same flag sets both displayability and
                        // whether the action is enabled.
                        carda.setType(card.isCancelled() ? card.getSequence() : -1);
                        carda.setDisplayable(card.isCancelled());
                        CardAlarmInfo aic = card.computeAlarm(aid,gid);

                        cardAction.setActionType(card.getSequence());
                        cardAction.setEnabled(card.isCancelled());

                        if (aic != null) {
                            cardAction.setWindow(aic.getStartTime(), aic.getExpiryTime());
                        }

                        // The schedule's alarm state is 0 when computeAlarm returned no alarm
                        // info.
                        TimeRange tr = card.createSchedule(timeStamp);
                        cardAction.setSchedule(tr.getStart(), tr.getEnd(), aic != null ? aic.getState() : 0);
                        if (cardType == 1001) {
                            cardAction.setLocalCardThreadId(identifier);
                            cardAction.setExtraSortInfo(tr.getEnd());
                        }
                        cardAction.setCardStatus(card.getCardStatus(timeStamp));

                        if (cardType == 12) {
                            // The cast holds because buildCard creates a CalendarCard whenever the
                            // type is 12.
                            CalendarCard calCard = (CalendarCard) card;
                            cardAction.setEventId(((CalendarCard) card).getEventId());
                            cardAction.setEventDetails(((CalendarCard) card).getIcsData());
                            calCard.setRevision(aid);

                            // The reply type stored in the events table takes priority over the
                            // card's own response code, but only when it is positive and differs.
                            // For example, a stored value of 3 with a card code of 1 makes the
                            // rank 3, while a stored value of 0 keeps 1.
                            int existingReplyType = calCard.getResponseCode();

                            int latestReplyType = 0;

                            if (!(TextUtils.isEmpty(calCard.getUid())))
                                latestReplyType = getEventStatus(aid, calCard);

                            if (latestReplyType > 0 && latestReplyType != existingReplyType) {
                                Logger2.debug("CardsFactory", " updating reply type for events " + calCard.getOrganizer() + " to " + latestReplyType + " from " + existingReplyType);
                                existingReplyType = latestReplyType;
                            }

                            carda.setRank(existingReplyType);

                            // 2: event request, 6: RSVP
                            if (calCard.getRequestType() == 2 && calCard.isCancelled()) {
                                carda.setRank(6);
                                cardAction.setRsvp(true);
                            }
                        }
                    }
                    else {
                        carda.setType(-1);
                        carda.setDisplayable(false);
                        cardAction.setActionType(-1);
                        cardAction.setEnabled(false);
                    }
                    cardAction.setIdentifier(identifier);
                    carda.addAction(cardAction);
                
                }
            }
            else{
                // Multi-entity path: each recognized entity gets its own card, built at its own
                // index. A single purchase found anywhere in the array is prepended to each card's
                // raw data.
                int tempInternalCardType = 0;
                int supportedCardCount = 0;
                boolean supportedCardPresent = false;
                int cardFinalizedType = 0;

                for (int index = 0; index < rootArray.length(); index++)
                {
                    rawObject = rootArray.getJSONObject(index);
                    String entityName = rawObject.optString("entityName");

                    // Purchases get no card of their own here; buildCard attaches them to the
                    // other cards instead.
                    if (entityName.equals("purchase")) {
                        continue;
                    }

                    if (entityName.equalsIgnoreCase("rentalCar")) {
                        tempInternalCardType = 3;
                    }

                    if (entityName.equalsIgnoreCase("flight")) {
                        tempInternalCardType = 1;
                    }
                    
                    if (entityName.equalsIgnoreCase("boardingPass")) {
                        tempInternalCardType = 1;
                    }

                    if (entityName.equalsIgnoreCase("hotel")) {
                        tempInternalCardType = 4;
                    }

                    if (entityName.equalsIgnoreCase("train")) {
                        tempInternalCardType = 2;
                    }

                    if (entityName.equals("event")){
                        tempInternalCardType = 7;
                    }

                    if (entityName.equals("restaurant")){
                        tempInternalCardType = 8;
                    }
                    if (AppGlobals.getSession().isCardsCalendarEnabled() && entityName.equalsIgnoreCase("calendar")){
                        tempInternalCardType = 12;
                    }

                    if (entityName.equals("deal")) {
                        tempInternalCardType = 1001;
                    }
                    
                    if(tempInternalCardType != 0)
                    {
                        Logger2.info("CardsFactory","Inside multi-card found card of type : "+getCardTypeName(tempInternalCardType));
                        // Passing the index makes buildCard use this exact entity instead of
                        // scanning for the first match, so two flights in one message give two
                        // cards.
                        CalendarItem internalCard = buildCard(rootArray, index, tempInternalCardType, messageId, threadId, timeStamp, null);
                        // The same rule as the single path: a deals card whose isCancelled() is
                        // false gets no action.
                        boolean card_to_be_displyed = !(internalCard != null && internalCard.getSequence() == 1001  && internalCard.isCancelled() == false);
                        if (card_to_be_displyed) {
                            CardsHelper.CardAction cardAction = (new CardsHelper()).new CardAction();
                            if(internalCard!=null){
                                cardAction.setActionType(internalCard.getSequence());

                                //mark if the card is to be displayed or not
                                cardAction.setEnabled(internalCard.isCancelled());

                                //get JSON Array for the card
                                String internalCardExtractedData = internalCard.getRawData();
                                cardAction.setLabel(internalCardExtractedData);

                                //card can be displayed so initialize remaining actions
                                if (internalCard.isCancelled()) {
                                    // Only cards whose isCancelled() is true are counted and get
                                    // an action added. cardFinalizedType keeps the type of the
                                    // last such card.
                                    supportedCardCount++;
                                    cardFinalizedType = internalCard.getSequence();
                                    CardAlarmInfo aic = internalCard.computeAlarm(aid, gid);
                                    if (aic != null) {
                                        cardAction.setWindow(aic.getStartTime(), aic.getExpiryTime());
                                    }
                                    TimeRange tr = internalCard.createSchedule(timeStamp);
                                    cardAction.setSchedule(tr.getStart(), tr.getEnd(), aic != null ? aic.getState() : 0);
                                    // The suffix uses the entity's index, so deals at indexes 0
                                    // and 2 end in "_deal_A" and "_deal_C".
                                    String identifier = appendDealSuffix(merchantName, tempInternalCardType, index);
                                    cardAction.setIdentifier(identifier);
                                    if (tempInternalCardType == 1001) {
                                        cardAction.setLocalCardThreadId(identifier);
                                        cardAction.setExtraSortInfo(tr.getEnd());
                                    }
                                    cardAction.setCardStatus(internalCard.getCardStatus(timeStamp));


                                    // If valid, add to the carda
                                    carda.addAction(cardAction);
                                }
                                // This is set for any non-null internal card, even one that adds
                                // no action, so the record can be marked displayable with no
                                // actions at all.
                                supportedCardPresent = true;
                            }

                        }
                    }
                }
                // Exactly one displayable card takes that card's type. Zero or several give 1002
                // when the merged type was aggregated deals, and 1000 otherwise.
                if(supportedCardPresent)
                {
                    if(supportedCardCount == 1)
                    {
                        carda.setType(cardFinalizedType);
                    }
                    else
                    {
                        carda.setType(dealCard ? 1002 : 1000);
                    }
                    carda.setDisplayable(true);
                }
                else
                {
                    carda.setType(-1);
                }
            }
            // Example: the single path with one deal entity whose card has isCancelled() false
            // adds no action, so the type becomes 0. Likewise, a multi path with supported cards
            // but none displayable ends at type 0 despite being set to 1000 above.
            if (carda.getActions() == null || carda.getActions().size() == 0)
            {
                // No card actions, so fall back to a message card.
                carda.setType(0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Logger2.error("CardsFactory"," Error parsing card data, e:"+e.toString()+", " + extractedData);
        }

        return carda;

    }

    // Merges the type of one more entity into the type found so far:
    // shopping (5) gives way to any other type, several deals (1001) aggregate
    // into 1002 and any other mix becomes a multi-card (1000).
    private int mergeCardType(int type, int internalType) {
        // Worked cases: (0, 4) gives 4; (5, 1) gives 1; (1, 5) stays 1; (1001, 1001) gives 1002;
        // (1002, 1001) stays 1002; (1, 4) gives 1000; (1000, 3) stays 1000.
        int output = type;

        if (type == 0 || type == 5) output = internalType;
        else if (internalType == 5) output = type;
        else if ((type == 1001 || type == 1002) && internalType == 1001) output = 1002;
        else output = 1000;

        return output;
    }

    /**
     * A static entry point that needs no factory instance. An index of 0 or more selects that
     * entity directly, and -1 scans for the first match.
     */
    public static CalendarItem createCardFromArray(JSONArray jsonArray, int index, int cardType,  String uid, String uidb, long timeStamp)
    {
        return buildCard(jsonArray, index, cardType,  uid, uidb, timeStamp, null);
    }

    /**
     * Selects a target entity and an optional purchase entity, then creates the concrete card for
     * cardType. The card's raw data is a new array of [purchase, target]. Returns null for an
     * empty array, when no target is found, for types without a case below, or on a JSON error.
     */
    public static CalendarItem buildCard(JSONArray jsonArray, int index,
            int cardType, String uid, String uidb, long timeStamp, List<CalendarItem> cards)
    {
        CalendarItem card = null;
        JSONObject rawObject = null, purchaseObj = null, targetObj = null;
        String entityName = null, rawArray = null;
        List<JSONObject> boardingPasses = null;
        boolean checkForBoard = false;
        
        // 1: flight
        if(cardType == 1)
            boardingPasses = new ArrayList<JSONObject>();
        
        try {

            // An index equal to the length passes this check, but reading it then throws
            // JSONException, which is caught below and gives null.
            if (jsonArray == null || jsonArray.length() == 0 || jsonArray.length() < index) {
                return null;
            }
            
            // Only the first purchase entity (any case) is used; any later ones are ignored.
            for (int i = 0; i < jsonArray.length(); i++) {
                rawObject = jsonArray.getJSONObject(i);
                entityName = rawObject.optString("entityName");

                if (entityName.equalsIgnoreCase("purchase")) {
                    purchaseObj = rawObject;
                    break;
                }
            }
            
            if(index < 0)
            {
                for (int i = 0; i < jsonArray.length(); i++) 
                {
                    rawObject = jsonArray.getJSONObject(i);
                    entityName = rawObject.optString("entityName");
    
                    // Boarding passes are collected only until the scan stops. Since a boarding
                    // pass itself matches a flight type, [boardingPass, flight] stops at index 0
                    // with the boarding pass as target and checkForBoard true.
                    if(cardType == 1 && entityName.equalsIgnoreCase("boardingPass"))
                    {
                        checkForBoard = true;
                        boardingPasses.add(rawObject);
                    }
    
                    // For shopping, the first purchase is passed over when other entities follow.
                    // So [purchase, shipment] targets the shipment, while [purchase] alone targets
                    // the purchase.
                    if (matchesCardType(cardType, entityName,false) 
                            && shouldStopScan(cardType, entityName, purchaseObj, rawObject, jsonArray.length()))
                    {
                        targetObj = rawObject;
                        break;
                    }
                }
            }
            else
            {
                targetObj = jsonArray.getJSONObject(index);
            }
            
            // An explicit index always supplies a target, so this only returns on a scan with no
            // match, for example type 1000 or 0, which match no entity.
            if(targetObj == null)
                return null;

            // The purchase is the card's own target, so it is not added a second time
            if(purchaseObj == targetObj)
            {
                    purchaseObj = null;
                    
            }
            
            // When the target was a real flight, the boarding passes come from the whole array and
            // from the raw data of any extra cards instead.
            if(cardType == 1 && checkForBoard == false)
            {
                List<JSONObject> tempB = findBoardingPasses(jsonArray);
                
                if(tempB != null && tempB.size()>0)
                    boardingPasses.addAll(tempB);
                
                if(cards != null)
                {
                    tempB = collectBoardingPasses(cards);
                    
                    if(tempB != null && tempB.size()>0)
                        boardingPasses.addAll(tempB);
                    
                }
            }
            
            // The purchase is placed first so that card raw data always reads purchase then
            // entity. For example, [flight, purchase] becomes "[purchase, flight]".
            JSONArray jsonArrayForCard = new JSONArray();
            if(purchaseObj != null)
                jsonArrayForCard.put(purchaseObj);

             jsonArrayForCard.put(targetObj);
             rawArray = jsonArrayForCard.toString();
             
            JSONObject purchaseObjEntityDetails = null;

            if (purchaseObj != null)
                purchaseObjEntityDetails = purchaseObj.optJSONObject("entityDetails");

            JSONObject cardDetails = targetObj.optJSONObject("entityDetails");
            
            //if this flight data holds a boarding pass and other cards of the
            //same message are given, take the flight details from a flight card
            //among them that is not flight only
            if(cardType == 1 && checkForBoard && cards != null && cards.size() > 0)
            {
                // The outer loop does not break, so when several flagged flight cards are given,
                // the last one overrides the details and raw data. rawArray is replaced even if
                // that card holds no flight entity.
                for (CalendarItem item: cards)
                {
                    if(item.getSequence() ==  1)
                    {
                        FlightCard tempObj = (FlightCard)item;
                        boolean onlyFlight = !tempObj.isFlagged();
                        
                         if(!onlyFlight)
                         {
                             // The card then takes its raw data from that flight card rather than
                             // from this array.
                             rawArray = tempObj.getRawData();
                             JSONArray array = new JSONArray(rawArray);
                             
                             for (int j = 0; j < array.length(); j++) 
                             {
                                 rawObject = array.getJSONObject(j);
                                 entityName = rawObject.optString("entityName");
                                 
                                 // Passing true excludes boardingPass entities here, so only a
                                 // real flight entity can supply the details.
                                 if(matchesCardType(cardType, entityName,true))
                                 {
                                     cardDetails = rawObject.optJSONObject("entityDetails");
                                     checkForBoard = false;
                                     break;
                                 }
                             }
                         }
                    }
                }
            }
            
            switch (cardType) {
                case 1: // flight
                    // Boarding passes are passed on only if flight details were found; a card
                    // built from a boarding pass alone gets null.
                    card =  new FlightCard(cardDetails, purchaseObjEntityDetails, uid, uidb, checkForBoard == true ? null : boardingPasses);
                    break;

                case 2: // train
                    card =  new TrainCard(cardDetails, purchaseObjEntityDetails, uid, uidb);
                    break;

                case 3: // car rental
                    card =  new CarRentalCard(cardDetails,purchaseObjEntityDetails, uid, uidb);
                    break;

                case 4: // hotel
                    card =  new HotelCard(cardDetails, purchaseObjEntityDetails, uid, uidb);
                    break;

                case 5: // shopping
                    // Shopping cards receive the whole input array, not just the purchase and
                    // target pair.
                    card =  new ShoppingCard(jsonArray, uid, uidb);
                    break;

                case 7: // event
                    card =  new EventCard(cardDetails, purchaseObjEntityDetails);
                    break;
                    
                case 8: // restaurant
                    card =  new RestaurantCard(cardDetails);
                    break;

                case 11:
                case 12: // calendar
                    card =  new CalendarCard(cardDetails, cardType);
                    break;

                case 13: // sonoma event
                    card =  new SonomaEventCard(cardDetails, cardType);
                    break;

                case 1001: // deals
                    card =  new DealCard2(cardDetails,timeStamp);
                    break;

            } 
            
            // rawArray may have been replaced by a flagged flight card's raw data above. Other
            // methods parse it back through getRawData.
            if(card != null)
                card.setRawData(rawArray);        
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return card;
    }
    
    /**
     * Says whether the scan in buildCard should take the current matching entity as its target. It
     * returns false only for a shopping card looking at the first purchase entity in an array of
     * more than one entity, so the scan moves on to a shipment or a later purchase. For [purchase,
     * purchase] the second one is not purchaseObj, so it stops there.
     */
    private static boolean shouldStopScan(int cardType,String entityName,JSONObject purchaseObj, JSONObject targetObj,int length)
    {
        boolean stopScan = true;
        
        if(cardType !=  5 || entityName.equals("purchase") == false)
            stopScan = true; //most cards need not continue to scan
        else
        {
            //if there is only one entity in the list or the purchase is not
            //the one found first, there is no need to continue parsing
            if(length <=1 || purchaseObj != targetObj)
            {
                stopScan = true;
            }
            else
            {
                // keep looking
                stopScan = false;
            }
        }
        
        return stopScan;
    }

    /**
     * Maps a card type to the entity name or names it accepts. Calendar, sonoma, event, restaurant
     * and deal are compared case-sensitively, and the others ignore case. The secondary-array flag
     * drops boardingPass for flights, and any type without a case matches nothing.
     */
    private static boolean matchesCardType(int cardType, String entityName,boolean checkingSecondaryArray) {
        boolean result = false;
        
        switch (cardType) {
            case 11:
            case 12:
                result = entityName.equals("calendar");
            break;
            case 13:
                result = entityName.equals("sonoma");
                break;
            case 1:
                
                if(entityName.equalsIgnoreCase("flight"))
                    result =  true;
                else if(checkingSecondaryArray == false && entityName.equalsIgnoreCase("boardingPass"))
                    result = true;
                
                break;
                
            case 4:
                result = entityName.equalsIgnoreCase("hotel");
                break;
                
            case 2:
                result = entityName.equalsIgnoreCase("train");
                break;
                
            case 3:
                result = entityName.equalsIgnoreCase("rentalCar");
                break;
                
            case 5:
                result = entityName.equalsIgnoreCase("shipment") || entityName.equalsIgnoreCase("purchase");                
                break;

            case 7:
                result = entityName.equals("event");
                break;
                
            case 8:
                result = entityName.equals("restaurant");
                break;

            case 1001:
                result = entityName.equals("deal");
                break;
        }
        
        return result;
    }

    /**
     * Used only for log text. Types 11 and 12 have no case and fall through to "Not a recognized
     * type".
     */
    private String getCardTypeName(int cardType) {
        String result = "Not a recognized type";

        switch (cardType) {
            case -1:
                result = "Invalid card";
                break;
            case 0:
                result = "Message card";
                break;
            case 1:
                result = "Flight card";
                break;
            case 2:
                result = "Train card";
                break;
            case 3:
                result = "Car Rental card";
                break;
            case 4:
                result = "Hotel card";
                break;
            case 5:
                result = "Shopping card";
                break;
            case 6:
                result = "Promotions card";
                break;
            case 7:
                result = "Event card";
                break;
            case 8:
                result = "Restaurant card";
                break;
            case 9:
                result = "Bill card";
                break;
            case 13:
                result = "Sonoma Event card";
                break;
            case 1000:
                result = "Multi-card";
                break;
            case 1001:
                result = "Deals card";
                break;
        }
        
        return result;
    }

    // deals type cards have the messageID appended with a unique character.
    // this character starts from A and is offset by the entity's index.
    // after reaching Z, it starts again from a; past z it wraps to the low character codes starting at 0.
    private String appendDealSuffix(String messageID, int cardType, int index) {
        // Examples: index 0 gives 'A' and 25 gives 'Z'; 26 gives 'a' + (91 - 90) - 1 = 'a'; 51
        // gives 'z'; 52 gives 97 + 27 - 1 = 123, which wraps to 123 - 122 - 1 = 0.
        if (cardType == 1001) {
            int suffix = 'A' + index;
            if (suffix > 'Z')
                suffix = 'a' + (suffix - 'Z') - 1;
            if (suffix > 'z')
                suffix = suffix - 'z' - 1;
            messageID = messageID + "_deal_" + Character.toString((char) suffix);
        }
        return messageID;
    }

    
    /**
     * Reads the stored reply status for the card's event under account aid, returning 0 when there
     * is no cursor or no row. The uid is escaped with sqlEscapeString before being placed into the
     * statement.
     */
    private int getEventStatus(int aid,CalendarCard card)
    {
        int status = 0;
        
        ContentResolver cr = AppGlobals.appContext.getContentResolver();
        String sql = "select status from events where event_id="
                + DatabaseUtils.sqlEscapeString(card.getUid())
                + " and aid=" + aid
                + " order by modify_date desc";
                
        
        // The whole select statement goes in the selection argument of rawQueryUri, with no
        // projection or selection arguments.
        Cursor c = cr.query(MailProviderContract.EventColumns.rawQueryUri, null, sql, null, null);
        
        if(c != null)
        {
           // Rows are ordered newest modify_date first, so only the most recent status is read.
           if(c.moveToFirst())
           {
               status = c.getInt(0);
            }
            
            c.close();
        }
        
        return status;
    }        
}
