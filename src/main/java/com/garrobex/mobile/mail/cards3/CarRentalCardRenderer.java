/*
 * Renders a car-rental card into a table layout and a view holder, driven by a CarRentalCard and
 * its integer time state. bind picks one of two table layouts: a location-centred one while the
 * trip is active, and a two-column pickup/return grid otherwise. It then records issue entries and
 * finally sets the status text, the primary action button, the overflow menu items and the map or
 * image area. The time state is read by isTripActive, by the switch in bindActions and by the
 * checked-in and checked-out helpers. The holder's issues and menuItems lists are only appended
 * to, so binding the same holder twice adds its menu items twice.
 */
package com.garrobex.mobile.mail.cards3;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.ui.cards.LinkOpenListener;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.SpanUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

import java.util.ArrayList;

/**
 * Stateless: every method is static and works only on its arguments.
 */
public class CarRentalCardRenderer {

    /**
     * Does nothing when data is null. The holder must be non-null, because holder.issues is read
     * before bindActions checks it. Table rows come first, then issues, then actions, and
     * addIssues and bindActions both append to the same holder.issues list.
     */
    public static void bind(Context context, CarRentalCard data, CardTableLayout table, MessageRecord record,
            CarRentalViewHolder holder) {
        if (data != null) {
            // Example: time state 2 gets location rows, while state 6 gets the details grid.
            if (isTripActive(data)) {
                CarRentalCardRenderer.fillLocationRows(context, data, table);
            } else {
                CarRentalCardRenderer.fillDetailsTable(context, data, table);
            }
            CarRentalCardRenderer.addIssues(data, context, table, holder.issues);
            CarRentalCardRenderer.bindActions(context, data, record, holder);
        }
    }

    /**
     * True for states 1, 2, 5 and 8, except state 5 on the drop-off day. For example, state 5 with
     * isDropoffDay() true returns false, so the card falls back to the details grid like any other
     * state.
     */
    private static boolean isTripActive(CarRentalCard data) {
        int status = data.getTimeState();

        switch (status) {
        case 1:
        case 2:
        case 5:
        case 8:
            if (status == 5 && data.isDropoffDay())
                return false;

            return true;
        default:
            return false;
        }
    }

    /**
     * Builds up to three labelled rows: the company in bold, the car's model, and one location
     * row.
     */
    public static void fillLocationRows(Context context, CarRentalCard data, CardTableLayout table) {
        String company = data.getCompany();
        SpanUtils.addRows(context, table, 3, 2, context.getString(R.string.car_rental_company_name),
                new CharSequence[] { SpanUtils.createBoldSpannable(context, company) });

        String carName = data.getCarName();
        // The car name is shown when non-empty; otherwise the car type is used.
        String modelType = TextUtils.isEmpty(carName) ? data.getCarType() : carName;
        SpanUtils.addRows(context, table, 3, 2, context.getString(R.string.car_rental_type),
                new CharSequence[] { modelType });

        // The location row defaults to the pickup time and address under the hotel_address label.
        // The pickup millis are unboxed, so they must be non-null.
        String pickupDetail = CardUtils.formatCardDateWithDetails(data.getPickupMillis().longValue(), true, true,
                data.getPickupTimeZone());
        String pickupHeader = data.getPickupAddress();
        boolean checkedIn = isCheckedIn(data.getTimeState());
        int pickupTitleId = R.string.hotel_address;

        // On the pickup day the row switches to the return label with the drop-off time, zone and
        // address. In state 2 (checked in) it keeps the pickup data under the pickup label.
        // isPickupDay is tested before the checked-in test.
        if (data.isPickupDay()) {
            pickupTitleId = R.string.car_rental_return;
            pickupDetail = CardUtils.formatCardDateWithDetails(data.getDropoffMillis().longValue(), true, true,
                    data.getDropoffTimeZone());
            pickupHeader = data.getDropoffAddress();
        } else if (checkedIn) {
            pickupTitleId = R.string.car_rental_pickup;
        }

        // The location row is skipped when the chosen address is empty, even if its date is known.
        if (!TextUtils.isEmpty(pickupHeader))
            SpanUtils.addRows(context, table, 3, 2, context.getString(pickupTitleId), new CharSequence[] {
                    pickupDetail, pickupHeader }, new boolean[] { true, false });
    }

    /**
     * Lays out a two-column grid: a header row Pickup/Return, their dates, an empty spacer row,
     * then a header row Company/Type and their values.
     */
    public static void fillDetailsTable(Context context, CarRentalCard data, CardTableLayout table) {
        SpanUtils.addRows(context, table, 4, 0, new CharSequence[] { context.getString(R.string.car_rental_pickup),
                context.getString(R.string.car_rental_return) });

        // Dates here pass false as the third formatting flag, where fillLocationRows passes true.
        // Both millis getters are unboxed, so a null pickup or drop-off time throws
        // NullPointerException.
        String from = CardUtils.formatCardDateWithDetails(data.getPickupMillis().longValue(), true, false,
                data.getPickupTimeZone());

        String to = CardUtils.formatCardDateWithDetails(data.getDropoffMillis().longValue(), true, false,
                data.getDropoffTimeZone());

        SpanUtils.addRow(context, table, 4, 1, new CharSequence[] { from, to }, new boolean[] { false, false });

        // This blank row separates the date block from the company block.
        SpanUtils.addRows(context, table, 4, 1, new CharSequence[] { "", "" });

        SpanUtils.addRows(context, table, 4, 0, new CharSequence[] { context.getString(R.string.car_rental_company_name),
                context.getString(R.string.car_rental_type) });

        String company = data.getCompany();
        String carName = data.getCarName();
        // Same rule as fillLocationRows: the car name wins over the car type.
        String detail = TextUtils.isEmpty(carName) ? data.getCarType() : carName;
        SpanUtils.addRows(context, table, 4, 1,
                new CharSequence[] { SpanUtils.createBoldSpannable(context, company), detail });

    }

    // Identify collected issues so far
    public static void addIssues(CarRentalCard data, Context context, CardTableLayout table, ArrayList<FolderKey> issues) {
        // Returns early on null data. Otherwise it appends entries keyed "car" through
        // addFieldIfAbsent in a fixed order: company (only when non-empty), car name or else car
        // type, pickup, then return.
        if (data == null)
            return;
        // add the car details
        String company = data.getCompany();
        if (!TextUtils.isEmpty(company)) {
            CardUtils.addFieldIfAbsent(issues, "car",
                    context.getResources().getString(R.string.car_rental_company_name_issue),
                    "fieldValue", company);
        }

        String carName = data.getCarName();
        if (!TextUtils.isEmpty(carName)) {
            CardUtils.addFieldIfAbsent(issues, "car",
                    context.getResources().getString(R.string.car_rental_name_issue),
                    "fieldValue", carName);
        } else {
            // The car type is passed even when empty, unlike the company, which is skipped when
            // empty.
            String carType = data.getCarType();
            CardUtils.addFieldIfAbsent(issues, "car",
                    context.getResources().getString(R.string.car_rental_type_issue),
                    "fieldValue", carType);
        }

        // The pickup and drop-off millis are unboxed here, so both must be non-null.
        addDateRow(R.string.car_rental_pickup, data.getPickupMillis().longValue(), data.getPickupTimeZone(),
                data.getPickupAddress(), context, table);

        // The pickup and return entries carry an empty field value.
        CardUtils.addFieldIfAbsent(issues, "car",
                context.getResources().getString(R.string.car_rental_pickup_issue), "fieldValue", "");

        addDateRow(R.string.car_rental_return, data.getDropoffMillis().longValue(), data.getDropoffTimeZone(),
                data.getDropoffAddress(), context, table);

        CardUtils.addFieldIfAbsent(issues, "car",
                context.getResources().getString(R.string.car_rental_return_issue), "fieldValue", "");
    }

    public static void addDateRow(int labelId, long time, String timezone, String address, Context context,
            CardTableLayout table) {
        if (time > 0 && !TextUtils.isEmpty(CardUtils.formatCardDate(time, timezone))) {
        }
        if (!TextUtils.isEmpty(address)) {
        }
    }

    /**
     * Returns early for a null holder but reads data without a check, so data must be non-null. It
     * sets colours and the icon, then picks a status label and an ordered list of candidate
     * actions from the time state. A pass over that list makes the first usable action the primary
     * button and turns later ones into menu items; the map area and attribution come last.
     */
    public static void bindActions(Context context, CarRentalCard data, MessageRecord record,
            CarRentalViewHolder holderData) {
        if (holderData == null)
            return;

        CardUtils.bindCardColorAndIcon(context, ThemeManager.getCardAccentColor(3),
                R.drawable.ic_card_carrental, holderData.rootView, holderData.iconView);
        final int titleColor = ThemeManager.getCardTitleColor(3);
        holderData.titleText.setTextColor(context.getResources().getColor(titleColor));
        // An actionButtonTextId of 0 means no primary action is chosen yet, and an issue of -1
        // means no issue entry. statusBound records whether statusText was already set with a
        // formatted argument.
        int actionButtonTextId = 0;
        int issue = -1;
        int statusLabelId = R.string.car_rental_status_confirmed;
        boolean statusBound = false;

        final ArrayList<Integer> actionList = new ArrayList<Integer>();

        // States without a case here, such as 3 or 8, keep the confirmed label, get an empty
        // action list and no issue, so the button falls back to view details.
        switch (data.getTimeState()) {
        case -1:
            // If binding the pickup address as text fails, view details becomes primary, and
            // customer service and share become menu items.
            statusLabelId = R.string.car_rental_status_current;
            actionList.add(R.string.card_action_rental_direction_help);
            actionList.add(R.string.card_action_view_details);
            actionList.add(R.string.card_action_contact_customer_service);
            actionList.add(R.string.card_action_share_trip);
            break;
        case 0:
            int daysToPickUp = data.getDaysUntilPickup();
            // Only 2 to 7 days out gets the countdown label. For example, daysToPickUp 3 sets
            // statusText to the in-days string formatted with 3, while 1 or 10 leaves the
            // confirmed label.
            if (daysToPickUp > 1 && daysToPickUp <= 7) {
                statusLabelId = R.string.car_rental_status_reservation_in_days;
                holderData.statusText.setText(context.getResources().getString(statusLabelId, daysToPickUp));
                statusBound = true;
                if (!TextUtils.isEmpty(data.getContactPhone())) {
                    actionList.add(R.string.card_action_manage_reservation);
                }
            }
            // Unless manage reservation was bound first, share becomes the primary action here and
            // view details is dropped.
            actionList.add(R.string.card_action_share_trip);
            actionList.add(R.string.card_action_view_details);
            actionList.add(R.string.card_action_contact_customer_service);
            issue = R.string.car_rental_day_of_pickup_issue;
            break;
        case 1:
            statusLabelId = R.string.car_rental_status_day_before_pickup;
            // Manage reservation is listed only when a contact phone exists; its click later opens
            // that value through LinkOpenListener.
            if (!TextUtils.isEmpty(data.getContactPhone())) {
                actionList.add(R.string.card_action_manage_reservation);
            }
            actionList.add(R.string.card_action_view_details);
            actionList.add(R.string.card_action_contact_customer_service);
            actionList.add(R.string.card_action_share_trip);
            issue = R.string.car_rental_day_of_pickup_issue;
            break;
        case 2:
            // On the pickup day the label reads current instead of day of pickup.
            statusLabelId = data.isPickupDay() ? R.string.car_rental_status_current
                    : R.string.car_rental_status_day_of_pickup;

            actionList.add(R.string.card_action_get_directions);
            actionList.add(R.string.card_action_view_details);
            actionList.add(R.string.card_action_contact_customer_service);
            actionList.add(R.string.card_action_share_trip);
            issue = R.string.car_rental_day_of_pickup_issue;
            break;

        case 4:
            statusLabelId = R.string.car_rental_status_day_before_return;
            actionList.add(R.string.card_action_view_details);
            actionList.add(R.string.card_action_contact_customer_service);
            actionList.add(R.string.card_action_share_trip);
            issue = R.string.car_rental_day_of_return_issue;
            break;

        case 5:
            // On the drop-off day, state 5 is labelled in past.
            statusLabelId = data.isDropoffDay() ? R.string.car_rental_status_in_past
                    : R.string.car_rental_status_day_of_return;
            actionList.add(R.string.card_action_get_directions);
            actionList.add(R.string.card_action_view_details);
            actionList.add(R.string.card_action_contact_customer_service);
            actionList.add(R.string.card_action_share_trip);
            issue = R.string.car_rental_day_of_return_issue;
            break;

        case 6:
        case 7:
            statusLabelId = data.getTimeState() == 6 ? R.string.car_rental_status_in_past
                    : R.string.car_rental_status_confirmed;
            // Feedback is listed first only when a reservation id is present, and the click
            // handler later opens that id as a link.
            if (!TextUtils.isEmpty(data.getReservationId())) {
                actionList.add(R.string.card_action_leave_feedback);
            }
            actionList.add(R.string.card_action_view_details);
            actionList.add(R.string.card_action_contact_customer_service);
            actionList.add(R.string.card_action_share_trip);
            issue = R.string.car_rental_day_of_pickup_issue;
            break;
        }

        // Skipped when case 0 already set a formatted label, so that label is not overwritten with
        // the unformatted string.
        if (!statusBound) {
            holderData.statusText.setText(context.getResources().getString(statusLabelId));
        }

        // The address for directions and the ride item is the pickup address, or the drop-off
        // address in state 5.
        String address = data.getPickupAddress();
        if (isCheckedOut(data.getTimeState())) {
            address = data.getDropoffAddress();
        }
        boolean hasAddress = !TextUtils.isEmpty(address);
        if (hasAddress) {
            // The ride item is the first menu item this method adds, but the directions item may
            // later be inserted ahead of it at index 0.
            holderData.menuItems.add(new CardMenuItem(R.id.menu_request_lyft, CardUtils.getRideActionLabel(context)));
        }

        // Until actionButtonTextId is set, each action tries to bind a click on rootView and
        // claims the primary slot only if that binding succeeds. After that, only customer service
        // and share produce menu items, and other actions are dropped. Example, state 2 with a
        // pickup address: get directions binds and becomes primary, view details is dropped,
        // customer service becomes a menu item if a rental URL exists, and share becomes a menu
        // item.
        for (int actionId : actionList) {
            if (actionButtonTextId == 0) {
                if (actionId == R.string.card_action_leave_feedback) {
                    String url = data.getReservationId();
                    if (!TextUtils.isEmpty(url)) {
                        holderData.rootView.setOnClickListener(new LinkOpenListener(url, context,
                                holderData.cardCallbacks, holderData.mode == 2));
                        actionButtonTextId = actionId;
                    }
                }

                if (actionId == R.string.card_action_get_directions) {
                    if (CardUtils.bindAddressOnClick(address, holderData.rootView, context,
                            holderData.cardCallbacks, holderData.mode == 2)) {
                        actionButtonTextId = actionId;
                    }
                }

                // Direction help always uses the pickup address, even when address holds the
                // drop-off one.
                if (actionId == R.string.card_action_rental_direction_help) {
                    if (CardUtils.bindTextOnClick(data.getPickupAddress(), holderData.rootView, context,
                            holderData.cardCallbacks, holderData.mode == 2)) {
                        actionButtonTextId = actionId;
                    }
                }

                if (actionId == R.string.card_action_manage_reservation) {
                    String url = data.getContactPhone();
                    if (!TextUtils.isEmpty(url)) {
                        holderData.rootView.setOnClickListener(new LinkOpenListener(url, context,
                                holderData.cardCallbacks, holderData.mode == 2));
                        actionButtonTextId = actionId;
                    }
                }

                // Share always claims the slot once reached, since the result of bindSimpleClick
                // is not checked.
                if (actionId == R.string.card_action_share_trip) {
                    CardUtils.bindSimpleClick(holderData.shareHelper, record, holderData.rootView,
                            holderData.mode == 2);
                    actionButtonTextId = actionId;
                }

                // View details claims the slot without binding any click.
                if (actionId == R.string.card_action_view_details) {
                    actionButtonTextId = actionId;
                }
            } else {
                // Customer service becomes a menu item only when a rental URL exists; as a
                // candidate it never takes the primary slot.
                if (actionId == R.string.card_action_contact_customer_service) {
                    if (!TextUtils.isEmpty(data.getRentalUrl()))
                        holderData.menuItems.add(new CardMenuItem(R.id.menu_contact_customer_service, context
                                .getResources().getString(R.string.card_action_contact_customer_service)));
                }

                if (actionId == R.string.card_action_share_trip) {
                    holderData.menuItems.add(new CardMenuItem(R.id.menu_share_info, context.getResources().getString(
                            R.string.card_action_share_trip)));
                }
            }
        }

        // This fallback applies when every candidate failed or the list was empty.
        if (actionButtonTextId == 0) {
            actionButtonTextId = R.string.card_action_view_details;

        }

        // A directions menu item goes first in the menu unless directions is already the primary
        // button.
        if ((actionButtonTextId != R.string.card_action_get_directions) && hasAddress
                && !TextUtils.isEmpty(address)) {
            holderData.menuItems.add(0, new CardMenuItem(R.id.menu_get_direction, context.getResources().getString(
                    R.string.card_action_get_directions)));
        }

        holderData.actionButton.setText(context.getResources().getString(actionButtonTextId));

        CardUtils.disableDetailsClick(actionButtonTextId, holderData.rootView);
        // Adds an issue entry whose value is the resolved status label text.
        if (issue > 0) {
            CardUtils.addFieldIfAbsent(holderData.issues, "car",
                    context.getResources().getString(issue), "fieldValue",
                    statusLabelId > 0 ? context.getResources().getString(statusLabelId) : "");
        }

        // The map area is shown only when mode is 2 and hidden otherwise.
        if (holderData.mode == 2) {
            holderData.mapView.setVisibility(View.VISIBLE);
            if (actionButtonTextId == R.string.card_action_get_directions) {
                // Without Google Play services the map is hidden, even for the directions action.
                if (!Utils.isGooglePlayAvailable(context)) {
                    holderData.mapView.setVisibility(View.GONE);
                } else {
                    // set location
                    String addr = data.getPickupAddress();
                    if (!TextUtils.isEmpty(addr)) {
                        // Addresses with more than three comma-separated parts are shortened to
                        // the first two. For example, "Lot 4,Airport Rd,Springfield,IL" has four
                        // parts and becomes "Lot 4, Airport Rd"; three or fewer parts pass
                        // unchanged.
                        String[] splitstring = addr.split(",");
                        if (splitstring != null && splitstring.length > 3) {
                            String appendDept = splitstring[0] + ", " + splitstring[1];
                            holderData.mapView.setMapLocation(appendDept);
                        } else {
                            holderData.mapView.setMapLocation(addr);
                        }
                    }
                }
            } else {
                // For other primary actions the area shows a car placeholder, then an entity image
                // looked up by car name, unless CardUtils.isStatusCodeTracked(3) is false, which
                // hides the area.
                if (!CardUtils.isStatusCodeTracked(3))
                    holderData.mapView.setVisibility(View.GONE);
                else {
                    holderData.mapView.setImageDrawableFromResource(context, R.drawable.ic_car_placeholder);
                    CardUtils.bindEntityImage(holderData.mapView, data.getCarName(), R.drawable.ic_car_placeholder);
                }
            }
        } else {
            holderData.mapView.setVisibility(View.GONE);
        }

        CardUtils.bindAttribution(data, holderData.extraView);
    }

    /**
     * State 2 counts as checked in; only fillLocationRows calls this.
     */
    private static boolean isCheckedIn(int status) {
        return status == 2;
    }

    /**
     * State 5 counts as checked out; bindActions uses it to switch to the drop-off address.
     */
    private static boolean isCheckedOut(int status) {
        return status == 5;
    }
}
