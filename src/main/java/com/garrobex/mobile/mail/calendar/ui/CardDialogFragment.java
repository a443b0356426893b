/*
 * Shows one smart card for a mail thread in a dialog anchored to the bottom of the screen.
 * onCreateDialog reads the account, group, card type, folder and thread from the arguments.
 * buildCard then loads the card JSON and message summary from the database, inflates the dashboard
 * card layout into a reusable vertical container and binds it with the binder that matches the
 * card type. Card actions come back through actionCallback, which notifies the dismiss listener
 * and closes the dialog, while cardEventListener forwards range updates to the main activity. The
 * instance is retained and the card is rebuilt on configuration changes, so the dialog survives
 * rotation with its layout resized.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.cards3.CarRentalCardRenderer;
import com.garrobex.mobile.mail.cards3.EventCardBinder;
import com.garrobex.mobile.mail.cards3.FlightCardBinder;
import com.garrobex.mobile.mail.cards3.HotelCards;
import com.garrobex.mobile.mail.cards3.RestaurantCards;
import com.garrobex.mobile.mail.cards3.ShoppingCardBinder;
import com.garrobex.mobile.mail.cards3.TrainCardBinder;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.models.CardAction;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.cards.CardModel;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CardDialogFragment extends com.garrobex.mobile.mail.ui.BaseDialogFragment
{
	/**
	 * These identifiers are set in onCreateDialog. buildCard uses them for its queries and
	 * actionCallback reports them to the dismiss listener, so they must be set before either runs.
	 */
	private int accountId;

	private int groupId;
	/**
	 * Picks which card class the factory builds and which binder and action handler apply; a value
	 * of zero or below skips building any card.
	 */
	private int cardType;
	private String threadId;
	private String folderName;

	/**
	 * Optional and set by the host; it is called only just before a card action closes the dialog.
	 */
	private OnCardDismissListener dismissListener;
	/**
	 * Kept so actionCallback can check whether the dialog is showing and dismiss it.
	 */
	private Dialog dialog;
	protected LayoutInflater inflater;
	protected DataChangeListener listener;

	/**
	 * Root view of the dialog; buildCard clears and refills it, so rebuilding on rotation replaces
	 * the card instead of stacking a second one.
	 */
	private LinearLayout container;


	public interface OnCardDismissListener
	{
		void onCardDismissed(int accountId, int groupId, String folderName, String threadId);
	}

	public void setDismissListener(OnCardDismissListener listener)
	{
		dismissListener = listener;
	}

	/**
	 * Stores the identifiers in the arguments bundle under the same keys onCreateDialog reads, so
	 * they are available again when the fragment is recreated.
	 */
	public static CardDialogFragment newInstance(int aid, int gid, int cardType, String folderName, String threadId)
	{
		CardDialogFragment cardDialogFragment = new CardDialogFragment();

		Bundle args = new Bundle();
		args.putInt("aid", aid);
		args.putInt("gid", gid);
		args.putInt("cardType", cardType);
		args.putString("folderName", folderName);
		args.putString("threadId", threadId);

		cardDialogFragment.setArguments(args);

		return cardDialogFragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the activity does not implement DataChangeListener, the cast failure is logged
			// and reported, and listener stays null instead of failing the attach.
			listener = (DataChangeListener) activity;
		}
		catch (ClassCastException e)
		{
			Logger2.errorWithCause("CardViewEventFragment", activity.toString() + " must implement listeners!", e);
			Utils.logException(e);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeping the instance across configuration changes lets onConfigurationChanged rebuild
		// the card in place; onDestroyView checks this flag.
		setRetainInstance(true);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		inflater = getActivity().getLayoutInflater();

		// Arguments take priority; the saved state bundle is read under the same keys only when
		// there are no arguments, and with neither the fields keep their defaults of zero and
		// null.
		Bundle args = getArguments();

		if (args != null)
		{
			accountId = args.getInt("aid");
			groupId = args.getInt("gid");
			cardType = args.getInt("cardType");
			folderName = args.getString("folderName");
			threadId = args.getString("threadId");
		}
		else if (savedInstanceState != null)
		{
			accountId = savedInstanceState.getInt("aid");
			groupId = savedInstanceState.getInt("gid");
			cardType = savedInstanceState.getInt("cardType");
			folderName = savedInstanceState.getString("folderName");
			threadId = savedInstanceState.getString("threadId");
		}

		container = new LinearLayout(getActivity());
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The card must be built before the container becomes the dialog's content view, and
		// buildCard needs the inflater set above.
		buildCard();

		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(container);

		dialog.setCanceledOnTouchOutside(true);

		// The enter and exit animation style is set on the window's attributes object.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.windowAnimations = R.style.AltoDialogAnimation;

		// A transparent background, full width and wrapped height leave only the card visible,
		// spanning the screen width.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//Dim the background a bit more
		Window window = getDialog().getWindow();
		// This runs in onStart because the dialog window exists by then; gravity pins the window
		// to the bottom, and FLAG_DIM_BEHIND is needed for the 0.6 dim amount to take effect.
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.dimAmount = 0.6f;
		windowParams.gravity = Gravity.BOTTOM;
		windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(windowParams);
	}

	/**
	 * On a phone in portrait the card container fills its parent; in landscape or on a tablet it
	 * is 600 dp wide and centred, e.g. 1200 px at density 2. Orientation is checked on the
	 * application context, while dp are converted with the given context; a null view does
	 * nothing.
	 */
	private static void sizeCardContainer(View cardView, Context argContext)
	{
		if (cardView != null)
		{
			FrameLayout cardContainer = (FrameLayout) cardView.findViewById(R.id.dashboard_card_container);
			FrameLayout.LayoutParams params;

			if (Utils.isPortrait(AppGlobals.appContext) && !AppGlobals.isTabletDevice())
			{
				//Phone portrait
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			}
			else
			{
				params = new FrameLayout.LayoutParams(Utils.dpToPx(argContext, 600), FrameLayout.LayoutParams.MATCH_PARENT);
			}

			params.gravity = Gravity.CENTER;

			cardContainer.setLayoutParams(params);
		}
	}

	/**
	 * Reads the card JSON by thread and the message summary by group, then builds a card only when
	 * cardType is positive and the factory returns a card; otherwise the container keeps whatever
	 * it already held.
	 */
	private void buildCard()
	{
		JSONArray jsonCard = DbQueryHelper.getCardInfoByThread(getActivity(), accountId, threadId);
		MessageRecord message = DbQueryHelper.getMessageSummary(getActivity(), accountId, groupId);

		if (cardType > 0)
		{
			final CalendarItem card = CardsFactory.createCardFromArray(jsonCard, -1, cardType, "", "", 0L);

			if (card != null)
			{
				View cardView = inflater.inflate(R.layout.dashboard_smart_card_layout, null);

				// The colour bar and both action areas of the shared dashboard layout are hidden,
				// leaving only the card body in the dialog.
				View savedLayout1 = cardView.findViewById(R.id.color_code_bar);
				savedLayout1.setVisibility(View.GONE);

				View savedLayout2 = cardView.findViewById(R.id.actions_view);
				savedLayout2.setVisibility(View.GONE);

				View savedLayout3 = cardView.findViewById(R.id.actions_layout);
				savedLayout3.setVisibility(View.GONE);

				sizeCardContainer(cardView, getActivity());

				container.removeAllViews();

				container.addView(cardView);
				// The holder sends card actions to actionCallback and card updates to
				// cardEventListener. It is reset, given the sender and has every details row
				// hidden before a binder shows the rows its card needs.
				final DashboardCardHolder holder = new DashboardCardHolder(getActivity(), cardView, actionCallback, cardEventListener);
				holder.resetToDefaultState();

				holder.bindSender(card, null);

				holder.getDetailsTable().hideAllRows();
				boolean isCardUnsupported = false;

				// Card types: 1 flight, 2 train, 3 car rental, 4 hotel, 5 shopping, 7 event, 8
				// restaurant, as the factory builds them. Any other value, including 6, is
				// unsupported.
				switch (cardType)
				{

					case 5:

						// Each cast assumes the factory built the subclass that matches cardType;
						// a different subclass would throw ClassCastException.
						ShoppingCard shoppingCard = (ShoppingCard) card;
						if (shoppingCard != null)
						{
							ShoppingCardBinder.bindShoppingCard(getActivity(), shoppingCard, holder.getDetailsTable(), message, holder.createDataHolder());
						}
						break;

					case 1:

						FlightCard flightCard = (FlightCard) card;
						if (flightCard != null)
						{
							FlightCardBinder.populateTable(getActivity(), flightCard, holder.getDetailsTable(), message, holder.createDataHolder());
						}
						break;

					case 7:

						EventCard eventCard = (EventCard) card;
						if (eventCard != null)
						{
							EventCardBinder.populateEventCard(getActivity(), eventCard, holder.getDetailsTable(), message, holder.createDataHolder());
						}
						break;

					case 2:

						TrainCard trainCard = (TrainCard) card;
						if (trainCard != null)
						{
							TrainCardBinder.bindTrainCard(getActivity(), trainCard, holder.getDetailsTable(), message, holder.createDataHolder());
						}
						break;

					case 4:

						HotelCard hotelCard = (HotelCard) card;
						if (hotelCard != null)
						{
							HotelCards.populate(getActivity(), hotelCard, holder.getDetailsTable(), message, holder.createDataHolder());
						}
						break;

					case 3:

						CarRentalCard carRentalCard = (CarRentalCard) card;
						if (carRentalCard != null)
						{
							CarRentalCardRenderer.bind(getActivity(), carRentalCard, holder.getDetailsTable(), message, holder.createDataHolder());
						}
						break;

					case 8:

						RestaurantCard restaurantCard = (RestaurantCard) card;

						if (restaurantCard != null)
						{
							RestaurantCards.populate(getActivity(), restaurantCard, holder.getDetailsTable(), message, holder.createDataHolder());
						}
						break;

					// An unsupported type leaves the card showing only its sender, with no
					// overflow action callback.
					default:
						isCardUnsupported = true;
				}

				if (!isCardUnsupported)
				{
					// The action callback is attached only for types that have a binder, and it
					// captures card, so later overflow actions act on this card instance.
					holder.bindWithCallback(message, new DashboardCardHolder.CardActionCallback()
					{
						@Override
						public boolean handleAction(int action, Context context, int position)
						{
							boolean handled = false;

							// cardType is read when an action fires, not when the callback is
							// created. The shopping and train handlers take no position. Unknown
							// types return false.
							switch (cardType)
							{

								case 5:

									handled = CardUtils.handleEventOverflowAction((ShoppingCard) card, action, cardEventListener, context);
									break;

								case 7:

									handled = CardUtils.handleEventCardOverflowAction((EventCard) card, action, cardEventListener, context, position);
									break;

								case 2:

									handled = CardUtils.handleTrainOverflowAction((TrainCard) card, action, cardEventListener, context);
									break;

								case 4:

									handled = CardUtils.handleHotelOverflowAction((HotelCard) card, action, cardEventListener, context, position);
									break;

								case 1:

									handled = CardUtils.handleFlightOverflowAction((FlightCard) card, action, cardEventListener, context, position);
									break;

								case 3:

									handled = CardUtils.handleCarRentalOverflowAction((CarRentalCard) card, action, cardEventListener, context, position);
									break;

								case 8:

									handled = CardUtils.handleRestaurantOverflowAction((RestaurantCard) card, action, cardEventListener, context, position);
									break;

								default:

							}

							return handled;
						}
					});
				}
			}
		}
	}

	/**
	 * Closes the dialog after any card action and reports the fragment's own identifiers, not the
	 * ones passed in; when the dialog is not showing, this callback does nothing.
	 */
	DashboardAdapter.CardCallbacks actionCallback = new DashboardAdapter.CardCallbacks()
	{
		@Override
		public void onCardAction(int accountId, int groupId, int cardType, String folderName, String threadId, CardAction cardAction)
		{
			//Once a card action has been taken while the dialog is showing, close it
			if (dialog != null && dialog.isShowing())
			{
				//Notify the listener before dismissing
				if (dismissListener != null)
					dismissListener.onCardDismissed(CardDialogFragment.this.accountId, CardDialogFragment.this.groupId, CardDialogFragment.this.folderName, CardDialogFragment.this.threadId);

				dialog.dismiss();
			}
		}

		@Override
		public HashMap<Pair<Integer, Integer>, SelectedMessage> getCardMap()
		{
			return null;
		}

		@Override
		public void onReload()
		{
		}
	};

	@Override
	public void onDestroyView()
	{
		// Clearing the dismiss message of a retained fragment's dialog keeps the dialog from being
		// dismissed when the view is torn down during a configuration change, so it reappears
		// after rotation.
		Dialog dialog = getDialog();

		if (dialog != null)
		{
			if (getRetainInstance())
			{
				dialog.setDismissMessage(null);
			}
		}

		super.onDestroyView();
	}

	/**
	 * Only range updates are acted on, and only when the host is MainActivity; the other
	 * notifications are accepted and dropped.
	 */
	CardUpdateListener cardEventListener = new CardUpdateListener()
	{
		@Override
		public void onRangeUpdated(int accountId, int localId)
		{
			if (getActivity() instanceof MainActivity)
				((MainActivity) getActivity()).onCardRangeUpdated(accountId, localId);
		}

		@Override
		public void onCardsChanged(ArrayList<CardModel> cards, int dbId, int threadId, int accountId)
		{
		}

		@Override
		public void onTitleChanged(String title)
		{
		}

		@Override
		public void onItemChanged(MessageRecord record, boolean isEvent)
		{
		}

		@Override
		public void onTextUpdated(int accountId, int localId, String folderName)
		{
		}

		@Override
		public void onToggled(int accountId, int localId, boolean isEvent)
		{
		}

		@Override
		public void onItemUpdated(int accountId, int localId, int cardType, boolean bulkAction)
		{
		}

		@Override
		public void onPositionChanged(int accountId, int localId)
		{
		}

	};

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilding runs sizeCardContainer again under the new orientation and queries the
		// database for the card again.
		buildCard();
	}

}
