/*
 * Builds the rows, status line, action button, overflow menu and map of a flight card from a
 * FlightCard and a view holder. populateTable chooses, by flight state, between a compact
 * route-and-date summary (addDateRows) and per-segment rows (addSegmentRows); the summary falls
 * back to segment rows when airport codes are missing. It then calls bindCard, which derives a
 * status string and an ordered action list from the flight and time states. The first action that
 * can be bound becomes the card's click and button label, and later actions become menu items.
 * Each non-empty shown value is also recorded in the holder's issues list through addIssue or
 * flightNumberAndGate.
 */
package com.garrobex.mobile.mail.cards3;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.cards2.FlightSegment;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.ui.cards.LinkOpenListener;
import com.garrobex.mobile.mail.utils.SpanUtils;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class FlightCardBinder
{
   // Fills the flight table and binds the card views.
   public static void populateTable(Context context, FlightCard card, CardTableLayout tableLayout, MessageRecord messageRecord, CarRentalViewHolder holder)
   {
      // A null card or holder returns before any row, issue or binding is added.
      if (card == null || holder == null)
         return;

      // parseConfirmation always returns two elements, so indexes 0 and 1 can be read downstream;
      // "ABC123 12" gives {"ABC123", "12"}.
      String[] confirmationTokens = parseConfirmation(card.getReservationNumber());

      // Check for confirmation number.
      addIssue(context, R.string.flight_card_confirmation_issue, confirmationTokens[0], holder.issues);

      // Becomes true only in states 1 to 3, while the time state is not 4 and arrival has not
      // passed; addSegmentRows receives it but its row layout does not read it.
      boolean hasSeatInfo = false;

      switch (card.getFlightState())
      {

      // Dates and confirmation number.
      case 0:
      case 4:
         addDateRows(context, card, tableLayout, holder, confirmationTokens);
         break;

      // Segment rows, or dates once the trip is complete.
      case 1:
      case 2:
      case 3:
      {
         if (card.getTimeState() != 4 && !card.isPastArrival())
            hasSeatInfo = true;
         // In state 2 with time state 5 or 3, the active segments are listed even if arrival has
         // passed. Otherwise a passed arrival switches to the date summary, and a pending trip
         // lists the current segments.
         if (card.getFlightState() == 2 && (card.getTimeState() == 5 || card.getTimeState() == 3)) {
            addSegmentRows(context, tableLayout, card.getActiveSegments(), holder.issues, hasSeatInfo, confirmationTokens);
         }
         else {
            if (card.isPastArrival() == true) {
               addDateRows(context, card, tableLayout, holder, confirmationTokens);
            }
            else {
               addSegmentRows(context, tableLayout, card.getCurrentSegments(), holder.issues, hasSeatInfo, confirmationTokens);
            }
         }
      } break;

      // Unknown states add no rows, but bindCard still runs below.
      default:
         break;
      }

      bindCard(context, card, messageRecord, holder);
   }

   // Adds departure, seats, stops, arrival and confirmation rows for the given segments.
   private static void addSegmentRows(Context context, CardTableLayout tableLayout, List<FlightSegment> segment, ArrayList<FolderKey> folderKeys, boolean hasSeatInfo, String[] confirmToken)
   {

      // A null or empty list adds nothing, including no confirmation row.
      if (segment == null || segment.size() == 0)
         return;

      int size = segment.size();

      String depStr = context.getString(R.string.flight_card_depart);
      String arrowStr = context.getString(R.string.flight_card_arrive);
      String confirm = context.getString(R.string.flight_card_confirmation);

      context.getResources().getQuantityString(R.plurals.flight_stops_plurals, (size - 1), size - 1);

      // Check if direct flight.
      if (size == 1) {
         // Direct layout, in order: departure, seats, arrival, then confirmation. Each addRows
         // call is three columns of row type 2, with a label followed by value cells.
         FlightSegment currSegment = segment.get(0);

         // Add departure.
         CharSequence depCity = cityLabel(context, currSegment, true);
         String depDetails = CardUtils
               .formatCardDateWithDetails(currSegment.getDepartureMillis(), true, true, currSegment.getDepartureTimeZone());
         // flightNumberAndGate also records the flight-number issue, so that issue is added before
         // the city and date issues further down.
         SpanUtils.addRows(context, tableLayout, 3, 2, depStr, new CharSequence[] { depCity, depDetails, flightNumberAndGate(context, currSegment, folderKeys) });

         // Add seats row.
         List<CharSequence> seatList = currSegment.getPassengers();
         // getPassengers must not return null. The plural label takes the count twice, as quantity
         // and as format argument; two seats give the plural form with 2 filled in.
         if (seatList.size() > 0)
            SpanUtils.addRows(context, tableLayout, 3, 2, 
               context.getResources().getQuantityString(R.plurals.flight_seats_plurals, seatList.size(), seatList.size()), 
               seatList.toArray(new CharSequence[seatList.size()]));

         // Add arrival city and arrival date details rows.
         CharSequence arrCity = cityLabel(context, currSegment, false);
         String arrDetails = CardUtils.formatCardDateWithDetails(currSegment.getArrivalMillis(), true, true, currSegment.getArrivalTimeZone());
         SpanUtils.addRows(context, tableLayout, 3, 2, arrowStr, new CharSequence[] { arrCity, arrDetails });

         // Add issues.
         addIssue(context, R.string.flight_card_depart_city_issue, depCity, folderKeys);

         // addIssue skips empty values, so a segment with no arrival code or name records no
         // arrival-city issue.
         addIssue(context, R.string.flight_card_arrive_city_issue, arrCity, folderKeys);

         addIssue(context, R.string.flight_card_depart_issue, depDetails, folderKeys);

         addIssue(context, R.string.flight_card_arrive_issue, arrDetails, folderKeys);

         // The row appears only with a non-empty confirmation. The seat cell is added only when
         // parseConfirmation kept a digits-only second token.
         if (TextUtils.isEmpty(confirmToken[0]) == false)
         {
            if (TextUtils.isEmpty(confirmToken[1]) == true) {
               SpanUtils.addRows(context, tableLayout, 3, 2, confirm, new CharSequence[] { confirmToken[0] }); // No seat.
            }
            else {
               SpanUtils.addRows(context, tableLayout, 3, 2, confirm, new CharSequence[] { confirmToken[0], confirmToken[1] }); // Confirmation and
               // seat.
            }
         }
      }
      // Segmented format, use first and last items.
      else if (size > 1)
      {
         // Connecting segments
         FlightSegment firstDetails = segment.get(0);
         // The first segment supplies the departure and seats, and the last one supplies the
         // arrival.
         FlightSegment lastDetails = segment.get(size - 1);

         // A null first or last entry abandons the layout before any row has been added.
         if (firstDetails == null || lastDetails == null)
            return;

         // Add departure.
         CharSequence depCity = cityLabel(context, firstDetails, true);
         String depDetails = CardUtils.formatCardDateWithDetails(firstDetails.getDepartureMillis(), true, true, firstDetails.getDepartureTimeZone());
         SpanUtils.addRows(context, tableLayout, 3, 2, depStr, new CharSequence[] { depCity, depDetails, flightNumberAndGate(context, firstDetails, folderKeys) });

         // Add seats row.
         List<CharSequence> seatList = firstDetails.getPassengers();
         if (seatList.size() > 0)
            SpanUtils.addRows(context, tableLayout, 3, 2, 
               context.getResources().getQuantityString(R.plurals.flight_seats_plurals, seatList.size(), seatList.size()),
               seatList.toArray(new CharSequence[seatList.size()]));

         // With exactly two segments, the single stop row shows where and when the second segment
         // departs, without a flight number; the plural count is 1.
         if( size == 2 ) {
            // Add stops row.
            CharSequence stopCity = cityLabel(context, lastDetails, true);
            String stopDetails = CardUtils.formatCardDateWithDetails(lastDetails.getDepartureMillis(), true, true, lastDetails.getDepartureTimeZone());
            SpanUtils.addRows(context, tableLayout, 3, 2, 
                  context.getResources().getQuantityString(R.plurals.flight_stops_plurals, (size - 1), size - 1),
                  new CharSequence[] { stopCity, stopDetails } );

         }
         else if( size >= 2 ) {
            
            // Reached only for three or more segments. With four segments, stops is 3 and the loop
            // adds three rows, with the "3 stops" label on the first only and "" on the rest.
            int stops = size -1;
            String stopsMsg = context.getResources().getQuantityString( R.plurals.flight_stops_plurals, stops, stops);
            
            // Each row shows a later segment's departure, so the last segment's departure is
            // listed here as well as its arrival below.
            for( int idx = 1; idx < size; idx++ ) {           
               FlightSegment detail = segment.get( idx );
               CharSequence stopCity = cityLabel(context, detail, true);
               String stopDetails = CardUtils.formatCardDateWithDetails(detail.getDepartureMillis(), true, true, detail.getDepartureTimeZone());
                
               // Show stops for each intermediate flights. 
               SpanUtils.addRows( context, tableLayout, 3, 2, 
                     idx == 1 ? stopsMsg : "", new CharSequence[] { stopCity, stopDetails, flightNumberAndGate(context, detail, folderKeys) });
            }

         }

         // Add arrival city and arrival date details rows.
         CharSequence arrCity = cityLabel(context, lastDetails, false);
         String arrDetails = CardUtils.formatCardDateWithDetails(lastDetails.getArrivalMillis(), true, true, lastDetails.getArrivalTimeZone());
         SpanUtils.addRows(context, tableLayout, 3, 2, arrowStr, new CharSequence[] { arrCity, arrDetails });


         // Issues cover only the first departure and the last arrival; intermediate segments
         // record just their flight numbers, through flightNumberAndGate.
         addIssue(context, R.string.flight_card_depart_city_issue, depCity, folderKeys);

         addIssue(context, R.string.flight_card_arrive_city_issue, arrCity, folderKeys);

         addIssue(context, R.string.flight_card_depart_issue, depDetails, folderKeys);

         addIssue(context, R.string.flight_card_arrive_issue, arrDetails, folderKeys);

         if (TextUtils.isEmpty(confirmToken[0]) == false)
         {
            if (TextUtils.isEmpty(confirmToken[1]) == true) {
               SpanUtils.addRows(context, tableLayout, 3, 2, confirm, new CharSequence[] { confirmToken[0] }); // No seat.
            }
            else {
               SpanUtils.addRows(context, tableLayout, 3, 2, confirm, new CharSequence[] { confirmToken[0], confirmToken[1] }); // Confirmation and
               // seat.
            }
         }
      }
   }

   // Adds departure route, departure date and confirmation cells.
   private static void addConfirmationRow(Context context, CardTableLayout tableLayout, Spannable routesAndCode, FlightSegment currSegment, String confirmationStr)
   {
      // Add departure of first segment.
      String depStr = context.getString(R.string.flight_card_depart);
      String confirm = context.getString(R.string.flight_card_confirmation);
      // Unlike the segment rows, the date is formatted with the third flag false.
      String depMonthDate = CardUtils.formatCardDateWithDetails(currSegment.getDepartureMillis(), true, false, currSegment.getDepartureTimeZone());

      // Columns, row type, cells
      SpanUtils.addRows(context, tableLayout, 2, 0, new CharSequence[] { depStr, confirm });
      // The route sits under the depart header and the bold confirmation sits under the
      // confirmation header.
      SpanUtils.addRows(context, tableLayout, 2, 1, new CharSequence[] { routesAndCode, SpanUtils.createBoldSpannable(context, confirmationStr) });
      // The empty second cell keeps the row at two columns, leaving the date alone under the
      // route.
      SpanUtils.addRows(context, tableLayout, 2, 1, new CharSequence[] { depMonthDate, "" });

   }

   /**
    * Lays out a three-column table: a header row, a row with both routes and the bold
    * confirmation, and a row with both dates and the seat token. The depart column uses the
    * outbound pair and the return column uses the return pair.
    */
   private static void addReturnRows(Context context, CardTableLayout tableLayout, FlightSegment headFirst, 
            FlightSegment headLast, FlightSegment tailFirst, FlightSegment tailLast, String[] confirmTokens, CarRentalViewHolder holder)
   {
      String depStr   = context.getString(R.string.flight_card_depart);
      String returnStr= context.getString(R.string.flight_card_return);
      String confirm  = context.getString(R.string.flight_card_confirmation);

      // Preprocess date and cities.
      String headCode, returnCode;
      String headCityName, returnCityName;
      Spannable headRoute, returnRoute;
      String depDetails, returnDetails;

      headCode = headFirst.getDepartureCode();
      // Despite the variable names, both ends of each route are airport codes, as routeSpannable
      // expects.
      headCityName = headLast.getArrivalCode();
      returnCode = tailFirst.getDepartureCode();
      returnCityName = tailLast.getArrivalCode();

      headRoute = routeSpannable(context, headCode, headCityName);
      depDetails = CardUtils.formatCardDateWithDetails(headFirst.getDepartureMillis(), true, false, headFirst.getDepartureTimeZone());
      returnRoute = routeSpannable(context, returnCode, returnCityName);
      // Each date is the departure of the first segment of its leg.
      returnDetails = CardUtils.formatCardDateWithDetails(tailFirst.getDepartureMillis(), true, false, tailFirst.getDepartureTimeZone());

      // Add issues.
      addIssue(context, R.string.flight_card_depart_city_issue, headCode, holder.issues);

      addIssue(context, R.string.flight_card_arrive_city_issue, returnCode, holder.issues);

      addIssue(context, R.string.flight_card_depart_issue, depDetails, holder.issues);

      addIssue(context, R.string.flight_card_arrive_issue, returnDetails, holder.issues);

      // Columns, row type, cells
      SpanUtils.addRows(context, tableLayout, 1, 0, new String[] { depStr, returnStr, confirm });
      SpanUtils.addRows(context, tableLayout, 1, 1, new CharSequence[] { headRoute, returnRoute, SpanUtils.createBoldSpannable(context, confirmTokens[0]) });
      // The seat token is "" when parseConfirmation found no digits-only seat.
      SpanUtils.addRows(context, tableLayout, 1, 1, new String[] { depDetails, returnDetails, confirmTokens[1] });

   }

   // Try to resolve action and map.
   public static void bindCard(Context context, FlightCard card, MessageRecord record, CarRentalViewHolder holder)
   {
      // Only the holder is checked; card must be non-null, as populateTable ensures before calling
      // here.
      if (holder == null)
         return;

      int iconResId = R.drawable.ic_card_flight;
      int accentId = 1; // for placeholder
      int primaryAction = 0;

      CardUtils.bindCardColorAndIcon(context, ThemeManager.getCardTitleColor(accentId), iconResId, holder.rootView, holder.iconView);

      int titleColor = ThemeManager.getCardAccentColor(accentId);
      holder.titleText.setTextColor(context.getResources().getColor(titleColor));

      // processedStatus means statusText already holds a formatted message, so the plain status
      // string at the end is skipped; highlightStatus renders that plain string highlighted.
      boolean processedStatus = false, highlightStatus = false;

      // Stays as the status whenever no branch below changes it, for example for an unknown flight
      // state.
      int statusStringId = R.string.flight_booked;

      // Order matters: the bind loop makes the first bindable entry the primary action and turns
      // some later entries into menu items.
      ArrayList<Integer> actions = new ArrayList<Integer>(); // List of actions.

      switch (card.getFlightState())
      {
      case 0:
      {
         // Only offsets from 2 to 7 inclusive show the "in N days" status; an offset of 1 or 8
         // goes to the segment checks instead.
         int daysTillTrip = card.getDayOffset();
         List<FlightSegment> segments = card.getPastSegments(); // Returning
         // segments.

         int segmentCount = (segments != null) ? segments.size() : 0;

         if (daysTillTrip > 1 && daysTillTrip <= 7)
         { //Check for reservation
            String daysLabel = context.getResources().getString(R.string.flight_status_reservation_in_days, daysTillTrip);
            holder.statusText.setText(daysLabel);
            processedStatus = true;
            statusStringId = R.string.flight_status_reservation_in_days;

            // Manage reservation is listed first only with no past segments and a non-empty
            // reservation link, so it becomes the primary action.
            if (segmentCount == 0)
            {
               if (!TextUtils.isEmpty(card.getReservationLink()))
                  actions.add(R.string.card_action_manage_reservation);
               actions.add(R.string.card_action_view_details);
            }
            else {
               actions.add(R.string.card_action_view_details);
            }
            actions.add(R.string.card_action_share_trip);
            actions.add(R.string.card_action_contact_customer_service);
         }
         else if (segmentCount > 0) {
            // The last past segment decides: when its arrival falls on today, get directions is
            // listed first and is tried as the primary action before details.
            FlightSegment homeFlight = segments.get(segmentCount - 1);
            if (homeFlight != null) {
               Calendar arrivalDate = Calendar.getInstance();
               // getSegmentTime with false is the arrival time, matching how currentLocation and
               // mapAddress read it.
               arrivalDate.setTimeInMillis(card.getSegmentTime(homeFlight, false));

               if (DateTimeUtils.isToday(arrivalDate)) {
                  // Only display when entire return flight returns this day.
                  String outboundArrCode = homeFlight.getArrivalName();
                  if (TextUtils.isEmpty(outboundArrCode) == false) {
                     String arrivalMsg = context.getResources().getString(R.string.flight_arrival_message, outboundArrCode);
                     holder.statusText.setText(arrivalMsg);
                     processedStatus = true;
                     statusStringId = R.string.flight_arrival_message;
                  }

                  actions.add(R.string.card_action_get_directions);
               }
            }

            // These three are added whether or not the arrival is today, after any directions
            // entry.
            actions.add(R.string.card_action_view_details);
            actions.add(R.string.card_action_share_trip);
            actions.add(R.string.card_action_contact_customer_service);
         }
         else {
            actions.add(R.string.card_action_view_details);
            actions.add(R.string.card_action_share_trip);
            actions.add(R.string.card_action_contact_customer_service);
         }

      } break;

      case 1:
      case 2:
      {
         // Set correct time template day and day before.
         if( card.getFlightState() == 2 )
            statusStringId = R.string.flight_day;
         else
            statusStringId = R.string.flight_day_before;
         
         // A boarding pass is assumed present when the primary URL is non-empty, and check-in is
         // needed when a check-in link is non-empty.
         boolean hasBoardingPass, needsCheckIn;
         
         hasBoardingPass = !TextUtils.isEmpty(card.getPrimaryUrl());
         needsCheckIn = !TextUtils.isEmpty(card.getCheckInLink());

         // Arrived or time state 4: the status names the last current segment's arrival, with the
         // raw name as fallback. A null or empty list breaks out of the switch with no actions, so
         // the primary action later defaults to view details.
         if ( card.getTimeState() == 4 || card.isPastArrival() == true ) {
            
            List<FlightSegment> segments = card.getCurrentSegments(); // Current segments.
            if( segments == null )
               break;
            else if (segments.size() == 0)
               break;
         
            FlightSegment flight = segments.get(segments.size() - 1); // home segment.
            String outArrCode = flight.getArrivalName();        
            if (TextUtils.isEmpty(outArrCode) == true)
               outArrCode = flight.getArrivalRawName();
         
            if (TextUtils.isEmpty(outArrCode) == false) {
               // isLocationMissing only chooses between two templates, both formatted with the
               // city; statusStringId records the arrival message either way.
               holder.statusText.setText(context.getResources().getString(card.isLocationMissing() ? R.string.flight_post_message : R.string.flight_arrival_message, outArrCode));
               processedStatus = true;
               statusStringId = R.string.flight_arrival_message;
            }
            else
               statusStringId = R.string.flight_post_message_no_city;

            if( card.getFlightState() == 2 )
               actions.add(R.string.card_action_get_directions);
         
            // The boarding pass is dropped once hasDepartedLongAgo is true.
            if( hasBoardingPass == true && card.hasDepartedLongAgo() == false )     
               actions.add(R.string.flight_action_view_boarding_pass);
         
            actions.add(R.string.card_action_view_details);
            actions.add(R.string.card_action_contact_customer_service);
            actions.add(R.string.card_action_share_trip);
            break;
         }

         // Time states other than 2, 5 and 3 get the usual pre-flight list; a boarding pass takes
         // the place of check-in when both exist.
         if( card.getTimeState() != 2 && card.getTimeState() != 5 && card.getTimeState() != 3 ) {
            if( card.getFlightState() == 2 )
               actions.add(R.string.card_action_get_directions);

            if( hasBoardingPass == true )
               actions.add(R.string.flight_action_view_boarding_pass);
            else if( needsCheckIn == true )
               actions.add(R.string.flight_action_checkin);

            actions.add(R.string.card_action_view_details);
            actions.add(R.string.card_action_contact_customer_service);
            actions.add(R.string.card_action_share_trip);
         }
         else if( hasBoardingPass == true ) {
            actions.add(R.string.flight_action_view_boarding_pass);
            actions.add(R.string.card_action_view_details);
            actions.add(R.string.card_action_contact_customer_service);
            actions.add(R.string.card_action_share_trip);
         }
         else if( needsCheckIn == true ) {
            // In time states 2, 5 or 3, having no boarding pass but a check-in link switches the
            // status to the check-in prompt. Having neither leaves the list empty at this point.
            statusStringId = R.string.flight_time_to_checkin;
            actions.add(R.string.flight_action_checkin);
            actions.add(R.string.card_action_view_details);
            actions.add(R.string.card_action_contact_customer_service);
            actions.add(R.string.card_action_share_trip);
         }

         // The in-transit status overrides any earlier status id. The generic actions are appended
         // only when no branch above added them, so nothing appears twice.
         if( card.getFlightState() == 2 && card.getTimeState() == 5 ) {
            
            statusStringId = R.string.flight_in_transit;

            // Check to see if actions have been set before.
            if( actions.contains( R.string.card_action_view_details ) == false ) {
               actions.add(R.string.card_action_view_details);
               actions.add(R.string.card_action_contact_customer_service);
               actions.add(R.string.card_action_share_trip);
            }
         }
         else if( card.getTimeState() == 3 ) {
            // Time state 3 names the first current segment's arrival, the first landing. An empty
            // or null list breaks out of the switch and skips the gate and delay check.
            List<FlightSegment> segments = card.getCurrentSegments(); // Current segments.
            if( segments == null )
               break;
            else if (segments.size() == 0)
               break;
         
            FlightSegment flight = segments.get(0); // first segment.
            String outArrCode = flight.getArrivalName();        
            if (TextUtils.isEmpty(outArrCode) == true)
               outArrCode = flight.getArrivalRawName();
   
            if (TextUtils.isEmpty(outArrCode) == false) {
               holder.statusText.setText(context.getResources().getString(R.string.flight_arrival_message, outArrCode));
               processedStatus = true;
               statusStringId = R.string.flight_arrival_message;
            }
            else
               statusStringId = R.string.flight_post_message_no_city;
   
            // Check to see if actions have been set before.
            if( actions.contains( R.string.card_action_view_details ) == false ) {
               actions.add(R.string.card_action_view_details);
               actions.add(R.string.card_action_contact_customer_service);
               actions.add(R.string.card_action_share_trip);
            }
         } 
         
         // Check for gate changes or delays.
         if (statusStringId == R.string.flight_day || statusStringId == R.string.flight_day_before) {
            // These checks run only while the status id is still the day or day-before template,
            // so any override above (in transit, check-in, arrival) skips them.
            boolean gateChanged = card.isCancelledFlag();
            boolean delayed = card.isGateChangedFlag();

            // Both flags pick the combined string; either one alone picks its own string, and each
            // case highlights the status.
            if (gateChanged && delayed) {
               statusStringId = R.string.flight_gate_changed_and_delayed;
               highlightStatus = true;
            }
            else if (gateChanged) {
               statusStringId = R.string.flight_gate_changed;
               highlightStatus = true;
            }
            else if (delayed) {
               statusStringId = R.string.flight_delayed;
               highlightStatus = true;
            }

            if (gateChanged || delayed) {
               // The list is rebuilt, so directions and check-in are dropped, and a boarding pass,
               // when present, stays first and becomes the primary action.
               actions.clear();
               if (hasBoardingPass == true)
                  actions.add(R.string.flight_action_view_boarding_pass);
               actions.add(R.string.card_action_view_details);
               actions.add(R.string.card_action_contact_customer_service);
               actions.add(R.string.card_action_share_trip);
            }
         }

      } break;

      case 3:
      case 4:
      {
         // State 3 shows the past-trip status and state 4 the booked status, both with the same
         // three actions.
         statusStringId = card.getFlightState() == 3 ? R.string.multi_card_trip_status_in_past : R.string.flight_booked;

         actions.add(R.string.card_action_view_details);
         actions.add(R.string.card_action_contact_customer_service);
         actions.add(R.string.card_action_share_trip);

      } break;

      default:
         break;
      }

      // Clear status message if cancelled.
      if (card.isBoardingFlag() == true) {
         // This overrides the switch's status id and actions, and customer service is listed
         // first. A status already set with a formatted message stays, because processedStatus is
         // still checked below.
         statusStringId = R.string.flight_cancelled;
         highlightStatus = true;
         actions.clear();

         actions.add(R.string.card_action_contact_customer_service);
         actions.add(R.string.card_action_view_details);
         actions.add(R.string.card_action_share_trip);
      }

      // The ride and calendar items are added on every bind, ahead of any item the actions add
      // below.
      holder.menuItems.add(new CardMenuItem(R.id.menu_request_lyft, CardUtils.getRideActionLabel(context)));
      holder.menuItems.add(new CardMenuItem(R.id.menu_action_add_to_calendar, context.getResources().getString(R.string.card_action_add_to_calendar)));

      // Set only when get directions is tried during the loop, and reused later to position the
      // map.
      Location locatedStop = null;

      // Try to assign a primary action.
      for (int resourceId : actions)
      {
         // Until a primary action is found, each entry tries to bind the root click. For [boarding
         // pass, details, customer service, share] with a URL that binds, the boarding pass is
         // primary; share then becomes a menu item, customer service too when gate info is
         // non-empty, and details adds nothing.
         if (primaryAction == 0)
         {
            if (resourceId == R.string.card_action_manage_reservation)
            {
               String reservationLink = card.getReservationLink();
               if (TextUtils.isEmpty(reservationLink) == false)
               {
                  holder.rootView.setOnClickListener(new LinkOpenListener(reservationLink, context, holder.cardCallbacks, holder.mode == 2));
                  primaryAction = resourceId;
               }
            }

            // Share always succeeds, so it ends the search whenever it is reached first.
            if (resourceId == R.string.card_action_share_trip)
            {
               CardUtils.bindSimpleClick(holder.shareHelper, record, holder.rootView, holder.mode == 2);
               primaryAction = resourceId;
            }

            // Directions need both a location and a successful bind; otherwise the loop moves on
            // to the next entry.
            if (resourceId == R.string.card_action_get_directions)
            {
               locatedStop = currentLocation(card);
               if (locatedStop != null && CardUtils.bindLocationOnClick(locatedStop, holder.rootView, context, holder.cardCallbacks, holder.mode == 2))
                  primaryAction = resourceId;
            }

            // Check-in and boarding pass become primary only when their binding call returns true.
            if( resourceId == R.string.flight_action_checkin && 
               CardUtils.bindDialOnClick( card.getCheckInLink(), holder.rootView, context, holder.cardCallbacks, holder.mode == 2) == true )
               primaryAction = resourceId;
            
            if( resourceId == R.string.flight_action_view_boarding_pass && 
               CardUtils.bindDialOnClick( card.getPrimaryUrl(), holder.rootView, context, holder.cardCallbacks, holder.mode == 2) == true ) 
               primaryAction = resourceId;

            // Customer service binds the card's gate info and is skipped when that is empty.
            if (resourceId == R.string.card_action_contact_customer_service)
            {
               if (TextUtils.isEmpty(card.getGateInfo()) == false) {
                  if (CardUtils.bindDetailsOnClick(card.getGateInfo(), holder.rootView, context, holder.cardCallbacks, holder.mode == 2))
                     primaryAction = resourceId;
               }
            }

            // View details always succeeds without binding a click here; disableDetailsClick below
            // receives the chosen action.
            if (resourceId == R.string.card_action_view_details)
            {
               primaryAction = resourceId;
            }
         }
         else
         {
            // Only these three actions add menu items once a primary is set; a later
            // get-directions entry is handled by the insertion after the loop.
            if (resourceId == R.string.card_action_contact_customer_service)
            {
               if(TextUtils.isEmpty(card.getGateInfo()) == false) {
                  holder.menuItems.add(new CardMenuItem(R.id.menu_contact_customer_service, context.getResources().getString(R.string.card_action_contact_customer_service)));
               }
            }

            if (resourceId == R.string.card_action_share_trip)
            {
               holder.menuItems.add(new CardMenuItem(R.id.menu_share_info, context.getResources().getString(R.string.card_action_share_trip)));
            }
            
            // The boarding pass item repeats the departure-age and URL checks, because the list
            // built under a gate change does not apply them.
            if( resourceId == R.string.flight_action_view_boarding_pass && card.hasDepartedLongAgo() == false && TextUtils.isEmpty(card.getPrimaryUrl()) == false ) {
               holder.menuItems.add(new CardMenuItem(R.id.menu_action_view_ticket, context.getResources().getString( R.string.flight_action_view_boarding_pass)));
            }

         }
      }

      // No action was assigned.
      if (primaryAction == 0)
      {
         // For example, an empty action list after an early break ends up here.
         primaryAction = R.string.card_action_view_details;
      }

      if( primaryAction != R.string.card_action_get_directions ) {
         // Inserted at index 0 so directions heads the menu, unless directions is already the
         // button.
         holder.menuItems.add(0, new CardMenuItem(R.id.menu_get_direction, context.getResources().getString(R.string.card_action_get_directions)));         
      }

      // primaryAction is a string resource id, so it serves directly as the button label.
      holder.actionButton.setText(context.getResources().getString(primaryAction));
      CardUtils.disableDetailsClick(primaryAction, holder.rootView);

      // Show status, check for highlight message.
      if (processedStatus == false)
      {
         if( highlightStatus == false )
            holder.statusText.setText(context.getResources().getString(statusStringId));
         else {
            String sourceText = context.getResources().getString(statusStringId);            
            // The whole string, from 0 to its length, is highlighted.
            Spannable highlightText = CardUtils.highlightText(sourceText, 0, sourceText.length() );
            holder.statusText.setText( highlightText );
         }
      }

      // Show the map for primary actions.
      if (holder.mode == 2)
      {
         // locatedStop is non-null whenever directions became primary, since binding required it;
         // when Play services are missing the map is hidden.
         if (primaryAction == R.string.card_action_get_directions)
         {
            if( Utils.isGooglePlayAvailable(context) == false ) {
               holder.mapView.setVisibility(View.GONE);
            }
            else if( locatedStop != null ) {
               holder.mapView.setVisibility(View.VISIBLE);
               holder.mapView.setMapLocation(locatedStop);
            }
         }
         else
         {
            // Otherwise the placeholder image is shown first, then replaced by the image for
            // mapAddress's city when one is found.
            if( CardUtils.isStatusCodeTracked(1) == false )
               holder.mapView.setVisibility(View.GONE);
            else {
               holder.mapView.setVisibility(View.VISIBLE);
               holder.mapView.setImageDrawableFromResource(context, R.drawable.ic_flight_placeholder);
               String mapName = mapAddress(card);
               if (TextUtils.isEmpty(mapName) == false)
                  CardUtils.bindOptionalImage(holder.mapView.getImageView(), mapName, R.drawable.ic_flight_placeholder);
            }
         }
      }
      else
         holder.mapView.setVisibility(View.GONE); // The map is only shown in full card mode.


      // Attribution is bound in every mode, after the map.
      CardUtils.bindAttribution(card, holder.extraView);
   }


   // Add issue if the field is not empty.
   private static void addIssue(Context context, int stringId, CharSequence field, ArrayList<FolderKey> folderKeys)
   {
      // Null or empty values record nothing.
      if (TextUtils.isEmpty(field))
         return;

      // Stored under the "flight" category, with the localized issue label and the value converted
      // to a string.
      CardUtils.addFieldIfAbsent(folderKeys, "flight", context.getResources().getString(stringId), "fieldValue", field.toString());
   }

   // Should only split confirmation and seat, though it can handle other cases.
   // 0 is confirmation, and 1 is seat info.
   private static String[] parseConfirmation(String original)
   {
      // Null or empty input leaves tokens null, so confirm becomes the input itself and seat
      // becomes "".
      String[] tokens = null;
      if (TextUtils.isEmpty(original) == false)
      {
         // Splitting on single spaces keeps empty tokens: "AB12  7" gives {"AB12", "", "7"}, so
         // the seat is "".
         tokens = original.split(" ");
      }

      String confirm;
      String seat;

      confirm = (tokens != null && tokens.length > 0) ? tokens[0] : original;
      // Seat must be digits only.
      seat = (tokens != null && tokens.length > 1) ? tokens[1] : "";
      // "XYZ789 14A" keeps "XYZ789" but drops "14A" because of the letter; "XYZ789 14" keeps both.
      if (TextUtils.isEmpty(seat) == false && TextUtils.isDigitsOnly(seat) == false)
         seat = "";

      return new String[] { confirm, seat };
   }

   // Joins flight number and gate, and adds the flight number issue.
   private static String flightNumberAndGate(Context context, FlightSegment details, ArrayList<FolderKey> folderKeys)
   {
      // Flight "GX12" with gate "B4" gives "GX12, " plus the gate label and " B4"; a gate alone
      // gives the label and " B4"; neither gives "".
      String flightNumberAndGate = "";

      // Add flight number.
      String flightNumber = details.getFlightNumber();
      if (TextUtils.isEmpty(flightNumber) == false)
      {
         // The flight-number issue is recorded as a side effect, for every segment that has a
         // number.
         CardUtils.addFieldIfAbsent(folderKeys, "flight", context.getResources().getString(R.string.flight_card_flight_number_issue), "fieldValue", flightNumber);
         flightNumberAndGate = flightNumber;
      }

      String gate = details.getGate();
      if (TextUtils.isEmpty(gate) == false)
      {
         String gateString = context.getString(R.string.flight_card_gate);
         String gateNumberBold = gateString + " " + gate;

         flightNumberAndGate = TextUtils.isEmpty(flightNumberAndGate) ? "" : flightNumberAndGate + ", ";
         flightNumberAndGate += gateNumberBold;
      }

      return flightNumberAndGate;
   }

   /**
    * Outbound reads the departure fields and otherwise the arrival fields; the display name falls
    * back to the raw name when it is empty.
    */
   private static Spannable cityLabel(Context context, FlightSegment segment, boolean isOutbound)
   {
      String airportCode = isOutbound ? segment.getDepartureCode() : segment.getArrivalCode();
      String airportName = isOutbound ? (TextUtils.isEmpty(segment.getDepartureName()) ? segment.getDepartureRawName() : segment.getDepartureName()) : 
         TextUtils.isEmpty(segment.getArrivalName()) ? segment.getArrivalRawName() : segment.getArrivalName();

      return buildRouteSpannable(context, airportCode, airportName);
   }

   // Joins airport code and name and highlights the code.
   private static Spannable buildRouteSpannable(Context context, String airportCode, String airportName)
   {
      // Code "ABC" with name "Northfield" gives "ABC Northfield" with the code highlighted; either
      // part alone is used as is, and the space appears only when both exist.
      StringBuffer buffer = new StringBuffer();
      if (TextUtils.isEmpty(airportCode) == false)
      {
         buffer.append(airportCode);
         if( TextUtils.isEmpty(airportName) == false )
            buffer.append(" ");
      }

      if (TextUtils.isEmpty(airportName) == false)
         buffer.append(airportName);

      return SpanUtils.createHighlightedSpannable(context, buffer.toString(), airportCode);
   }

   /**
    * Checks only the airport code, not a name; a null segment counts as missing.
    */
   private static boolean hasCityName(FlightSegment detail, boolean isOutbound)
   {
      if (detail == null)
         return false;

      String airportCity = isOutbound ? detail.getDepartureCode() : detail.getArrivalCode();
      return !TextUtils.isEmpty(airportCity);
   }

   /**
    * Returns null for a null segment. The code comes first, then the display name, then the raw
    * name; the result may still be empty.
    */
   private static String cityName(FlightSegment detail, boolean isOutbound)
   {
      if (detail == null)
         return null;

      // Airport code first, then city or airport name.
      String airportCity = isOutbound ? detail.getDepartureCode() : detail.getArrivalCode();
      if( TextUtils.isEmpty(airportCity) ) {
         airportCity = isOutbound ? (TextUtils.isEmpty(detail.getDepartureName()) ? detail.getDepartureRawName() : detail.getDepartureName()) :
            TextUtils.isEmpty(detail.getArrivalName()) ? detail.getArrivalRawName() : detail.getArrivalName();
      }

      return airportCity;
   }


   // Adds route and date rows for one way and round trips; falls back to segment rows when
   // airport codes are missing.
   private static void addDateRows(Context context, FlightCard card, CardTableLayout tableLayout, CarRentalViewHolder holder, String[] confirmTokens)
   {
      // One way flight.
      int totalSegments = card.getSegmentCount();
      // totalSegments counts groups, as getSegmentsForGroup takes indexes 0 and totalSegments - 1;
      // zero or fewer groups add nothing.
      if (totalSegments == 1)
      {
         List<FlightSegment> details = card.getSegmentsForGroup(0); // Outbound
         if (details == null)
            return;

         int size = details.size();
         if (size == 0)
            return;

         FlightSegment outboundFirstDetail = details.get(0);
         FlightSegment outboundDetail = null;
         // A single-segment group leaves outboundDetail null and is treated as direct.
         if (size > 1)
         {
            outboundDetail = details.get(size - 1);
         }

         boolean cityNameOk = false;
         if (outboundDetail == null)
         {
            // One way direct flight.
            cityNameOk = hasCityName(outboundFirstDetail, true);
            // The fallback rows are built with hasSeatInfo false.
            if (cityNameOk == false)
               addSegmentRows(context, tableLayout, Arrays.asList(outboundFirstDetail), holder.issues, false, confirmTokens);
         }
         else
         {
            // Check the departing and the arriving flight.
            cityNameOk = hasCityName(outboundFirstDetail, true) && hasCityName(outboundDetail, false);
            if (cityNameOk == false)
               addSegmentRows(context, tableLayout, Arrays.asList(outboundFirstDetail, outboundDetail), holder.issues, false, confirmTokens);
         }

         // The summary row runs from the first departure code to the last arrival code, for
         // example "AAA   BBB" with a plane between.
         if (cityNameOk)
         {
            String headCode, returnCode;
            if (outboundDetail == null)
            {
               headCode = outboundFirstDetail.getDepartureCode();
               returnCode = outboundFirstDetail.getArrivalCode();
            }
            else
            {
               headCode = outboundFirstDetail.getDepartureCode();
               returnCode = outboundDetail.getArrivalCode();
            }

            Spannable routeAndCode = routeSpannable(context, headCode, returnCode);
            addIssue(context, R.string.flight_card_depart_city_issue, headCode, holder.issues);

            addIssue(context, R.string.flight_card_arrive_city_issue, returnCode, holder.issues);

            // Displays route, departure date and confirmation.
            addConfirmationRow(context, tableLayout, routeAndCode, details.get(0), confirmTokens[0]);
         }
      }
      else if (totalSegments >= 2)
      {
         // A round trip means the first segment's departure code equals the last segment's arrival
         // code, ignoring case. getAllSegments() must be non-empty; a null first departure code
         // counts as not a round trip.
         boolean roundtrip = card.getSegments().get(0).getDepartureCode() != null && card.getSegments().get(0).getDepartureCode().equalsIgnoreCase(card.getSegments().get(card.getSegments().size() - 1).getArrivalCode());
         // The outbound group must be non-null and non-empty, since its first element is read
         // without a check.
         List<FlightSegment> outboundDetails = card.getSegmentsForGroup(0); // Outbound leg.
         List<FlightSegment> inboundDetails = card.getSegmentsForGroup(totalSegments - 1); // Last leg.

         if (inboundDetails.size() < 1)
            return;

         FlightSegment headDetails = outboundDetails.get(0);
         FlightSegment headLastDetails = outboundDetails.get(outboundDetails.size() - 1);
         boolean cityNameOk = false;

         // Outbound and return flights.
         if (roundtrip == true || totalSegments == 2)
         {
            // Exactly two groups are laid out as outbound and return even when the codes do not
            // form a round trip.
            FlightSegment returnDetails = inboundDetails.get(0);
            FlightSegment returnLastDetails = inboundDetails.get(inboundDetails.size() - 1);

            // Both points have city names? Add one for each side for the two points, otherwise
            // add all segments.
            cityNameOk = hasCityName(headDetails, true) && hasCityName(returnDetails, true) && hasCityName(headLastDetails, false) && hasCityName(returnLastDetails, false);
            // The fallback passes the first outbound and first return segments, so addSegmentRows
            // takes its two-segment path and shows the return departure as a stop.
            if (cityNameOk == false)
               addSegmentRows(context, tableLayout, Arrays.asList(headDetails, returnDetails), holder.issues, false, confirmTokens);
            else
               addReturnRows(context, tableLayout, headDetails, headLastDetails, returnDetails, returnLastDetails, confirmTokens, holder);
         }
         else
         {
            // Multi stops one way trip, check if city names are present.
            FlightSegment returnDetails = inboundDetails.get(inboundDetails.size() - 1);
            // Three or more groups that are not a round trip: the first departure and the last
            // group's last arrival.
            cityNameOk = hasCityName(headDetails, true) && hasCityName(returnDetails, false);
            if (cityNameOk == false)
               addSegmentRows(context, tableLayout, Arrays.asList(headDetails, returnDetails), holder.issues, false, confirmTokens);
            else {
               String headCode, arrivalName;

               headCode = headDetails.getDepartureCode();
               arrivalName = returnDetails.getArrivalCode();

               Spannable routeAndCode = routeSpannable(context, headCode, arrivalName);
               addIssue(context, R.string.flight_card_depart_city_issue, headCode, holder.issues);

               addIssue(context, R.string.flight_card_arrive_city_issue, arrivalName, holder.issues);

               // Displays route, departure date and confirmation.
               addConfirmationRow(context, tableLayout, routeAndCode, outboundDetails.get(0), confirmTokens[0]);
            }
         }
      }
   }


   // Builds a bold "FROM   TO" route with a plane image between the two airport codes.
   private static Spannable routeSpannable(Context context, String headCode, String returnCode)
   {
      StringBuilder routeBuilder = new StringBuilder();
      // headCode must be non-null, since its length sets the image position below.
      routeBuilder.append(headCode).append("   ").append(returnCode);
      Spannable routeSpannable = new SpannableString(routeBuilder); // Head

      // Add typeface.

      Typeface customFontBold = Utils.getTypeface(context, context.getString(R.string.customFontFamily_roboto), context.getString(R.string.customFontType_bold));
      // The bold font covers the whole text, codes and spaces.
      routeSpannable.setSpan(new SpanUtils.FontSpan("", customFontBold), 0, routeSpannable.length(),
      Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

      // Add drawable span.
      Drawable drawable = context.getResources().getDrawable(R.drawable.inline_plane);
      if (drawable != null)
      {
         int widthheight = context.getResources().getDimensionPixelSize(R.dimen.flight_card_plane_image_width_height);
         // Square bounds taken from one dimension.
         drawable.setBounds(0, 0, widthheight, widthheight);

         // Invert Color
         if (ThemeManager.isDarkTheme())
         {
            // In the dark theme the icon is tinted with the item text color.
            int color = SpanUtils.getItemTextColor();
            drawable.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
         }

         // Span one of the spaces.
         ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
         // For "AAA   BBB" the codes fill indexes 0 to 2 and 6 to 8; the image covers index 4, the
         // middle of the three spaces.
         routeSpannable.setSpan(imageSpan, headCode.length() + 1, headCode.length() + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
      }
      return routeSpannable;
   }


   // Inspect all locations and determine the location the user should see, depending on time or
   // user selection; falls back to the last known location.
   private static Location currentLocation(FlightCard card)
   {
      List<FlightSegment> inboundList = card.getSegments();
      Location inboundLocation = null;

      if (inboundList != null && inboundList.size() > 0)
      {
         // One timestamp is read up front so every segment is compared against the same moment.
         long millis = DateTimeUtils.currentMillis();

         for (FlightSegment detail : inboundList)
         {
            if (detail == null)
               continue;

            // true reads a segment's departure time and false its arrival.
            long takeoffTime = card.getSegmentTime(detail, true), arrivalTime = card.getSegmentTime(detail, false);

            // Once a selected location is known, only a later departure on the same day wins.
            if (inboundLocation != null && millis < takeoffTime)
            {
               // Once a destination segment has landed, a later segment wins only if it departs
               // today; otherwise the destination's arrival location is kept.
               if (DateTimeUtils.isSameDay(millis, takeoffTime))
                  return detail.getDepartureLocation();
               break;
            }

            // Departing location.
            if (millis < takeoffTime && millis < arrivalTime)
               return detail.getDepartureLocation();

            // Flight still en route.
            if (millis >= takeoffTime && millis < arrivalTime)
               return detail.getArrivalLocation();

            // Mark last found selected segment.
            if (detail.isDestination())
               inboundLocation = detail.getArrivalLocation();
         }
      }

      // Used when no segment decided; the session's last location may itself be null.
      if (inboundLocation == null)
         inboundLocation = AppGlobals.getSession().getLastLocation();

      return inboundLocation;
   }

   // Picks the city to show on the map depending on date or user selection.
   private static String mapAddress(FlightCard card)
   {
      List<FlightSegment> inboundList = card.getSegments();
      if (inboundList == null)
         return null;

      int inboundCount = inboundList.size();
      if (inboundCount > 0)
      {
         // Multi segments.
         String originAirportCode = inboundList.get(0).getDepartureCode();
         // A single segment never counts as a round trip.
         boolean roundTrip = inboundCount > 1 ?
         originAirportCode.equalsIgnoreCase(inboundList.get(inboundCount - 1).getArrivalCode()) :
            false;


            // Round trips with more than one group scan by time; everything else shows the last
            // segment's arrival city.
            if (roundTrip == true && card.getSegmentCount() != 1)
            {
               // Check if a trip is in progress.

               long millis = DateTimeUtils.currentMillis(), takeoffTime, arrivalTime;
               String leastCityName = null;
               for (FlightSegment detail : inboundList)
               {
                  if (detail == null)
                     continue;

                  takeoffTime = card.getSegmentTime(detail, true);
                  arrivalTime = card.getSegmentTime(detail, false);

                  // Flight currently en route.
                  if (millis >= takeoffTime && millis < arrivalTime)
                     return cityName(detail, false);

                  // Remember the first selected city.
                  if (leastCityName == null && (detail.isDestination() == true || inboundCount == 2))
                     leastCityName = cityName(detail, false);
               }

               // May be null when no segment is in the air, none is flagged and there are more
               // than two segments.
               return leastCityName;
            }
            else
               return cityName(inboundList.get(inboundCount - 1), false);
      }

      return null;
   }
}
