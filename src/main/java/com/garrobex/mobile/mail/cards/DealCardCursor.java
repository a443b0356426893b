/*
 * A CardCursor for deal cards that matches on local_card_thread_id. It sets localCards before the
 * base load, so the message cache key comes from the local thread id. Its query returns one
 * grouped row for that local thread. Every card cache key gets the "Deal_" prefix, so deal entries
 * in MailItemLruCache never share a key with unprefixed card keys.
 */
package com.garrobex.mobile.mail.cards;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.models.MailItemLruCache;

public class DealCardCursor  extends CardCursor{

    public DealCardCursor(Context c, Cursor cardCursor, boolean loadCards){
        super(c, cardCursor, loadCards);
    }

    @Override
    protected void loadFromProvider(Context c, Cursor cardCursor, boolean loadCards) {

        // Must come before the base load, which reads localCards to choose the cache key column.
        localCards = true;

        super.loadFromProvider(c, cardCursor, loadCards);
    }

    @Override
    protected String buildQuery(boolean isCalendarCard, Cursor cardCursor, int cardType)
    {
        // String.valueOf turns a null id into the text "null", so the query matches that literal
        // instead of failing.
        String localThreadId = cardCursor.getString(cardCursor.getColumnIndex("local_card_thread_id"));
        String query = "SELECT DISTINCT messages.folder_name, messages._id, messages.subject, messages.snippet, " +
                "messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.assetname, " +
                "cards.card_info as card_info, cards.card_type as card_type, " +
                "cards.calendar_event_state,cards.hash,cards.asset_id,cards.thread_id,cards.local_card_thread_id" +
                " FROM cards" +
                " LEFT JOIN messages ON messages.aid = cards.aid AND messages.gid = cards.gid AND cards.valid = 1 " +
                " WHERE cards.local_card_thread_id =" + DatabaseUtils.sqlEscapeString(String.valueOf(localThreadId)) + " GROUP BY cards.local_card_thread_id" +  " ORDER BY messages.date DESC";

        return query;
    }

    @Override
    protected CalendarItem getCachedCard( String cardCacheKey) {
        // The prefix is added here and in cacheCard, so callers pass the unprefixed key to both.
        return MailItemLruCache.getInstance().getItem(toStoreKey(cardCacheKey));
    }

    @Override
    protected String toStoreKey(String cardCacheKey) {
        return "Deal_" + cardCacheKey;
    }

    @Override
    protected void cacheCard(String cacheKey, CalendarItem card) {
        MailItemLruCache.getInstance().putItem(toStoreKey(cacheKey), card);
    }
}
