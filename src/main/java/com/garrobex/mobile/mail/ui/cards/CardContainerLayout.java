/*
 * Stacks the booking-style cards extracted from one mail message inside a RelativeLayout, reusing
 * five card slots from the inflated layout and inflating more when a message has extra cards. A
 * caller first runs bindMessage, which records the message, decides from the gid and aid tags
 * whether the views must be rebound, and on rebind hides every card and resets the write position.
 * It then calls bindCard once per card in order; each call fills the slot at currentCardIndex and
 * advances it. The three lists are parallel and indexed by card position, and expandedCardIndex
 * picks the single slot shown in expanded form.
 */
package com.garrobex.mobile.mail.ui.cards;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.data.cards.CarRentalCardData;
import com.garrobex.mobile.mail.data.cards.CardData;
import com.garrobex.mobile.mail.data.cards.EventCardData;
import com.garrobex.mobile.mail.data.cards.FlightCardData;
import com.garrobex.mobile.mail.data.cards.HotelCardData;
import com.garrobex.mobile.mail.data.cards.MessageDetails;
import com.garrobex.mobile.mail.data.cards.RestaurantCardData;
import com.garrobex.mobile.mail.data.cards.ShoppingCardData;
import com.garrobex.mobile.mail.data.cards.TrainCardData;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.CardViewBinder;

import java.util.ArrayList;

public class CardContainerLayout extends RelativeLayout {
	private Context context;
	private MessageRecord messageRecord;

	/**
	 * Position of the slot the next bindCard call fills; hideAllCards resets it to 0, and each
	 * bindCard call adds one.
	 */
	private int currentCardIndex = 0;

	/**
	 * Parallel to collapsedCards and cardLayouts: entry i of each belongs to the same card slot,
	 * so all three must always grow together.
	 */
	private ArrayList<LinearLayout> expandedCards = new ArrayList<LinearLayout>();
	private ArrayList<LinearLayout> collapsedCards = new ArrayList<LinearLayout>();
	private ArrayList<RelativeLayout> cardLayouts = new ArrayList<RelativeLayout>();

	private ViewState messageListCallback;
	CardUpdateListener smartCardCallback;
	private int multiCardMarginTop;

	/**
	 * Slot shown expanded, with -1 meaning none; bindMessage changes it only when it decides to
	 * rebind.
	 */
	int expandedCardIndex = -1;
	boolean forceRebind = false;
	/**
	 * Number of cards the bound message reports, used to find the last card, which gets no top
	 * margin.
	 */
	private int cardCount = 0;

	public CardContainerLayout(Context context) {
		super(context);
		this.context = context;
	}

	public CardContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	// Register each card's layout and respective expanded / collapsed card
	// information, so we don't have to search for the individual cards
	private void initCardLayouts() {
		// Runs the registration once per view; later binds of a recycled view reuse the cached
		// lists. Registering card_4 first makes index 0 refer to card_4 and index 4 to card_0.
		if (cardLayouts.size() <= 0) {
			registerCardLayout(R.id.card_4);
			registerCardLayout(R.id.card_3);
			registerCardLayout(R.id.card_2);
			registerCardLayout(R.id.card_1);
			registerCardLayout(R.id.card_0);
		}
	}

	private void registerCardLayout(int cardLayoutId) {
		// Assumes the slot ids exist in the inflated children; findViewById returning null would
		// make the next lookup throw.
		RelativeLayout cardLayout = (RelativeLayout) findViewById(cardLayoutId);
		cardLayouts.add(cardLayout);

		LinearLayout expandedCard = (LinearLayout) cardLayout.findViewById(R.id.expanded_card);
		LinearLayout collapsedCard = (LinearLayout) cardLayout.findViewById(R.id.collapsed_card);

		expandedCards.add(expandedCard);
		collapsedCards.add(collapsedCard);
	}

	/**
	 * Returns true when the caller should go on to bind the cards, and false when the same message
	 * with the same expanded card is already shown. A null record skips all bookkeeping and also
	 * returns true.
	 */
	public boolean bindMessage(MessageRecord messageRecord_, ViewState messageListCallback,
			CardUpdateListener smartCardCallback, int expandedCardIndex) {
		boolean rebind = false;
		boolean alreadyBound = false;

		// getDimension yields pixels as a float, and the cast truncates, so 7.8 becomes 7.
		multiCardMarginTop = (int) getContext().getResources().getDimension(R.dimen.multi_card_margin_top);

		initCardLayouts();

		if (messageRecord_ != null) {
			setMessageRecord(messageRecord_);
			setMessageListAdapterCallback(messageListCallback);
			setSmartCardCallback(smartCardCallback);
			// Card count comes from the record's details, which must be a MessageDetails or the
			// cast throws.
			cardCount = ((MessageDetails) messageRecord_.getDetails()).getCardCount();

			int currentAid = messageRecord_.getAid();
			int currentGid = messageRecord_.getGid();

			Integer tagId = (Integer) getTag(R.id.card_gid);
			// Id's haven't been set before binding
			if (tagId == null) {
				rebind = true;
			} else {
				// The aid tag is always written together with the gid tag, so a non-null gid tag
				// implies an aid tag to unbox.
				int lastGid = (Integer) getTag(R.id.card_gid);
				int lastAid = (Integer) getTag(R.id.card_aid);

				if (lastGid != currentGid || lastAid != currentAid) {
					// Card already used to represent another message, need
					// rebind
					rebind = true;
				} else {
					// Example: the same message bound again with expandedCardIndex 2 while this
					// view already shows 2, and forceRebind false, leads to alreadyBound and a
					// false return.
					if (!forceRebind && this.expandedCardIndex == expandedCardIndex) {
						// Same message id and same card already expanded, can
						// just return without rebind
						alreadyBound = true;
					} else {
						// Same message, different expanded card or forced rebind
						rebind = true;
					}
				}
			}
			if (rebind) {
				this.expandedCardIndex = expandedCardIndex;
				// Hiding every slot and rewinding the index makes the following bindCard calls
				// start again at slot 0; slots the new message does not fill stay hidden.
				hideAllCards();
			}
			// Tags are refreshed on every non-null bind so the next call compares against this
			// message.
			setTag(R.id.card_gid, currentGid);
			setTag(R.id.card_aid, currentAid);
		}
		// The background must be a LayerDrawable holding the card_background_drawable_id layer, or
		// the cast or the layer swap fails. mutate stops the transparent replacement from reaching
		// other views that share the same drawable state.
		LayerDrawable layerDrawable = (LayerDrawable) this.getBackground();
		layerDrawable.mutate();
		Drawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.transparent));
		layerDrawable.setDrawableByLayerId(R.id.card_background_drawable_id, colorDrawable);

		return !alreadyBound;
	}

	public void setMessageRecord(MessageRecord messageRecord) {
		this.messageRecord = messageRecord;
	}

	public void setMessageListAdapterCallback(ViewState messageListCallback) {
		this.messageListCallback = messageListCallback;
	}

	public void setSmartCardCallback(CardUpdateListener smartCardCallback) {
		this.smartCardCallback = smartCardCallback;

	}

	/**
	 * Fills the slot at currentCardIndex and then advances it, so calls must follow card order
	 * after bindMessage. A null card is skipped without advancing, so the next card takes that
	 * slot.
	 */
	public void bindCard(CardData cardData) {
		if (cardData == null) {
			return;
		}

		// Create views and holders and bind the card data to the holders
		LinearLayout collapsedCard;
		LinearLayout expandedCard;
		ExpandedCardHolder expandedCardHolder;
		CollapsedCardHolder collapsedCardHolder;
		String detailText = "";
		String title = "";
		int collapsedCardBackground;
		int illustration = -1;
		int drawingContentDescription = -1;
		int cardIcon = -1;
		int highlightColor = -1;
		int cardShadowId;

		// Example: with cardCount 3, only the call at index 2 is last; with cardCount 0 no index
		// matches.
		boolean isLast = currentCardIndex == cardCount - 1;
		
		RelativeLayout currentCardLayout = null;
		// Indexes past the registered slots, for example the sixth card at index 5, fall through
		// to inflating a new slot.
		if (currentCardIndex < expandedCards.size()) {
			currentCardLayout = cardLayouts.get(currentCardIndex);
			expandedCard = expandedCards.get(currentCardIndex);
			collapsedCard = collapsedCards.get(currentCardIndex);
		} else {
			expandedCard = null;
			collapsedCard = null;
		}

		if (expandedCard == null) {
			// Card view don't exist, create them
			currentCardLayout = createCardLayout(isLast);
			collapsedCard = (LinearLayout) currentCardLayout.findViewById(R.id.collapsed_card);
			expandedCard = (LinearLayout) currentCardLayout.findViewById(R.id.expanded_card);
		}

		// Binding the expanded holder information
		expandedCardHolder = (ExpandedCardHolder) expandedCard.getTag(R.id.card_holder);
		collapsedCardHolder = (CollapsedCardHolder) collapsedCard.getTag(R.id.card_holder);
		if (expandedCardHolder == null) {
			expandedCardHolder = new ExpandedCardHolder(expandedCard, context, messageListCallback, smartCardCallback);
		}

		if (collapsedCardHolder == null) {
			collapsedCardHolder = new CollapsedCardHolder(collapsedCard, context);
		}

		// Only the slot matching expandedCardIndex shows its expanded view; every other bound slot
		// shows the collapsed one.
		if (currentCardIndex == expandedCardIndex) {
			// Set card expanded
			collapsedCard.setVisibility(View.GONE);
			expandedCard.setVisibility(View.VISIBLE);
		} else {
			collapsedCard.setVisibility(View.VISIBLE);
			expandedCard.setVisibility(View.GONE);
		}

		// Rewrites the margin on each bind because the slot chosen as last changes with the
		// message's card count.
		setCardTopMargin(currentCardLayout, isLast);
		expandedCardHolder.setCardData(cardData);
		expandedCardHolder.setMessageRecord(messageRecord);

		detailText = cardData.getDetailText();

		// Card type numbers pick the background, illustration, icon, highlight color and the
		// matching CardViewBinder overloads; the travel types share the travel background and
		// color.
		switch (cardData.getCardType()) {
		case 1:
			FlightCardData flightCardData = (FlightCardData) cardData;
			collapsedCardBackground = R.drawable.travel_card_background_color_drawable;
			illustration = R.drawable.card_drawing_flight;
			drawingContentDescription = R.string.flight_illustration;
			title = flightCardData.getTitle();
			highlightColor = R.color.card_travel_color;
			cardIcon = R.drawable.collapsed_card_icon_flight;
			CardViewBinder.bindHeader(flightCardData, context, expandedCardHolder.headerView,
					expandedCardHolder.statusView);
			CardViewBinder.bindDetails(flightCardData, context, expandedCardHolder.detailsView,
					expandedCardHolder.subDetailsView, expandedCardHolder.extraDetailsView,
					expandedCardHolder.statusView, messageListCallback);
			break;
		case 4:
			HotelCardData hotelCardData = (HotelCardData) cardData;
			collapsedCardBackground = R.drawable.travel_card_background_color_drawable;
			illustration = R.drawable.card_drawing_hotel;
			drawingContentDescription = R.string.hotel_illustration;
			title = hotelCardData.getTitle();
			cardIcon = R.drawable.collapsed_card_icon_hotel;
			highlightColor = R.color.card_travel_color;

			CardViewBinder.bindHeader(hotelCardData, context, expandedCardHolder.headerView,
					expandedCardHolder.statusView);
			CardViewBinder.bindDetails(hotelCardData, context, expandedCardHolder.detailsView,
					expandedCardHolder.subDetailsView, expandedCardHolder.extraDetailsView,
					expandedCardHolder.statusView, expandedCardHolder.actionsView, messageListCallback,
					smartCardCallback, messageRecord);
			break;
		case 3:
			CarRentalCardData carRentalCardData = (CarRentalCardData) cardData;
			collapsedCardBackground = R.drawable.travel_card_background_color_drawable;
			illustration = R.drawable.card_drawing_car_rental;
			drawingContentDescription = R.string.car_rental_illustration;
			title = carRentalCardData.getTitle();
			highlightColor = R.color.card_travel_color;
			cardIcon = R.drawable.collapsed_card_icon_car_rental;

			CardViewBinder.bindHeader(carRentalCardData, context, expandedCardHolder.headerView,
					expandedCardHolder.statusView);
			CardViewBinder.bindDetails(carRentalCardData, context, expandedCardHolder.detailsView,
					expandedCardHolder.subDetailsView, expandedCardHolder.extraDetailsView,
					expandedCardHolder.statusView, expandedCardHolder.actionsView, messageListCallback,
					smartCardCallback, messageRecord);
			break;
		case 2:
			TrainCardData trainCardData = (TrainCardData) cardData;
			collapsedCardBackground = R.drawable.travel_card_background_color_drawable;
			illustration = R.drawable.card_drawing_train;
			drawingContentDescription = R.string.train_illustration;
			title = trainCardData.getTitle();
			highlightColor = R.color.card_travel_color;
			cardIcon = R.drawable.collapsed_card_icon_train;

			CardViewBinder.bindHeader(trainCardData, context, expandedCardHolder.headerView,
					expandedCardHolder.statusView);
			CardViewBinder.bindDetails(trainCardData, context, expandedCardHolder.detailsView,
					expandedCardHolder.subDetailsView, expandedCardHolder.extraDetailsView,
					expandedCardHolder.statusView, expandedCardHolder.actionsView, messageListCallback,
					smartCardCallback, messageRecord);
			break;
		case 8:
			RestaurantCardData restaurantCardData = (RestaurantCardData) cardData;
			collapsedCardBackground = R.drawable.event_card_background_color_drawable;
			illustration = R.drawable.card_drawing_restaurant;
			drawingContentDescription = R.string.restaurant_illustration;
			highlightColor = R.color.card_event_color;
			title = restaurantCardData.getTitle();
			cardIcon = R.drawable.collapsed_card_icon_restaurant;
			CardViewBinder.bindHeader(restaurantCardData, context, expandedCardHolder.headerView,
					expandedCardHolder.statusView);
			CardViewBinder.bindDetails(restaurantCardData, context, expandedCardHolder.detailsView,
					expandedCardHolder.subDetailsView, expandedCardHolder.extraDetailsView,
					expandedCardHolder.actionsView, messageListCallback, smartCardCallback, messageRecord);
			break;
		case 7:
			EventCardData eventCardData = (EventCardData) cardData;
			collapsedCardBackground = R.drawable.event_card_background_color_drawable;
			drawingContentDescription = R.string.restaurant_illustration;
			highlightColor = R.color.card_event_color;
			title = eventCardData.getTitle();

			// Ticket events swap both the illustration and the collapsed icon; other event fields
			// are set the same way for both.
			illustration = eventCardData.isTicket() ? R.drawable.card_drawing_ticket : R.drawable.card_drawing_event;
			cardIcon = eventCardData.isTicket() ? R.drawable.collapsed_card_icon_ticket
					: R.drawable.collapsed_card_icon_event;

			CardViewBinder.bindHeader(eventCardData, context, expandedCardHolder.headerView,
					expandedCardHolder.statusView);
			CardViewBinder.bindDetails(eventCardData, context, expandedCardHolder.detailsView,
					expandedCardHolder.subDetailsView, expandedCardHolder.extraDetailsView,
					expandedCardHolder.actionsView, messageListCallback, smartCardCallback, messageRecord);
			break;
		case 5:
			ShoppingCardData shoppingCardData = (ShoppingCardData) cardData;
			collapsedCardBackground = R.drawable.shopping_card_background_color_drawable;
			drawingContentDescription = R.string.flight_illustration;
			// The shopping subtype is passed into both binder calls, and illustration stays -1
			// here, so the illustration step below is skipped.
			int shoppingCardType = shoppingCardData.getShoppingType();
			title = shoppingCardData.getTitle();
			highlightColor = R.color.card_shopping_color;
			cardIcon = R.drawable.collapsed_card_icon_shopping;
			CardViewBinder.bindHeader(shoppingCardType, shoppingCardData, context, expandedCardHolder.headerView,
					expandedCardHolder.statusView);
			CardViewBinder.bindDetails(shoppingCardType, shoppingCardData, context, expandedCardHolder.detailsView,
					expandedCardHolder.subDetailsView, expandedCardHolder.extraDetailsView,
					expandedCardHolder.itemsView, expandedCardHolder.statusView, expandedCardHolder.actionsView,
					messageListCallback);
			break;
		default:
			// Unknown types fall back to the flight look but bind no header or details, and title
			// stays empty.
			collapsedCardBackground = R.drawable.travel_card_background_color_drawable;
			illustration = R.drawable.card_drawing_flight;
			drawingContentDescription = R.string.flight_illustration;
			cardIcon = R.drawable.collapsed_card_icon_flight;
			highlightColor = R.color.card_travel_color;
		}
		expandedCard.setTag(R.id.card_holder, expandedCardHolder);
		expandedCard.setTag(R.id.card_index, currentCardIndex);
		expandedCardHolder.setCardBackground(collapsedCardBackground);
		// Shopping cards have no illustration
		if (illustration > 0 && drawingContentDescription > 0) {
			expandedCardHolder.setIllustration(illustration, drawingContentDescription);
		}
		expandedCardHolder.bindMessageRecord(messageRecord);
		expandedCardHolder.setTitle(messageRecord, (String) title);
		// Computed before the index is advanced, so it reflects the slot being bound.
		cardShadowId = getCardShadowId();
		expandedCardHolder.setShadow(cardShadowId);
		expandedCardHolder.setHighlightColor(highlightColor);

		// Bind collapsed card header data
		collapsedCardHolder.bind(collapsedCardBackground, cardIcon, title, detailText, cardShadowId);
		// all other card view data is in the expanded view
		// and not needed for the collapsed card view.

		collapsedCard.setTag(R.id.card_index, currentCardIndex); // card index
		collapsedCard.setTag(R.id.card_holder, collapsedCardHolder);

		// A new listener is attached on each bind, replacing any earlier one on this collapsed
		// view.
		collapsedCard.setOnClickListener(new CardClickListener(this));
		++currentCardIndex;
	}

	/**
	 * Only reached when currentCardIndex is at least the five registered slots, so the card at
	 * currentCardIndex - 1 always exists. The new views are appended at that index, keeping the
	 * three lists aligned as long as slots are filled in order.
	 */
	private RelativeLayout createCardLayout(boolean isLast) {
		RelativeLayout currentCardLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.multi_card_item_layout, null);
		// A generated id is needed because the BELOW rule below refers to this layout by id.
		currentCardLayout.setId(View.generateViewId());

		LayoutParams cardLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout collapsedCard = (LinearLayout) currentCardLayout.findViewById(R.id.collapsed_card);
		LinearLayout expandedCard = (LinearLayout) currentCardLayout.findViewById(R.id.expanded_card);

		expandedCards.add(expandedCard);
		collapsedCards.add(collapsedCard);

		// Place the previous card below the new one
		LayoutParams lastParams = (LayoutParams) cardLayouts.get(currentCardIndex - 1).getLayoutParams();
		// Example: binding the sixth card creates a layout for index 5, and the slot at index 4,
		// card_0, is given a BELOW rule pointing at it.
		lastParams.addRule(RelativeLayout.BELOW, currentCardLayout.getId());

		// The margin is set again by setCardTopMargin during bindCard, so both paths apply the
		// same rule.
		cardLayoutParams.setMargins(0, !isLast ? multiCardMarginTop : 0, 0, 0);
		addView(currentCardLayout, cardLayoutParams);
		cardLayouts.add(currentCardLayout);
		return currentCardLayout;
	}

	private void hideAllCards() {
		// Hides every slot, including inflated extra ones, since they live in the same lists.
		for (LinearLayout card : expandedCards) {
			card.setVisibility(View.GONE);
		}
		for (LinearLayout card : collapsedCards) {
			card.setVisibility(View.GONE);
		}
		currentCardIndex = 0;
	}

	/**
	 * Indexes outside either list, including negatives, are ignored, so an out-of-range request
	 * changes nothing.
	 */
	private void setCardExpanded(int cardIndex, boolean expanded) {
		if (cardIndex >= 0 && expandedCards != null && expandedCards.size() > 0 && cardIndex < expandedCards.size()) {
			expandedCards.get(cardIndex).setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
		if (cardIndex >= 0 && collapsedCards != null && collapsedCards.size() > 0 && cardIndex < collapsedCards.size()) {
			collapsedCards.get(cardIndex).setVisibility(!expanded ? View.VISIBLE : View.GONE);
		}
	}

	// Only stacked cards will need shadow
	private int getCardShadowId() {
		// Slot 0 gets -1, meaning no shadow, and every later slot gets the bottom shadow.
		return currentCardIndex != 0 ? R.drawable.multi_card_bottomshadow : -1;
	}

	/**
	 * Last card gets zero top margin and all others get multiCardMarginTop; a null layout is
	 * ignored.
	 */
	private void setCardTopMargin(RelativeLayout cardLayout, boolean isLast) {
		if (cardLayout != null) {
			LayoutParams params = (LayoutParams) cardLayout.getLayoutParams();
			// Changes the existing params object in place, so its previous left, right and bottom
			// margins are overwritten with 0.
			params.setMargins(0, !isLast ? multiCardMarginTop : 0, 0, 0);
		}
	}

}
