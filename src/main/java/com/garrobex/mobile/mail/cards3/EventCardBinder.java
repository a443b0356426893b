/*
 * Fills an event card's table with labelled rows and copies the same values into feedback-issue
 * fields, then sets up the card's status line, colors, click target, action button, overflow menu,
 * map and RSVP controls. populateEventCard appends rows in display order, then calls
 * addFeedbackFields with holder.issues and then bindActions. bindActions builds an ordered list of
 * candidate action string ids from the reminder type and the status. The first candidate that can
 * bind becomes the primary action, and the candidates after it go to holder.menuItems. A holder
 * mode of 2 turns on the map view and is passed to every click binding.
 */
package com.garrobex.mobile.mail.cards3;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.FolderGroup;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.ui.cards.LinkOpenListener;
import com.garrobex.mobile.mail.utils.SpanUtils;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;
import com.garrobex.mobile.mailcore.account.calendar.IcsParser;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;

import java.util.ArrayList;

public class EventCardBinder {

	/**
	 * Does nothing when ev is null. Rows are appended to ctl in call order, so moving a block
	 * moves its row on the card. holder is dereferenced near the end, so this method needs a
	 * non-null holder even though bindActions alone tolerates null.
	 */
	public static void populateEventCard(Context context, EventCard ev,
			CardTableLayout ctl, MessageRecord rec, CarRentalViewHolder holder) {
		if (ev == null)
			return;
		// Here a ticket means a non-empty ticket token. It hides the time row, changes the date
		// formatting and switches the venue label to the hotel_address string.
		boolean hasTicket = !TextUtils.isEmpty(ev.getTicketToken());
		// location takes the organizer and falls back to the notes when the organizer is empty.
		String location = ev.getOrganizer();
		if (TextUtils.isEmpty(location))
			location = ev.getNotes();

		boolean isOnCalendar = ev.isCalendar();

		// The event row appears only for events not on the calendar and only when location has
		// text.
		if (!isOnCalendar && !TextUtils.isEmpty(location))
			SpanUtils
					.addRows(
							context,
							ctl,
							3,
							2,
							context.getString(R.string.event_card_event),
							new CharSequence[] { SpanUtils
									.createBoldSpannable(context, location) },
							new boolean[] { false, false });
		// The date row is always added, formatted in the event's own time zone, with the ticket
		// flag passed to the formatter.
		String timeZone = ev.getTimeZone();
		String dateStr = CardUtils.formatCardDateWithDetails(
				ev.getStartTime(), true, hasTicket, timeZone);

		SpanUtils.addRows(context, ctl, 3,
				2,
				context.getString(R.string.event_card_date),
				new CharSequence[] { dateStr });

		boolean showTime = true;
		boolean isAllDay = ev.isAllDay();
		// Ticketed or all-day events skip the time row. For example, an all-day event without a
		// token leaves showTime false and adds nothing.
		if (hasTicket || isAllDay)
			showTime = false;
		if (showTime) {
			String time = null;
			// Calendar events show start and end joined by " - " in the card time format. Other
			// events show only the start time, converted to the event's zone.
			if (isOnCalendar) {

				time = DateTimeUtils.getCardTimeFormat().format(
						ev.getStartTime())
						+ " - "
						+ DateTimeUtils.getCardTimeFormat().format(
								ev.getEndTime());

			} else {
				time = CardUtils.formatTimeInZone(ev.getStartTime(), timeZone);
			}
			// If the formatter returns empty text, no time row is added.
			if (!TextUtils.isEmpty(time))
				SpanUtils
						.addRows(
								context,
								ctl,
								3,
								2,
								context.getString(R.string.event_card_time),
								new CharSequence[] { time });
		}

		String organizer = ev.getLocationName();
		String address = ev.getAddress();
		String phone = ev.getTelephone();
		int locationLabel = hasTicket ? R.string.hotel_address
				: R.string.event_card_location;
		// The venue row is skipped entirely when the location name is empty, even if an address or
		// phone exists. Otherwise one of four shapes is chosen by which of phone and address is
		// present. The boolean array runs parallel to the values: the name's flag is
		// !isOnCalendar, the address's flag is false and the phone's flag is true. For example, an
		// address with no phone gives values {bold name, address} and flags {!isOnCalendar,
		// false}.
		if (!TextUtils.isEmpty(organizer)) {
			if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(address))
				SpanUtils
						.addRows(
								context,
								ctl,
								3,
								2,
								context.getString(locationLabel),
								new CharSequence[] { SpanUtils
										.createBoldSpannable(context,
												organizer) },
								new boolean[] { !isOnCalendar });
			else if (TextUtils.isEmpty(phone))
				SpanUtils
						.addRows(
								context,
								ctl,
								3,
								2,
								context.getString(locationLabel),
								new CharSequence[] {
										SpanUtils.createBoldSpannable(
												context, organizer), address },
								new boolean[] { !isOnCalendar, false });
			else if (TextUtils.isEmpty(address))
				SpanUtils
						.addRows(
								context,
								ctl,
								3,
								2,
								context.getString(locationLabel),
								new CharSequence[] {
										SpanUtils.createBoldSpannable(
												context, organizer), phone },
								new boolean[] { !isOnCalendar, true });
			else
				SpanUtils
						.addRows(
								context,
								ctl,
								3,
								2,
								context.getString(locationLabel),
								new CharSequence[] {
										SpanUtils.createBoldSpannable(
												context, organizer), address,
										phone },
								new boolean[] { !isOnCalendar, false, true });
		}

		String summary = ev.getSummary();
		if (!TextUtils.isEmpty(summary))
			SpanUtils.addRows(context, ctl,
					3,
					2,
					context.getString(R.string.event_card_notes),
					new CharSequence[] { summary });

		int ticketCount = ev.getTicketCount();
		// Needs a token and a positive count. A count of 3 picks the plural label for 3 and shows
		// the value "3".
		if (hasTicket && ticketCount > 0)
			SpanUtils.addRows(
					context,
					ctl,
					3,
					2,
					context.getResources().getQuantityString(
							R.plurals.event_ticket_plurals, ticketCount,
							ticketCount),
					new CharSequence[] { String.valueOf(ticketCount) });

		addFeedbackFields(ev, context, ctl, holder.issues);
		bindActions(context, ev, rec, holder);
	}

	/**
	 * Adds each non-empty field to the "event" group of issues under the key "fieldValue", with a
	 * localized field name. The order is organizer, date, time, location and notes.
	 * addFieldIfAbsent is used, so calling this again does not duplicate a field.
	 */
	public static void addFeedbackFields(EventCard ev, Context context,
			CardTableLayout ctl, ArrayList<FolderGroup.FolderKey> issues) {
		if (ev == null)
			return;

		String organizer = ev.getOrganizer();
		if (!TextUtils.isEmpty(organizer))
			CardUtils
					.addFieldIfAbsent(
							issues,
							"event",
							context.getResources().getString(
									R.string.event_card_feedback_issue_name),
							"fieldValue", organizer);

		long startTime = ev.getStartTime();
		// A start time of zero or less adds neither the date field nor the time field.
		if (startTime > 0) {
			String timeZone = ev.getTimeZone();
			String dateStr = CardUtils.formatCardDateWithTime(startTime, false,
					timeZone);
			if (!TextUtils.isEmpty(dateStr))
				CardUtils
						.addFieldIfAbsent(
								issues,
								"event",
								context.getResources()
										.getString(
												R.string.event_card_feedback_issue_date),
								"fieldValue", dateStr);

			String timeStr = CardUtils.formatTimeInZone(startTime, timeZone);
			if (!TextUtils.isEmpty(timeStr))
				CardUtils
						.addFieldIfAbsent(
								issues,
								"event",
								context.getResources()
										.getString(
												R.string.event_card_feedback_issue_time),
								"fieldValue", timeStr);
		}

		String address = ev.getAddress();
		if (!TextUtils.isEmpty(address))
			CardUtils
					.addFieldIfAbsent(
							issues,
							"event",
							context.getResources()
									.getString(
											R.string.event_card_feedback_issue_location),
							"fieldValue", address);

		String summary = ev.getSummary();
		if (!TextUtils.isEmpty(summary))
			CardUtils
					.addFieldIfAbsent(
							issues,
							"event",
							context.getResources()
									.getString(
											R.string.event_card_feedback_issue_notes),
							"fieldValue", summary);
	}

	/**
	 * Returns at once for a null holder, but ev must be non-null. The status text is written at
	 * most once along each path, and the primary action decides both the button label and what a
	 * tap on rootView does.
	 */
	public static void bindActions(Context context, EventCard ev,
			MessageRecord rec, CarRentalViewHolder holder) {
		if (holder == null)
			return;

		boolean isOnCalendar = ev.isCalendar();
		ev.isCalendarEmail();
		// Calendar events get the calendar icon and all other events get the event icon. The
		// accent and title colors are both looked up with the value 7.
		int eventIcon = R.drawable.ic_card_event;
		if (isOnCalendar)
			eventIcon = R.drawable.ic_card_calendar;

		CardUtils.bindCardColorAndIcon(context, ThemeManager
				.getCardAccentColor(7), eventIcon,
				holder.rootView, holder.iconView);

		int titleColorRes = ThemeManager
				.getCardTitleColor(7);
		holder.titleText.setTextColor(context.getResources().getColor(titleColorRes));

		// Zero means no primary action has been chosen yet. The selection loop below tests for
		// this value.
		int primaryActionId = 0;
		boolean hasTicket = ev.hasTicket();
		int statusTitleId = (hasTicket ? R.string.event_card_status_ticket_booked
				: R.string.event_card_status_scheduled);
		int n = -1;
		// set once the status text has already been written
		boolean statusTextSet = false;
		boolean highlightStatus = false;
		ArrayList<Integer> extraActions = new ArrayList<Integer>();

		// add overflow actions based on day category
		switch (ev.getReminderType()) {
		// Only when the start is 2 to 7 days away is the status text written here, formatted with
		// n. For n = 3 it shows the in-days string with 3, while n = 1 or n = 8 writes nothing.
		// statusTextSet stops the plain write at the end from replacing it, but a highlighted
		// status still does.
		case 0:
			n = ev.getDaysUntilStart();
			if (n > 1 && n <= 7) {
				String statusStr = context.getResources().getString(
						R.string.event_card_status_in_days, n);
				holder.statusText.setText(statusStr);
				statusTextSet = true;
				statusTitleId = R.string.event_card_status_in_days;
			}
			extraActions
					.add(hasTicket ? R.string.event_card_action_share_ticket
							: R.string.event_card_action_share_event);
			extraActions.add(R.string.card_action_view_details);
			extraActions.add(R.string.card_action_contact_customer_service);
			break;
		// Tomorrow: view ticket comes first when a token exists, so it is tried as primary before
		// view details.
		case 1:
			if (!TextUtils.isEmpty(ev.getTicketToken()))
				extraActions.add(R.string.event_card_action_view_ticket);
			extraActions.add(R.string.card_action_view_details);
			extraActions.add(R.string.card_action_contact_customer_service);
			extraActions
					.add(hasTicket ? R.string.event_card_action_share_ticket
							: R.string.event_card_action_share_event);
			statusTitleId = R.string.event_card_status_tomorrow;
			break;
		// Today or past, depending on isEventPast. Get directions is listed first, so it becomes
		// primary whenever the address binding succeeds.
		case 2:
			if (ev.isEventPast())
				statusTitleId = R.string.event_card_status_in_past;
			else
				statusTitleId = R.string.event_card_status_today;
			extraActions.add(R.string.card_action_get_directions);
			if (!TextUtils.isEmpty(ev.getTicketToken()))
				extraActions.add(R.string.event_card_action_view_ticket);

			extraActions.add(R.string.card_action_view_details);
			extraActions.add(R.string.card_action_contact_customer_service);
			extraActions
					.add(hasTicket ? R.string.event_card_action_share_ticket
							: R.string.event_card_action_share_event);
			break;
		// The share entry here is always share-event, even for ticketed events. Leave feedback
		// comes first only when a feedback URL exists.
		case 3:
		case 4:

			if (ev.getReminderType() == 3)
				statusTitleId = R.string.event_card_status_in_past;
			else
				statusTitleId = R.string.event_card_status_ticket_booked;
			if (!TextUtils.isEmpty(ev.getFeedbackUrl()))
				extraActions.add(R.string.card_action_leave_feedback);
			extraActions.add(R.string.card_action_view_details);
			extraActions.add(R.string.card_action_contact_customer_service);
			extraActions.add(R.string.event_card_action_share_event);
			break;
		}

		// change primary actions based on changeType
		switch (ev.getStatus()) {
		// These entries are appended after the reminder-type entries, so the earlier ones still
		// get the first chance at becoming primary.
		case 1:
			highlightStatus = true;
			statusTitleId = R.string.event_card_status_updated;
			if (ev.getReminderType() == 2)
				extraActions.add(R.string.card_action_get_directions);
			if (!TextUtils.isEmpty(ev.getTicketToken()))
				extraActions.add(R.string.event_card_action_view_ticket);
			extraActions.add(R.string.card_action_view_details);
			extraActions.add(R.string.card_action_contact_customer_service);
			extraActions
					.add(hasTicket ? R.string.event_card_action_share_ticket
							: R.string.event_card_action_share_event);
			break;
		case 2:
			highlightStatus = true;
			statusTitleId = R.string.event_card_status_cancelled;
			extraActions.add(R.string.card_action_view_details);
			extraActions.add(R.string.card_action_contact_customer_service);
			extraActions
					.add(hasTicket ? R.string.event_card_action_share_ticket
							: R.string.event_card_action_share_event);
			break;
		}

		// An empty token replaces any earlier status title with the invite title, including the
		// updated one. Only cancellation is restored right after. For example, status 1 with no
		// token shows the invite title, highlighted.
		if (TextUtils.isEmpty(ev.getTicketToken()))
			statusTitleId = R.string.event_card_status_invite;

		if (ev.getStatus() == 2) {
			highlightStatus = true;
			statusTitleId = R.string.event_card_status_cancelled;
		}
		// The whole title, from 0 to its length, is highlighted, and this replaces any in-days
		// text written earlier.
		if (highlightStatus) {
			String title = context.getResources().getString(statusTitleId);
			Spannable faceString = CardUtils.highlightText(title, 0,
					title.length());
			holder.statusText.setText(faceString);
			statusTextSet = true;
		}
		if (!statusTextSet)
			holder.statusText.setText(context.getResources().getString(statusTitleId));

		// The ride-request item is added before the loop, so it precedes the overflow items.
		if (!TextUtils.isEmpty(ev.getAddress()))
			holder.menuItems.add(new CardMenuItem(R.id.menu_request_lyft,
					CardUtils.getRideActionLabel(context)));

		// setup content for primary action
		for (int actionId : extraActions) {

			// Leave feedback and view ticket become primary only with a non-empty URL, and they
			// open it on a tap of rootView. Get directions becomes primary only when
			// bindAddressOnClick returns true. Share always becomes primary. View details becomes
			// primary without binding a listener. A customer-service entry seen before a primary
			// is chosen is dropped, because it neither qualifies nor reaches the overflow branch.
			if (primaryActionId == 0) {

				// qualify the first element from leftOvers as the primary
				// action

				// leave feedback action
				if (actionId == R.string.card_action_leave_feedback) {
					String url = ev.getFeedbackUrl();
					if (!TextUtils.isEmpty(url)) {
						holder.rootView.setOnClickListener(new LinkOpenListener(url,
								context, holder.cardCallbacks, holder.mode == 2));
						primaryActionId = actionId;
					}
				}

				// get directions action
				if (actionId == R.string.card_action_get_directions) {
					boolean success = CardUtils.bindAddressOnClick(
							ev.getAddress(), holder.rootView, context, holder.cardCallbacks, holder.mode == 2);
					if (success)
						primaryActionId = actionId;
				}

				// view ticket action
				if (actionId == R.string.event_card_action_view_ticket) {
					String url = ev.getTicketToken();
					if (!TextUtils.isEmpty(url)) {
						holder.rootView.setOnClickListener(new LinkOpenListener(url,
								context, holder.cardCallbacks, holder.mode == 2));
						primaryActionId = actionId;
					}
				}

				if (actionId == R.string.event_card_action_share_ticket
						|| actionId == R.string.event_card_action_share_event) {
					CardUtils.bindSimpleClick(holder.shareHelper, rec, holder.rootView, holder.mode == 2);
					primaryActionId = actionId;
				}

				// view details action
				if (actionId == R.string.card_action_view_details)
					primaryActionId = actionId;

			} else { // add as overflow menu action.

				// Only view ticket, share and customer service produce overflow items. Customer
				// service also needs a telephone number. Other ids seen after the primary add
				// nothing.
				if (actionId == R.string.event_card_action_view_ticket)
					holder.menuItems
							.add(new CardMenuItem(
									R.id.menu_action_view_ticket,
									context.getResources()
											.getString(
													R.string.event_card_action_view_ticket)));
				if (actionId == R.string.event_card_action_share_event
						|| actionId == R.string.event_card_action_share_ticket) {
					// The menu label follows hasTicket rather than which share id was listed.
					holder.menuItems
							.add(new CardMenuItem(
									R.id.menu_share_info,
									context.getResources()
											.getString(
													hasTicket ? R.string.event_card_action_share_ticket
															: R.string.event_card_action_share_event)));
				}
				if (actionId == R.string.card_action_contact_customer_service) {
					if (!TextUtils.isEmpty(ev.getTelephone()))
						holder.menuItems.add(new CardMenuItem(
								R.id.menu_contact_customer_service, context
										.getResources()
										.getString(
												R.string.card_action_contact_customer_service)));
				}
			}
		}

		// With no candidate bound, for example an empty list from an unmatched reminder type, the
		// button falls back to view details.
		if (primaryActionId == 0)
			primaryActionId = R.string.card_action_view_details;

		// add include default actions if necessary
		if (primaryActionId != R.string.card_action_get_directions) {

			// Calendar events replace the primary with view-in-calendar. rootView is tagged with
			// the calendar event id for bindCalendarEventClick to read. Get directions is then
			// inserted at index 0, so it leads the menu, ahead of the ride item.
			if (isOnCalendar) {
				primaryActionId = R.string.card_action_view_in_calendar;
				long calMessageId = ev.getCalendarEventId();
				holder.rootView.setTag(Long.valueOf(calMessageId));
				CardUtils.bindCalendarEventClick(holder.rootView);
			}
			if (!TextUtils.isEmpty(ev.getAddress()))
				holder.menuItems
						.add(0,
								new CardMenuItem(
										R.id.menu_get_direction,
										context.getResources()
												.getString(
														R.string.card_action_get_directions)));
		}

		String title = context.getResources().getString(primaryActionId);
		holder.actionButton.setText(title);
		CardUtils.disableDetailsClick(primaryActionId, holder.rootView);

		// Outside mode 2 the map is always hidden. With directions as primary, the map is hidden
		// when the availability check fails and is otherwise centered on the address. For any
		// other primary it is hidden unless isStatusCodeTracked(7) holds.
		if (holder.mode == 2) {
			holder.mapView.setVisibility(View.VISIBLE);
			if (primaryActionId == R.string.card_action_get_directions) {
				if (!Utils.isGooglePlayAvailable(context))
					holder.mapView.setVisibility(View.GONE);
				else
					holder.mapView.setMapLocation(ev.getAddress());
			} else {
				if (!CardUtils
						.isStatusCodeTracked(7))
					holder.mapView.setVisibility(View.GONE);

			}

		} else
			holder.mapView.setVisibility(View.GONE);

		if (ev.canRsvp()) {
			// The six parameters go where ExtraActionViewHolder.setInviteData reads them: self
			// status, event id (the invitation's UID), the id of a calendar of the card's account
			// that can take the event, the invitation (ICS data) that the reply sends back, then
			// the account and gid of the message whose stored card keeps the answer.
			String extraParams[] = new String[6];
			extraParams[0] = ev.getSelfAttendeeStatus();
			// The UID comes from parsing the stored ICS data, the same text passed as
			// extraParams[3].
			extraParams[1] = new IcsParser().parse(ev.getIcsData()).getUid();
			// Picks the first remote calendar whose account id equals the message's aid and whose
			// access value is above 200. If none match, extraParams[2] stays null.
			for (CalendarRecord calendar : AppGlobals.getSession().getCalendarManager().getRemoteCalendars())
				if (calendar.getAccountId() == rec.getAid() && calendar.getAccess() > 200) {
					extraParams[2] = calendar.getCalendarId();
					break;
				}
			extraParams[3] = ev.getIcsData();
			extraParams[4] = String.valueOf(rec.getAid());
			extraParams[5] = String.valueOf(rec.getGid());
			CardUtils
					.handleExtraAction(
							context,
							7,
							extraParams,
							holder.extraActions);
		}

		// Attribution is bound last and on every path, whether or not RSVP controls were added.
		CardUtils.bindAttribution(ev, holder.extraView);
	}
}
