/*
 * Fills a card's container with event rows and sets the holder's shared rows for either one event
 * or a day group. Each bind empties the container first and builds new TextViews through
 * addEventRows. Each bind also sets the reply, status, add-to-calendar and more-items rows. Titles
 * and reply buttons open the event in the device calendar by its id. The add button hands the
 * event's times, title and location to the calendar's insert screen. Every holder view is
 * null-checked, so a holder that lacks a row still binds.
 */
package com.garrobex.mobile.mail.cardviews;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarCard;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.DayGroupCard;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.ViewHolder;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

/**
 * Draws calendar cards into a holder's container. The ViewHolder fields carry the calendar views
 * in the order CalendarCardHolder/CalendarInviteHolder pass them.
 */
public class CalendarCardRenderer {

    /**
     * One invite or event: its rows, the reply row while a reply is asked for and the event is
     * on the device calendar, and the add-to-calendar row while the event is not on it.
     */
    public static void bind(Context context, CalendarCard card, LinearLayout container, MessageRecord record,
                            CarRentalViewHolder actions, ViewHolder views) {
        container.removeAllViews();
        addEventRows(context, card, container);
        // A single event never shows the more-items line: a count of 0 hides both the line and its
        // divider.
        showMoreItems(context, views, 0);

        // Status 2 is read as cancelled. A cancelled card asks for no reply and offers no add row.
        boolean cancelled = card.getStatus() == 2;
        // A reply is pending only for request type 2 with response code 0. For example, status 0,
        // type 2 and code 0 give true, while a code of 1 gives false.
        boolean needsReply = !cancelled && card.getRequestType() == 2 && card.getResponseCode() == 0;
        // Event id 0 means the event has no row on the device calendar. The reply row and the
        // open-event clicks both need a nonzero id.
        boolean onCalendar = card.getEventId() != 0;

        setVisible(views.replyRow, needsReply && onCalendar);
        setVisible(views.replyDivider, needsReply && onCalendar);
        // Replies are made in the calendar app, on the event itself.
        bindOpenEvent(views.maybeButton, card);
        bindOpenEvent(views.noButton, card);
        bindOpenEvent(views.yesButton, card);

        // The status line shows for both cancelled and pending-invite cards, and the text set
        // below tells which.
        setVisible(views.changeRow, cancelled || needsReply);
        if (views.statusView != null)
            views.statusView.setText(cancelled ? R.string.event_card_status_cancelled : R.string.event_card_status_invite);

        setVisible(views.addToCalendarRow, !cancelled && !onCalendar);
        // The remove button is always hidden by this renderer.
        setVisible(views.removeButton, false);
        if (views.addButton != null) {
            // The anonymous listener captures this final copy of the card, so the click uses the
            // card bound at this moment.
            final CalendarCard event = card;
            views.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The insert screen gets the begin, end, all-day, title and location extras.
                    // The user confirms the event there, so this code writes nothing to the
                    // calendar itself.
                    Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTime())
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTime())
                            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isAllDay2())
                            .putExtra(CalendarContract.Events.TITLE, event.getSummary2())
                            .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation2());
                    v.getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * The events that share the group's start time, then "+N more" for the rest of that day. A
     * group asks for no reply and offers no add-to-calendar.
     */
    public static void bind(Context context, DayGroupCard group, LinearLayout container, MessageRecord record,
                            CarRentalViewHolder actions, ViewHolder views) {
        // Clearing first keeps rows from the card previously bound to this holder out of the
        // group.
        container.removeAllViews();
        // With a null card list the container stays empty, while the more-items line still follows
        // the group count.
        if (group.getCards() != null) {
            // Every item in the group must be a CalendarCard, as the cast requires.
            for (CalendarItem item : group.getCards())
                addEventRows(context, (CalendarCard) item, container);
        }
        // The group count fills the summary format string. For example, 3 shows the string with 3,
        // and 0 hides the line.
        showMoreItems(context, views, group.getGroupCount());

        setVisible(views.replyRow, false);
        setVisible(views.replyDivider, false);
        setVisible(views.changeRow, false);
        setVisible(views.addToCalendarRow, false);
    }

    /**
     * Adds a bold title, a time line and a location line when there is one. The title becomes
     * clickable only for an event with a device calendar id.
     */
    private static void addEventRows(Context context, CalendarCard card, LinearLayout container) {
        TextView title = new TextView(context);
        title.setText(card.getSummary2());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        container.addView(title);

        TextView when = new TextView(context);
        // An all-day event shows a fixed string. Any other event shows the start and end joined by
        // " - ", each formatted with DateTimeUtils' card time format.
        if (card.isAllDay2())
            when.setText(context.getString(R.string.all_day_event));
        else
            when.setText(DateTimeUtils.getCardTimeFormat().format(card.getStartTime()) + " - "
                    + DateTimeUtils.getCardTimeFormat().format(card.getEndTime()));
        container.addView(when);

        // A null or empty location adds no row.
        if (!TextUtils.isEmpty(card.getLocation2())) {
            TextView where = new TextView(context);
            where.setText(card.getLocation2());
            container.addView(where);
        }

        if (card.getEventId() != 0)
            bindOpenEvent(title, card);
    }

    /**
     * A holder without the more-items line returns here and leaves its divider as it is. A count
     * above 0 shows the line and its divider; 0 or less hides both.
     */
    private static void showMoreItems(Context context, ViewHolder views, int count) {
        if (views.moreItemsView == null)
            return;
        if (count > 0) {
            views.moreItemsView.setText(context.getString(R.string.push_big_view_summary_format, count));
            views.moreItemsView.setVisibility(View.VISIBLE);
        } else {
            views.moreItemsView.setVisibility(View.GONE);
        }
        setVisible(views.moreItemsDivider, count > 0);
    }

    /**
     * The event id is checked again when the click happens, so a card with id 0 opens nothing.
     */
    private static void bindOpenEvent(View view, final CalendarCard card) {
        if (view == null)
            return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (card.getEventId() != 0) {
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, card.getEventId());
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
                }
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space in the card.
     */
    private static void setVisible(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
