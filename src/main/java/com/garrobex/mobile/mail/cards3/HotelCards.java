/*
 * Fills a hotel reservation card: check-in and check-out times, hotel name and address go into the
 * card table, and the non-empty ones are also recorded as feedback fields in the view holder's
 * issues list. The card's stage number then drives the status line and an ordered list of
 * candidate actions. The first action that can be bound becomes the primary button and root click,
 * while later ones become menu items. In mode 2 the map view shows either the address location or
 * a hotel image. addDetailRows writes to the holder's issues list, so the holder must be non-null
 * when populate runs.
 */
package com.garrobex.mobile.mail.cards3;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.ui.cards.LinkOpenListener;
import com.garrobex.mobile.mail.utils.SpanUtils;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class HotelCards
{

	public static void populate(Context context, HotelCard card, CardTableLayout card_table_container, MessageRecord msg, CarRentalViewHolder viewHolder)
	{
		// A null card leaves the table and holder untouched, and bindActions is skipped too, so
		// the status, menu and button keep whatever they already held.
		if (card != null)
		{
			addDetailRows(context, card, card_table_container, msg, viewHolder);
			bindActions(context, card, msg, viewHolder);
		}

	}

	public static void addDetailRows(Context context, HotelCard card, CardTableLayout card_table_container, MessageRecord msg, CarRentalViewHolder viewHolder)
	{

		CharSequence[] labels2 = { context.getString(R.string.hotel_checkin), context.getString(R.string.hotel_checkout) };
		SpanUtils.addRows(context, card_table_container, 4, 0, labels2);

		// Only stages 1 to 4 count as upcoming. For any other stage the known-time flags are
		// forced to false before formatting, so a stage 0 card with a known check-in time is still
		// formatted as not known.
		boolean upcoming = isUpcomingStatus(card.getStage());

		// A zero or negative check-in time yields an empty string, which the feedback step below
		// then skips.
		String checkinTime = formatDateTime(card.getCheckinTime(), card.getCheckinTimezone(), upcoming ? card.isCheckinTimeKnown() : false);
		String checkoutTime = formatDateTime(card.getCheckoutTime(), card.getCheckoutTimezone(), upcoming ? card.isCheckoutTimeKnown() : false);
		boolean[] boldValues2 = { false, false };
		SpanUtils.addRow(context, card_table_container, 4, 1, new CharSequence[] { checkinTime, checkoutTime }, boldValues2);
		SpanUtils.addRows(context, card_table_container, 2, 0, new CharSequence[] { "", "" });

		SpanUtils.addRows(context, card_table_container, 5, 0, new CharSequence[] { context.getString(R.string.hotel_address), "" });

		String hotelTitle = card.getHotelName();
		SpanUtils.addRows(context, card_table_container, 5, 1, new CharSequence[] { SpanUtils.createBoldSpannable(context, hotelTitle), "" });

		String address = card.getAddress();
		boolean[] boldValues1 = { false, false };
		SpanUtils.addRow(context, card_table_container, 5, 1, new CharSequence[] { address, "" }, boldValues1);

		// Each feedback field is added only when its value is non-empty, so a missing address or
		// time adds no entry; the time strings are the same ones shown in the table.
		addFeedbackField(context, R.string.hotel_name_issue, hotelTitle, viewHolder.issues);
		addFeedbackField(context, R.string.hotel_address_issue, address, viewHolder.issues);
		addFeedbackField(context, R.string.hotel_checkin_issue, checkinTime, viewHolder.issues);
		addFeedbackField(context, R.string.hotel_checkout_issue, checkoutTime, viewHolder.issues);

	}

	/**
	 * Does nothing when the view holder is null. The status text is set either inside the stage
	 * switch, when highlight is set, or afterwards from statusResId. A stage outside 0 to 6 leaves
	 * the action list empty, so the button falls back to view details with the booked status.
	 */
	public static void bindActions(Context context, HotelCard card, MessageRecord msg, CarRentalViewHolder viewHolder)
	{

		if (viewHolder != null)
		{

			CardUtils.bindCardColorAndIcon(context, ThemeManager.getCardTitleColor(4), R.drawable.ic_card_hotel, viewHolder.rootView, viewHolder.iconView);
			viewHolder.titleText.setTextColor(context.getResources().getColor(ThemeManager.getCardTextColor(4)));

			boolean highlight = false;
			int statusResId = R.string.hotel_status_booked;
			ArrayList<Integer> actions = new ArrayList<Integer>();

			switch (card.getStage())
			{
			case 0:
			{
				// Stage: Reservation made

				int days = card.getCheckinCountdown();
				// Only a countdown of 2 to 7 days highlights. With 3 days the status reads the
				// in-days text with 3 filled in, while 1 or 8 days falls back to the booked status
				// applied after the switch.
				highlight = days > 1 && days <= 7;

				if (highlight)
				{
					statusResId = R.string.hotel_status_reservation_in_days;
					String text = context.getResources().getString(statusResId, days);
					viewHolder.statusText.setText(text);

					// Manage reservation is listed only with a booking id; here it is then the
					// first candidate and wins the primary button.
					if (!TextUtils.isEmpty(card.getBookingId()))
					{
						actions.add(R.string.card_action_manage_reservation);
					}
				}
				else
				{
					statusResId = R.string.hotel_status_booked;
				}
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.card_action_contact_customer_service);
				actions.add(R.string.card_action_share_trip);
			}
				break;
			case 1:
			{
				// Stage: Day before checkin

				statusResId = R.string.hotel_status_tomorrow;

				if (!TextUtils.isEmpty(card.getBookingId()))
				{
					actions.add(R.string.card_action_manage_reservation);
				}
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.card_action_contact_customer_service);
				actions.add(R.string.card_action_share_trip);
			}
				break;
			case 2:
			{
				// Stage: Checkin

				String status = context.getResources().getString(R.string.hotel_status_day_of_checkin_no_city);
				// The city variant of the check-in text replaces the plain one only when a city is
				// present.
				if (!TextUtils.isEmpty(card.getCity()))
				{
					status = context.getResources().getString(R.string.hotel_status_day_of_checkin_with_city, card.getCity());
				}
				viewHolder.statusText.setText(status);
				highlight = true;

				actions.add(R.string.card_action_get_directions);
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.card_action_contact_customer_service);
				actions.add(R.string.card_action_share_trip);
			}
				break;
			case 3:
			{
				// Stage: Checkout
				statusResId = R.string.hotel_status_day_of_checkout;

				// Once checkout is due, the card shows the in-the-past status instead of
				// day-of-checkout.
				if (card.isCheckoutDue())
				{
					statusResId = R.string.hotel_status_in_past;
				}
				else
				{
					statusResId = R.string.hotel_status_day_of_checkout;
				}

				actions.add(R.string.card_action_get_directions);
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.card_action_contact_customer_service);
				actions.add(R.string.card_action_share_trip);
			}
				break;
			case 4:
			{
				// Stage 4 builds the same status and actions as stage 2.
				String status = context.getResources().getString(R.string.hotel_status_day_of_checkin_no_city);
				if (!TextUtils.isEmpty(card.getCity()))
				{
					status = context.getResources().getString(R.string.hotel_status_day_of_checkin_with_city, card.getCity());
				}
				viewHolder.statusText.setText(status);
				highlight = true;

				actions.add(R.string.card_action_get_directions);
				actions.add(R.string.card_action_view_details);
				actions.add(R.string.card_action_contact_customer_service);
				actions.add(R.string.card_action_share_trip);
			}
				break;
			case 5:
			case 6:
			{
				statusResId = R.string.hotel_status_booked;
				// Stages 5 and 6 share their actions; only the status differs, with 6 showing the
				// in-the-past text.
				if (card.getStage() == 6)
				{
					statusResId = R.string.hotel_status_in_past;
				}
				else
				{
					statusResId = R.string.hotel_status_booked;
				}

				String reservationUrl = card.getReservationLabel();
				// Leave feedback is listed first only when the reservation label is non-empty, so
				// it can win the primary button and open that label as a link.
				if (!TextUtils.isEmpty(reservationUrl))
				{
					actions.add(R.string.card_action_leave_feedback);
				}

				actions.add(R.string.card_action_view_details);
				actions.add(R.string.card_action_contact_customer_service);
				actions.add(R.string.card_action_share_trip);
			}
				break;
			}

			// Highlighted stages already wrote their own formatted status, so only the plain
			// resource text is applied here.
			if (!highlight)
			{
				String status = context.getResources().getString(statusResId);
				viewHolder.statusText.setText(status);
			}

			// The ride item is added before the loop, so it ends up after the directions item,
			// which is later inserted at index 0.
			if (!TextUtils.isEmpty(card.getAddress()))
			{
				viewHolder.menuItems.add(new CardMenuItem(R.id.menu_request_lyft, CardUtils.getRideActionLabel(context)));
			}

			// The first usable action becomes the primary button, the rest go to the menu
			int actionId = 0;
			for (Integer action : actions)
			{
				// While no primary action is chosen, each candidate is tried in list order. One
				// that cannot bind leaves actionId at 0, so the next candidate is tried: feedback
				// with an empty label, or directions when bindAddressOnClick returns false. For
				// stage 2 with a bindable address, directions is primary, view details is ignored,
				// contact is added to the menu when a telephone exists, and share is always added.
				if (actionId == 0)
				{
					if (action == R.string.card_action_leave_feedback)
					{
						String text = card.getReservationLabel();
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
						String text = card.getBookingId();
						if (!TextUtils.isEmpty(text))
						{
							viewHolder.rootView.setOnClickListener(new LinkOpenListener(text, context, viewHolder.cardCallbacks, viewHolder.mode == 2));
						}
						// Manage reservation becomes primary whether or not the booking id is
						// empty; the stages above list it only when the id is non-empty.
						actionId = action;
					}
					if (action == R.string.card_action_share_trip)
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
					// After the primary is chosen, only contact (when a telephone exists) and
					// share produce menu items; any other later candidate is dropped.
					if (action == R.string.card_action_contact_customer_service)
					{
						if (!TextUtils.isEmpty(card.getTelephone()))
						{
							viewHolder.menuItems.add(new CardMenuItem(R.id.menu_contact_customer_service, context.getResources().getString(R.string.card_action_contact_customer_service)));
						}
					}
					if (action == R.string.card_action_share_trip)
					{
						viewHolder.menuItems.add(new CardMenuItem(R.id.menu_share_info, context.getResources().getString(R.string.card_action_share_trip)));
					}
				}
			}

			// An empty action list, as for an unknown stage, still gets view details as the button
			// label.
			if (actionId == 0)
			{
				actionId = R.string.card_action_view_details;
			}
			// Directions goes to the top of the menu whenever an address exists and directions is
			// not already the primary action.
			if (actionId != R.string.card_action_get_directions && !TextUtils.isEmpty(card.getAddress()))
			{
				viewHolder.menuItems.add(0, new CardMenuItem(R.id.menu_get_direction, context.getResources().getString(R.string.card_action_get_directions)));
			}

			String label = context.getResources().getString(actionId);
			viewHolder.actionButton.setText(label);
			CardUtils.disableDetailsClick(actionId, viewHolder.rootView);

			// In mode 2 the map is shown. For a directions primary it is given the address, or it
			// is hidden when the services check fails. Otherwise it shows the hotel placeholder
			// and entity image, or it is hidden when code 4 is not tracked. Any other mode hides
			// it.
			if (viewHolder.mode == 2)
			{
				viewHolder.mapView.setVisibility(View.VISIBLE);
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
					if (!CardUtils.isStatusCodeTracked(4))
					{
						viewHolder.mapView.setVisibility(View.GONE);
					}
					else
					{
						viewHolder.mapView.setImageDrawableFromResource(context, R.drawable.ic_hotel_placeholder);
						CardUtils.bindEntityImage(viewHolder.mapView, card.getHotelName(), R.drawable.ic_hotel_placeholder);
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

	/**
	 * Returns an empty string for a zero or negative time; otherwise the full card date, with
	 * isKnown and the zone passed through to the formatter.
	 */
	public static String formatDateTime(long arrivalTime, String timeZoneId, boolean isKnown)
	{
		String formattedDate = "";

		if (arrivalTime > 0)
		{
			Calendar today = Calendar.getInstance(AppGlobals.getLocale());
			today.setTimeInMillis(arrivalTime);
			formattedDate = CardUtils.formatCardDateFull(arrivalTime, true, isKnown, timeZoneId, true);
		}

		return formattedDate;
	}

	/**
	 * Records a non-empty value under the type hotel with the label from resId; addFieldIfAbsent
	 * decides whether an existing entry blocks it.
	 */
	private static void addFeedbackField(Context context, int resId, CharSequence value, ArrayList<FolderKey> allFields)
	{
		if (!TextUtils.isEmpty(value))
		{
			String label = context.getResources().getString(resId);
			String type = "hotel";
			CardUtils.addFieldIfAbsent(allFields, type, label, "fieldValue", value.toString());
		}
	}

	/**
	 * True only for stages 1, 2, 3 and 4; stage 0, 5, 6 and any other value return false.
	 */
	private static boolean isUpcomingStatus(int status)
	{
		switch (status)
		{
		case 1:
		case 2:
		case 3:
		case 4:
			return true;
		}

		return false;
	}

}
