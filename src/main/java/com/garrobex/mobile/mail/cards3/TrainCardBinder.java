/*
 * Builds the views and issue data for a train booking card from a TrainCard and its segments.
 * bindTrainCard is the entry point: for status 1 or 2 it draws the full departure, arrival and
 * confirmation rows through fillTrainDetails, and for any other status it draws the compact
 * code-to-code summary through bindRouteCard, which can itself fall back to fillTrainDetails. It
 * then records the confirmation, stop and train number fields into holder.issues through
 * addIssueFields. Last, bindCardActions sets colours, status text, the main action button,
 * overflow menu items and the map view. All methods are static and keep no state; everything they
 * write goes into the layout, issue list or holder passed in.
 */
package com.garrobex.mobile.mail.cards3;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards2.TrainSegment;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.ui.cards.LinkOpenListener;
import com.garrobex.mobile.mail.utils.SpanUtils;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

import java.util.ArrayList;
import java.util.List;

public class TrainCardBinder {

    /**
     * Joins the non-empty stop, name and notes values with ", " into one location string and adds
     * it as an issue field. For example, stop "Central", an empty name and notes "Platform 4" give
     * "Central, Platform 4". The prefix only picks the title: train_card_depart gives the
     * departure title, and any other value gives the arrival title.
     */
    private static void addStopFields(final int prefix, final String stop, final String name, final String notes,
                                      final long timestamp, final Context context, final CardTableLayout layout,

                                      final ArrayList<FolderKey> issues){

        // Only non-empty parts are collected, so the join never produces doubled or trailing
        // separators.
        final ArrayList<String> stopLocation = new ArrayList<String>();

        if(!TextUtils.isEmpty(stop)) {
            stopLocation.add(stop);
        }

        if(!TextUtils.isEmpty(name)) {
            stopLocation.add(name);
        }

        if(!TextUtils.isEmpty(notes)) {
            stopLocation.add(notes);
        }

        final String location = TextUtils.join(", ", stopLocation);
        String title = "";

        if(prefix == R.string.train_card_depart) {
            title = context.getResources().getString(R.string.train_card_depart_issue);
        } else {
            title = context.getResources().getString(R.string.train_card_arrive_issue);
        }

        // When all three parts are empty, joining the empty list gives an empty string, so no
        // field is added for this stop.
        if(!TextUtils.isEmpty(location)) {
            CardUtils.addFieldIfAbsent(issues, "train", title, "fieldValue", location);
        }

        if(timestamp > 0) {
            final String date = CardUtils.formatCardDate(timestamp, null);

            if (!TextUtils.isEmpty(date)) {
            }
        }
    }

    /**
     * Adds issue fields in a fixed order: reservation id, departure stop, train number, then
     * arrival stop. Only the selected segment is read. A null card adds nothing, and a null
     * selected segment leaves only the reservation id.
     */
    public static void addIssueFields(final TrainCard trainCard, final Context context, final CardTableLayout layout,
                                         final ArrayList<FolderKey> issues) {

        if (trainCard != null) {
            final TrainSegment selectedTrainSegment = trainCard.getSelectedSegment();

            final String title = context.getResources().getString(R.string.train_card_confirmation_issue);
            final String reservationId = trainCard.getReservationId();
            if(!TextUtils.isEmpty(reservationId)) {
                CardUtils.addFieldIfAbsent(issues, "train", title, "fieldValue", reservationId);
            }

            if(selectedTrainSegment != null){
                addStopFields(R.string.train_card_depart, selectedTrainSegment.getDepartureStationName(), selectedTrainSegment.getDepartureName(),
                        selectedTrainSegment.getDepartureNotes(), selectedTrainSegment.getDepartureTime(), context, layout, issues);

                final String trainNumber = selectedTrainSegment.getTrainNumber();
                final String trainNumberTitle = context.getResources().getString(R.string.train_card_train_number_issue);

                if(!TextUtils.isEmpty(trainNumber)) {
                    CardUtils.addFieldIfAbsent(issues, "train", trainNumberTitle, "fieldValue", trainNumber);
                }

                // The arrival stop is skipped when the card status is 3, so only the departure
                // side is recorded for that status.
                if(trainCard.getStatus() != 3) {
                    addStopFields(R.string.train_card_arrive, selectedTrainSegment.getArrivalStationName(), selectedTrainSegment.getArrivalName(),
                            selectedTrainSegment.getArrivalNotes(), selectedTrainSegment.getArrivalTime(), context, layout, issues);
                }
            }
        }
    }

    /**
     * Draws three labelled row groups for the selected segment: departure, arrival (or return) and
     * confirmation. It needs a non-null card and selected segment, because both are dereferenced
     * without checks. bIsSecondSegment only swaps the arrival label for the return label.
     */
    public static void fillTrainDetails(final Context context, final TrainCard trainCard, final CardTableLayout layout, final MessageRecord messageRecord,
                                         final CarRentalViewHolder holder, final boolean bIsSecondSegment){

        final String departStation = trainCard.getSelectedSegment().getDepartureStationName();
        final String departStationCode = trainCard.getSelectedSegment().getDepartureCode();
        // The departure time is formatted without a guard, while the arrival time below is only
        // shown when it is positive.
        final String departTime = CardUtils.formatCardDateWithDetails(trainCard.getSelectedSegment().getDepartureTime(), false, true, null);

        final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        // Joins code and station name and highlights the code. For example, code "ABC" and station
        // "Central" give "ABC, Central" with "ABC" highlighted.
        items.add(SpanUtils.createHighlightedSpannable(context, (departStationCode + ", " + departStation), departStationCode));
        items.add(departTime);

        // The card title, when present, becomes a third line under the departure row.
        final String jsonLocation = trainCard.getTitle();
        if (!TextUtils.isEmpty(jsonLocation)) {
            items.add(jsonLocation);
        }

        SpanUtils.addRows(context, layout, 3, 2, context.getString(R.string.train_card_depart),
                items.toArray(new CharSequence[items.size()]));

        // The list is reused for the arrival row. toArray already copied the departure items into
        // a new array, so clearing the list does not change the rows already added.
        items.clear();

        final String arrivalStation = trainCard.getSelectedSegment().getArrivalStationName();
        final String arrivalStationCode = trainCard.getSelectedSegment().getArrivalCode();
        items.add(SpanUtils.createHighlightedSpannable(context, (arrivalStationCode + ", " + arrivalStation), arrivalStationCode));

        // The arrival time comes from the card itself, not from the selected segment, and is
        // dropped when it is zero or negative.
        if (trainCard.getArrivalTime() > 0) {
            items.add(CardUtils.formatCardDateWithDetails(trainCard.getArrivalTime(), false, true, null));
        }

        final String arriveTitle = bIsSecondSegment ? context.getString(R.string.flight_card_return) : context.getString(R.string.train_card_arrive);
        SpanUtils.addRows(context, layout, 3, 2, arriveTitle, items.toArray(new CharSequence[items.size()]));

        final String confirmNo = trainCard.getReservationId();
        SpanUtils.addRows(context, layout, 3, 2, context.getString(R.string.train_card_confirmation), new CharSequence[]{confirmNo});

    }

    /**
     * Draws a compact "FROM > TO" summary. With one segment, TO is that segment's arrival code.
     * With two or more, the last segment's arrival code is compared, ignoring case, with the first
     * departure code; a match is treated as a return trip. For example, segments A→B and B→a give
     * "A > B" and "B > A", with the return time taken from the last segment's departure. An empty
     * segment list draws nothing, and getSegments must not return null.
     */
    public static void bindRouteCard(final Context context, final TrainCard trainCard, final CardTableLayout layout, final MessageRecord messageRecord,
                                         final CarRentalViewHolder holder){

        final List<TrainSegment> trainSegments = trainCard.getSegments();

        String code = "";
        String retTime = "";
        boolean bIsSecondSegmentShown = false;

        if(trainSegments.size() != 0){

            final TrainSegment firstSegment = trainSegments.get(0);
            final String departureCode = firstSegment.getDepartureCode();

            if(trainSegments.size() >= 2){
                // The last segment is used, not the second, so a trip with three or more legs is
                // compared end to end.
                final TrainSegment secondSegment = trainSegments.get(trainSegments.size() - 1);

                code = secondSegment.getArrivalCode();

                // The return-trip flag stays false unless both codes are non-empty.
                if(!TextUtils.isEmpty(departureCode) && !TextUtils.isEmpty(code)){
                    bIsSecondSegmentShown = departureCode.equalsIgnoreCase(code);
                }

                if (bIsSecondSegmentShown) {
                    retTime = CardUtils.formatCardDateWithDetails(secondSegment.getDepartureTime(), true, false, null);
                    // For a return trip, the summary destination becomes the last segment's
                    // departure code instead of its arrival code.
                    code = secondSegment.getDepartureCode();
                }
            }else if(trainSegments.size() == 1){
                code = firstSegment.getArrivalCode();
            }

            // Falls back to the full layout when a code is missing. The flag can be true here only
            // when the last segment's departure code is empty, and then the arrival row gets the
            // return label.
            if (TextUtils.isEmpty(departureCode) || TextUtils.isEmpty(code)) {

                fillTrainDetails(context, trainCard, layout, messageRecord, holder, bIsSecondSegmentShown);

            } else {
                final String fullLocation = departureCode + " > " + code;
                String fullReturnLocation = bIsSecondSegmentShown ? code + " > " + departureCode : "";
                final String confirmNo = trainCard.getReservationId();

                // Uses the same formatting flags as retTime, so both dates in the return-trip row
                // are formatted alike.
                final String departTime = CardUtils.formatCardDateWithDetails(firstSegment.getDepartureTime(), true, false, null);


                // Return trips use three columns: a labels row, a row of bold values, and a dates
                // row whose third cell is empty so that its cells line up with the columns above.
                if(bIsSecondSegmentShown){
                    SpanUtils.addRows(context, layout, 1, 0, new CharSequence[]{context.getString(R.string.train_card_depart),
                            context.getString(R.string.flight_card_return), context.getString(R.string.train_card_confirmation)});

                    //depart, return & confirmation number values at the same row.
                    SpanUtils.addRows(context, layout, 1, 1, new CharSequence[]{SpanUtils.createBoldSpannable(context, fullLocation),
                            SpanUtils.createBoldSpannable(context, fullReturnLocation), SpanUtils.createBoldSpannable(context, confirmNo)});

                    //depart & return date & time at the same row.
                    SpanUtils.addRows(context, layout, 1, 1, new CharSequence[]{departTime, retTime, ""});
                } else {

                    // One-way trips use two columns, with the confirmation number left unbolded
                    // and an empty date cell under it.
                    SpanUtils.addRows(context, layout, 2, 0, new CharSequence[]{context.getString(R.string.train_card_depart),
                            context.getString(R.string.train_card_confirmation)});

                    SpanUtils.addRows(context, layout, 2, 1, new CharSequence[]{SpanUtils.createBoldSpannable(context, fullLocation), confirmNo});
                    SpanUtils.addRows(context, layout, 2, 1, new CharSequence[]{departTime, ""});
                }
            }
        }
    }

    /**
     * A null card does nothing. holder.issues is read directly, so a non-null holder is required
     * here even though bindCardActions checks for null.
     */
    public static void bindTrainCard(final Context context, final TrainCard trainCard, final CardTableLayout layout, final MessageRecord messageRecord,
                                     final CarRentalViewHolder holder){

        if(trainCard != null){

            final int status = trainCard.getStatus();

            if(isActiveStatus(status)){
                fillTrainDetails(context, trainCard, layout, messageRecord, holder, false);
            } else {
                bindRouteCard(context, trainCard, layout, messageRecord, holder);
            }

            addIssueFields(trainCard, context, layout, holder.issues);
            bindCardActions(context, trainCard, messageRecord, holder);
        }
    }

    /**
     * The status switch first sets the status text and builds an ordered list of actions. The
     * first action in the list that qualifies becomes the main button and binds the root click.
     * Each later action can only become an overflow menu item. Then the issue field, the map view
     * and attribution are bound. A null holder does nothing.
     */
    public static void bindCardActions(final Context context, final TrainCard trainCard, final MessageRecord messageRecord,
                                     final CarRentalViewHolder holder){
        if(holder != null) {

            CardUtils.bindCardColorAndIcon(context, ThemeManager.getCardAccentColor(2), R.drawable.ic_card_train, holder.rootView, holder.iconView);

            final int textColor = ThemeManager.getCardTitleColor(2);
            holder.titleText.setTextColor(context.getResources().getColor(textColor));

            // The booked text is the default. bStatusTextSet marks cases where statusText was
            // already filled with formatted text, so the fallback below does not overwrite it.
            // Unlisted statuses keep the booked text and get an empty action list.
            int statusTextId = R.string.train_status_booked;
            boolean bStatusTextSet = false;
            final ArrayList<Integer> actionItems = new ArrayList<Integer>();

            switch (trainCard.getStatus()){
                case 0: {
                    final int numOfDays = trainCard.getDaysUntilDeparture();
                    // Only 2 to 7 days gives the countdown text. For example, 3 days shows the
                    // days-left text with 3, while 1 or 8 days keeps the booked text and never
                    // offers manage reservation.
                    if (numOfDays > 1 && numOfDays <= 7) {
                        statusTextId = R.string.train_status_in_days;
                        holder.statusText.setText(context.getResources().getString(R.string.train_status_in_days, numOfDays));
                        bStatusTextSet = true;
                        if(!TextUtils.isEmpty(trainCard.getConfirmationCode())){
                            // Added before view details, so it becomes the main button whenever
                            // the confirmation code is non-empty.
                            actionItems.add(R.string.card_action_manage_reservation);
                        }
                    }

                    actionItems.add(R.string.card_action_view_details);
                    actionItems.add(R.string.card_action_share_trip);
                    actionItems.add(R.string.card_action_contact_customer_service);

                    break;
                }
                case 1: {
                    // View details is first, so it always becomes the main button here, and the
                    // other two can only become menu items.
                    statusTextId = R.string.train_status_day_before;
                    actionItems.add(R.string.card_action_view_details);
                    actionItems.add(R.string.card_action_contact_customer_service);
                    actionItems.add(R.string.card_action_share_trip);

                    break;
                }
                case 2:
                case 5: {
                    // status 5 is the in-transit state, 2 the day of travel
                    final boolean bInTransit = trainCard.getStatus() == 5;
                    statusTextId = bInTransit ? R.string.flight_in_transit : R.string.train_status_day;

                    actionItems.add(R.string.card_action_get_directions);
                    // The insert index changes the order. In transit gives [details, directions,
                    // contact, share]; on the day of travel it gives [directions, details,
                    // contact, share]. Directions can therefore only become the main button on the
                    // day of travel, and details takes over if directions does not bind.
                    actionItems.add(bInTransit ? 0 : 1, R.string.card_action_view_details);
                    actionItems.add(R.string.card_action_contact_customer_service);
                    actionItems.add(R.string.card_action_share_trip);

                    break;
                }
                case 3:
                case 4:
                    // Without a selected segment no action is added and bStatusTextSet stays
                    // false, so the booked text is applied below and view details becomes the main
                    // button by default.
                    if(trainCard != null && trainCard.getSelectedSegment() != null){
                        if(trainCard.getStatus() == 4){
                            final List<TrainSegment> trainSegments = trainCard.getSegments();
                            String statusText = context.getResources().getString(R.string.train_status_post_message_no_city);

                            //post-arrival status shows last arrival station
                            final int upperLimit = trainSegments.size();
                            if(upperLimit > 0){
                                TrainSegment lastSegment = trainSegments.get(upperLimit - 1);

                                if(lastSegment != null){
                                    String cityName = lastSegment.getArrivalStationName();
                                    // Falls back to the arrival name when the station name is
                                    // empty. If both are empty, the no-city text set above is
                                    // kept.
                                    if(TextUtils.isEmpty(cityName)){
                                        cityName = lastSegment.getArrivalName();
                                    }

                                    if(!TextUtils.isEmpty(cityName)) {
                                        statusText = context.getResources().getString(R.string.train_status_post_message, cityName);
                                    }
                                }
                            }

                            holder.statusText.setText(statusText);
                        } else {
                            holder.statusText.setText(context.getResources().getString(R.string.train_status_booked));
                        }

                        bStatusTextSet = true;
                        actionItems.add(R.string.card_action_view_details);
                        actionItems.add(R.string.card_action_contact_customer_service);
                        actionItems.add(R.string.card_action_share_trip);
                    }
                    break;

                default:
                    break;
            }

            if(!bStatusTextSet){
                holder.statusText.setText(context.getResources().getString(statusTextId));
            }

            //bind custom actions to the view
            int mainButton = 0;
            // Once mainButton is set, later actions only go to the menu. The action chosen as main
            // is never added to the menu. For example, [details, contact, share] makes details the
            // main button, and the menu gets share plus contact when a carrier is set.
            for(int actionId : actionItems){
                if(mainButton == 0)
                {
                    // Because of the && order, bindAddressOnClick runs only for directions when the
                    // original status is not 0, and it binds the root click. If it returns false,
                    // the next action in the list can still become main.
                    if(actionId == R.string.card_action_get_directions && trainCard.getOriginalStatus() != 0
                            && CardUtils.bindAddressOnClick("Train Station, " + trainCard.getSelectedSegment().getDepartureStationName(),
                            holder.rootView, context, holder.cardCallbacks, holder.mode == 2)) {
                        mainButton = actionId;
                    }

                    // Manage reservation opens the confirmation code from the root view. With an
                    // empty code it is not chosen, and the next action in the list is tried.
                    if(actionId == R.string.card_action_manage_reservation){
                        final String confirmationCode = trainCard.getConfirmationCode();
                        if(!TextUtils.isEmpty(confirmationCode)){
                            holder.rootView.setOnClickListener(new LinkOpenListener(confirmationCode, context, holder.cardCallbacks, holder.mode == 2));
                            mainButton = actionId;
                        }
                    }

                    if(actionId == R.string.card_action_share_trip) {
                        CardUtils.bindSimpleClick(holder.shareHelper, messageRecord, holder.rootView, holder.mode == 2);
                        mainButton = actionId;
                    }

                    // View details becomes the main button without binding a root click here.
                    if(actionId == R.string.card_action_view_details)
                    {
                        mainButton = actionId;
                    }
                }else{
                    // Contact customer service appears in the menu only when the card has a
                    // carrier. Get directions and view details add nothing when they come after
                    // the main button.
                    if(actionId == R.string.card_action_contact_customer_service && !TextUtils.isEmpty(trainCard.getCarrier())){
                        holder.menuItems.add(new CardMenuItem(R.id.menu_contact_customer_service, context.getResources().getString(R.string.card_action_contact_customer_service)));
                    }

                    if(actionId == R.string.card_action_share_trip){
                        holder.menuItems.add(new CardMenuItem(R.id.menu_share_info, context.getResources().getString(R.string.card_action_share_trip)));
                    }
                }
            }

            // An empty action list, or one where nothing qualified, still shows view details.
            if(mainButton == 0){
                mainButton = R.string.card_action_view_details;
            }

            holder.actionButton.setText(context.getResources().getString(mainButton));

            CardUtils.disableDetailsClick(mainButton, holder.rootView);

            // This issue field is added for every status, after the actions are bound.
            final String static_title = context.getResources().getString(R.string.train_card_time_issue);
            CardUtils.addFieldValue(holder.issues, "train", static_title);

            // The map view is only shown when the mode is 2, the same condition passed as a
            // boolean to the click binders above.
            if(holder.mode == 2) {
                holder.mapView.setVisibility(View.VISIBLE);

                // When directions is the main button, the map is centred on the departure station
                // name if Google Play services are available, and hidden otherwise.
                if (mainButton == R.string.card_action_get_directions) {
                    final boolean validGooglePlay = Utils.isGooglePlayAvailable(context);
                    if(!validGooglePlay){
                        holder.mapView.setVisibility(View.GONE);
                    } else {
                        holder.mapView.setMapLocation(trainCard.getSelectedSegment().getDepartureStationName());
                    }
                } else {

                    // For any other main button, a tracked status code shows the placeholder image
                    // first and then an optional image keyed by the departure station name.
                    // Otherwise the map is hidden.
                    boolean bTrackedCode = CardUtils.isStatusCodeTracked(2);
                    if(!bTrackedCode)
                    {
                        holder.mapView.setVisibility(View.GONE);
                    } else {
                        holder.mapView.setImageDrawableFromResource(context, R.drawable.ic_train_placeholder);
                        if (trainCard.getSelectedSegment() != null) {
                            CardUtils.bindOptionalImage(holder.mapView.getImageView(), trainCard.getSelectedSegment().getDepartureStationName(),R.drawable.ic_train_placeholder);
                        }
                    }
                }

                if (CardUtils.isSignedIn() && (trainCard.getStatus() != 3) && (trainCard.getStatus() != -1) && trainCard.getSelectedSegment() != null &&
                        TextUtils.isEmpty(trainCard.getSelectedSegment().getArrivalStationName())) {

                        String arrivalLocation = trainCard.getSelectedSegment().getArrivalName();
                }
            } else {
                holder.mapView.setVisibility(View.GONE);
            }

            // Attribution is bound whenever the holder is non-null, whatever the status or mode.
            CardUtils.bindAttribution(trainCard, holder.extraView);
        }
    }

    /**
     * Statuses 1 and 2 select the full detail layout in bindTrainCard; every other status uses the
     * route summary.
     */
    private static boolean isActiveStatus(final int status){
        return ((status == 2) || (status == 1));
    }
}
