/*
 * Fills a message record for one card row. It reads the card's asset id and thread id and looks up
 * message details in the shared MailDataCache by key. On a miss it queries the messages provider
 * with SQL from buildQuery, reads cards (when asked) and the summary from the result, and stores
 * this record in the cache. Subclasses change the thread column matched through localCards, the
 * SQL through buildQuery, and the card cache keys through toStoreKey, getCachedCard and cacheCard.
 */
package com.garrobex.mobile.mail.cards;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.models.MailDataCache;
import com.garrobex.mobile.mail.models.MailItemLruCache;
import com.garrobex.mobile.mailcore.calendar.MessageInfo;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class CardCursor  extends MessageRecord {

	/**
	 * When true, the thread column used for matching and for the cache key is local_card_thread_id
	 * instead of thread_id.
	 */
	protected boolean localCards = false;

	/**
	 * The cards row's thread_id, a text column.
	 */
	protected String threadId;
	
	public CardCursor(Context c, Cursor cardCursor, boolean loadCards){
		super(c, cardCursor, loadCards);
	}	

	@Override
	protected void loadFromProvider(Context c, Cursor cardCursor, boolean loadCards){
		contentType = cardCursor.getString(cardCursor.getColumnIndex("asset_id"));
		threadId = cardCursor.getString(cardCursor.getColumnIndex("thread_id"));

        // The cache key comes from local_card_thread_id when localCards is set and from threadId
        // otherwise, and then passes through toStoreKey. That step leaves it unchanged here; in
        // DealCardCursor a local id "42" becomes "Deal_42".
        cacheKey = toStoreKey(localCards? cardCursor.getString(cardCursor.getColumnIndex("local_card_thread_id")) : threadId);
        int cardType = cardCursor.getInt(cardCursor.getColumnIndex("card_type"));
        // Card type 11 is routed to the calendar branch of buildQuery, which matches by a date
        // window instead of by thread id.
        boolean isCalendarCard = (cardType == 11);
        
        MailDataCache cache = MailDataCache.getInstance();
        MessageInfo info = cache.getItem(cacheKey);
        // On a cache hit no query runs, and the fields are copied from the cached MessageInfo in
        // the else branch.
        if(info == null)
        {
			// A null or empty threadId skips the query, so the fields stay unset and nothing is
			// cached under this key.
			if(!TextUtils.isEmpty(threadId)){
				Uri messagesUrl = MailProviderContract.MessageColumns.contentUri;
				String query = buildQuery(isCalendarCard, cardCursor, cardType);

				// The whole SQL statement goes in the selection slot, with no projection or
				// arguments; the close below is guarded because the cursor may be null.
				Cursor cursor = c.getContentResolver().query(messagesUrl, null, query, null, null);

				// Both readers get the same cursor; cards are read only when loadCards is set.
				if(loadCards)
					readCards(cursor);
			
				readSummary(cursor);
			
				if(cursor != null)
					cursor.close();
					
				// Storing this record under cacheKey sends the next load with the same key down
				// the cache-hit branch, without a query.
				cache.putItem(cacheKey, this);
			}
        }else
        {        	
    		subject = info.getSubject();
    		snippet = info.getSnippet();
    		fromEmail = info.getFromEmail();
    		fromName = info.getFromName();
    		toEmail = info.getToEmail();
    		toName = info.getToName();
    		assetName = info.getAssetName();
    		attachments = info.getAttachments();
    		label = info.getLabel();	
        }
    	
	}

    /**
     * Column qualified with the cards table, because the query joins cards with messages.
     */
    protected String getThreadIdColumn() {
        return localCards ? "cards.local_card_thread_id" : "cards.thread_id";
    }

    /**
     * Builds one of three statements. Ordinary cards get every card row whose thread column equals
     * threadId, newest message first. Type 1001 gets at most two upcoming cards, one per local
     * thread, soonest first. Calendar cards get a date window. threadId is quoted with
     * sqlEscapeString; the times are numbers concatenated directly.
     */
    protected String buildQuery(boolean isCalendarCard, Cursor cardCursor, int cardType)
    {
        String query;
        String threadIdColumn = getThreadIdColumn();
        if(!isCalendarCard)
        {
            if (cardType != 1001)
            {
                // Because cards.valid = 1 sits in the LEFT JOIN condition, card rows with other
                // valid values still come back, with null message columns.
                query = "SELECT DISTINCT messages.folder_name, messages._id, messages.subject, messages.snippet, " +
                        "messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.assetname, " +
                        "cards.card_info as card_info, cards.card_type as card_type, " +
                        "cards.calendar_event_state,cards.hash,cards.asset_id,cards.thread_id as cardthreadid, cards.local_card_thread_id" +
                        " FROM cards" +
                        " LEFT JOIN messages ON messages.aid = cards.aid AND messages.gid = cards.gid AND cards.valid = 1 " +
                        " WHERE " + threadIdColumn + "=" + DatabaseUtils.sqlEscapeString(threadId) +
                        " ORDER BY messages.date DESC";
            } else
            {
                // upcoming deal cards, at most two
                long now = System.currentTimeMillis();
                // date_of_interest must be at or after now and extra_sort_info strictly after now.
                // GROUP BY keeps one row per local thread, and LIMIT 2 caps the result.
                query = "SELECT DISTINCT messages.folder_name, messages._id, messages.subject, messages.snippet, " +
                        "messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.assetname, " +
                        "cards.card_info as card_info, cards.card_type as card_type, " +
                        "cards.calendar_event_state,cards.hash,cards.asset_id,cards.thread_id as cardthreadid, cards.local_card_thread_id" +
                        " FROM cards" +
                        " LEFT JOIN messages ON messages.aid = cards.aid AND messages.gid = cards.gid AND cards.valid = 1 " +
                        " WHERE cards.date_of_interest >= " + now + " AND cards.extra_sort_info > " + now + " AND cards.card_type = 1001" +
                        " GROUP BY cards.local_card_thread_id" +
                        " ORDER BY cards.date_of_interest ASC, cards.extra_sort_info ASC, messages.date DESC, cards.local_card_thread_id ASC LIMIT 2";
            }
        }else
        {
            long dateOfInterest = cardCursor.getLong(cardCursor.getColumnIndex("date_of_interest"));

            long now = System.currentTimeMillis();

            boolean isInFuture = now < dateOfInterest;

            // dateField is the later of now and the card's date_of_interest: with date_of_interest
            // 5000, now 3000 gives 5000 and now 7000 gives 7000.
            long dateField = isInFuture ? dateOfInterest : now;

            // Matches calendar cards in progress at dateField (started at or before it, expiring
            // after it) or starting at or after it. With dateField 7000, a card from 6000 to 8000
            // and one starting at 9000 match, and one from 6000 to 6500 does not.
            query = "SELECT DISTINCT messages.folder_name, messages._id, messages.subject, messages.snippet, " +
                    "messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.assetname, " +
                    "cards.card_info as card_info, cards.card_type as card_type, " +
                    "cards.calendar_event_state,cards.hash,cards.asset_id,cards.thread_id as cardthreadid, cards.local_card_thread_id" +
                    " FROM cards" +
                    " LEFT JOIN messages ON messages.aid = cards.aid AND messages.gid = cards.gid AND cards.valid = 1 " +
                    " WHERE cards.card_type=11" +
                    " AND " +
                    "((cards.date_of_interest <= " + dateField + " AND cards.date_of_interest_expiry_time > " + dateField + ")" + " OR " + "(cards.date_of_interest >= " + dateField + "))" +
                    " GROUP BY cards.thread_id" +
                    " ORDER BY cards.date_of_interest ASC, cards.date_of_interest_expiry_time ASC";

        }
        return query;
    }

    /**
     * Card lookups use the key as given here; DealCardCursor overrides this to add its prefix.
     */
    @Override
    protected CalendarItem getCachedCard( String cardCacheKey) {
        return MailItemLruCache.getInstance().getItem(cardCacheKey);
    }

    @Override
    protected void cacheCard(String cacheKey, CalendarItem card) {
        MailItemLruCache.getInstance().putItem(cacheKey, card);
    }

    /**
     * Identity mapping; subclasses override it to give their entries a separate key space in the
     * caches.
     */
    protected String toStoreKey(String cardCacheKey)
    {
        return  cardCacheKey;
    }

}
