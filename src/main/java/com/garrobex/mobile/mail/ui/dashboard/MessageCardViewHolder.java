/*
 * Shows an itinerary card inside a message-list row layout whose list-only parts are hidden. bind
 * runs the base bind for ids and flag, then, for an ItineraryCard model, makes the row swipeable,
 * binds the multi-card container and trip status, and shows the star or unstar button.
 * Swipe-action taps report the base holder's ids to the CardUpdateListener and reset the swipe;
 * overflow actions use the itinerary kept from the last bind.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.adapters.DashboardAdapter.CardCallbacks;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.ItineraryCard;
import com.garrobex.mobile.mail.card.model.CardBase;
import com.garrobex.mobile.mail.card.model.ItemCard;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.KeyedRange;
import com.garrobex.mobile.mail.ui.CardFrameLayout;
import com.garrobex.mobile.mail.ui.cards.MultiCardContainer;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CardUtils;

public class MessageCardViewHolder extends BaseCardViewHolder implements KeyedRange
{
	private CardUpdateListener actionListener;
	private MultiCardContainer cardContainer;
	private CardFrameLayout cardLayout;
	private TextView statusView;
	/**
	 * Kept across binds: a record without an ItineraryCard leaves the previous one here.
	 */
	private CalendarItem itinerary;
	View swipeActions;
	TextView starView;
	TextView unstarView;
	View hideView;
	View laterView;
	
	public MessageCardViewHolder(Context context, View v, CardCallbacks listener, CardUpdateListener actionListener)
    {
        super(context, v, listener);
        this.actionListener = actionListener;
        // The root view must be a CardFrameLayout or this cast throws.
        cardLayout = (CardFrameLayout) v;
        cardContainer = (MultiCardContainer) v.findViewById(R.id.card_content_container);
        
        View fromLayout = v.findViewById(R.id.card_from_container);
        statusView = (TextView) fromLayout.findViewById(R.id.card_status);
		fromLayout.setVisibility(View.GONE);       
		statusView.setVisibility(View.GONE);
		
		v.findViewById(R.id.message_list_item_layout).setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
		v.findViewById(R.id.message_actions_button).setVisibility(View.GONE);
		v.findViewById(R.id.message_checkbox_content_divider).setVisibility(View.GONE);
		v.findViewById(R.id.message_divider).setVisibility(View.GONE);
		
		swipeActions = cardLayout.findViewById(R.id.left_swipe_actions);
		starView = (TextView) v.findViewById(R.id.card_star_view);
		BackgroundDrawables.setBackgroundRes(starView, R.color.card_action_star_background_color);
		
		unstarView= (TextView) v.findViewById(R.id.card_unstar_view);
		BackgroundDrawables.setBackgroundRes(unstarView, R.color.card_action_star_background_color);
		
		hideView= v.findViewById(R.id.card_hide_view);
		laterView= v.findViewById(R.id.card_later_view);
		
		// clickListener is already set here because field initializers run before the rest of the
		// constructor body.
		laterView.setOnClickListener(clickListener);
		hideView.setOnClickListener(clickListener);
		swipeActions.setOnClickListener(clickListener);
    }
    
	@Override
	public void bind(CardBase cardBase)
	{
		if(cardBase instanceof ItemCard)
		{
			// Runs first so the ids, priority and flag read by the click handlers match this
			// record.
			super.bind(cardBase);

			ItemCard itemCard = (ItemCard) cardBase;
			MessageRecord msgRecord = itemCard.getPayload();
			
			if(msgRecord.getCardModel() instanceof ItineraryCard) 
			{
				ItineraryCard item = (ItineraryCard) msgRecord.getCardModel();
				
				if(item != null)
				{
					this.itinerary = item;
					cardLayout.setSwipeable(true);
					CardUtils.bindMultiCardContainer(item, cardContainer, null, actionListener, msgRecord, 2);
					CardUtils.bindTripStatus(context, item, statusView);
					
					updateStarButtons(msgRecord);
				}
			}
			
		}
	}

	private void updateStarButtons(MessageRecord msgRecord) 
	{
		if(msgRecord != null)
		{
			// Exactly one of the pair shows: flagged shows unstar, unflagged shows star.
			starView.setVisibility(msgRecord.isFlagged() ? View.GONE : View.VISIBLE);
			unstarView.setVisibility(!msgRecord.isFlagged() ? View.GONE : View.VISIBLE);
			cardContainer.updateCards(msgRecord);
		}
	}
	
	@Override
	public boolean handleOverflowAction(int actionId, int relatedId)
	{
		// relatedId is passed on as the card priority.
		return CardUtils.handleEventCardOverflowAction((EventCard) itinerary, actionId, actionListener, context, relatedId);        
	}
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			switch(view.getId())
			{
			case R.id.left_swipe_actions:
			case R.id.card_star_view:
			case R.id.card_unstar_view:
				// Sends the inverse of the flag saved by the last bind: a flagged card sends
				// false, an unflagged one true.
				actionListener.onItemUpdated(getAccountId(), getLocalId(), getCardPriority(), !isCardSwipeable());
				// Each action closes the swipe so the row slides back.
				cardLayout.resetSwipe();
				break;
			case R.id.card_later_view:
				actionListener.onPositionChanged(getAccountId(), getLocalId());
				cardLayout.resetSwipe();
				break;
			case R.id.card_hide_view:
				// Hide always sends true.
				actionListener.onToggled(getAccountId(), getLocalId(), true);
				cardLayout.resetSwipe();
				break;
			}
		}				
	};
}
