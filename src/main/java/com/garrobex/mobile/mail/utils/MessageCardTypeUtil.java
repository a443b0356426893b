/*
 * Turns a message's card type into a list view type and a view type into a layout resource.
 * cardTypeMap is picked once, when the class is initialized, from the session's cards-in-list
 * flag; only the enabled map has the deal card types 1001 and 1002, mapped to view types 7 and 8.
 * getCardTypeFromCursor reads the cursor's current row and maps its card type, and getLayoutId
 * scans the map in reverse, from view type to card type.
 */
package com.garrobex.mobile.mail.utils;

import android.database.Cursor;
import android.support.v4.util.SimpleArrayMap;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class MessageCardTypeUtil {

    // Maps a message's card type to the list item view type
    private static final SimpleArrayMap<Integer, Integer> cardTypeMap = AppGlobals.getSession().isCardsInListEnabled() ? new SimpleArrayMap<Integer, Integer>(7) {{
        // Keys are card types and values are view types; 11 and 12 share view type 12, and both
        // resolve to smart_card_layout in getLayoutId.
        put(0, 0);
        put(1, 1);
        put(2, 2);
        put(3, 3);
        put(4, 4);
        put(5, 5);
        put(8, 9);
        put(7, 11);
        put(11, 12);
        put(12, 12);
        put(1000, 6);
        put(1001, 7);
        put(1002, 8);
    }} : new SimpleArrayMap<Integer, Integer>(7) {{
        put(0, 0);
        put(1, 1);
        put(2, 2);
        put(3, 3);
        put(4, 4);
        put(5, 5);
        put(8, 9);
        put(7, 11);
        put(11, 12);
        put(12, 12);
        put(1000, 6);
    }};

    /**
     * Deal types 1001 and 1002 share one layout. Every type other than 0, 1000, 1001 and 1002 uses
     * smart_card_layout.
     */
    public static int getLayoutForCardType(int cardType) {
        switch (cardType) {
            case 0:
                return R.layout.message_list_item;
            case 1000:
                return R.layout.multi_card_layout;
            case 1001:
            case 1002:
                return R.layout.ml_deal_smart_card_layout;
            default:
                return R.layout.smart_card_layout;
        }
    }

    /**
     * Returns view type 0 when cards in list are off, when the cursor is closed, or when the row's
     * card_type is 12 and forceLookup is false.
     */
    public static int getCardTypeFromCursor(Cursor cursor, boolean forceLookup) {
        int cardType = 0;

        if (AppGlobals.getSession().isCardsInListEnabled()) {

            if (cursor != null && cursor.isClosed()) {

                Logger2.error("AolMail - MessageListCardUtil", "+++ +++ !!! cursor.isClosed() in getCardTypeFromCursor()");
                Utils.logException(new Exception(" !!! cursor.isClosed() in getCardTypeFromCursor()"));
            }
            else if (forceLookup || cursor.getInt(cursor.getColumnIndex("card_type")) != 12) {

                int key = 0;
                try {
                    // Drafts use card type 0, the plain message item, without building a
                    // MessageRecord; if the lookup throws, key also stays 0.
                    if (cursor.getInt(cursor.getColumnIndex("draft")) > 0)
                        key = 0;
                    else
                        key = new MessageRecord(AppGlobals.appContext, cursor, AppGlobals.getSession().isCardsInListEnabled()).getCardType();
                }
                catch(Throwable th) {
                    Logger2.error("AolMail - MessageListCardUtil", " +++ +++ !!! exception in getCardTypeFromCursor():" + th.toString());
                    Utils.logException(new Exception(" !!! exception in getCardTypeFromCursor():" + th.toString()));
                }

                // A card type missing from the map, such as 6, leaves the result at 0.
                if (cardTypeMap.containsKey(key))
                    cardType = cardTypeMap.get(key);
            }
        }

        return cardType;
    }

    /**
     * Layout for a list view type (a value of cardTypeMap): the layout of the card type that maps
     * to it. An unknown view type gets the plain message item.
     */
    public static int getLayoutId(int viewType) {
        for (int i = 0; i < cardTypeMap.size(); i++) {
            if (cardTypeMap.valueAt(i) == viewType)
                return getLayoutForCardType(cardTypeMap.keyAt(i));
        }
        return getLayoutForCardType(0);
    }
}
