/*
 * Builds the body, issue fields and actions of a shopping order card. bindShoppingCard adds
 * label/value rows to a CardTableLayout, either through SpanUtils.addRows or by styling rows taken
 * from the table, so rows appear in the order they are requested. It then calls addIssues, which
 * gathers order number, delivery status, arrival date, price and item list as "shopping" fields in
 * the holder's issues list. Last it calls bindActions, which picks the primary action button, its
 * click handler, the status text and map visibility from the card's numeric status.
 */
package com.garrobex.mobile.mail.cards3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.FolderGroup;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CardRecord;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.ui.cards.LinkOpenListener;
import com.garrobex.mobile.mail.utils.SpanUtils;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

import java.util.ArrayList;

public class ShoppingCardBinder {
    /**
     * Returns without binding anything, issues and actions included, when the card is null. A null
     * item list skips all rows but still runs addIssues and bindActions at the end. One item gives
     * an order-number row and a single-item row. Two or more give, in order, a delivery-time row
     * (statuses 1 and 3 only), a data-source row, an order-number row and the item list.
     */
    public static void bindShoppingCard(final Context ctx, final ShoppingCard shoppingCard,
            CardTableLayout table, MessageRecord mRecord, CarRentalViewHolder holder) {

        if (shoppingCard == null)
            return;

        ArrayList<String> items = shoppingCard.getItems();
        if (items != null) {

            // Both how many items stay visible before expanding and the index of the first hidden
            // item. For example, with 5 items rows 0 to 2 show, rows 3 and 4 are hidden, and the
            // show-more text reports 2.
            int countLastIndex = 3;
            final int itemsCount = items.size();

            // An empty list matches neither branch, so it adds no rows.
            if (items.size() == 1) {
                String orderId = shoppingCard.getOrderNumber();
                if (!TextUtils.isEmpty(orderId))
                    SpanUtils.addRows(ctx, table, 3, 2,
                            ctx.getString(R.string.shopping_card_order_num), new CharSequence[]{orderId});

                SpanUtils.addRows(ctx, table, 3, 2,
                        ctx.getString(R.string.shopping_card_item), new CharSequence[]{items.get(0)}, new int[]{2});

            } else if (itemsCount > 1) {

                int status = shoppingCard.getStatus();
                // 1 = on the way, 3 = shipped
                if ((status == 1 || status == 3)) {
                    long arrivalDate = shoppingCard.getExpectedArrival();
                    // A zero or negative arrival time is treated as unknown and leaves out the
                    // delivery row.
                    if (arrivalDate > 0) {
                        String date = CardUtils.formatCardDateWithDetails(arrivalDate, true, true, shoppingCard.getTimeZone());
                        if (!TextUtils.isEmpty(date))
                            SpanUtils.addRows(ctx, table, 3, 2,
                                    ctx.getString(R.string.shopping_card_delivery_time), new CharSequence[]{date});
                    }
                }

                String datasource = shoppingCard.getDataSource();
                if (!TextUtils.isEmpty(datasource))
                    SpanUtils.addRows(ctx, table, 3, 2,
                            ctx.getString(R.string.shopping_card_delivery_time), new CharSequence[]{datasource},
                            new boolean[]{false});

                String orderId = shoppingCard.getOrderNumber();
                if (!TextUtils.isEmpty(orderId))
                    SpanUtils.addRows(ctx, table, 3, 2,
                            ctx.getString(R.string.shopping_card_order_num), new CharSequence[]{orderId});

                if (itemsCount <= countLastIndex) {
                    // The counter advances inside items.get(i++). Only the first row gets the
                    // header label, for example "Items (3) ". Later rows pass an empty label so
                    // their values line up under it.
                    for (int i = 0; i < itemsCount;) {
                        SpanUtils.addRows(ctx, table, 3, 2,
                                i == 0 ? ctx.getString(R.string.shopping_card_items) + " (" + itemsCount + ") " : "",
                                new CharSequence[]{items.get(i++)}, new int[]{2});
                    }
                } else if (itemsCount > countLastIndex) {

                    // Slots 0 to itemsCount-1 hold the item rows and slot itemsCount holds the
                    // show-more row. The click listener reads this array later, and the loop fills
                    // every slot before the method returns.
                    final TableRow[] arrRow = new TableRow[itemsCount + 1];

                    float firstCellTxtSizePixel = ctx.getResources().getDimension(R.dimen.smart_card_item_field_header_text_size);
                    float secondCellTxtSizePixel = ctx.getResources().getDimension(R.dimen.smart_card_item_field_name_text_size);
                    // Converts pixel dimensions back to density-independent numbers so that
                    // setTextSize with SP can scale them again. For example, 28px at density 2.0
                    // gives 14, which is 28px again at font scale 1.0.
                    final float firstCellTxtSize = firstCellTxtSizePixel / ctx.getResources().getDisplayMetrics().density;
                    final float secondCellTxtSize = secondCellTxtSizePixel / ctx.getResources().getDisplayMetrics().density;

                    Typeface typeface = Utils.getTypeface(ctx, ctx.getString(R.string.customFontFamily_roboto),
                            ctx.getString(R.string.customFontType_regular));
                    final int moreContentPadding = Utils.dpToPx(ctx, 8);
                    // Reports the number of hidden items, itemsCount minus 3. Seven items give 4.
                    final String showMore = String.format(ctx.getString(R.string.shopping_card_show_items), (itemsCount - countLastIndex));
                    final String showLess = ctx.getString(R.string.shopping_card_hide_items);

                    for (int i = 0; i < itemsCount + 1; i++) {
                        TableRow currentTableRow;
                        // The last pass uses the table's dedicated show-more row instead of a new
                        // item row.
                        if (i == itemsCount)
                            currentTableRow = table.getShowMoreContentRow();
                        else
                            currentTableRow = table.getNextRow();

                        TextView firstCell = (TextView) currentTableRow.findViewById(R.id.col1_name);
                        // A width of 0 with weights 0.30 and 0.70 splits the row width between the
                        // two cells by weight alone.
                        firstCell.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.30f));
                        firstCell.setTypeface(typeface);
                        firstCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, firstCellTxtSize);
                        firstCell.setTextColor(ctx.getResources().getColor(SpanUtils.getHeaderTextColor()));
                        firstCell.setText(i == 0 ? ctx.getString(R.string.shopping_card_items) + " (" + itemsCount + ") " : "");

                        TextView secondCell = (TextView) currentTableRow.findViewById(R.id.col2_name);
                        // The show-more row's value cell keeps whatever layout params it already
                        // has.
                        if (i != itemsCount)
                            secondCell.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.70f));
                        secondCell.setTypeface(typeface);
                        secondCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, secondCellTxtSize);
                        secondCell.setTextColor(ctx.getResources().getColor(SpanUtils.getItemTextColor()));
                        secondCell.setMaxLines(2);
                        secondCell.setPadding(0, 0, 0, moreContentPadding);

                        if (i == itemsCount) {

                            // Made visible on each bind so the toggle is present whenever the list
                            // is longer than three items.
                            currentTableRow.setVisibility(View.VISIBLE);

                            secondCell.setText(showMore);
                            secondCell.setTextColor(ctx.getResources().getColor(R.color.card_more_item_text));
                            secondCell.setVisibility(View.VISIBLE);
                            secondCell.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
                            secondCell.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // The expand/collapse state is read from the current label,
                                    // not stored. Any text other than showLess counts as
                                    // collapsed, so a tap expands. The cast requires the clicked
                                    // cell to be an AppCompatTextView.
                                    boolean show = false;
                                    AppCompatTextView textView = (AppCompatTextView) view;
                                    if (!textView.getText().equals(showLess))
                                        show = true;

                                    textView.setText(show ? showLess : showMore);
                                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                            show ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down, 0);

                                    // Only the rows beyond the first three are toggled. The first
                                    // three and the show-more row itself are left as they are.
                                    for (int k = countLastIndex; k < itemsCount; k++) {
                                        arrRow[k].setVisibility(show ? View.VISIBLE : View.GONE);
                                    }

                                }
                            });

                        } else {
                            secondCell.setText(items.get(i));
                            // Rows with index 3 or higher start GONE, so the list opens collapsed
                            // to match the initial showMore text and down arrow.
                            currentTableRow.setVisibility(i > (countLastIndex - 1) ? View.GONE : View.VISIBLE);
                        }

                        arrRow[i] = currentTableRow;
                    }
                }
            }
        }

        // Runs even when the item list is null, using the card's own status.
        addIssues(shoppingCard.getStatus(), shoppingCard, ctx, table, holder.issues);
        bindActions(ctx, shoppingCard, mRecord, holder);
    }

    /**
     * Adds up to five "shopping" fields in this order: order number, delivery status (through
     * addStatusIssue), expected arrival, price and items. The status comes in as a parameter
     * rather than being read from the card here. Each field is added only when its value is
     * non-empty.
     */
    public static void addIssues(int status, ShoppingCard smartCard, Context ctx, CardTableLayout table,
            ArrayList<FolderGroup.FolderKey> issues) {

        final String orderNumber = smartCard.getOrderNumber();
        if (!TextUtils.isEmpty(orderNumber)) {
            CardUtils.addFieldIfAbsent(issues, "shopping",
                    ctx.getResources().getString(R.string.shopping_card_order_num_issue), "fieldValue", orderNumber);
        }

        // The CardTableLayout is passed on as a TableLayout.
        addStatusIssue(status, smartCard, ctx, (TableLayout) table, issues);

        if ((status == 1 || status == 3)) {
            long arrivalDate = smartCard.getExpectedArrival();
            if (arrivalDate > 0) {
                // Uses formatCardDateWithTime, not the formatter that bindShoppingCard uses for
                // the visible row, so the issue text and the row text may differ in format.
                String date = CardUtils.formatCardDateWithTime(arrivalDate, true, smartCard.getTimeZone());
                if (!TextUtils.isEmpty(date))
                    CardUtils.addFieldIfAbsent(issues, "shopping",
                            ctx.getResources().getString(R.string.shopping_card_delivery_time_issue), "fieldValue", date);
            }
        }

        final String tprice = smartCard.getPrice();
        if (!TextUtils.isEmpty(tprice))
            CardUtils.addFieldIfAbsent(issues, "shopping",
                    ctx.getResources().getString(R.string.shopping_card_price_issue), "fieldValue", tprice);

        ArrayList<String> items = smartCard.getItems();
        if (items != null && items.size() > 0) {

            final int count = items.size();
            for (int i = 0; i < count; i++) {
                String type = null;
                if (i == 0) {
                    type = count > 1 ? ctx.getString(R.string.shopping_card_items) : ctx.getString(R.string.shopping_card_item);
                } else if (i == 2) { // limit to 2 items
                    break;
                }
            }

            // Joins every item, not just the first two. For example, ["A", "B", "C"] becomes "A,
            // B, C".
            CardUtils.addFieldIfAbsent(issues, "shopping",
                    ctx.getResources().getString(R.string.shopping_card_items_issue), "fieldValue", TextUtils.join(", ", items));
        }
    }

    /**
     * Returns early for a null holder. Each status yields an ordered list of candidate action
     * string resources and a status label. The loop then takes the first candidate that binds a
     * click handler or is "view details" as the primary button. After a primary is chosen, a
     * "contact customer service" entry adds a menu item only when the card has a confirmation
     * code.
     */
    public static void bindActions(final Context ctx, final ShoppingCard shoppingCard, MessageRecord mRecord, CarRentalViewHolder holder) {

        if (holder == null)
            return;

        int textResPrimary = 0;
        int statusText = R.string.shopping_ordered;

        // The same index 5 is used for the accent color, the title color and the
        // isStatusCodeTracked check below.
        CardUtils.bindCardColorAndIcon(ctx, ThemeManager.getCardAccentColor(5), R.drawable.ic_card_shopping, holder.rootView,
                holder.iconView);

        int titleColor = ThemeManager.getCardTitleColor(5);
        holder.titleText.setTextColor(ctx.getResources().getColor(titleColor));

        // The track-package issue field is added whenever a tracking URL exists, whatever the
        // status.
        int trackingActionIssue = TextUtils.isEmpty(shoppingCard.getTrackingUrl()) ? 0
                : R.string.shopping_action_track_package_issue;

        ArrayList<Integer> arrList = new ArrayList<Integer>();
        // Status 1, 2, 3 and 4 select the on-the-way, arrived, shipped and cancelled labels. Any
        // other value falls to the ordered label and the optional manage action.
        switch (shoppingCard.getStatus()) {
        case 1:
            if (!TextUtils.isEmpty(shoppingCard.getTrackingUrl()))
                arrList.add(R.string.shopping_action_track_package);
            arrList.add(R.string.card_action_view_details);
            arrList.add(R.string.card_action_contact_customer_service);
            statusText = R.string.shopping_order_on_way;
            break;
        case 2:
            if (!TextUtils.isEmpty(shoppingCard.getMerchant()))
                arrList.add(R.string.card_action_leave_feedback);
            arrList.add(R.string.card_action_view_details);
            arrList.add(R.string.card_action_contact_customer_service);
            statusText = R.string.shopping_order_arrived;
            break;
        case 3:
            if (!TextUtils.isEmpty(shoppingCard.getTrackingUrl()))
                arrList.add(R.string.shopping_action_detailed_track);
            arrList.add(R.string.card_action_view_details);
            arrList.add(R.string.card_action_contact_customer_service);
            statusText = R.string.shopping_order_shipped;
            break;
        // Here "contact customer service" comes before "view details". It is therefore reached
        // while no primary has been chosen, and no menu item is added for it.
        case 4:
            if (!TextUtils.isEmpty(shoppingCard.getMerchant()))
                arrList.add(R.string.card_action_leave_feedback);
            arrList.add(R.string.card_action_contact_customer_service);
            arrList.add(R.string.card_action_view_details);
            statusText = R.string.shopping_order_cancelled;
            break;
        default:
            if (!TextUtils.isEmpty(shoppingCard.getCarrier()))
                arrList.add(R.string.shopping_card_action_manage);
            arrList.add(R.string.card_action_view_details);
            arrList.add(R.string.card_action_contact_customer_service);
            statusText = R.string.shopping_ordered;
            break;
        }

        if (trackingActionIssue > 0)
            CardUtils.addFieldValue(holder.issues, "shopping", ctx.getResources().getString(trackingActionIssue));

        // While textResPrimary is 0, each candidate is tried as the primary action. After that,
        // only the customer-service entry is looked at.
        for (Integer fieldResId : arrList) {
            if (textResPrimary == 0) {
                switch (fieldResId) {
                case R.string.shopping_card_action_manage:
                    String manageOrderUrl = shoppingCard.getCarrier();
                    if (!TextUtils.isEmpty(manageOrderUrl)) {
                        textResPrimary = fieldResId;
                        holder.rootView.setOnClickListener(new LinkOpenListener(manageOrderUrl, ctx, holder.cardCallbacks,
                                holder.mode == 2 ? true : false));
                    }
                    break;
                case R.string.card_action_leave_feedback:
                    String feedbackUrl = shoppingCard.getMerchant();
                    if (!TextUtils.isEmpty(feedbackUrl)) {
                        holder.rootView.setOnClickListener(new LinkOpenListener(feedbackUrl, ctx, holder.cardCallbacks,
                                holder.mode == 2 ? true : false));
                    } else {
                        String deliveryNoteUrl = shoppingCard.getDeliveryNote();
                        if (!TextUtils.isEmpty(deliveryNoteUrl)) {
                            fieldResId = R.string.shopping_card_action_return_items;
                            textResPrimary = fieldResId;
                            holder.rootView.setOnClickListener(new LinkOpenListener(deliveryNoteUrl, ctx, holder.cardCallbacks,
                                    holder.mode == 2 ? true : false));
                        }
                    }
                    break;
                case R.string.shopping_action_track_package:
                case R.string.shopping_action_detailed_track:
                    String trackingUrl = shoppingCard.getTrackingUrl();
                    // Tracking becomes primary only when bindDialOnClick reports that it bound the
                    // URL. Otherwise the loop moves on, normally to "view details".
                    if (CardUtils.bindDialOnClick(trackingUrl, holder.rootView, ctx, holder.cardCallbacks,
                            holder.mode == 2 ? true : false)) {
                        textResPrimary = fieldResId;
                    }

                    break;
                // "View details" needs no URL, so reaching it always settles the primary action.
                case R.string.card_action_view_details:
                    textResPrimary = fieldResId;
                    break;
                default:
                }
            } else if (fieldResId == R.string.card_action_contact_customer_service
                    && !TextUtils.isEmpty(shoppingCard.getConfirmationCode())) {
                holder.menuItems.add(new CardMenuItem(R.id.menu_contact_customer_service,
                        ctx.getResources().getString(R.string.card_action_contact_customer_service)));
            }
        }

        if (textResPrimary == 0)
            textResPrimary = R.string.card_action_view_details;

        CardUtils.disableDetailsClick(textResPrimary, holder.rootView);
        holder.actionButton.setText(ctx.getResources().getString(textResPrimary));

        holder.statusText.setText(ctx.getResources().getString(statusText));
        String orderText = shoppingCard.getMerchant() + " " + shoppingCard.getSellerName();

        // The map shows only when mode is 2 and status code 5 is tracked. In every other case it
        // is hidden.
        if (holder.mode == 2) {
            if (!CardUtils.isStatusCodeTracked(5))
                holder.mapView.setVisibility(View.GONE);
            else
                holder.mapView.setVisibility(View.VISIBLE);
        } else
            holder.mapView.setVisibility(View.GONE);

        CardUtils.bindAttribution(shoppingCard, holder.extraView);
    }

    /**
     * Acts only for statuses 1 and 2. Delivery stages 1 to 4 map to processing, in transit, out
     * for delivery and delivered. Any other stage falls back to the latest delivery's link URL.
     * When both are empty, no field is added.
     */
    public static void addStatusIssue(int status, ShoppingCard smartCard, Context context, TableLayout table,
            ArrayList<FolderGroup.FolderKey> issues) {
        if (status == 2 || status == 1) {
            String status_res = "";
            CardRecord delivery = smartCard.getLatestDelivery();

            switch (smartCard.getDeliveryStage()) {
            case 1:
                status_res = context.getResources().getString(R.string.shopping_card_order_processing);
                break;
            case 2:
                status_res = context.getResources().getString(R.string.shopping_card_order_in_transit);
                break;
            case 3:
                status_res = context.getResources().getString(R.string.shopping_card_order_out_for_delivery);
                break;
            case 4:
                status_res = context.getResources().getString(R.string.shopping_card_order_delivered);
                break;
            default:
                break;
            }

            // A null latest delivery gives null, which TextUtils.isEmpty treats as empty, so no
            // status field is added.
            if (TextUtils.isEmpty(status_res))
                status_res = delivery == null ? null : delivery.getLinkUrl();

            if (!TextUtils.isEmpty(status_res))
                CardUtils.addFieldIfAbsent(issues, "shopping",
                        context.getResources().getString(R.string.shopping_card_status_issue), "fieldValue", status_res);
        }
    }
}
