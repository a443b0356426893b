/*
 * Binds calendar-type dashboard cards into a row's layout. The constructor looks up the reply,
 * add-to-calendar, change and divider views once and styles them for the current theme. On each
 * bind, createCard picks a renderer path by the record's card model and passes a fresh ViewHolder
 * from createEventItem that wraps those same views together with fields read from the record. The
 * container given to the constructor, not the one passed to createCard, is the layout that gets
 * filled.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CalendarCard;
import com.garrobex.mobile.mail.cards2.DayGroupCard;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cardviews.CalendarCardRenderer;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.ViewHolder;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.widget.CardTableLayout;

/**
 * Keeps the view references found in the constructor for the life of the holder, so every bind
 * reuses the same views.
 */
public class CalendarCardHolder extends CardBinder {

    private LinearLayout container;
    private View rootView;
    private View replyHolder;
    private TextView maybeButton;
    private TextView noButton;
    private TextView yesButton;
    private View divider;
    private TextView statusView;
    private View addToCalHolder;
    private TextView addButton;
    private TextView removeButton;
    private View changeHolder;
    private View replyDivider;
    private TextView moreItemsView;

    /**
     * When v is null, every view field stays null, and later calls to createEventItem pass those
     * nulls into the ViewHolder.
     */
    public CalendarCardHolder(View v, LinearLayout container) {

        rootView = v;
        this.container = container;

        if(v != null) {

            boolean darkTheme = ThemeManager.isDarkTheme();

            v.setBackgroundColor(v.getResources().getColor(R.color.agenda_header_background));
            // Dark theme takes the dark card background and any other theme takes white.
            v.setBackgroundColor(v.getResources().getColor(darkTheme ? R.color.dark_card_background : R.color.white));

            replyHolder = v.findViewById(R.id.cal_reply_holder);
            // Starts hidden; whether the reply row shows again is left to the renderer that gets
            // this view through the ViewHolder.
            replyHolder.setVisibility(View.GONE);

            maybeButton = (TextView) v.findViewById(R.id.cal_maybe);
            noButton = (TextView) v.findViewById(R.id.cal_no);
            yesButton = (TextView) v.findViewById(R.id.cal_yes);

            changeHolder = v.findViewById(R.id.cal_change_holder);
            statusView = (TextView) v.findViewById(R.id.cal_status);

            // All three reply buttons share the same purple background resource, so a color change
            // here has to be made three times to keep them matching.
            BackgroundDrawables.setBackgroundRes(maybeButton, R.color.mail_purple_color, true);
            BackgroundDrawables.setBackgroundRes(noButton, R.color.mail_purple_color, true);
            BackgroundDrawables.setBackgroundRes(yesButton, R.color.mail_purple_color, true);

            divider = v.findViewById(R.id.cal_divider_line);
            replyDivider = v.findViewById(R.id.cal_reply_divider);
            // Colored from the application context's resources rather than from v's, so it does
            // not follow the view's own context.
            replyDivider.setBackgroundColor(AppGlobals.appContext.getResources().getColor(R.color.dashboard_calendar_event_card_divider_color));

            moreItemsView = (TextView) v.findViewById(R.id.cal_more_items);

            addToCalHolder = v.findViewById(R.id.cal_addtocal_holder);
            addButton = (TextView) v.findViewById(R.id.cal_add);
            removeButton = (TextView) v.findViewById(R.id.cal_remove);

        }
    }

    @Override
    public CalendarItem createCard(MessageRecord record, Context context, CardTableLayout container, CarRentalViewHolder attachmentCardHolder,ImageView card_download) {
        // Stays null for a DayGroupCard, so callers get null back even though that model was
        // rendered; only a CalendarCard model is returned.
        CalendarItem card = null;
        Object model = record.getCardModel();
        // DayGroupCard is tested first. A model matching neither class is neither rendered nor
        // returned.
        if (model instanceof DayGroupCard) {
            CalendarCardRenderer.bind(context, (DayGroupCard) model, this.container, record, attachmentCardHolder , createEventItem(record));
        } else if (model instanceof CalendarCard) {
            card = (CalendarCard) model;
            CalendarCardRenderer.bind(context, (CalendarCard) card, this.container, record, attachmentCardHolder , createEventItem(record));
        }
        return card;
    }

    @Override
    public boolean handleAction(int actionId, CalendarItem card, CardUpdateListener listener, Context context, int position) {
        return CardUtils.handleRestaurantOverflowAction((RestaurantCard)card, actionId, listener, context, position);
    }

    /**
     * Builds a new ViewHolder on every bind. The view arguments are positional, so their order
     * must match the ViewHolder constructor. The aid, messageCount, subject and label come from the record.
     */
    public ViewHolder createEventItem(MessageRecord record) {
        ViewHolder holder = new ViewHolder(replyHolder, container, divider, moreItemsView, maybeButton, noButton, yesButton, statusView, changeHolder,
                replyDivider, addToCalHolder, addButton, removeButton);

        holder.messageCount = record.getCardType();
        holder.subject = record.getSubject();
        holder.aid = record.getAid();
        holder.label = record.getLabel();
        return holder;
    }

}
