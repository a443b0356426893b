/*
 * Binds the views of one card row to a MessageRecord and its typed CalendarItem content, and is
 * reused by calling resetViews before each rebind. resetViews clears the actions and menu lists in
 * place and restores default visibility and layout. bindActions wires the overflow view through
 * CardUtils.bindCardClick, with this holder as the KeyedRange. bindFrom sets the sender text and
 * requests a logo. setContentItem supplies the typed card that controls both the logo lookup and
 * handleOverflowAction, so it must come before bindFrom for a logo to be requested. Logo results
 * come back through onResult.
 */
package com.garrobex.mobile.mail.ui.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.FolderGroup;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.KeyedRange;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.event.TextEvent;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;
import com.garrobex.mobile.mail.widget.ExtraActionViewHolder;
import com.garrobex.mobile.mail.widget.ImageMapViewHolder;
import com.garrobex.mobile.mailcore.callbacks.PairCallback;

import java.util.ArrayList;

/**
 * Holds the views of one card row and is reused across cards. As KeyedRange it receives overflow
 * menu actions through handleOverflowAction. As PairCallback it receives logo image results through onResult.
 */
public class CardViewHolder implements KeyedRange, PairCallback {
    Context context;
    LinearLayout rootContainer;
    View ctaView;
    TextView actionText;
    ImageView drawingView;
    TextView statusView;
    TextView fromView;
    RelativeLayout dataContainer;
    ImageView logoView;
    ImageMapViewHolder mapView;
    CardTableLayout detailsTable;
    View overflowView;
    ViewState callback;
    /**
     * resetViews does not clear this field, so a rebind without setContentItem keeps the previous
     * card's item for both the logo check and overflow handling.
     */
    CalendarItem contentItem;
    CardUpdateListener presenter;
    /**
     * Both lists are null until the first resetViews, which creates them; each later reset clears
     * them in place, so the holder keeps the same list objects.
     */
    ArrayList<CardMenuItem> menuItems;
    ArrayList<FolderGroup.FolderKey> actions;
    View starView;
    View actionHolder;
    int position;
    View rootView;
    ExtraActionViewHolder extraActionView;
    /**
     * Set by bindFrom; the sender click listener reads this field when tapped, so it always sends
     * the value from the latest bind.
     */
    String sender;
    View attributionView;

    /**
     * Each child view is looked up once; the action holder, action text and drawing views are
     * searched under the CTA view rather than the root, so the layout must nest them there.
     */
    public CardViewHolder(View view, Context context, ViewState callback, CardUpdateListener presenter, int position) {
        this.context = context;
        this.callback = callback;
        this.presenter = presenter;
        this.position = position;

        rootView = view;
        rootContainer = (LinearLayout) rootView.findViewById(R.id.card_root_container);
        ctaView = rootView.findViewById(R.id.card_cta_vertical);

        this.actionHolder = ctaView.findViewById(R.id.card_action_holder);
        this.actionText = (TextView) ctaView.findViewById(R.id.card_action);
        this.drawingView = (ImageView) ctaView.findViewById(R.id.card_drawing);

        this.statusView = (TextView) rootView.findViewById(R.id.card_status);
        this.fromView = (TextView) rootView.findViewById(R.id.message_item_from);
        this.extraActionView = (ExtraActionViewHolder) rootView.findViewById(R.id.card_extra_Action_view);

        // Made visible here; resetViews hides the status view again whenever a ViewState callback
        // was supplied.
        fromView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        dataContainer = (RelativeLayout) rootView.findViewById(R.id.card_data_container);
        this.logoView = (ImageView) rootView.findViewById(R.id.card_logo_image);

        this.mapView = (ImageMapViewHolder) rootView.findViewById(R.id.cardMapView);
        this.detailsTable = (CardTableLayout) rootView.findViewById(R.id.card_details_container);
        this.overflowView = rootView.findViewById(R.id.card_overflow_actions);
        this.starView = rootView.findViewById(R.id.card_star);

        CardUtils.applyDarkTitleTint(overflowView);
        BackgroundDrawables.setDefaultBackground(overflowView);
        this.attributionView = rootView.findViewById(R.id.card_attribution_holder);
    }

    /**
     * The card argument is not read; what is reset depends only on the holder's own views and on
     * whether callback is null.
     */
    public void resetViews(MessageRecord card) {
        if (actions != null) {
            actions.clear();
        } else {
            actions = new ArrayList<>();
        }
        if (menuItems != null) {
            menuItems.clear();
        } else {
            menuItems = new ArrayList<>();
        }

        // With a ViewState callback the status line and the map are hidden, and without one both
        // are shown.
        statusView.setVisibility(callback != null ? View.GONE : View.VISIBLE);
        mapView.setVisibility(callback != null ? View.GONE : View.VISIBLE);
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        dataContainer.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Width matches the parent and height comes from a dimension resource, replacing any
        // params set while the holder was bound to an earlier card.
        LinearLayout.LayoutParams mapParams =
                new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, context.getResources()
                        .getDimensionPixelSize(R.dimen.card_bing_image_height_port));

        mapView.setLayoutParams(mapParams);
        detailsTable.setPadding(0, 0, 0, 0);

        detailsTable.hideAllRows();
        mapView.setImageBitmap(null);
        extraActionView.setVisibility(View.GONE);
        fromView.setVisibility(View.VISIBLE);
        fromView.setAlpha(1.0f);
        // INVISIBLE rather than GONE, so the logo keeps its layout space while hidden; the alpha
        // is also reset to fully opaque.
        logoView.setVisibility(View.INVISIBLE);
        logoView.setAlpha(1.0f);
    }

    /**
     * Passes the current menuItems and actions lists, plus this holder as the KeyedRange; before
     * the first resetViews both lists are still null.
     */
    public void bindActions(MessageRecord card) {
        CardUtils.bindCardClick(this.overflowView, context, card, menuItems, actions, callback, presenter, this,
                false);
        // When the map is hidden, reapplies the same full-width, wrap-content params that
        // resetViews sets on the data container.
        if (mapView.getVisibility() == View.GONE) {
            dataContainer.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void bindFrom(MessageRecord card, String from) {
        sender = from;
        // Surrounding whitespace is trimmed; a null sender stays null.
        sender = sender != null ? sender.trim() : sender;
        if ((contentItem != null) && CardUtils.isActiveStatus(contentItem.getSequence())) { // For non-active cards, no
            // logo to display
            if ((contentItem != null) && (contentItem.getSequence() == 4)
                    && (contentItem instanceof HotelCard)
                    && ((HotelCard) contentItem).getBrokerName() != null
                    && ((HotelCard) contentItem).getBrokerName().equalsIgnoreCase("airbnb")) {

                // Airbnb cards use the airbnb logo.
                logoView.setTag(CardUtils.buildLowercaseKey("logo", "airbnb"));
                AppGlobals.getSession().requestImage("logo", "airbnb", this);
            } else {
                // Uses the caller's trimmed value, so an empty or null sender still goes into the
                // tag key and the request; the getFromName fallback below changes only the text
                // shown.
                logoView.setTag(CardUtils.buildLowercaseKey("logo", sender));

                AppGlobals.getSession().requestImage("logo", sender, this);
            }

        } else {
            // An item that is null or not active gets no logo request, and its tag is cleared so a
            // reused holder does not keep the previous card's key.
            logoView.setTag(null);
        }

        // The fallback applies after the logo request: for example, from "  " trims to "", the
        // logo is requested for "", and the view then shows card.getFromName().
        if (TextUtils.isEmpty(sender)) {
            sender = card.getFromName();
        }

        fromView.setText(sender);
        if (AppGlobals.getSession().isSenderClickEnabled()) {
            // Attached only when the session enables sender clicks; the listener dispatches a
            // TextEvent with the current sender field.
            fromView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AppGlobals.getSession().getEventBus().dispatchEvent(new TextEvent(sender));
                }

            });
        }
    }

    public void updateStatus(MessageRecord card) {
        // createState builds a new CarRentalViewHolder on each call only to read its mode; the
        // star is shown or hidden by the record's flag only when that mode is 2, and otherwise
        // left as it was.
        if ((card != null) && createState().mode == 2)
            starView.setVisibility(card.isFlagged() ? View.VISIBLE : View.GONE);
    }

    /**
     * A null item disables the logo lookup and makes handleOverflowAction return false.
     */
    public void setContentItem(CalendarItem card) {
        // Call this for every card bound, before bindFrom or any overflow action, because
        // resetViews leaves the old item in place.
        contentItem = card;

    }

    // Dispatches an overflow action to the handler for this card's type.
    @Override
    public boolean handleOverflowAction(int eventType, int fieldHashcode) {
        // The sequence selects the handler and the item is cast to the matching type, so an item
        // whose sequence and class disagree throws ClassCastException; sequences 5, 6 and any
        // value not listed leave the result false.
        boolean response = false;
        if (contentItem != null) {
            switch (contentItem.getSequence()) {
                case 1:
                    response = CardUtils.handleFlightOverflowAction((FlightCard) contentItem, eventType, presenter,
                            context, fieldHashcode);
                    break;
                // Unlike the other handlers, the train handler is not given fieldHashcode, which
                // CardMenuListener fills with the record's id.
                case 2:
                    response = CardUtils.handleTrainOverflowAction((TrainCard) contentItem, eventType, presenter,
                            context);
                    break;
                case 3:
                    response = CardUtils.handleCarRentalOverflowAction((CarRentalCard) contentItem, eventType,
                            presenter, context, fieldHashcode);
                    break;
                case 4:
                    response = CardUtils.handleHotelOverflowAction((HotelCard) contentItem, eventType, presenter,
                            context, fieldHashcode);
                    break;
                case 7:
                    response = CardUtils.handleEventCardOverflowAction((EventCard) contentItem, eventType, presenter,
                            context, fieldHashcode);
                    break;
                case 8:
                    response = CardUtils.handleRestaurantOverflowAction((RestaurantCard) contentItem, eventType,
                            presenter, context, fieldHashcode);
                    break;
                default:
                    break;

            }
        }
        return response;
    }

    @Override
    public String getKey() {
        // Returns whatever Utils.encodeViewAsImage produces for the root view; CardMenuListener
        // puts this key into the feedback event.
        return Utils.encodeViewAsImage(rootView);
    }

    /**
     * Wraps this row's shared views and current lists in a fresh holder on every call, with null
     * as the eighth argument; nothing here keeps the result.
     */
    protected CarRentalViewHolder createState() {
        return new CarRentalViewHolder(actionHolder, actionText, statusView, mapView,
                attributionView, actions, menuItems, null, presenter, position, drawingView, extraActionView,
                fromView);
    }

	@Override
	public void onResult(String key, String value) {
		// Passes the logo and sender views, together with the result's key and value, to
		// CardUtils.updateTaggedAttribution; the logo view still carries the tag set in bindFrom.
		CardUtils.updateTaggedAttribution(this.logoView, this.fromView, key, value);		
	}
}
