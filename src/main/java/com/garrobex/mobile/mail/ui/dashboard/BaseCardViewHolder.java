/*
 * Base holder for dashboard message cards: bind copies the ItemCard's MessageRecord ids, card
 * type, folder, flag and subject into fields, builds a CardAction for kind 13 cards, then sizes
 * the row. onClick reports those saved values to the adapter's CardCallbacks, so every tap uses
 * whatever the most recent bind stored. The row collapses to zero height while an undoable pending
 * action covers this card's (account id, local id) pair, and returns to wrap-content otherwise.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.adapters.DashboardAdapter.CardCallbacks;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.SonomaEventCard;
import com.garrobex.mobile.mail.card.model.CardBase;
import com.garrobex.mobile.mail.card.model.ItemCard;
import com.garrobex.mobile.mail.models.CardAction;
import com.garrobex.mobile.mail.utils.Utils;

public abstract class BaseCardViewHolder extends DashboardViewHolder implements View.OnClickListener
{
	private int accountId;
	private int localId;
	private int cardPriority;
	private boolean cardSwipeable;
	private boolean cardHighlighted;
	private String cardTitle;
	private String folderName;
	private int cardKind;
	private String threadId;
	private CardAction cardDetails;
	private DashboardAdapter.CardCallbacks cardListener;
	
	View cardView;	
	Context context;

	public BaseCardViewHolder(Context context, View v, CardCallbacks listener)
    {
        super(v);

        cardListener = listener;
        cardView = v;
        this.context = context;

        // Layouts without this container get no tap handling from this holder.
        View cardContainer = v.findViewById(R.id.dashboard_card_container);

        if(cardContainer != null)
        {
        	cardContainer.setOnClickListener(this);
        }
    }
    
	public int getAccountId()
	{
		return accountId;
	}
	
	public int getLocalId()
	{
		return localId;
	}
	
	public String getCardTitle()
	{
		return cardTitle;
	}
	
	public int getCardPriority()
	{
		return cardPriority;
	}
	
	public boolean isCardSwipeable()
	{
		return cardSwipeable;
	}
	
	@Override
	public void bind(CardBase cardBase)
	{
		if(cardBase instanceof ItemCard)
		{
			ItemCard itemCard = (ItemCard) cardBase;

			MessageRecord msgRecord = itemCard.getPayload();

			// A tap reports the account id, the message's local id, the card type, the folder and
			// the card thread id (the model's description holds the row's card thread id).
			accountId = msgRecord.getAid();
			localId = msgRecord.getLid();
			// cardPriority and cardKind both come from getCardType, so they always hold the same
			// number.
			cardPriority = msgRecord.getCardType();
			folderName = msgRecord.getFolderName();
			threadId = (msgRecord.getCardModel() != null) ? ((CalendarItem) msgRecord.getCardModel()).getDescription() : null;
			cardKind = msgRecord.getCardType();
			cardSwipeable = msgRecord.isFlagged();
			cardHighlighted = (cardKind == 11);
			
			// Reset on each bind so a recycled row never reports the previous card's action; it
			// stays null for every kind except 13 with a model.
			cardDetails = null;
			
			// kind 13 cards carry a SonomaEventCard model
			if(cardKind == 13)
			{
				SonomaEventCard sonomaCard = (SonomaEventCard) msgRecord.getCardModel();
				
				if(sonomaCard != null)
				{
					cardDetails = new CardAction(sonomaCard.getCta(), sonomaCard.getUrl(), sonomaCard.getImageUrl(),
							sonomaCard.getHeadline(), sonomaCard.getStory());
				}
			}
			
			cardTitle = msgRecord.getSubject();
			// Runs after the ids are set because isCardHidden looks up the (accountId, localId)
			// pair.
			updateCardHeight();
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Before any bind the reported ints are 0 and the strings null.
		if(cardListener != null)
		{
			cardListener.onCardAction(accountId, localId, cardKind, folderName, threadId, cardDetails);
		}		
	}
	
	/**
	 * The card is collapsed when a pending action hides cards and this card's (account id, local id) pair is
	 * in the listener's map.
	 */
	private boolean isCardHidden() 
	{
		return MessageActionManager.getInstance().hasPendingAction() &&
			cardListener != null && cardListener.getCardMap() != null &&
			cardListener.getCardMap().containsKey(new Pair<>(accountId, localId)) &&
			MessageActionManager.getInstance().getPendingAction().isUndoable();
	}

	public void updateCardHeight()
	{
		if(isCardHidden())
		{
			setLayoutHeight(cardView, 0);
		}
		else
		{
			setLayoutHeight(cardView, RecyclerView.LayoutParams.WRAP_CONTENT);
		}
	}
	
	private void setLayoutHeight(View view, int height)
	{
		// The cast assumes the holder sits in a RecyclerView; params are null before the view is
		// laid out, and then the height is left unchanged.
		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

		if(layoutParams != null)
		{
			layoutParams.height = height;
		}
	}

    public String getKey()
    {
        // Returns whatever Utils.encodeViewAsImage produces for the whole card view.
        return Utils.encodeViewAsImage(cardView);
    }
}
