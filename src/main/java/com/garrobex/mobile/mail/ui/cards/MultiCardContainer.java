/*
 * Shows up to five card views one at a time, with a row of up to five icon tabs for switching
 * between them. bind is called first with a message record: it reads the card count and lays out
 * the tabs. It then compares tags to decide whether the same record is being shown again, and when
 * a rebuild is needed it hides all cards and resets boundCount. bindCard is then called once per
 * item, filling the next card slot in order and setting up that slot's tab. Tab clicks animate the
 * chosen card open and the previous one closed, and currentTab carries the selection across
 * rebinds of the same record.
 */
package com.garrobex.mobile.mail.ui.cards;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards2.ItineraryCard;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards3.CarRentalCardRenderer;
import com.garrobex.mobile.mail.cards3.EventCardBinder;
import com.garrobex.mobile.mail.cards3.FlightCardBinder;
import com.garrobex.mobile.mail.cards3.HotelCards;
import com.garrobex.mobile.mail.cards3.RestaurantCards;
import com.garrobex.mobile.mail.cards3.ShoppingCardBinder;
import com.garrobex.mobile.mail.cards3.TrainCardBinder;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

public class MultiCardContainer extends RelativeLayout
{
	private Context context;
	private View card1;
	private View card2;
	private View card3;
	private View card4;
	private View card5;
	private LinearLayout tabBar;
	
	private ImageView tab1;
	private ImageView tab2;
	private ImageView tab3;
	private ImageView tab4;
	private ImageView tab5;
	
	/**
	 * Number of cards in the current record's itinerary, read in bind; it decides how many tabs
	 * show and which cards updateCards touches.
	 */
	private int cardCount = 0;
	/**
	 * Zero-based slot that the next bindCard call fills; hideCards resets it to 0 and each bound
	 * item advances it, so it also counts the cards bound so far.
	 */
	private int boundCount = 0;
	/**
	 * Slot that bindCard leaves visible and marks selected.
	 */
	private int selectedIndex = 0;
	private int viewMode;
	private ViewState messageListCallback;
	private MessageRecord messageRecord;
	private CardUpdateListener smartCardCallback;
	/**
	 * Last value of Utils.isPortrait seen; bind rebuilds the cards when it changes for the same
	 * record.
	 */
	private boolean darkTheme = true;
	/**
	 * Zero-based index of the shown card, set by tab clicks and reused by bind when the same aid
	 * and gid are bound again.
	 */
	private int currentTab = 0;

	public MultiCardContainer(Context context) 
	{
		super(context);

		init();
	}

	public MultiCardContainer(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		init();
	}

	public MultiCardContainer(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Inflates the tab layout into this view and caches the five tabs and five card views. The
	 * tabs start GONE until updateTabs shows the ones needed.
	 */
	private void init()
	{
		this.context = getContext();
		// Captured here so that bind can detect a later change in this value.
		darkTheme = Utils.isPortrait(AppGlobals.appContext);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		inflater.inflate(R.layout.multi_card_tabs, this, true);
		
		tabBar = (LinearLayout) findViewById(R.id.tab_bar);
		
		tab1 = (ImageView) tabBar.findViewById(R.id.tab1);
		tab1.setVisibility(View.GONE);
		tab2 = (ImageView) tabBar.findViewById(R.id.tab2);
		tab2.setVisibility(View.GONE);
		tab3 = (ImageView) tabBar.findViewById(R.id.tab3);
		tab3.setVisibility(View.GONE);
		tab4 = (ImageView) tabBar.findViewById(R.id.tab4);
		tab4.setVisibility(View.GONE);
		tab5 = (ImageView) tabBar.findViewById(R.id.tab5);
		tab5.setVisibility(View.GONE);

		card1 = findViewById(R.id.card_1);
		card2 = findViewById(R.id.card_2);
		card3 = findViewById(R.id.card_3);
		card4 = findViewById(R.id.card_4);
		card5 = findViewById(R.id.card_5);
	}

	/**
	 * Sizes the visible tabs by layout weight against the bar's weight sum. Two cards give 0.5
	 * each of 1.0, three give 0.3 each of 0.9, four give 0.2 each of 0.8, and five give 0.2 each
	 * of 1.0. Each tab therefore takes a half, a third, a quarter or a fifth of the bar. Tabs one
	 * and two are shown for any cardCount, including values below 2.
	 */
	private void updateTabs()
	{
		float weightSum = 1.0f;
		float tabWeight = 0.5f;
		
		if (cardCount == 3)
		{
			weightSum = 0.9f;
			tabWeight = 0.3f;
		}
		else if (cardCount > 3)
		{
			if (cardCount == 4)
				weightSum = 0.8f;
			else
				weightSum = 1.0f;
				
			tabWeight = 0.2f;
		}
		
		tabBar.setWeightSum(weightSum);
		
		tab1.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, tabWeight));
		tab1.setVisibility(View.VISIBLE);
		tab1.setBackgroundResource(getTabBackground(1, tab1.isSelected()));
		
		tab2.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, tabWeight));
		tab2.setVisibility(View.VISIBLE);
		tab2.setBackgroundResource(getTabBackground(2, tab2.isSelected()));
		
		// Resetting the higher tabs to GONE first means a record with fewer cards than the
		// previous one hides the leftover tabs.
		tab3.setVisibility(View.GONE);
		tab4.setVisibility(View.GONE);
		tab5.setVisibility(View.GONE);
		
		if (cardCount > 2)
		{
			tab3.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, tabWeight));
			tab3.setVisibility(View.VISIBLE);
			tab3.setBackgroundResource(getTabBackground(3, tab3.isSelected()));
			
			if (cardCount > 3)
			{
				tab4.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, tabWeight));
				tab4.setVisibility(View.VISIBLE);
				tab4.setBackgroundResource(getTabBackground(4, tab4.isSelected()));
				
				if (cardCount > 4)
				{
					tab5.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, tabWeight));
					tab5.setVisibility(View.VISIBLE);
					tab5.setBackgroundResource(getTabBackground(5, tab5.isSelected()));
				}
			}
		}
	}
	
	/**
	 * Stores the record and callbacks, and returns whether the caller should bind the cards again.
	 * When the aid and gid tags match the last record and the isPortrait value is unchanged, the
	 * cards stay as built, the last picked tab is kept, and false is returned. A first bind, a
	 * different record or a changed isPortrait value hides all cards, resets boundCount and
	 * returns true. A null record changes only viewMode and returns true.
	 */
	public boolean bind(MessageRecord messageRecord, ViewState messageListCallback, CardUpdateListener smartCardCallback, int selectedIndex, int viewMode)
	{
		boolean result = false;
		
		this.viewMode = viewMode;
		
		// checks the previously set callback, not the one passed in
		if (this.viewMode == 1 && this.messageListCallback != null && this.messageListCallback.isLoading())
		{
			return result;
		}
		
		if (messageRecord != null)
		{
			boolean rebuild = false;
			
			setMessageRecord(messageRecord);
			setMessageListAdapterCallback(messageListCallback);
			setSmartCardCallback(smartCardCallback);
			
	        // The record's card model must be an ItineraryCard, since it is cast here; its card
	        // count drives the tabs and updateCards.
	        cardCount = ((ItineraryCard) messageRecord.getCardModel()).getCardCount();

	        updateTabs();
	        
	        int aid = messageRecord.getAid();
	        int gid = messageRecord.getGid();

	        // The gid and aid tags written at the end of the last bind identify the record this
	        // view currently shows; a null gid tag means the view has never been bound.
	        Object prevGid = getTag(R.id.card_gid);

	        if (prevGid == null)
	        {
	        	this.selectedIndex = selectedIndex;
	        	currentTab = selectedIndex;
        	
	        	rebuild = true;
	        }
	        else
	        {
	        	// Both tags are written together at the end of this method, so a non-null gid tag
	        	// implies an Integer aid tag.
	        	int prevAid = (Integer) getTag(R.id.card_aid);
	        	int prevGidInt = (Integer) prevGid;

	        	if (prevGidInt != gid || prevAid != aid)
	        	{
	        		this.selectedIndex = selectedIndex;
	        		currentTab = selectedIndex;
	        		rebuild = true;
	        	}
	        	else
	        	{
		        	// It is the same record again, so the caller's selectedIndex is ignored and
		        	// the tab the user last picked is restored.
		        	this.selectedIndex = currentTab;
		        	
		        	if (darkTheme != Utils.isPortrait(AppGlobals.appContext))
		        	{
		        		darkTheme = Utils.isPortrait(AppGlobals.appContext);
		        		rebuild = true;
		        	}
		        	else
		        		result = true;
	        	}
	        }

	        if (rebuild)
	        {
	        	// hideCards sets boundCount back to 0, so the following bindCard calls refill the
	        	// slots starting from the first card.
	        	hideCards();
	        }
	        
   			setTag(R.id.card_gid, gid);
   			setTag(R.id.card_aid, aid);
		}
		
		return !result;
	}
	
	private void hideCards()
	{
        if (card1 != null)
        	card1.setVisibility(View.GONE);
        if (card2 != null)
        	card2.setVisibility(View.GONE);
        if (card3 != null)
        	card3.setVisibility(View.GONE);
        if (card4 != null)
        	card4.setVisibility(View.GONE);
        if (card5 != null)
        	card5.setVisibility(View.GONE);
		
        boundCount = 0;
	}

	public void setMessageRecord(MessageRecord messageRecord) 
	{
		this.messageRecord = messageRecord;
	}

	public void setMessageListAdapterCallback(ViewState cb) 
	{
		this.messageListCallback = cb;
	}

	public void setSmartCardCallback(CardUpdateListener smartCardCallback) 
	{
		this.smartCardCallback = smartCardCallback;
	}

	/**
	 * Maps a zero-based slot to its card; any index outside 0 to 4 gives null, which bindCard
	 * treats as nothing to bind.
	 */
	public View getCardView(int index)
	{
		View result = null;
		
		switch(index + 1)
		{
			case 1: result = card1; break;
			case 2: result = card2; break;
			case 3: result = card3; break;
			case 4: result = card4; break;
			case 5: result = card5; break;
		}
		
		return result;
	}
	
	/**
	 * Fills the card slot at boundCount with one item and then advances boundCount, so items must
	 * arrive in tab order after a bind that returned true. The card's CardViewHolder is reused
	 * from its tag or created once, then reset against the record. The item's sequence picks the
	 * binder that fills the details table and also picks the tab icon. Only the slot equal to
	 * selectedIndex is left visible.
	 */
	public void bindCard(CalendarItem item)
	{
		if (item != null)
		{
			String title = "";
			// The empty title and the flight icon remain as the result when the sequence matches
			// no case below.
			int icon = R.drawable.ic_card_flight;
			boolean isSelected = boundCount == selectedIndex;

			View currentCard = getCardView(boundCount);
			
			if (currentCard != null)
			{
				CardViewHolder holder = (CardViewHolder) currentCard.getTag(R.id.card_holder);

				if (holder == null)
					holder = new CardViewHolder(currentCard, context, messageListCallback, smartCardCallback, viewMode);

				holder.setContentItem(item);	        
				holder.resetViews(messageRecord);
				item.update();

				// Sequences map as 1 flight, 2 train, 3 car rental, 4 hotel, 5 shopping, 7 event
				// and 8 restaurant; each case casts item to the matching class, so the sequence
				// must agree with the item's actual type.
				switch (item.getSequence())
				{
					case 1: 
						{
							FlightCard flightCard = (FlightCard) item;
							
							title = flightCard.getKind();
		        			icon = R.drawable.ic_card_flight;
		        			
	        	        	FlightCardBinder.populateTable(context, flightCard, holder.detailsTable, messageRecord, holder.createState());
	        	        	
	        	        	break;
						}
					case 4: 
						{
							HotelCard hotelCard = (HotelCard) item;
							
							title = hotelCard.getKind();
		        			icon = R.drawable.ic_card_hotel;

	        	        	HotelCards.populate(context, hotelCard, holder.detailsTable, messageRecord, holder.createState());
	        	        	
	        	        	break;
						}
					case 2: 
						{
							TrainCard trainCard = (TrainCard) item;
							
							title = trainCard.getKind();
		        			icon = R.drawable.ic_card_train;

	        	        	TrainCardBinder.bindTrainCard(context, trainCard, holder.detailsTable, messageRecord, holder.createState());
	        	        	
	        	        	break;
						}
					case 3: 
						{
							CarRentalCard carRentalCard = (CarRentalCard) item;
							
							title = carRentalCard.getKind();
		        			icon = R.drawable.ic_card_carrental;

	        	        	CarRentalCardRenderer.bind(context, carRentalCard, holder.detailsTable, messageRecord, holder.createState());
	        	        	
	        	        	break;
						}
					case 7: 
						{
							EventCard eventCard = (EventCard) item;
							
							title = eventCard.getKind();
		        			icon = R.drawable.ic_card_event;
		        			
	        	        	EventCardBinder.populateEventCard(context, eventCard, holder.detailsTable, messageRecord, holder.createState());
	        	        	
	        	        	break;
						}
					case 8: 
						{
							RestaurantCard restaurantCard = (RestaurantCard) item;
							
							title = restaurantCard.getKind();
		        			icon = R.drawable.ic_card_reservation;
		        			
	        	        	RestaurantCards.populate(context, restaurantCard, holder.detailsTable, messageRecord, holder.createState());
	        	        	
	        	        	break;
						}
					case 5: 
						{
							ShoppingCard shoppingCard = (ShoppingCard) item;
							
							shoppingCard.prepare();
							title = shoppingCard.getKind();
		        			icon = R.drawable.ic_card_shopping;
		        			
	        	        	ShoppingCardBinder.bindShoppingCard(context, shoppingCard, holder.detailsTable, messageRecord, holder.createState());
	        	        	
	        	        	break;
						}
				}

				updateTab(boundCount, icon, isSelected, item.getSequence());
				
				// Storing the holder lets later bindCard and updateCard calls reuse it instead of
				// building a new one.
				currentCard.setTag(R.id.card_holder, holder);
				currentCard.setTag(R.id.card_index, boundCount);
				
				holder.bindActions(messageRecord);
				holder.bindFrom(messageRecord, title);
				holder.updateStatus(messageRecord);

				// Fresh layout params replace any fixed height left by an earlier expand or
				// collapse animation with wrap content.
				currentCard.setLayoutParams(new RelativeLayout.LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT));
				currentCard.setVisibility(isSelected ? View.VISIBLE : View.GONE);
				
				// Restores full opacity on the shown card's details table, which the expand
				// animation also does when it finishes.
				if (isSelected)
					holder.detailsTable.setAlpha(1.0f);
				
				boundCount++;
			}
		}
	}
	
	/**
	 * Puts the card's icon on the tab at the zero-based slot and stores the card's sequence in the
	 * card_type tag for getTabColor. It then tints the tab and wires it to the shared click
	 * listener.
	 */
	private void updateTab(int tabIndex, int resId, boolean selected, int cardType)
	{
		ImageView tab = null;
		
		switch(tabIndex + 1)
		{
			case 1: tab = tab1; break;
			case 2: tab = tab2; break;
			case 3: tab = tab3; break;
			case 4: tab = tab4; break;
			case 5: tab = tab5; break;
		}
		
		if (tab != null)
		{
			tab.setImageResource(resId);
			tab.setSelected(selected);
			tab.setTag(R.id.card_type, cardType);
			// Selection and the type tag are set first because tintIcon chooses the colour from
			// both.
			tintIcon(tab);
			tab.setBackgroundResource(getTabBackground(tabIndex + 1, selected));
			tab.setOnClickListener(tabClickListener);
		}
	}
	
	private void refreshTabs()
	{
		tintIcon(tab1);
		tintIcon(tab2);
		tintIcon(tab3);
		tintIcon(tab4);
		tintIcon(tab5);
	}
	
	/**
	 * mutate gives this tab's drawable its own state, so the colour filter does not carry over to
	 * other users of the same icon resource. In the dark theme, selected and unselected icons use
	 * fixed colours; otherwise a selected icon takes its card type's colour from getTabColor.
	 */
	private void tintIcon(ImageView tab)
	{
		if (tab != null)
		{
		    Drawable icon = tab.getDrawable();

		    if (icon != null)
		    {
			    icon.mutate();
			    
				int colorResource;
				
				if (ThemeManager.isDarkTheme())
				{
					colorResource = tab.isSelected() ? R.color.dark_multi_card_icon_selected : R.color.dark_multi_card_icon_normal;
				}
				else
				{
					colorResource = tab.isSelected() ? getTabColor(tab) : R.color.multi_card_icon_unselected_color;
				}

			    icon.setColorFilter(tab.getContext().getResources().getColor(colorResource), PorterDuff.Mode.SRC_ATOP);
		    }
		}
	}
	
	/**
	 * Groups sequences into colours: 1 to 4 get the travel colour, 7 and 8 the event colour, and 5
	 * the shopping colour; any other type gets the unselected colour. The card_type tag must
	 * already be set by updateTab before this runs.
	 */
	private int getTabColor(ImageView tab)
	{
		if (tab != null)
		{
			int type = (Integer) tab.getTag(R.id.card_type);
			
			switch(type)
			{
				case 1:
				case 2:
				case 3:
				case 4:
					return R.color.card_travel_color;
					
				case 7:
				case 8:
					return R.color.card_event_color;
					
				case 5:
					return R.color.card_shopping_color;
			}
		}

		return R.color.multi_card_icon_unselected_color;
	}

	/**
	 * Picks the selected or unselected tab background for the current theme.
	 */
	private int getTabBackground(int tabIndex, boolean selected)
	{
		int result = 0;
		
		if (ThemeManager.isDarkTheme())
			result = selected ? R.drawable.ic_tab_selected_dark : R.drawable.ic_tab_unselected_dark;
		else
			result = selected ? R.drawable.ic_tab_selected : R.drawable.ic_tab_unselected;
		
		return result;
	}
	
	private View.OnClickListener tabClickListener = new View.OnClickListener() 
	{				
		@Override
		public void onClick(View v) 
		{
			// Clicking the tab that is already selected does nothing.
			if (!v.isSelected())
			{
				// This must be read before the switch below moves currentTab, or outCard would be
				// the new card.
				View outCard = getCurrentView();
				View newCard = null;
				
				switch(v.getId())
				{
					case R.id.tab1: 
						newCard = card1;
						currentTab = 0;
						setCardVisibility(1);
						break;
						
					case R.id.tab2: 
						newCard = card2;
						currentTab = 1;
						setCardVisibility(2);
						break;
						
					case R.id.tab3: 
						newCard = card3;
						currentTab = 2;
						setCardVisibility(3);
						break;
						
					case R.id.tab4: 
						newCard = card4;
						currentTab = 3;
						setCardVisibility(4);
						break;
						
					case R.id.tab5: 
						newCard = card5;
						currentTab = 4;
						setCardVisibility(5);
						break;
				}
				
				refreshTabs();
				
				switchCard(newCard, outCard);
			}
		}
	};
	
	/**
	 * Maps currentTab to its card, falling back to the first card for any value outside 0 to 4.
	 */
	private View getCurrentView()
	{
		View result = card1;
		
		switch(currentTab)
		{
			case 0: 
				result = card1;
				break;
				
			case 1: 
				result = card2;
				break;
				
			case 2: 
				result = card3;
				break;
				
			case 3: 
				result = card4;
				break;
				
			case 4: 
				result = card5;
				break;
		}
		
		return result;
	}
	
	/**
	 * Marks only the tab with the one-based tabIndex as selected and refreshes the backgrounds of
	 * the tabs within cardCount. Card visibility itself changes through the animations in
	 * switchCard.
	 */
	private void setCardVisibility(int tabIndex)
	{
		tab1.setSelected(tabIndex == 1);
		tab1.setBackgroundResource(getTabBackground(1, tab1.isSelected()));
		
		tab2.setSelected(tabIndex == 2);
		tab2.setBackgroundResource(getTabBackground(2, tab2.isSelected()));
		
		if (cardCount > 2)
		{
			tab3.setSelected(tabIndex == 3);
			tab3.setBackgroundResource(getTabBackground(3, tab3.isSelected()));
			
			if (cardCount > 3)
			{
				tab4.setSelected(tabIndex == 4);
				tab4.setBackgroundResource(getTabBackground(4, tab4.isSelected()));
				
				if (cardCount > 4)
				{
					tab5.setSelected(tabIndex == 5);
					tab5.setBackgroundResource(getTabBackground(5, tab5.isSelected()));
				}
			}
		}
	}
	
	/**
	 * Both animations read this when they start, so the first switch gets the longer 600 ms and
	 * 550 ms durations, and later switches get 300 ms and 250 ms.
	 */
	boolean firstRun = true;
	
	/**
	 * Starts the new card from the old card's height, then measures the new card's natural height
	 * so that the old card shrinks toward it while fading out. Example: with the old card at 600
	 * px and the new one at 400 px, the new card is not growing and just fades in at 400, while
	 * the old card shrinks from 600 to 400 and then goes GONE.
	 */
	public void switchCard(View newCard, View outCard)
	{
		expandCard(newCard, outCard.getMeasuredHeight(), true);
		
        newCard.measure(MeasureSpec.makeMeasureSpec(((View) newCard.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        collapseCard(outCard, newCard.getMeasuredHeight(), false);
        
    	firstRun = false;
	}
	
	/**
	 * Makes the view visible at the smaller of its natural height and targetHeight, then fades it
	 * in. When the natural height is larger, the height grows with interpolated time and then
	 * switches to wrap content. Example: natural 500 and target 300 give growing true, a start of
	 * 300 and a difference of 200, so at interpolated time 0.5 the height is 400.
	 */
	public void expandCard(final View view, int targetHeight, boolean fade)
	{
        view.measure(MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        final int finalHeight = view.getMeasuredHeight();
        
        final boolean growing = finalHeight > targetHeight;
	    final int currentHeight = growing ? targetHeight : finalHeight;
	    final int difference = Math.abs(finalHeight - targetHeight);

	    view.clearAnimation();
	    
	    view.getLayoutParams().height = 0;
	    view.setVisibility(View.VISIBLE);

	    view.getLayoutParams().height = currentHeight;
	    
	    Animation animation = new Animation()
        {
        	@Override
        	protected void applyTransformation(float interpolatedTime, Transformation tran) 
        	{
        		// On the last frame the card's CardTableLayout with id card_details_container is
        		// forced fully opaque.
        		if (interpolatedTime == 1.0f)
        		{
        			tran.setAlpha(1.0f);
        			CardTableLayout details = (CardTableLayout) view.findViewById(R.id.card_details_container);
        			details.setAlpha(1.0f);
        			
        			if (growing)
        			{
        				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        				view.requestLayout();
        			}
        		}
        		else
        		{
        			tran.setAlpha(interpolatedTime);
	        		
	        		if (growing) 
	    			{
	                	view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : currentHeight + (int)(difference * interpolatedTime);
	    			} 
	        		view.requestLayout();
        		}
        	}

        	@Override
        	public boolean willChangeBounds()
    		{
    			return true;
    		}
        };
        
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(firstRun ? 600 : 300);
        view.startAnimation(animation);
	}

	/**
	 * Fades the view out and sets it GONE on the last frame. Only when its last measured height
	 * exceeds targetHeight does it also shrink toward targetHeight. Example: a start of 600 and a
	 * target of 400 give a difference of 200, so at interpolated time 0.5 the height is 500.
	 */
	public void collapseCard(final View view, int targetHeight, boolean fade)
	{
        final int startingHeight = view.getMeasuredHeight();

        final boolean shrinking = startingHeight > targetHeight;
	    
		final int finalHeight = startingHeight;
	    final int difference = Math.abs(finalHeight - targetHeight);

	    view.clearAnimation();

	    Animation animation = new Animation() 
        {
        	@Override
        	protected void applyTransformation(float interpolatedTime, Transformation tran) 
        	{
        		if (interpolatedTime == 1.0f)
        		{
        			tran.setAlpha(0.0f);
        			view.setVisibility(View.GONE);
        		}
        		else 
        		{
        			tran.setAlpha(1.0f - interpolatedTime);
    	        	if (shrinking) 
    				{
    	            	view.getLayoutParams().height = finalHeight - (int)(difference * interpolatedTime);
    	                view.requestLayout();
    				}
        		}
        	}

        	@Override
        	public boolean willChangeBounds()
    		{
    			return true;
    		}
        };
        
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(firstRun ? 550 : 250);
        view.startAnimation(animation);
	}
	
	/**
	 * Refreshes the status on the first cardCount cards through their stored holders; a cardCount
	 * outside 1 to 5 updates nothing.
	 */
	public void updateCards(MessageRecord messageRecord)
	{
		// falls through so every card up to cardCount is updated
		switch (cardCount)
		{
			case 5:
				updateCard(card5, messageRecord);
			case 4:
				updateCard(card4, messageRecord);
			case 3:
				updateCard(card3, messageRecord);
			case 2:
				updateCard(card2, messageRecord);
			case 1:
				updateCard(card1, messageRecord);
		}
	}
	
	/**
	 * The card must already have been bound by bindCard, which stores its holder under
	 * card_holder.
	 */
	private void updateCard(View card, MessageRecord messageRecord)
	{
		if (card != null)
		{
			CardViewHolder holder = (CardViewHolder) card.getTag(R.id.card_holder);
			holder.updateStatus(messageRecord);
		}
	}
}
