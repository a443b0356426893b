/*
 * Fills a restaurant reservation card. The bold place name, the address and the formatted date go
 * into the card table, and the non-empty name, date, time and address become feedback fields
 * before the actions are bound. bindActions first picks a status text and candidate actions from
 * the card's state, then lets its status code override both for updated or cancelled reservations.
 * The first candidate that can bind becomes the primary button and root click, and later ones
 * become menu items. Mode 2 controls the map view, and populate reads the holder's issues list, so
 * the holder must be non-null there.
 */
package com.garrobex.mobile.mail.cards3;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.ui.cards.LinkOpenListener;
import com.garrobex.mobile.mail.utils.SpanUtils;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

import java.util.ArrayList;

public class RestaurantCards
{

	public static void populate(Context context, RestaurantCard card, CardTableLayout card_table_container, MessageRecord msg, CarRentalViewHolder viewHolder)
	{
		if (card != null)
		{
			// The name is bolded and the address is not, matching the boolean array given for the
			// two values.
			String placeValue = card.getName();
			String addressValue = card.getAddress();
			SpanUtils.addRows(context, card_table_container, 3, 2, context.getString(R.string.restaurant_Address), new CharSequence[] { SpanUtils.createBoldSpannable(context, placeValue), addressValue }, new boolean[] { true, false });

			long time = card.getTime();
			String timeZone = card.getTimeZone();
			String dateValue = CardUtils.formatCardDateWithDetails(time, true, true, timeZone);

			SpanUtils.addRows(context, card_table_container, 3, 2, context.getString(R.string.restaurant_date), new CharSequence[] { dateValue });

			addFeedbackFields(card, context, card_table_container, viewHolder.issues);
			bindActions(context, card, msg, viewHolder);

		}

	}

	public static void addFeedbackFields(RestaurantCard card, Context context, CardTableLayout card_table_container, ArrayList<FolderKey> allFields)
	{
		if (card != null)
		{
			String name = card.getName();
			if (!TextUtils.isEmpty(name))
			{
				CardUtils.addFieldIfAbsent(allFields, "restaurant", context.getResources().getString(R.string.restaurant_feedback_issue_place), "fieldValue", name);
			}

			// Date and time entries are added only for a positive time, and each formatted string
			// is checked again, so an empty result adds nothing.
			long time = card.getTime();
			if (time > 0)
			{
				String timeZone = card.getTimeZone();
				String date = CardUtils.formatCardDateWithTime(time, false, timeZone);

				if (!TextUtils.isEmpty(date))
				{
					CardUtils.addFieldIfAbsent(allFields, "restaurant", context.getResources().getString(R.string.restaurant_feedback_issue_date), "fieldValue", date);
				}

				String dateTime = CardUtils.formatTimeInZone(time, timeZone);
				if (!TextUtils.isEmpty(dateTime))
				{
					CardUtils.addFieldIfAbsent(allFields, "restaurant", context.getResources().getString(R.string.restaurant_feedback_issue_time), "fieldValue", dateTime);
				}
			}

			String address = card.getAddress();
			if (!TextUtils.isEmpty(address))
			{
				CardUtils.addFieldIfAbsent(allFields, "restaurant", context.getResources().getString(R.string.restaurant_feedback_issue_address), "fieldValue", address);
			}
		}
	}

	/**
	 * Does nothing for a null view holder. The state switch sets a default status and actions, and
	 * the status switch may replace both. A later status write replaces an earlier one, such as
	 * the in-days text from state 0.
	 */
	public static void bindActions(Context context, RestaurantCard card, MessageRecord msg, CarRentalViewHolder viewHolder)
	{

		if (viewHolder != null)
		{

			CardUtils.bindCardColorAndIcon(context, ThemeManager.getCardTitleColor(8), R.drawable.ic_card_reservation, viewHolder.rootView, viewHolder.iconView);
			viewHolder.titleText.setTextColor(context.getResources().getColor(ThemeManager.getCardTextColor(8)));

			boolean highlight = false;
			int descriptionResId;
			ArrayList<Integer> actions = new ArrayList<Integer>();

			descriptionResId = R.string.restaurant_status_reservation_made;

			int state = card.getState();
			switch (state)
			{
			case 0:
			{
				// Stage: Reservation made
				int days = card.getAlarmOffset();
				// An alarm offset of 2 to 7 highlights and shows the in-days text with that
				// number; 1 or 8 keeps the reservation-made text.
				highlight = days > 1 && days <= 7;

				if (highlight)
				{
					descriptionResId = R.string.restaurant_status_reservation_in_days;
					String description = context.getResources().getString(descriptionResId, days);
					viewHolder.statusText.setText(description);

					if (!TextUtils.isEmpty(card.getProviderUrl()))
					{
						actions.add(R.string.card_action_manage_reservation);
					}
				}

				// Share is listed before view details here, so without a provider link share
				// becomes the primary action.
				actions.add(R.string.restaurant_action_share);
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.restaurant_action_contact);
			}
				break;
			case 1:
			{
				// Stage: Day before reservation
				descriptionResId = R.string.restaurant_status_reservation_tomorrow;

				if (!TextUtils.isEmpty(card.getProviderUrl()))
				{
					actions.add(R.string.card_action_manage_reservation);
				}

				actions.add(R.string.card_action_view_details);
				actions.add(R.string.restaurant_action_contact);
				actions.add(R.string.restaurant_action_share);
			}
				break;
			case 2:
			{
				// Stage: Day of reservation
				descriptionResId = R.string.restaurant_status_reservation_today;

				actions.add(R.string.card_action_get_directions);
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.restaurant_action_contact);
				actions.add(R.string.restaurant_action_share);
			}
				break;
			case 3:
			case 4:
			{
				descriptionResId = R.string.restaurant_status_reservation_made;

				// States 3 and 4 offer leave feedback only when getDescription2 is non-empty, and
				// that same value is opened as the link.
				if (!TextUtils.isEmpty(card.getDescription2()))
				{
					actions.add(R.string.card_action_leave_feedback);
				}
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.restaurant_action_contact);
				actions.add(R.string.restaurant_action_share);
			}
				break;
			}

			// Only an updated reservation gets the highlighted status text
			boolean updated = false;
			// Status 1 replaces the actions entirely and leaves out view details; directions stays
			// a candidate only on the day of the reservation (state 2).
			switch (card.getStatus())
			{
			case 1:
			{
				descriptionResId = R.string.restaurant_status_reservation_updated;

				boolean hasDirections = card.getState() == 2;

				actions = new ArrayList<Integer>();

				if (hasDirections)
				{
					actions.add(R.string.card_action_get_directions);
				}
				if (!TextUtils.isEmpty(card.getProviderUrl()))
				{
					actions.add(R.string.card_action_manage_reservation);
				}

				actions.add(R.string.restaurant_action_contact);
				actions.add(R.string.restaurant_action_share);
				updated = true;
			}
				break;
			case 2:
			{
				descriptionResId = R.string.restaurant_status_reservation_cancelled;
				// Clearing highlight makes the cancelled text overwrite any in-days text from
				// state 0. For example, state 0 with offset 3 and status 2 ends up showing the
				// cancelled status.
				highlight = false;

				actions = new ArrayList<Integer>();
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.restaurant_action_contact);
				actions.add(R.string.restaurant_action_share);
			}
				break;
			}

			// The updated text is highlighted over its whole length, and highlight is set so the
			// plain text below does not replace it.
			if (updated)
			{
				String text = context.getResources().getString(descriptionResId);
				Spannable highlightedText = CardUtils.highlightText(text, 0, text.length());
				viewHolder.statusText.setText(highlightedText);
				highlight = true;
			}

			if (!highlight)
			{
				String description = context.getResources().getString(descriptionResId);
				viewHolder.statusText.setText(description);
			}

			if (!TextUtils.isEmpty(card.getAddress()))
			{
				viewHolder.menuItems.add(new CardMenuItem(R.id.menu_request_lyft, CardUtils.getRideActionLabel(context)));
			}

			// The first usable action becomes the primary button, the rest go to the menu
			int actionId = 0;
			// Candidates are tried in order until one binds. Manage reservation and leave feedback
			// need a non-empty link, and directions needs bindAddressOnClick to succeed; otherwise
			// the next candidate is tried.
			for (Integer action : actions)
			{
				if (actionId == 0)
				{
					if (action == R.string.card_action_leave_feedback)
					{
						String text = card.getDescription2();
						if (!TextUtils.isEmpty(text))
						{
							viewHolder.rootView.setOnClickListener(new LinkOpenListener(text, context, viewHolder.cardCallbacks, viewHolder.mode == 2));
							actionId = action;
						}
					}
					if (action == R.string.card_action_get_directions)
					{
						if (CardUtils.bindAddressOnClick(card.getAddress(), viewHolder.rootView, context, viewHolder.cardCallbacks, viewHolder.mode == 2))
						{
							actionId = action;
						}
					}
					if (action == R.string.card_action_manage_reservation)
					{
						String text = card.getProviderUrl();
						if (!TextUtils.isEmpty(text))
						{
							viewHolder.rootView.setOnClickListener(new LinkOpenListener(text, context, viewHolder.cardCallbacks, viewHolder.mode == 2));
							actionId = action;
						}
					}
					if (action == R.string.restaurant_action_share)
					{
						CardUtils.bindSimpleClick(viewHolder.shareHelper, msg, viewHolder.rootView, viewHolder.mode == 2);
						actionId = action;
					}
					if (action == R.string.card_action_view_details)
					{
						actionId = action;
					}
				}
				else
				{
					// After the primary is chosen, share, contact with a telephone, and manage
					// with a provider link become menu items, and other candidates are dropped.
					// For example, the updated status in state 2 with a bound address puts manage,
					// contact and share in the menu.
					if (action == R.string.restaurant_action_share)
					{
						viewHolder.menuItems.add(new CardMenuItem(R.id.menu_share_info, context.getResources().getString(R.string.restaurant_action_share)));
					}
					if (action == R.string.restaurant_action_contact)
					{
						if (!TextUtils.isEmpty(card.getTelephone()))
						{
							viewHolder.menuItems.add(new CardMenuItem(R.id.menu_contact_customer_service, context.getResources().getString(R.string.card_action_contact_customer_service)));
						}
					}
					if (action == R.string.card_action_manage_reservation)
					{
						if (!TextUtils.isEmpty(card.getProviderUrl()))
						{
							viewHolder.menuItems.add(new CardMenuItem(R.id.menu_action_manage_reservation, context.getResources().getString(R.string.card_action_manage_reservation)));
						}
					}
				}
			}

			// When no candidate binds, view details labels the button.
			if (actionId == 0)
			{
				actionId = R.string.card_action_view_details;
			}
			// Directions goes to the top of the menu when an address exists and directions is not
			// already primary.
			if (actionId != R.string.card_action_get_directions && !TextUtils.isEmpty(card.getAddress()))
			{
				viewHolder.menuItems.add(0, new CardMenuItem(R.id.menu_get_direction, context.getResources().getString(R.string.card_action_get_directions)));
			}

			String label = context.getResources().getString(actionId);
			viewHolder.actionButton.setText(label);
			CardUtils.disableDetailsClick(actionId, viewHolder.rootView);

			if (viewHolder.mode == 2)
			{
				viewHolder.mapView.setVisibility(View.VISIBLE);

				// For a directions primary the map gets the address unless the services check
				// fails. Otherwise it is hidden when code 8 is not tracked, and it stays visible
				// without a new image when it is tracked.
				if (actionId == R.string.card_action_get_directions)
				{
					if (!Utils.isGooglePlayAvailable(context))
					{
						viewHolder.mapView.setVisibility(View.GONE);
					}
					else
					{
						viewHolder.mapView.setMapLocation(card.getAddress());
					}
				}
				else
				{
					if (!CardUtils.isStatusCodeTracked(8))
					{
						viewHolder.mapView.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				viewHolder.mapView.setVisibility(View.GONE);
			}

			CardUtils.bindAttribution(card, viewHolder.extraView);
		}
	}

}
