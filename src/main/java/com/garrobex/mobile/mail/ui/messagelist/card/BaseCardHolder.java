/*
 * Shared base for message-list rows that show a structured card instead of a plain message. The
 * constructors look up the common card views once. Each bind resets those views and the reused
 * items and cards lists, so a recycled holder shows nothing from its previous row. A subclass then
 * fills in its own card model and ends with bindActions, while setFromText may request a sender
 * logo whose answer comes back through onResult.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.KeyedRange;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.widget.CardTableLayout;
import com.garrobex.mobile.mail.widget.ExtraActionViewHolder;
import com.garrobex.mobile.mail.widget.ImageMapViewHolder;
import com.garrobex.mobile.mailcore.callbacks.PairCallback;

import java.util.ArrayList;

/**
 * Base holder for card items in the message list; binds the shared card views,
 * the optional calendar header and the sender logo.
 */
public abstract class BaseCardHolder extends MessageCardHolder implements KeyedRange, PairCallback {


    /**
     * Card model of the current row, set by subclass bind and read by setFromText and the overflow
     * handlers; base bind never clears it, so a record without a card model keeps the previous
     * row's value.
     */
    String subject;
    CalendarItem item;
    /**
     * Cleared in place on each bind, or created on the first, then handed to both
     * createActionState and bindActions.
     */
    protected ArrayList<FolderKey> items;
    protected ArrayList<CardMenuItem> cards;
    protected CardUpdateListener listener;


    View cardContent;
    LinearLayout cardRoot;
    TextView actionText;

   TextView headerStatus;
    TextView status;
    TextView senderText;
    ImageView drawing;
    ImageView logoImage;
    ImageMapViewHolder mapView;
    View actionHolder;
    CardTableLayout detailsTable;
    ViewStub calendarStub;
    ExtraActionViewHolder extraActionView;
    View overflowActions;
    View attributionHolder;


    View flagsContainer2;
    private boolean calendarMode = false;

    View calendarHeaderView;
    LinearLayout calendarHeader;

    /**
     * Runs the four-argument constructor first so calendarStub is found before it is inflated;
     * only a holder built with calendarMode true has calendarHeaderView, which bind relies on.
     */
    public BaseCardHolder(View itemView, Context ctx, ViewState state, CardUpdateListener listener, boolean calendarMode) {
        this(itemView, ctx, state,listener);
        this.calendarMode =  calendarMode;
        if (calendarMode && this.calendarHeaderView == null) {
            this.calendarHeaderView = calendarStub.inflate();
            this.calendarHeader = (LinearLayout) calendarHeaderView.findViewById(R.id.cal_header);
        }
    }

    public BaseCardHolder(View itemView, Context ctx, ViewState viewState, CardUpdateListener listener) {
        super(itemView, ctx, viewState);
        this.listener = listener;

        cardContent = itemView.findViewById(R.id.card_content_container);
        cardRoot = (LinearLayout) cardContent.findViewById(R.id.card_root);
        actionText = (TextView) cardContent.findViewById(R.id.card_action);
        headerStatus = (TextView) itemView.findViewById(R.id.card_status);
        status = (TextView) cardContent.findViewById(R.id.card_status);

        senderText = (TextView) cardContent.findViewById(R.id.message_item_from);
        drawing = (ImageView) cardContent.findViewById(R.id.card_drawing);
        logoImage = (ImageView) cardContent.findViewById(R.id.card_logo_image);
        mapView = (ImageMapViewHolder) cardContent.findViewById(R.id.cardMapView);
        mapView.setVisibility(View.GONE);
        actionHolder = cardContent.findViewById(R.id.card_action_holder);
        detailsTable = (CardTableLayout) cardContent.findViewById(R.id.card_details_container);
        calendarStub = (ViewStub) cardContent.findViewById(R.id.stub_calendar);
        extraActionView = (ExtraActionViewHolder) cardContent.findViewById(R.id.card_extra_Action_view);
        overflowActions = cardContent.findViewById(R.id.card_overflow_actions);
        CardUtils.applyDarkTitleTint(overflowActions);

        BackgroundDrawables.setDefaultBackground(overflowActions);

        attributionHolder = cardContent.findViewById(R.id.card_attribution_holder);
        flagsContainer2 = itemView.findViewById(R.id.message_flags_container);
        flagsContainer2.setVisibility(View.VISIBLE);

    }
    /**
     * Must run before a subclass binds its card: it empties items and cards and hides every
     * details row, so a recycled holder keeps no rows or menu entries from its previous record.
     */
    @Override
    public void bind(MessageRecord mrec) {
        super.bind(mrec);

        if (items != null) {
            items.clear();
        } else
            items = new ArrayList<FolderKey>();

        if (cards != null) {
            cards.clear();
        } else
            cards = new ArrayList<CardMenuItem>();

        detailsTable.hideAllRows();

        if (calendarMode) {
            cardRoot.setVisibility(View.GONE);
            calendarHeaderView.setVisibility(View.VISIBLE);
            if (calendarHeader != null)
                calendarHeader.removeAllViews();
        } else {
            cardRoot.setVisibility(View.VISIBLE);
            if (calendarHeaderView != null) {
                calendarHeaderView.setVisibility(View.GONE);
            }
        }

        mapView.setImageBitmap(null);

        extraActionView.setVisibility(View.GONE);

        // Restores visible sender text and an invisible logo at full opacity, undoing whatever the
        // previous row's logo result left behind.
        senderText.setVisibility(View.VISIBLE);
        senderText.setAlpha(1f);
        logoImage.setVisibility(View.INVISIBLE);
        logoImage.setAlpha(1f);
    }

    /**
     * Subclasses call this last, after their binder got items and cards through createActionState,
     * so the overflow click sees the lists as that binder left them.
     */
    protected void bindActions(MessageRecord mrec) {
        CardUtils.bindCardClick(overflowActions, context, mrec, cards, items, listConfig, listener, this, false);
        updateSnoozeHeight(mrec);

    }

    /**
     * The base implementation receives null and the sender string goes into senderText instead.
     * The logo tag is cleared first and set again only when a logo is requested, to a key built
     * from the requested name.
     */
    @Override
    protected void setFromText(MessageRecord mrec, String from) {
        super.setFromText(mrec, null);

        fromText.setEllipsize(TextUtils.TruncateAt.END);
        logoImage.setTag(null);

        if (!TextUtils.isEmpty(from))
         {
            senderText.setText(from);
            // Display keeps the original spacing while the logo key and request use the trimmed
            // value, e.g. "Shop " is shown as given but requested as "Shop".
            from = from.trim();
            if (CardUtils.isActiveStatus(threadCount)) {
                // hotel cards brokered by airbnb use the airbnb logo instead of the sender's
                if(item != null && item.getSequence() == 4 && item instanceof HotelCard
                        && ((HotelCard)item).getBrokerName() != null && ((HotelCard)item).getBrokerName().equalsIgnoreCase("airbnb")) {
                    logoImage.setTag(CardUtils.buildLowercaseKey("logo", "airbnb"));
                    AppGlobals.getSession().requestImage("logo", "airbnb", this);
                } else {
                    logoImage.setTag(CardUtils.buildLowercaseKey("logo", from));
                    AppGlobals.getSession().requestImage("logo", from, this);
                }

            } else
                logoImage.setTag(null);

        }
        // While searching, rows whose card type is not 1 show the record's label in fromText, or
        // load participants when it is empty; otherwise an empty from falls back to the sent-list
        // sender label or the record's display sender.
        if (mrec.getCardType() != 1 && isSearching()) {
            if (TextUtils.isEmpty(mrec.getLabel())) {
                cardMessage = mrec;
                loadParticipants();
            } else
                fromText.setText(mrec.getLabel());
        } else
            if (TextUtils.isEmpty(from)) {
                String sender = listConfig.isSent() ? getSenderLabel(mrec) : mrec.getDisplayFrom(true);
                senderText.setText(sender);
            }


    }

    /**
     * Builds a new helper per call around the shared action views and the current lists; each
     * subclass bind calls it once.
     */
    protected CarRentalViewHolder createActionState() {
        return new CarRentalViewHolder(actionHolder, actionText, headerStatus, mapView, attributionHolder, items, cards, listConfig, listener, 1, drawing, extraActionView,senderText);
    }

    /**
     * Answer to the requestImage call in setFromText; logoImage still carries the key of the
     * latest request when it is passed on with the two returned strings.
     */
    @Override
    public void onResult(String location, String query) {
        CardUtils.updateTaggedAttribution(logoImage, senderText, location, query);

    }
}
