/*
 * Dashboard card binder for car-rental cards. createCard renders a CarRentalCard model into the
 * given container through CarRentalCardRenderer. handleAction sends overflow actions to CardUtils.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;

import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards3.CarRentalCardRenderer;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

public class GenericCardBinder extends CardBinder {

    public GenericCardBinder() {
    }

    @Override
    public CalendarItem createCard(MessageRecord record, Context c, CardTableLayout container, CarRentalViewHolder attachmentCardHolder ,ImageView card_download) {
        CalendarItem card = null;
        // Any other model leaves the container untouched and makes createCard return null.
        if(record.getCardModel() instanceof CarRentalCard) {
            card = (CarRentalCard) record.getCardModel();
            CarRentalCardRenderer.bind(c, (CarRentalCard) card, container, record, attachmentCardHolder);
        }
        return card;
    }

    @Override
    public boolean handleAction(int actionId, CalendarItem card, CardUpdateListener listener, Context context, int position) {
        // Casts the card to CarRentalCard before delegating to CardUtils; the result is whatever
        // that helper returns.
        return CardUtils.handleCarRentalOverflowAction((CarRentalCard) card, actionId, listener, context, position);
    }
}
