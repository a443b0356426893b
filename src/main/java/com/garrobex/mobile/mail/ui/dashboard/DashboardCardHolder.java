/*
 * Renders every dashboard card type inside one swipeable frame, choosing a CardBinder from the
 * record's card type number and showing only the views that type needs. The constructor looks up
 * all views once, hides the message-list parts cards do not use, and wires the swipe action views
 * to actionClickListener. bind() runs updateCardType(), which swaps layouts and binder only when
 * the type changes, resets child views and asks the binder to createCard(). It then runs
 * bindContent(), which wires the overflow menu, sender name, logo and star. Overflow actions go to
 * the current binder, or to fallbackCallback when no binder is set.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.KeyedRange;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.cards2.CalendarCard;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.card.model.CardBase;
import com.garrobex.mobile.mail.card.model.ItemCard;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.event.TextEvent;
import com.garrobex.mobile.mail.ui.CardFrameLayout;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;
import com.garrobex.mobile.mail.widget.ExtraActionViewHolder;
import com.garrobex.mobile.mail.widget.ImageMapViewHolder;
import com.garrobex.mobile.mailcore.callbacks.PairCallback;

import java.util.ArrayList;

/*All cards can be rendered by this class.Not all views are visible at all times*/
public class DashboardCardHolder extends BaseCardViewHolder implements
		KeyedRange, PairCallback {

	/*Lists handed to the card data holder and the overflow menu*/
	protected ArrayList<FolderKey> messageList;
	/**
	 * Created in resetToDefaultState() and then cleared in place on each later reset, so the data
	 * holder and the overflow menu binding share the same instances.
	 */
	protected ArrayList<CardMenuItem> cardList;

	/*Basic layouts within the card*/
	LinearLayout rootContainer;
	LinearLayout rootLayout;
	CardView cardView2;
	CalendarItem boundCard;
	String senderName; //name of the sender or company associated with the card
	/**
	 * Starts at 3, but the constructor replaces it with 3dp in pixels; it is used for both the
	 * elevation and the corner radius.
	 */
	float cardRadius=3;

	protected CardUpdateListener actionHandler;
	private CardFrameLayout swipeLayout;
	/**
	 * Starts at 0, so the first bind with any non-zero type runs the layout setup in
	 * updateCardType(). A first record of type 0 leaves cardBinder null, and the failure is
	 * logged.
	 */
	private int boundCardType=0;
	/**
	 * Null until a type with a matching case has been bound; it survives across binds while the
	 * type stays the same.
	 */
	private CardBinder cardBinder;
	/*CTA views*/
	View contentContainer; //host card template
	View ctaContainer; //host the action button and string
	View actionHolder; //hold the CTA button
	TextView actionText; //the CTA string
	ImageView actionDrawing; //the CTA icon

	/*Level1 views*/
	TextView statusText; //card status
	TextView fromText; //friendly name of sender
	ExtraActionViewHolder extraActions; //extra action view
	RelativeLayout dataContainer; //card data container
	ImageView logoImage; //company logo
	ImageMapViewHolder mapView;//map image view

	/*Level2 views*/
	CardTableLayout detailsTable; //card details table
	View starView;
	View overflowActions; //host overflow menu button
	View attributionHolder; //source attribution
	ViewStub calendarStub; //calendar layout
	ViewStub sonomaStub; //sonoma layout
	ViewStub freeTimeStub; //free time layout
	/**
	 * Points at whichever of sonomaCardView or freeTimeCardView was set up last, or is null before
	 * either stub is inflated.
	 */
	RelativeLayout extraCardView;
	private RelativeLayout sonomaCardView;
	private RelativeLayout freeTimeCardView;
	/*calendar view components, only present if required*/
	View calendarView=null;
	LinearLayout calendarHeader;

	/*views for swipe gesture*/
	View leftSwipeActions;
	TextView starTextView;
	TextView unstarTextView;
	View hideView;
	View laterView;

	/**
	 * Set only by bindWithCallback() and consulted only when cardBinder is null.
	 */
	private CardActionCallback fallbackCallback;

	/**
	 * The item view must be a CardFrameLayout, because of the cast, and must contain every id
	 * looked up here, since each result is used without a null check.
	 */
	public DashboardCardHolder(Context context, View view,DashboardAdapter.CardCallbacks cardCallbacks, CardUpdateListener callback) {
		super(context, view, cardCallbacks);
		actionHandler=callback;
		swipeLayout=(CardFrameLayout)view;

		view.findViewById(R.id.card_from_container).setVisibility(View.GONE);

		contentContainer=view.findViewById(R.id.card_content_container);
		cardView2=(CardView)contentContainer.findViewById(R.id.card_view);
		rootLayout=(LinearLayout)contentContainer.findViewById(R.id.card_root);

		rootContainer=(LinearLayout)contentContainer.findViewById(R.id.card_root_container);

		ctaContainer=contentContainer.findViewById(R.id.card_cta_vertical);
		actionHolder=ctaContainer.findViewById(R.id.card_action_holder);
		actionText=(TextView)ctaContainer.findViewById(R.id.card_action);
		actionDrawing=(ImageView)ctaContainer.findViewById(R.id.card_drawing);

		//set the root card item background to transparent
		View root = view.findViewById(R.id.message_list_item_layout);

		root.setBackgroundColor(context.getResources().getColor(R.color.transparent));

		statusText=(TextView)contentContainer.findViewById(R.id.card_status);
		fromText=(TextView)contentContainer.findViewById(R.id.message_item_from);

		extraActions=(ExtraActionViewHolder)contentContainer.findViewById(R.id.card_extra_Action_view);
		dataContainer=(RelativeLayout)contentContainer.findViewById(R.id.card_data_container);
		logoImage=(ImageView)contentContainer.findViewById(R.id.card_logo_image);
		mapView=(ImageMapViewHolder)contentContainer.findViewById(R.id.cardMapView);

		//card level 2 components
		detailsTable=(CardTableLayout)contentContainer.findViewById(R.id.card_details_container);
		starView=contentContainer.findViewById(R.id.card_star);
		overflowActions=contentContainer.findViewById(R.id.card_overflow_actions);
		CardUtils.applyDarkTitleTint(overflowActions);
		attributionHolder=contentContainer.findViewById(R.id.card_attribution_holder);

		BackgroundDrawables.setDefaultBackground(overflowActions);
		calendarStub=(ViewStub)contentContainer.findViewById(R.id.stub_calendar);
		sonomaStub=(ViewStub)contentContainer.findViewById(R.id.stub_sonoma);
		freeTimeStub=(ViewStub)contentContainer.findViewById(R.id.stub_free_time);

		//hide message list views not used by cards
		view.findViewById(R.id.message_actions_button).setVisibility(View.GONE);
		view.findViewById(R.id.message_checkbox_content_divider).setVisibility(View.GONE);
		view.findViewById(R.id.message_divider).setVisibility(View.GONE);

		//left swipe actions
		leftSwipeActions=view.findViewById(R.id.left_swipe_actions);
		starTextView=(TextView)view.findViewById(R.id.card_star_view);
		BackgroundDrawables.setBackgroundRes(starTextView, R.color.card_action_star_background_color);
		unstarTextView=(TextView)view.findViewById(R.id.card_unstar_view);
		BackgroundDrawables.setBackgroundRes(unstarTextView, R.color.card_action_star_background_color);
		hideView=view.findViewById(R.id.card_hide_view);
		laterView=view.findViewById(R.id.card_later_view);

		// The instance initializer of actionClickListener runs before this constructor body, so
		// the listener is already set when it is attached here.
		laterView.setOnClickListener(actionClickListener);
		hideView.setOnClickListener(actionClickListener);
		leftSwipeActions.setOnClickListener(actionClickListener);
		cardRadius=Utils.dpToPx(context, 3);
	}

	/**
	 * Throws ClassCastException for any CardBase that is not an ItemCard. The type update must run
	 * first, because bindSender() reads boundCard and boundCardType, which are set there.
	 */
	@Override
    public void bind(CardBase cardBase) {
		super.bind(cardBase);
		MessageRecord messageRecord = ((ItemCard)cardBase).getPayload();
		updateCardType(messageRecord);
		bindContent(messageRecord);
	}

	/**
	 * Does nothing until the calendar stub has been inflated.
	 */
	private void setCalendarVisibility(int visibility)
	{
		if(calendarView!=null)
			calendarView.setVisibility(visibility);
	}

	private void setExtraVisibility(int visibility)
	{
		if(extraCardView!=null)
			extraCardView.setVisibility(visibility);
	}

	/**
	 * Layout and binder changes run only when the type differs from the previous bind; the reset
	 * and createCard() run on every bind. For example, binding type 2 after type 2 reuses the
	 * ItineraryCardBinder, while binding 12 after 2 hides rootLayout and inflates the calendar
	 * stub on first use.
	 */
	private void updateCardType(MessageRecord messageRecord)
	{
		int oldType=boundCardType;
		boundCardType=messageRecord.getCardType();
		if(oldType != boundCardType)
		{
			// Every shared view is restored to the standard-card state before the switch, so each
			// case only changes what differs from that state.
			rootLayout.setVisibility(View.VISIBLE);
			setCalendarVisibility(View.GONE);
			setExtraVisibility(View.GONE);
			laterView.setVisibility(View.VISIBLE);

			cardView2.setCardBackgroundColor(context.getResources().getColor(R.color.transparent));
			cardView2.setCardElevation(cardRadius);
			cardView2.setRadius(cardRadius);



			switch (boundCardType) {
				case 1:
					cardBinder = new ImageCardRenderer();
					swipeLayout.setSwipeable(true);
					break;
				case 2:
					cardBinder = new ItineraryCardBinder();
					swipeLayout.setSwipeable(true);
					break;
				case 3:
					cardBinder = new GenericCardBinder();
					swipeLayout.setSwipeable(true);
					break;
				case 4:
					cardBinder = new TripCardRenderer();
					swipeLayout.setSwipeable(true);
					break;
				case 5:
					cardBinder = new ShortcutCardRenderer();
					swipeLayout.setSwipeable(true);
					break;
				case 7:
					cardBinder = new ListCardRenderer();
					swipeLayout.setSwipeable(true);
					break;
				case 8:
					cardBinder = new ReminderCardRenderer();
					swipeLayout.setSwipeable(true);
					break;
				// Calendar cards take the dashboard theme background, cannot be swiped and replace
				// the standard root layout with the inflated calendar view.
				case 11:
				case 12:
					cardView2.setCardBackgroundColor(context.getResources().getColor(ThemeManager.getDashboardBackgroundColor()));
					rootLayout.setVisibility(View.GONE);
					swipeLayout.setSwipeable(false);
					if(calendarView==null) {
						calendarView = calendarStub.inflate();
						calendarHeader=(LinearLayout)calendarView.findViewById(R.id.cal_header);
					}
					setCalendarVisibility(View.VISIBLE);
					cardBinder=new CalendarCardHolder(calendarView, calendarHeader);
					break;
				case 13:
					rootLayout.setVisibility(View.GONE);
					// Uses setSwipeConfig instead of setSwipeable; type 1003 below uses the same
					// settings.
					swipeLayout.setSwipeConfig(true, 8, true);
					// Each stub is inflated at most once; extraCardView points at the layout of
					// the current type.
					if(sonomaCardView==null)
						sonomaCardView=(RelativeLayout)sonomaStub.inflate();
					extraCardView=sonomaCardView;
					laterView.setVisibility(View.GONE); //hide the later view
					setExtraVisibility(View.VISIBLE);
					cardBinder = new SonomaCardBinder(extraCardView);
					break;
				// Drawn flat, with zero elevation and zero radius. getAid() picks the text set: 1
				// gives the "today" strings and any other value gives the free-time strings.
				case 1003:
					rootLayout.setVisibility(View.GONE);
					cardView2.setCardElevation(0);
					cardView2.setRadius(0);
					swipeLayout.setSwipeConfig(true, 8, true);
					if(freeTimeCardView==null)
						freeTimeCardView=(RelativeLayout)freeTimeStub.inflate();
					extraCardView=freeTimeCardView;
					laterView.setVisibility(View.GONE);
					setExtraVisibility(View.VISIBLE);
					int subType=messageRecord.getAid();
					String [] freeTimeStrings;
					String title;
					if(subType == 1)
					{
						freeTimeStrings=context.getResources().getStringArray(R.array.dashboard_today_random_text);
						title=context.getString(R.string.dashboard_today_free_text);
					}
					else
					{
						freeTimeStrings=context.getResources().getStringArray(R.array.free_time_string);
						title=context.getString(R.string.free_time_title);
					}
					cardBinder=new TodayFreeTextCardHolder(extraCardView,title,freeTimeStrings);
					break;
				// The deal binder works on the whole content container and cannot be swiped. Its
				// status text is hidden by the check after the switch.
				case 1001:
					cardBinder=new DealCardViewHolder(contentContainer);
					swipeLayout.setSwipeable(false);
					break;
				default:
					break;
			}

			//we do not show the status text for the deals card.
			statusText.setVisibility(boundCardType == 1001 ? View.GONE : View.VISIBLE);
		}

		//reset children to default state
		resetToDefaultState();

		// A fresh data holder is built for each bind. If no binder exists, boundCard keeps its
		// previous value, and the diagnostic string records both types and the record fields.
		if(cardBinder!=null)
			boundCard=cardBinder.createCard(messageRecord, context, detailsTable, createDataHolder(), actionDrawing);
		else
		{
			String qualifier = "oldType: "+oldType+", "+ "mCardType:" + boundCardType + ", "
					+ messageRecord.getContentType() + ", " + messageRecord.getAid() + ", "
					+ messageRecord.getCardInfo() + ", " + messageRecord.getLabel();
			Utils.logException(new Exception("mSmartCardDashboardHolder is null" + qualifier));
		}
	}

	/*Reset all children of the card to default bind state
	 */

	public void resetToDefaultState() {

		if (messageList != null)
			messageList.clear();
		else
			messageList = new ArrayList<FolderKey>();

		if (cardList != null)
			cardList.clear();
		else
			cardList = new ArrayList<CardMenuItem>();

		if (cardBinder!=null) {

				rootContainer.setOrientation(LinearLayout.VERTICAL);

				mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The map height is always set to the portrait dimension, whatever the
				// orientation.
				mapView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.card_bing_image_height_port)));
				// Clear the padding of the details table.
				detailsTable.setPadding(0, 0, 0, 0);


				detailsTable.hideAllRows();
				if(calendarHeader!=null)
					calendarHeader.removeAllViews();
				mapView.setImageBitmap(null);
				extraActions.setVisibility(View.GONE);
				fromText.setVisibility(View.VISIBLE);
				fromText.setAlpha(1);
				logoImage.setVisibility(View.INVISIBLE);
				logoImage.setAlpha(1);
				attributionHolder.setVisibility(View.GONE);
			}
		}

	/**
	 * The overflow menu is bound with the shared cardList and messageList and with this holder as
	 * the action target, before the sender and star are bound.
	 */
	protected void bindContent(MessageRecord messageRecord) {

		CardUtils.bindCardClick(overflowActions, context, messageRecord,
				cardList, messageList, null, actionHandler, this,true);
		bindItem(messageRecord);
		updateStarVisibility(messageRecord);

	}

	/**
	 * The card model is cast to CalendarItem, so a non-null model of any other type throws.
	 */
	protected void bindItem(MessageRecord messageRecord) {

		Object calItem = messageRecord.getCardModel();
		if (calItem != null) {
			bindSender((CalendarItem) calItem,messageRecord.getDisplayFrom(true));
		}
	}

	/**
	 * Returns early unless the data holder's mode is 2. A new holder is built just for this check.
	 * A flagged card shows the star and the "unstar" swipe action; an unflagged one shows the
	 * "star" action.
	 */
	private void updateStarVisibility(MessageRecord messageRecord)
	{
		if(messageRecord == null || createDataHolder().mode!=2)
			return;
		starView.setVisibility(messageRecord.isFlagged() ? View.VISIBLE : View.GONE);
		starTextView.setVisibility(messageRecord.isFlagged() ? View.GONE : View.VISIBLE);
		unstarTextView.setVisibility(messageRecord.isFlagged() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The name comes from the organizer, or from the provider name for an EventCard or summary2
	 * for a CalendarCard, and is then trimmed. A logo is requested only for active-status types,
	 * before the fallback is applied.
	 */
	public void bindSender(CalendarItem calendarItem, String fallbackSender) {
		if (calendarItem == null) {
			return;
		}

		senderName = calendarItem.getOrganizer();

		if(calendarItem instanceof EventCard)
			senderName  = ((EventCard)calendarItem).getProviderName();
		else if (calendarItem instanceof CalendarCard)
			senderName  = ((CalendarCard)calendarItem).getSummary2();

		senderName = senderName != null ? senderName.trim() : senderName;

		if(CardUtils.isActiveStatus(boundCardType)) {
            // A bound HotelCard with sequence 4 and a broker name of "airbnb", in any case, gets
            // the airbnb logo instead of the sender's.
            if (boundCard != null && boundCard.getSequence() == 4 && boundCard instanceof HotelCard
                    && ((HotelCard) boundCard).getBrokerName() != null
                    && ((HotelCard) boundCard).getBrokerName().equalsIgnoreCase("airbnb")) {
				// The tag is built from the same pair that is requested, so onResult() can match
				// the image to this view.
				logoImage.setTag(CardUtils.buildLowercaseKey("logo", "airbnb"));
                AppGlobals.getSession().requestImage("logo", "airbnb", this);
            } else {

                logoImage.setTag(CardUtils.buildLowercaseKey("logo", senderName));
                AppGlobals.getSession().requestImage("logo", senderName, this);
            }
		}
		else
			logoImage.setTag(null);

		// An empty or null name after trimming falls back to the display sender.
		if (TextUtils.isEmpty(senderName))
			senderName = fallbackSender;

		fromText.setText(senderName);
		if (AppGlobals.getSession().isClickToOpenEnabled()) {
			// The listener reads the senderName field when it is clicked, so it sends the most
			// recently bound name.
			fromText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AppGlobals.getSession().getEventBus().dispatchEvent(new TextEvent(senderName));
				}
			});
		}
	}

	/**
	 * A card with no binder can still act through the callback given to bindWithCallback(); with
	 * neither, the action is reported as not handled.
	 */
	@Override
	public boolean handleOverflowAction(int actionId, int relatedId) {

		if(cardBinder==null)
			return fallbackCallback!=null?fallbackCallback.handleAction(actionId, context, relatedId):false;
		else
			return cardBinder.handleAction(actionId,boundCard,actionHandler,context, relatedId);
	}

	public CardTableLayout getDetailsTable() {
		return detailsTable;
	}

	/**
	 * Builds a new holder on each call. It wraps this card's views and shares the same message and
	 * menu lists, so what a binder writes to it lands in this card's views.
	 */
	public CarRentalViewHolder createDataHolder() {
		CarRentalViewHolder header = new CarRentalViewHolder(actionHolder,actionText, statusText,
				mapView, attributionHolder, messageList, cardList, null,
				actionHandler, 2,actionDrawing,extraActions,fromText);

		return header;
	}

	/**
	 * Receives the result of the logo request made in bindSender().
	 */
	@Override
	public void onResult(String key, String source) {
		CardUtils.updateTaggedAttribution(logoImage, fromText, key, source);
	}

	public interface CardActionCallback
	{
		public boolean handleAction(int actionId, Context context, int relatedId);
	}

	/**
	 * Skips updateCardType() and resetToDefaultState(), so it uses whatever binder and view state
	 * the last bind() left.
	 */
	public void bindWithCallback(MessageRecord messageRecord, CardActionCallback actionCallback) {
		this.fallbackCallback=actionCallback;
		bindContent(messageRecord);
	}

	/*Click handling for the swipe action views of the card*/
	View.OnClickListener actionClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			boolean bulkAction;
			switch (view.getId())
			{
				case R.id.card_later_view:
					actionHandler.onPositionChanged(getAccountId(), getLocalId());
					swipeLayout.resetSwipe();
					break;

				case R.id.card_hide_view:
					// Type 13 cards report a title change with the card title instead of a toggle.
					if(boundCardType!= 13)
						actionHandler.onToggled(getAccountId(), getLocalId(), true);
					else
						actionHandler.onTitleChanged(getCardTitle());
					swipeLayout.resetSwipe();
					break;
				case R.id.card_star_view:
				case R.id.card_unstar_view:
				case R.id.left_swipe_actions:
					// Bulk mode is used when the card cannot be swiped.
					bulkAction=!isCardSwipeable();
					actionHandler.onItemUpdated(getAccountId(), getLocalId(), getCardPriority(), bulkAction);
					swipeLayout.resetSwipe();
					break;
			}
		}
	};
}
