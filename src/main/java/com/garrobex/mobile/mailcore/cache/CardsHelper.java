/*
 * Turns the server's card list into Card objects keyed by message id, and moves card data between
 * those objects and the local store. parseCards reads the JSON response. updateCard, saveCards and
 * getStoredJson forward to the MailProvider given at construction; without one they return null or
 * do nothing. The constructor taking a store also registers the shared instance that getInstance
 * returns, and getInstance builds a store-less helper only when no such constructor has run yet.
 * isInviteCardExpired and hideOldInviteCards deal with cards of type 12, through a
 * thread-to-start-date map or the content resolver.
 */
package com.garrobex.mobile.mailcore.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsHelper {

	/**
	 * Null when built by the no-argument constructor or by getInstance; every store-backed method
	 * checks it before use.
	 */
	private MailProvider store;
	/**
	 * Overwritten by each store-taking constructor, so the most recently created store-backed
	 * helper is the one getInstance returns.
	 */
	private static CardsHelper instance = null;


    /**
     * Leaves store null and does not register itself as the shared instance.
     */
    public CardsHelper() {}


	public CardsHelper(MailProvider store) {
		this.store = store;
		instance = this;
	}
	/**
	 * Lazily creates a helper with no store when none exists yet; that helper's store methods then
	 * return null or do nothing. The check and assignment are not synchronized.
	 */
	public static CardsHelper getInstance() {
		if(instance == null) {
			instance = new CardsHelper(null);
		}
		return instance;
	}

	/**
	 * Builds one Card per assetList entry that has a non-empty extractedData, keyed by its mid. A
	 * null response or missing array gives an empty result. An entry that fails to parse is logged
	 * and skipped while the loop goes on. Entries sharing a mid overwrite each other, so the later
	 * one wins, and an entry without mid lands under key 0 because optInt defaults to 0.
	 */
	public SparseArray<Card> parseCards(JSONObject response) {
		JSONArray cardsArray = null;
		SparseArray<Card> ret = new SparseArray<>();

		if(response != null) {
			cardsArray = response.optJSONArray("assetList");
		}
		if (cardsArray != null) {
		    for (int i = 0; i < cardsArray.length(); i++) {
			    try {
	                JSONObject obj = cardsArray.getJSONObject(i);
	                int mid = obj.optInt("mid");
	                // A missing date or dateOfInterest both become 0.
	                long startDate = obj.optLong("date", 0);

	                long expiryDate = obj.optLong("dateOfInterest");
	                String gid = obj.optString("id", null);
	                String hash = obj.optString("hash", null);

	                String threadId = obj.optString("threadId", null);
	                // Without a threadId a pseudo id is built from the card id, so id "abc" gives
	                // "-abc"; with no id either, string concatenation yields "-null".
	                if(TextUtils.isEmpty(threadId)) {
	                    threadId = "-" + gid;
	                }
	                
	                boolean isHidden = false;
	                boolean hideUntil = false;

	                // Only the hide and hideUntil attributes are read, and each flag is set only
	                // when its value is exactly 1, so a hide value of 2 leaves the card visible. A
	                // later entry with the same name overrides an earlier one.
	                JSONArray attrsArray = obj.optJSONArray("attrs");
	                if(attrsArray != null) {
    	                for (int j = 0; j < attrsArray.length(); j++) {
    	                    // A non-object element in attrs throws here, which drops the whole
    	                    // card through the catch below rather than only that attribute.
    	                    JSONObject entry = attrsArray.getJSONObject(j);
    	                    if(entry != null) {
        	                    String name = entry.optString("name");
        	                    int value = entry.optInt("value", 0);
        	                    
        	                    if(!TextUtils.isEmpty(name)) {
        	                        if(name.equals("hide")) {
        	                            isHidden = (value == 1);
        	                        }
        	                        if(name.equals("hideUntil")) {
        	                            hideUntil = (value == 1);
        	                        }
        	                    }
    	                    }
    	                }
	                }

	                String payload = obj.optString("extractedData");

	                if (!TextUtils.isEmpty(payload)) {
    	                // The type starts as 0 and the extractedData payload becomes the card
    	                // text.
    	                Card card = new Card(0, payload, startDate, gid, hash, threadId);

    	                card.setExpiry(expiryDate);
    	                card.setHidden(isHidden);
    	                card.setHiddenUntil(hideUntil);
    	                
    	                ret.put(mid, card);
	                }
			    } catch (JSONException jex) {
				    Logger2.error("CardsHelper", "Error parsing JSONObject, e: " + jex.toString());
				    jex.printStackTrace();
			    }
	        }
		}
		return ret;
	}

	/**
	 * Asks the store for the stored card matching this card's text, the message and the thread id,
	 * then copies text, id, thread id, hidden flags, hash and expiry from the parsed card onto it.
	 * Type, date, rank, expanded state and actions keep the stored values. Returns null when there
	 * is no store or no match.
	 */
	public Card updateCard(Card card, MailMessage message) {
		Card ret = null;
		if( store == null ) {
			return null;
		}

		ret = store.findCard(card.getText(), message, card.getThreadId());

		if( ret != null ) {
		    ret.setText(card.getText());
		    ret.setId(card.getId());
		    ret.setThreadId(card.getThreadId());
		    ret.setHidden(card.isHidden());
		    ret.setHiddenUntil(card.isHiddenUntil());
		    ret.setHash(card.getHash());
		    ret.setExpiry(card.getExpiry());
		}
		return ret;
	}

	/**
	 * Hands the whole map to the store together with the account id; without a store the cards are
	 * silently dropped.
	 */
	public void saveCards(SparseArray<Card> cards, int accountId) {
		if( store != null ) {
			store.saveCards(cards, accountId);
		}
	}

	public String getStoredJson(CalendarEvent event) {
		return store != null ? store.getStoredJson(event) : null;
	}

	/**
	 * True only for a type-12 card whose thread is in threads with a start date later than the
	 * message's received time. For example, a thread mapped to 2000 and a message received at 1500
	 * gives true, while equal times give false. Cards of other types, with an empty thread id, or
	 * whose thread is not in the map are never expired.
	 */
	public boolean isInviteCardExpired(HashMap<String, Long> threads, MailMessage msg, Card card) {
		boolean isExpired = false;
		if (card.getType() == 12) {
			String threadId = card.getThreadId();
			if (!TextUtils.isEmpty(threadId)) {
				Long startDate = threads.get(threadId);
				if (startDate != null && startDate > msg.getReceivedTime()) {
					isExpired = true;
				}
			}
		}
		return isExpired;
	}
	
	/**
	 * Reads the gid of each type-12 card in the thread, newest date_of_interest first, and hides
	 * every row except the first, so only the card with the latest date of interest stays visible.
	 * Zero or one row changes nothing, and any exception, including one from the query, is printed
	 * and swallowed.
	 */
	public void hideOldInviteCards(ContentResolver resolver, String threadId) {
		// Hide old invite cards inside thread
		try {
			Cursor cursor = resolver.query(MailProviderContract.CardColumns.contentUri, 
					new String[] { "gid" }, 
					
					"card_type=? AND thread_id=?" , 
					new String[] { "12", threadId }, 
					
					"date_of_interest DESC");
			if (cursor != null) {
				if (cursor.getCount() > 1) {
					// Step past the first row, which is kept; a count above 1 guarantees a second
					// row exists for the do-while to read.
					cursor.moveToFirst();
					cursor.moveToNext();
					do {
						int gid = cursor.getInt(cursor.getColumnIndexOrThrow("gid"));
						hideInviteCard(resolver, gid);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Sets card_type to 0 on rows of the message table whose card_type is 12 and whose gid
	 * matches, and reports whether at least one row changed. A failure is printed and gives false.
	 */
	private boolean hideInviteCard(ContentResolver resolver, int gid) {
		int count = 0;
		try {
			ContentValues cValues = new ContentValues();
			cValues.put("card_type", 0);
			count = resolver.update(MailProviderContract.MessageColumns.contentUri, cValues, "card_type=? AND gid=?",
					new String[] { "12", gid + "" });
			Logger2.debug("CardsHelper", "hideInviteCards, gid: " + gid + ", update success:" + (count > 0));
					
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count > 0;
	}

	/**
	 * Mutable holder for one card: the payload text, dates, ids, hidden flags, display state and
	 * an optional action list. As a non-static inner class, each instance needs an enclosing
	 * CardsHelper.
	 */
	public class Card {
		private long date;
		private String text;
		private int type;
		private int rank;
		private String id;
		private String threadId;
		private String hash;


		/**
		 * Filled from dateOfInterest by parseCards.
		 */
		private long expiry;
		private boolean hidden;
		private boolean hiddenUntil;
		
		/**
		 * Also written by setDisplayable, so that setter and setExpanded share this one flag.
		 */
		private boolean expanded;

		/**
		 * Null until the first addAction, so getActions returns null for a card that never had an
		 * action.
		 */
		private List<CardAction> items;

		public Card() {

		}
		
		public Card(int type, String text, long date, String id, String hash, String threadId) {
			this.type = type;
			this.text = text;
			this.date = date;
			this.id = id;
			this.hash = hash;
			this.threadId = threadId;
		}

		public String getThreadId() {
            return threadId;
        }
        public void setThreadId(String threadId) {
            this.threadId = threadId;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public int getType() {
			return type;
		}
		
		public long getDate() {
			return date;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
		
		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}
		
		public boolean isExpanded() {
			return expanded;
		}
		
		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}

        public boolean isHiddenUntil() {
            return hiddenUntil;
        }

        public void setHiddenUntil(boolean hiddenUntil) {
            this.hiddenUntil = hiddenUntil;
        }

		public boolean isHidden() {
			return hidden;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}

		public void addAction(CardAction item) {
			if(items == null) {
				items = new ArrayList<>();
			}
			items.add(item);
		}

		/**
		 * Returns the live list, not a copy, or null when no action was ever added.
		 */
		public List<CardAction> getActions() {
			return items;
		}
		
		public void setRank(int rank) {
			this.rank = rank;
		}
		
		public int getRank() {
			return rank;
		}

        public long getExpiry() {
            return expiry;
        }

        public void setExpiry(long expiry) {
            this.expiry = expiry;
        }

        // Whether the message's card can be shown, set by the card factory: the handlers keep
        // only cards that are isExpanded.
        public void setDisplayable(boolean displayable) {
            this.expanded = displayable;
        }
		
	}

	/**
	 * Action within a card
	 */
	public class CardAction {
		private int actionType;
		private String label;
		private boolean primary;
		private boolean enabled;

        /**
         * Set together by setSchedule; all three stay zero until it is called.
         */
        private long start = 0;
        private long end = 0;
        private int count = 0;

		/**
		 * Set by setWindow independently of the schedule fields; zero until then.
		 */
		private long windowStart = 0;
        private long windowEnd = 0;

		private String url;
		private String title;
		private String subtitle;
		private String icon;

		public int getActionType() {
			return actionType;
		}

		public void setActionType(int actionType) {
			this.actionType = actionType;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isPrimary() {
			return primary;
		}


		public void setPrimary(boolean primary) {
			this.primary = primary;
		}
		
		public void setSchedule(long start, long end, int count) {
		    this.start = start;
		    this.end = end;
		    this.count = count;
		}
		
		public long getStart() {
            return start;
        }
        
        public long getEnd() {
            return end;
        }
        
        public int getCount() {
            return count;
        }

        public void setWindow(long start, long end) {
            this.windowStart = start;
            this.windowEnd = end;
        }

        public long getWindowStart() {
            return windowStart;
        }

        public long getWindowEnd() {
            return windowEnd;
        }
        
        public String getUrl() {
            return url;
        }
        
        public void setUrl(String url) {
            this.url = url;
        }

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		// Written to the cards row as local_card_thread_id (groups the cards of one local thread)
		// and extra_sort_info (a time the dashboard sorts and filters by).
		private String localCardThreadId;
		private long extraSortInfo;

		public String getLocalCardThreadId() {
			return localCardThreadId;
		}

		public void setLocalCardThreadId(String localCardThreadId) {
			this.localCardThreadId = localCardThreadId;
		}

		public long getExtraSortInfo() {
			return extraSortInfo;
		}

		public void setExtraSortInfo(long extraSortInfo) {
			this.extraSortInfo = extraSortInfo;
		}

		// Set by the card factory for the message's card: the asset identifier, and for calendar
		// cards the event id, its ICS data and whether a reply is requested; the card status.
		private String identifier;
		private long eventId;
		private String eventDetails;
		private boolean rsvp;
		private int cardStatus;

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public void setEventId(long eventId) {
			this.eventId = eventId;
		}

		public void setEventDetails(String eventDetails) {
			this.eventDetails = eventDetails;
		}

		public void setRsvp(boolean rsvp) {
			this.rsvp = rsvp;
		}

		public void setCardStatus(int cardStatus) {
			this.cardStatus = cardStatus;
		}
	}
}
