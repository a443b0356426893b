/*
 * Shows a full-screen dialog that replays how one extracted card renders at a series of moments
 * around its dates. onCreateDialog reads the account and group ids and builds a scrolling vertical
 * container with a header. It then calls loadCards, which fetches the stored card data and message
 * summary and builds the card once. Based on the card type, loadCards computes an array of
 * timestamps (for orders, small values plus labels). The chosen show method stores a type-specific
 * Handler in handler and sends it message 0. The matching task classes read inflater, container
 * and handler from this fragment and keep posting the next index until the array is used up.
 */
package com.garrobex.mobile.mail.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CardDetails;
import com.garrobex.mobile.mail.cards2.FlightSegment;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards2.TrainSegment;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.DbQueryHelper.CardData;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CardsLifecycleFragment extends BaseDialogFragment {

    /**
     * Stays null when the host activity does not implement DataChangeListener; onAttach only logs
     * and reports that case.
     */
    protected DataChangeListener listener;
    /**
     * Assigned in onCreateDialog before loadCards; every task inflates its card layout through
     * this field.
     */
    protected LayoutInflater inflater;
    /**
     * Vertical list that the tasks append to: the header first, then one label and one card view
     * for each replayed step.
     */
    LinearLayout container;
    /**
     * Assigned by the show method that matches the card type. Tasks post their next index here, so
     * it must be the handler that owns the timestamps array being replayed.
     */
    Handler handler;

    private TextView header;
    private int accountId;
    private int groupId;
    /**
     * A color resource id rather than a color value; it is resolved by
     * ToolbarColors.setStatusBarColorRes.
     */
    private int color = R.color.mail_purple_color;

    /**
     * The ids go into the arguments under "aid" and "gid", the same keys onCreateDialog reads
     * back.
     */
    public static CardsLifecycleFragment newInstance( int accountId, int groupId ) {
        CardsLifecycleFragment f = new CardsLifecycleFragment();

        Bundle args = new Bundle();
        args.putInt( "aid", accountId );
        args.putInt( "gid", groupId );
        f.setArguments( args );

        return f;
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        try {
            // A host that does not implement the interface is logged and reported instead of
            // failing the attach.
            listener = (DataChangeListener) activity;
        } catch ( ClassCastException e ) {
            Logger2.errorWithCause( "DemoApp - CardsLifecycleFragment", activity.toString() + " must implement listeners!", e );
            Utils.logException( e );
        }
    }

    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        // Must be set before loadCards, because the tasks started there inflate their views
        // through this field.
        inflater = getActivity().getLayoutInflater();

        Bundle args = getArguments();

        // Arguments take priority over saved state. When both are absent, both ids keep their
        // default of 0.
        if ( args != null ) {
            accountId = args.getInt( "aid" );
            groupId = args.getInt( "gid" );
        }
        else if ( savedInstanceState != null ) {
            accountId = savedInstanceState.getInt( "aid" );
            groupId = savedInstanceState.getInt( "gid" );
        }

        ScrollView decorView = new ScrollView( getActivity() );
        decorView.setPadding( 30, 30, 30, 30 );

        // Created before loadCards runs, because every task appends to it. The header is added
        // first, so it stays at the top above all steps.
        container = new LinearLayout( getActivity() );
        container.setBackgroundColor( getResources().getColor( ThemeManager.getDashboardBackgroundColor() ) );
        container.setOrientation( LinearLayout.VERTICAL );
        decorView.addView( container );

        header = new TextView( getActivity() );
        // The header is a fixed 200 pixels high. loadCards replaces its text when no card data is
        // found.
        header.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 200 ) );
        header.setGravity( Gravity.CENTER );
        header.setText( "Cards2.0 Lifecycle" );
        header.setTextSize( 20 );
        header.setTextColor( Color.GREEN );
        container.addView( header );


        decorView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

        Dialog dlg = new Dialog( getActivity(), R.style.DialogSlideAnim );
        dlg.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dlg.setContentView( decorView );

        ToolbarColors.setStatusBarColorRes( getActivity(), color );
        dlg.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        dlg.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        // Runs last, once inflater, container and header exist. It only posts the first step, so
        // the first card is bound later on the main thread, after the dialog is returned.
        loadCards();
        return dlg;
    }

    private void loadCards() {
        DbQueryHelper.CardData cardData = DbQueryHelper.getCardInfo( getActivity(), accountId, groupId );

        MessageRecord msgRecord = DbQueryHelper.getMessageSummary( getActivity(), accountId, groupId );

        // Null card data means nothing is stored for this account and group, and the header
        // reports it instead.
        if ( cardData != null ) {
            // Built once with empty organizer strings to choose the card class and compute the
            // steps. Each task rebuilds the card per step, passing this instance's organizer.
            CalendarItem calendarItem = CardsFactory.createCardFromArray( cardData.cardInfo, -1, cardData.cardType, "", "", 0 );

            if ( calendarItem != null ) {
                // Any type other than 1 to 5, 7 or 8 starts no replay and leaves only the header.
                // Each case casts calendarItem to the class its method expects.
                switch ( cardData.cardType ) {
                    case 1:
                        showBatchCard( cardData, calendarItem, msgRecord );
                        break;

                    case 2:
                        showItineraryCard( cardData, calendarItem, msgRecord );
                        break;

                    case 3:
                        showEventCard( cardData, calendarItem, msgRecord );
                        break;

                    case 4:
                        showReservationCard( cardData, calendarItem, msgRecord );
                        break;

                    case 5:
                        showOrderCard( cardData, calendarItem, msgRecord );
                        break;

                    case 7:
                        showBillCard( cardData, calendarItem, msgRecord );
                        break;

                    case 8:
                        showTicketCard( cardData, calendarItem, msgRecord );
                        break;
                }
            }
        }
        else {
            header.setText( getResources().getString( R.string.dev_options_extracted_not_found_error ) );
        }
    }

    /**
     * Returns the instant read back from a Calendar set to millis, with the named zone applied
     * when a non-empty id is given. An unknown id makes TimeZone.getTimeZone fall back to GMT. A
     * zero input comes back as zero, which showItineraryCard relies on to detect a missing
     * arrival.
     */
    private long toLocalMillis( long millis, String timezoneStr ) {
        Calendar calendar = Calendar.getInstance();

        if ( !TextUtils.isEmpty( timezoneStr ) ) {
            TimeZone timezone = TimeZone.getTimeZone( timezoneStr );
            calendar.setTimeZone( timezone );
        }

        calendar.setTimeInMillis( millis );

        return calendar.getTimeInMillis();
    }

    private void showOrderCard( CardData cardData, CalendarItem calendarItem, MessageRecord msgRecord ) {
        final ShoppingCard shoppingCard = (ShoppingCard) calendarItem;
        if ( shoppingCard != null ) {
            // These are small values, not epoch times. OrderTask passes the first four to
            // setMinutes and uses the last two only as step slots. labels must line up with them
            // index for index, six each.
            final long[] times = { 0, 2, 1, 3, 50, 60 };
            final String[] labels = { "Ordered", "Delivered", "Shipped - On its way", "Shipped", "Single Order Item", "More order items" };
            handler = new OrderHandler( this, times, cardData, shoppingCard, calendarItem, msgRecord, labels );
            handler.sendEmptyMessage( 0 );
        }
    }

    private void showEventCard( CardData cardData, CalendarItem calendarItem, MessageRecord msgRecord ) {
        final CarRentalCard eventCard = (CarRentalCard) calendarItem;
        if ( eventCard != null ) {

            // Fixed at 0, so every adjustment term below reduces to a plain offset from pickup or
            // drop-off.
            long timezoneAdjust = 0;

            long startTime = toLocalMillis( eventCard.getPickupMillis(), eventCard.getPickupTimeZone() );
            long endTime = toLocalMillis( eventCard.getDropoffMillis(), eventCard.getDropoffTimeZone() );

            // Nine steps: 10, 5 and 1 days before pickup, then 15 minutes on either side of pickup
            // and of drop-off, then 1 and 5 days after drop-off. The long timezoneAdjust widens
            // the day products to long arithmetic.
            long[] times = { startTime - ( ( timezoneAdjust + 10 ) * 24 * 60 * 60 * 1000 ),
                    startTime - ( ( timezoneAdjust + 5 ) * 24 * 60 * 60 * 1000 ),
                    startTime - ( ( timezoneAdjust + 1 ) * 24 * 60 * 60 * 1000 ),
                    startTime - ( timezoneAdjust * 60 * 60 * 1000 ) - ( 15 * 60000 ),
                    startTime + ( 15 * 60000 ) - ( timezoneAdjust * 60 * 60 * 1000 ),
                    endTime - ( 15 * 60000 ) - ( timezoneAdjust * 60 * 60 * 1000 ),
                    endTime + ( 15 * 60000 ) - ( timezoneAdjust * 60 * 60 * 1000 ),
                    endTime + ( ( timezoneAdjust + 1 ) * 24 * 60 * 60 * 1000 ),
                    endTime + ( ( timezoneAdjust + 5 ) * 24 * 60 * 60 * 1000 ),
            };

            handler = new EventHandler( this, times, cardData, eventCard, calendarItem, msgRecord );
            handler.sendEmptyMessage( 0 );
        }
    }

    private void showBatchCard( CardData cardData, CalendarItem calendarItem, MessageRecord msgRecord ) {
        final FlightCard batchCard = (FlightCard) calendarItem;
        if ( batchCard != null ) {
            List<FlightSegment> segments = batchCard.getSegments();
            if ( segments != null ) {
                int size = segments.size();

                if ( size > 0 ) {
                    // Built segment by segment so that every leg of a multi-leg trip gets steps
                    // around its departure and arrival, in order.
                    final ArrayList<Long> timeList = new ArrayList<>();
                    long lastAllDay = 0;
                    long allDayDiff = 0;
                    for ( int i = 0; i < size; i++ ) {
                        FlightSegment details = segments.get( i );
                        boolean isAllDay = false;

                        long startTime = toLocalMillis( details.getDepartureMillis(), details.getDepartureTimeZone() );
                        long endTime = toLocalMillis( details.getArrivalMillis(), details.getArrivalTimeZone() );
                        // When the previous segment set lastAllDay, a gap of more than one day to
                        // this departure is kept as whole days in allDayDiff. For example, 3.5
                        // days gives 3. lastAllDay is then reset, so each gap is measured only
                        // once.
                        if ( lastAllDay > 0 ) {
                            long diff = startTime - lastAllDay;
                            if ( diff > ( 24 * 60 * 60 * 1000 ) ) {
                                allDayDiff = diff / ( 24 * 60 * 60 * 1000 );
                            }
                            lastAllDay = 0;
                        }

                        // An all-day segment records its arrival for the next segment's gap check
                        // and resets the day count.
                        if ( isAllDay ) {
                            lastAllDay = endTime;
                            allDayDiff = 0;
                        }

                        // The lead-in steps before the first departure only: 10, 5 and 1 days
                        // before, and 15 minutes before. The int day products stay under the int
                        // limit; 10 days is 864,000,000 ms.
                        if ( i == 0 ) {
                            timeList.add( startTime - ( 10 * 24 * 60 * 60 * 1000 ) );
                            timeList.add( startTime - ( 5 * 24 * 60 * 60 * 1000 ) );
                            timeList.add( startTime - ( 24 * 60 * 60 * 1000 ) );
                            timeList.add( startTime - ( 15 * 60000 ) );
                        }
                        // A gap of more than two days adds a second lead-in before this departure:
                        // 2 days, 1 day and 15 minutes.
                        if ( allDayDiff > 2 ) {
                            timeList.add( startTime - ( 2 * 24 * 60 * 60 * 1000 ) );
                            timeList.add( startTime - ( 1 * 24 * 60 * 60 * 1000 ) );
                            timeList.add( startTime - ( 15 * 60000 ) );
                        }
                        timeList.add( startTime + ( 15 * 60000 ) );
                        timeList.add( endTime + ( 15 * 60000 ) );
                        // The tail steps come only after the last arrival. A single segment with
                        // no gap therefore gives 4 + 2 + 2 = 8 timestamps.
                        if ( i == size - 1 ) {
                            timeList.add( endTime + ( 1 * 24 * 60 * 60 * 1000 ) );
                            timeList.add( endTime + ( 5 * 24 * 60 * 60 * 1000 ) );
                        }
                    }
                    // Unboxed into the long[] that the handler and tasks index by message number.
                    long[] times = new long[timeList.size()];
                    for ( int i = 0; i < timeList.size(); i++ ) {
                        times[i] = timeList.get( i );
                    }

                    handler = new BatchHandler( this, times, cardData, batchCard, calendarItem, msgRecord );
                    handler.sendEmptyMessage( 0 );
                }
            }
        }
    }

    private void showReservationCard( CardData cardData, CalendarItem calendarItem, MessageRecord msgRecord ) {
        final HotelCard hotelCard = (HotelCard) calendarItem;
        if ( hotelCard != null ) {

            long startTime = toLocalMillis( hotelCard.getCheckinTime(), hotelCard.getCheckinTimezone() );
            long endTime = toLocalMillis( hotelCard.getCheckoutTime(), hotelCard.getCheckoutTimezone() );

            // Counts whole days by integer division. For example, check-in Monday 15:00 to
            // check-out Thursday 11:00 is 2 days 20 hours, which gives 2.
            final long dayIntervals = ( endTime - startTime ) / ( 24 * 60 * 60 * 1000 );

            ArrayList<Long> timeList = new ArrayList<>();

            timeList.add( startTime - (10 * 24 * 60 * 60 * 1000 ) );
            timeList.add( startTime - ( 5 * 24 * 60 * 60 * 1000 ) );
            timeList.add( startTime - ( 24 * 60 * 60 * 1000 ) );
            timeList.add( startTime - ( 15 * 60000 ) );
            timeList.add( startTime + ( 15 * 60000 ) );

            // Two or more days add steps 1 day after check-in and 1 day before check-out. Exactly
            // one day adds steps 12 hours before check-in and 12 hours before check-out. Less than
            // a day adds nothing, so the list holds 9 or 11 entries.
            if ( dayIntervals >= 2 ) {
                timeList.add( startTime + ( 24 * 60 * 60 * 1000 ) );
                timeList.add( endTime - ( 24 * 60 * 60 * 1000 ) );
            }
            else if ( dayIntervals >= 1 ) {
                timeList.add( startTime - ( 12 * 60 * 60 * 1000 ) );
                timeList.add( endTime - ( 12 * 60 * 60 * 1000 ) );
            }

            timeList.add( endTime - ( 60 * 60 * 1000 ) );
            timeList.add( endTime + ( 15 * 60000 ) );
            timeList.add( endTime + ( 1 * 24 * 60 * 60 * 1000 ) );
            timeList.add( endTime + ( 5 * 24 * 60 * 60 * 1000 ) );

            long[] times = new long[timeList.size()];
            for ( int i = 0; i < timeList.size(); i++ ) {
                times[i] = timeList.get( i );
            }

            handler = new ReservationHandler( this, times, cardData, hotelCard, calendarItem, msgRecord );
            handler.sendEmptyMessage( 0 );
        }
    }

    private void showItineraryCard( CardData cardData, CalendarItem calendarItem, MessageRecord msgRecord ) {
        final TrainCard trainCard = (TrainCard) calendarItem;
        if ( trainCard != null ) {
            // Uses only the first segment, plus a second one when there are exactly two; any
            // further segments are not read.
            List<TrainSegment> segments = trainCard.getSegments();
            if ( segments != null && segments.size() > 0 ) {
                TrainSegment segment = segments.get( 0 );
                if ( segment != null ) {
                    long startTime = toLocalMillis( segment.getDepartureTime(), segment.getDepartureTimeZone() );
                    long endTime = toLocalMillis( segment.getArrivalTime(), segment.getArrivalTimeZone() );

                    long startTime2 = 0;
                    long endTime2 = 0;

                    if ( segments.size() == 2 ) {
                        TrainSegment segment2 = segments.get( segments.size() - 1 );
                        if ( segment2 != null ) {
                            startTime2 = toLocalMillis( segment2.getDepartureTime(), segment2.getDepartureTimeZone() );
                            endTime2 = toLocalMillis( segment2.getArrivalTime(), segment2.getArrivalTimeZone() );
                        }
                    }

                    // One leg with an arrival gives 5 + 1 + 2 = 8 steps. Two legs with arrivals
                    // give 5 + 1 + 2 + 3 = 11 steps. A departure with no arrival gives 5 + 2 = 7.
                    ArrayList<Long> timeList = new ArrayList<>();

                    timeList.add( startTime - ( 10 * 24 * 60 * 60 * 1000 ) );
                    timeList.add( startTime - ( 5 * 24 * 60 * 60 * 1000 ) );
                    timeList.add( startTime - ( 24 * 60 * 60 * 1000 ) );
                    timeList.add( startTime - ( 15 * 60000 ) );
                    timeList.add( startTime + ( 15 * 60000 ) );

                    if ( endTime > 0 ) {
                        timeList.add( endTime + ( 15 * 60000 ) );

                        // The 1-day and 5-day tail after the first arrival is added only when
                        // there is no second arrival, so a two-leg trip gets its tail after the
                        // second leg.
                        if ( endTime2 == 0 ) {
                            timeList.add( endTime + ( 24 * 60 * 60 * 1000 ) );
                            timeList.add( endTime + ( 5 * 24 * 60 * 60 * 1000 ) );
                        }
                    }

                    if ( startTime2 > 0 ) {
                        timeList.add( startTime2 - ( 15 * 60000 ) );
                        timeList.add( startTime2 + ( 15 * 60000 ) );
                    }

                    if ( endTime2 > 0 ) {
                        timeList.add( endTime2 + ( 15 * 60000 ) );
                        timeList.add( endTime2 + ( 24 * 60 * 60 * 1000 ) );
                        timeList.add( endTime2 + ( 5 * 24 * 60 * 60 * 1000 ) );
                    }

                    if ( endTime == 0 && endTime2 == 0 ) {
                        // No arrival! So its just a departure
                        timeList.add( startTime + ( 24 * 60 * 60 * 1000 ) );
                        timeList.add( startTime + ( 5 * 24 * 60 * 60 * 1000 ) );
                    }

                    long[] times = new long[timeList.size()];
                    for ( int i = 0; i < timeList.size(); i++ ) {
                        times[i] = timeList.get( i );
                    }

                    handler = new ItineraryHandler( this, times, cardData, trainCard, calendarItem, msgRecord );
                    handler.sendEmptyMessage( 0 );
                }
            }
        }
    }

    private void showBillCard( CardData cardData, CalendarItem calendarItem, MessageRecord msgRecord ) {
        final EventCard eventCard = (EventCard) calendarItem;
        if ( eventCard != null ) {
            ArrayList<Long> timeList = new ArrayList<>();

            // Due and pay-by times are used as stored, without toLocalMillis.
            long dueDate = eventCard.getStartTime();
            // A positive due date adds 7 steps and a positive pay-by date adds 5, so the array
            // holds 0, 5, 7 or 12 entries.
            if ( dueDate > 0 ) {
                timeList.add( dueDate - ( 10 * 24 * 60 * 60 * 1000 ) );
                timeList.add( dueDate - ( 5 * 24 * 60 * 60 * 1000 ) );
                timeList.add( dueDate - ( 24 * 60 * 60 * 1000 ) );
                timeList.add( dueDate - ( 15 * 60000 ) );
                timeList.add( dueDate + ( 15 * 60000 ) );
                timeList.add( dueDate + ( 24 * 60 * 60 * 1000 ) );
                timeList.add( dueDate + ( 5 * 24 * 60 * 60 * 1000 ) );
            }

            long payByDate = eventCard.getEndTime();
            if ( payByDate > 0 ) {
                timeList.add( payByDate - ( 1 * 24 * 60 * 60 * 1000 ) );
                timeList.add( payByDate - ( 15 * 60000 ) );
                timeList.add( payByDate + ( 15 * 60000 ) );
                timeList.add( payByDate + ( 1 * 24 * 60 * 60 * 1000 ) );
                timeList.add( payByDate + ( 5 * 24 * 60 * 60 * 1000 ) );
            }

            long[] times = new long[timeList.size()];
            for ( int i = 0; i < timeList.size(); i++ ) {
                times[i] = timeList.get( i );
            }

            handler = new BillHandler( this, times, cardData, eventCard, calendarItem, msgRecord );
            handler.sendEmptyMessage( 0 );
        }
    }

    private void showTicketCard( CardData cardData, CalendarItem calendarItem, MessageRecord msgRecord ) {
        final RestaurantCard restaurantCard = (RestaurantCard) calendarItem;
        if ( restaurantCard != null ) {

            long startTime = toLocalMillis( restaurantCard.getTime(), restaurantCard.getTimeZone() );

            // Seven steps around the single reservation time: 10, 5 and 1 days before, 15 minutes
            // on either side, and 1 and 5 days after.
            long[] times = { startTime - ( ( 10 ) * 24 * 60 * 60 * 1000 ),
                    startTime - ( ( 5 ) * 24 * 60 * 60 * 1000 ),
                    startTime - ( ( 1 ) * 24 * 60 * 60 * 1000 ),
                    startTime - ( 15 * 60000 ),
                    startTime + ( 15 * 60000 ),
                    startTime + ( ( 1 ) * 24 * 60 * 60 * 1000 ),
                    startTime + ( ( 5 ) * 24 * 60 * 60 * 1000 ),
            };

            handler = new TicketHandler( this, times, cardData, restaurantCard, calendarItem, msgRecord );
            handler.sendEmptyMessage( 0 );
        }
    }

}
