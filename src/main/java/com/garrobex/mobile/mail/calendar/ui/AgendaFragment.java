/*
 * Shows the calendar agenda: a horizontal strip of day headers above a vertical list of days and
 * their events, and both lists read one shared DayList. Events load in windows of days through
 * EventsLoader. The first window is built around today; when either list scrolls to an edge, the
 * window moves two weeks into the past or the future and that range is requested from the session,
 * and sync notifications on the session event bus then reload the lists. The two lists follow each
 * other: a new sticky section in the agenda moves the header selection, and header scrolls or
 * clicks move the agenda, while the touching, agendaScrolling and headerScrolling flags decide
 * which list is leading. Setup runs in order: views, bus listeners and the refresh timer in
 * onCreateView, then adapters and the first load in onActivityCreated; the timer is cancelled in
 * onDestroyView and the bus listeners are removed in onDestroy.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.calendar.AltoCalendarManager;
import com.garrobex.mobile.mail.calendar.agenda.Day;
import com.garrobex.mobile.mail.calendar.agenda.DayList;
import com.garrobex.mobile.mail.calendar.agenda.Event;
import com.garrobex.mobile.mail.calendar.fte.CalendarFTEActivity;
import com.garrobex.mobile.mail.event.CalendarRangeEvent;
import com.garrobex.mobile.mail.event.FlagEvent;
import com.garrobex.mobile.mail.event.ImageEvent;
import com.garrobex.mobile.mail.event.TimeRangeEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.stickHeader.StickyHeader;
import com.garrobex.mobile.mail.stickHeader.StickyHeaderLayoutManager;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AgendaFragment extends BaseFragment  {

    /**
     * Callbacks to the host, which is taken from the fragment's context in onCreateView only when
     * that context implements this interface.
     */
    public interface AgendaListener {

        void onEventClicked(int calendarId, int position, String eventId, String recurrenceId);
        void onAgendaClosed();
        void onAddEvent();
    }
    /**
     * Held weakly so the fragment does not keep its host alive; it is set to null in onDestroy,
     * and getListener then returns null, so every caller checks for null before use.
     */
    private WeakReference<AgendaListener> listenerRef;
    AgendaListener getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    private AltoCalendarManager calendarController;

	Toolbar toolbar;
    AolCustomTextView todayIcon;

    private RecyclerView agendaList;
    private RelativeLayout headerLayout;
    private RecyclerView headerList;
    private SmoothLinearLayoutManager headerLayoutManager;
    private StickyHeaderLayoutManager agendaLayoutManager;
    /**
     * Set on a finger-down in the agenda list and cleared on up or cancel; together with the two
     * scrolling flags it tells user-driven scrolls apart from programmatic ones.
     */
    private boolean touching;
    private boolean agendaScrolling;
    private boolean headerScrolling;

    ProgressBar loadingSpinner;
    /**
     * One DayList shared by both adapters and by the position lookups, so each load replaces or
     * merges its contents and then notifies both adapters.
     */
    private DayList dataStore = new DayList();

    AgendaHeaderAdapter headerAdapter;
    AgendaAdapter agendaAdapter;
    
    /**
     * loading blocks edge detection in the agenda scroll listener while a window request is in
     * flight; the past/future flags are passed to the initial EventsLoader, and
     * calendarSyncListener clears all three.
     */
    boolean loading;
    boolean loadingFuture = false, loadingPast = false;
    /**
     * hasMoreEvents starts true, which keeps the agenda from loading the past until the list has
     * scrolled past its second row, shows a single item, or a load came back empty.
     * scrollToTodayPending starts true, so the first successful load jumps to today.
     */
    boolean hasMoreEvents = true, scrollToTodayPending = true;

    /**
     * Section of the last sticky header seen, so the header strip only moves when the sticky
     * section actually changes; -1 means no section yet.
     */
    private int lastStickyPosition = -1;
	
	/**
	 * Times of the last top and bottom edge loads, used to ignore a new top load within one second
	 * of either.
	 */
	private long lastTopLoadTime = 0,  lastBottomLoadTime = 0;
	long anchorTime = 0;

	/**
	 * Reacts to sync progress. When the event is complete, or has no start, the whole window is
	 * reloaded, and a complete sync also resets the window and scrolls to today. A positive start
	 * and end reloads only that range. The loading flags are cleared unless the controller still
	 * has a scroll pending on an incomplete sync.
	 */
	EventListener<TimeRangeEvent> calendarSyncListener = new EventListener<TimeRangeEvent>(TimeRangeEvent.class) {


        @Override
        public boolean onEvent(TimeRangeEvent e) {
        	
        	if (e.isActive()) {
                if (e.isComplete() || e.getStart() == 0) {
                    loadAgenda(e.isComplete());
                }
                if (e.getStart() > 0 && e.getEnd() > 0) {
                
                    loadRange(e.getStart(), e.getEnd());                
                }
                // Leaving the flags set while a scroll is pending keeps the scroll listeners from
                // starting another edge load before the current one lands.
                if (!calendarController.hasPendingScroll() || e.isComplete()) {
                    calendarController.resetScrollState();
                    loading = false;
                    loadingFuture = false;
                    loadingPast = false;

                }
        	}
            return false;
        }
        
    };

    /**
     * A height of 0 removes an event from the list, using the url as the event id and the title as
     * the recurrence id. Any other height loads the window around that event, with the width as
     * the calendar id and height 2 marking it as updated.
     */
    EventListener<ImageEvent> eventChangeListener = new EventListener<ImageEvent>(ImageEvent.class) {

        @Override
        public boolean onEvent(ImageEvent e) {
            if (e.getHeight() == 0)
                updateEvent(e.getUrl(), e.getTitle());
            else
                loadEventWindow(e.getWidth(), e.getUrl(), e.getHeight() == 2);
            return false;
        }

    };
    /**
     * Merges one calendar's events into the list. Nothing happens unless the start and end are
     * positive and a calendar id is present.
     */
    EventListener<CalendarRangeEvent> eventUpdateListener = new EventListener<CalendarRangeEvent>(CalendarRangeEvent.class) {

        @Override
        public boolean onEvent(CalendarRangeEvent e) {

            if (e.getStart() > 0 && e.getEnd() > 0 && e.getCalendarId() != null)
                loadCalendarRange(e.getCalendarId(), e.getStart(), e.getEnd());
            return true;
        }
    };

    /**
     * Start time of the earliest event shown when a past load began; loadRange scrolls back to it
     * so the view stays on the same event after older days are inserted above.
     */
    long oldestLoadedTime=0;

    View.OnClickListener toolbarClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Every toolbar tap cancels any pending scroll in the controller first, so a sync
            // finishing afterwards does not move the list.
            calendarController.resetScrollState();

            switch(v.getId()) {
                case R.id.toolbar_today:
                    goToToday();
                    break;

                // Closing runs in order: notify the host, mark the agenda closed in the session,
                // dispatch a FlagEvent so other views refresh, and then pop this fragment.
                case R.id.toolbar_today_icon_holder:
                    AgendaListener l = getListener();
                    if (l != null)
                        l.onAgendaClosed();
                    AppGlobals.getSession().setAgendaOpen(false);
                    final FlagEvent flagRefreshViews = new FlagEvent(true, 0);
                    AppGlobals.getSession().getEventBus().dispatchEvent(flagRefreshViews);
                    dismiss();
                    break;
                case R.id.toolbar_add_event:
                    // The add-event callback fires 200 ms after the tap, with the scroll state
                    // reset again at that time.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            calendarController.resetScrollState();
                            AgendaListener l = getListener();
                            if (l != null)
                                l.onAddEvent();
                        }
                    }, 200);

                    break;
            }
        }

    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }
    
    /**
     * Builds the toolbar, wires both lists and their scroll listeners, registers the bus
     * listeners, may open the calendar first-run screen, and starts the once-a-minute refresh.
     * Adapters are not created here, so the scroll listeners must not run before
     * onActivityCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_agenda, null);
        if(AppGlobals.isTabletDevice())
        	v.setBackgroundColor(getResources().getColor(R.color.agenda_background_color_new));
        	 
        calendarController = AppGlobals.getSession().getCalendarManager();
        toolbar = (Toolbar) v.findViewById(R.id.agenda_toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.stack_nav_close);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });


        todayIcon=(AolCustomTextView) v.findViewById(R.id.toolbar_today_icon);
        // The today button shows the current day of the month, read once when the view is created.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        todayIcon.setText(String.valueOf(day));
        v.findViewById(R.id.toolbar_today_icon_holder).setOnClickListener(toolbarClickListener);
        v.findViewById(R.id.toolbar_today).setOnClickListener(toolbarClickListener);
        BackgroundDrawables.setBackgroundRes(v.findViewById(R.id.toolbar_today_icon_holder), R.color.white);
        BackgroundDrawables.setBackgroundRes(v.findViewById(R.id.toolbar_today), R.color.white);

        ImageButton addEvent = (ImageButton) toolbar.findViewById(R.id.toolbar_add_event);
        BackgroundDrawables.setBackgroundRes(addEvent, R.color.white);
        addEvent.setOnClickListener(toolbarClickListener);

        loadingSpinner = (ProgressBar) v.findViewById(R.id.agenda_spinner);

        agendaList = (RecyclerView) v.findViewById(R.id.agenda_list);                     
        // The sticky-header manager supplies the first visible position and the sticky section
        // views used below.
        agendaLayoutManager = new StickyHeaderLayoutManager();
        agendaList.setLayoutManager(agendaLayoutManager);
        
        agendaList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A drag or settle counts as a user scroll only while a finger is down, so
                // programmatic scrolls such as scrollAgendaTo leave agendaScrolling false.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if(touching)
                        agendaScrolling = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                	agendaScrolling = false;
                }

                // Edge checks run only while no window load is in flight, which keeps repeated
                // scroll-state changes from stacking requests.
                if (!loading) {
                    int visibleItems = countVisibleItems(agendaLayoutManager);
                    // The last adapter index is compared against the first visible position plus
                    // the visible count. With 40 items, the first at 34 and 5 visible, 34 + 5 = 39
                    // reaches 39 and a bottom load starts.
                    int totalItems = agendaLayoutManager.getItemCount() -1;
                    int firstPos = agendaLayoutManager.getFirstVisiblePosition();

                    // A top load needs hasMoreEvents to be false, the list at its first two rows,
                    // and more than one second since the last top and bottom loads.
                    if (!hasMoreEvents && firstPos <=1) {
                       // Avoid repeating a load that was started less than a second ago
                       long sinceTop = System.currentTimeMillis() - lastTopLoadTime;
                       long sinceBottom = System.currentTimeMillis() - lastBottomLoadTime;
                       if (sinceTop > 1 * 1000 && sinceBottom > 1 * 1000)
                        onTopReached();
                    }
                    // Scrolling past the second row, or a list showing a single item, clears
                    // hasMoreEvents, which allows the next return to the top to load older days.
                    if (firstPos > 1 || visibleItems == 1)
                        hasMoreEvents = false;

                    // firstPos greater than 1 keeps a short list that fits on screen from loading
                    // the future on every state change.
                    if (visibleItems + firstPos >= totalItems && firstPos > 1)
                        onBottomReached();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any scroll, including a programmatic one, cancels a pending jump to today so a
                // late load does not pull the list back.
                scrollToTodayPending = false;

                // The pinned top and bottom section headers are repainted with the agenda
                // background on every scroll so the rows under them do not show through.
                StickyHeader.StickyHeaderView top = agendaLayoutManager.getStickyHeaderView(false);
                if (top != null) {
                    ((AgendaAdapter.SectionHeaderHolder)top).rootView.setBackgroundColor(getResources().getColor(R.color.agenda_background_color_new));
                }
                StickyHeader.StickyHeaderView bottom = agendaLayoutManager.getStickyHeaderView(true);
                if (bottom != null) {
                    ((AgendaAdapter.SectionHeaderHolder)bottom).rootView.setBackgroundColor(getResources().getColor(R.color.agenda_background_color_new));
                }


                // When the top sticky section changes during a user scroll, the header strip
                // scrolls so that section sits one slot from the left and is highlighted.
                // Programmatic scrolls only record the section, which keeps the two lists from
                // driving each other in a loop.
                StickyHeader.StickyHeaderPosition stickyPos = agendaLayoutManager.getStickyHeaderPosition(false);
                if (stickyPos != null) {
                    int pos = stickyPos.getSection();
                    if (pos != lastStickyPosition) {
                        if (isUserScrolling() && pos >0) {
                            headerList.smoothScrollToPosition(pos-1);
                            selectHeaderDay(pos, false);

                        }
                        lastStickyPosition =pos;

                    }

                }

            }
        });



        // Records touch state without consuming events; returning false lets the list handle every
        // touch as usual.
        agendaList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    touching = true;
                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    touching = false;
                }
                return false;
            }
        });


        headerLayout = (RelativeLayout) v.findViewById(R.id.header_layout);
        headerList = (RecyclerView) v.findViewById(R.id.header_list);
        // Horizontal strip of day headers; the snap helper stops each fling on a whole item.
        headerLayoutManager = new SmoothLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        headerLayoutManager.setSmoothScrollbarEnabled(true);
        headerList.setLayoutManager(headerLayoutManager);

        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(headerList);

        headerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The header one slot right of the first fully visible one counts as the centered
                // day, which matches selectHeaderDay placing the selection at position day-1. If
                // first visible is 10, day 11 becomes selected.
                int headerPos = headerAdapter.getSelectedPosition();

                int centerPos = headerLayoutManager.findFirstCompletelyVisibleItemPosition()+1;
                if (headerPos >=0 && centerPos >=0 && headerPos != centerPos) {
                    selectHeaderDay(centerPos, false);
                    // When the header moved on its own, for example after a snap, the agenda
                    // follows to that day's first row; during a user scroll the agenda is left
                    // alone.
                    if (!isUserScrolling())
                        scrollAgendaTo(dataStore.getDayOffset(centerPos), false);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The visible count adds 2 to the visible span. With the first visible at 12 and
                // the last at 18 that gives 8, and 8 + 12 = 20 reaches a 20-item strip, so a
                // bottom load starts.
                int visibleItems = (headerLayoutManager.findLastVisibleItemPosition() - headerLayoutManager.findFirstVisibleItemPosition()) + 2;
                int totalItems = headerLayoutManager.getItemCount();
                int firstPos = headerLayoutManager.findFirstVisibleItemPosition();
                // These header edge checks ignore the loading flag and the one-second guard, so
                // each state change at an edge calls onTopReached or onBottomReached, and those
                // check only the controller's pending scroll.
                if (firstPos <= 1)
                    onTopReached();
                if (visibleItems + firstPos >= totalItems)
                    onBottomReached();

                // The header counts as user-scrolled while a finger is down or the agenda is
                // already scrolling from a touch.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if(touching || agendaScrolling) 
                        headerScrolling = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    headerScrolling = false;
                }
            }
        });

        if (getContext() instanceof AgendaListener)
        	listenerRef = new WeakReference<AgendaListener>((AgendaListener) getContext());

        // These three bus listeners stay registered until onDestroy, which may outlast this view.
        // Their handlers update the adapters and the header list, so an event arriving with no
        // view can reach them.
        AppGlobals.getSession().getEventBus().addListener(calendarSyncListener);
        AppGlobals.getSession().getEventBus().addListener(eventChangeListener);
        AppGlobals.getSession().getEventBus().addListener(eventUpdateListener);

        // Clears any scroll left pending in the shared calendar manager from an earlier screen
        // before this one loads.
        calendarController.resetScrollState();
    	
        updateLayoutParams();
        
		// The page view is tracked only on a fresh creation, not when the fragment is recreated
		// from saved state.
		if (savedInstanceState ==null)           
			Metrics.trackPage("Calendar - Agenda", AppGlobals.getSession().getActiveAccount(true));

        // The agenda's first opening without calendar access shows the calendar's first run.
        MailPreferences prefs = AppGlobals.getSession().getPreferences(getActivity());
        if (savedInstanceState == null && !PermissionHelper.hasPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                && !prefs.getBoolean("pref_calendar_fte_shown", false)) {
            // The preference is written before the first-run screen opens, so it shows at most
            // once even if the user denies calendar access there.
            prefs.putBoolean("pref_calendar_fte_shown", true);
            startActivity(new Intent(getActivity(), CalendarFTEActivity.class));
        }
		
		// The timer starts here and is cancelled in onDestroyView, keeping it tied to the view's
		// lifetime.
		schedulePeriodicRefresh();

        // Centered spinner until the first load calls showSpinner(false).
        showSpinner(true, Gravity.CENTER);

        return v;
    }

    /**
     * Counts attached child views from the first visible position onward and stops at the first
     * position without a view, so the result is the run of consecutive rows laid out from the top
     * of the list.
     */
    private int countVisibleItems(StickyHeaderLayoutManager lm) {
        int visibleItems = 0;
        if (lm != null) {
            int firstPos = lm.getFirstVisiblePosition();
            for (int i = firstPos; i < lm.getItemCount(); i++) {
                View child = lm.findViewByPosition(i);
                if (child != null)
                    visibleItems += 1;
                else
                    break;
            }
        }
        return visibleItems;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The agenda adapter and the header adapter both get dataStore, so every setDays, addDays
        // or removeEvent below must be followed by notifying both adapters.
        agendaAdapter = new AgendaAdapter(getActivity(), new AgendaAdapter.AgendaListener() {
            @Override
            public void onEventSelected(int calendarId, int displayColor, int dayOfYear, String eventId, String rec) {
                calendarController.resetScrollState();
                AgendaListener l = getListener();
                if (l != null)
                    l.onEventClicked(calendarId, displayColor, eventId, rec);
            }

            @Override
            public void onRefresh() {
                showSpinner(false, -1);
            }

            @Override
            public void onItemClicked(int calendarId, String eventId, String rec) {
                calendarController.resetScrollState();
                EventFragment next = new EventFragment();
                Bundle b = new Bundle();
                b.putInt("extra_calendar_id", calendarId);
                b.putString("extra_event_id", eventId);
                b.putString("extra_rec_id", rec);
                next.setArguments(b);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .addToBackStack("view_event_fragment").replace(((MainActivity) getActivity()).getViewEventHolderId(), next).commit();

            }

        }, dataStore);
        showSpinner(true, Gravity.CENTER);
        agendaList.setAdapter(agendaAdapter);

        // Clicking a header moves the strip so the clicked day sits one slot from the left
        // (clamped at 0) and jumps the agenda to that day's offset in dataStore.
        headerAdapter = new AgendaHeaderAdapter(getContext(), dataStore, new AgendaHeaderAdapter.HeaderClickListener() {
            @Override
            public void onHeaderClick(int position) {
                headerList.smoothScrollToPosition(position > 0 ? position - 1 : 0);
                scrollAgendaTo(dataStore.getDayOffset(position), false);
            }

            @Override
            public void onHeaderSelected(int position) {
                // Each call adds one left and one right gradient overlay to the header layout,
                // each sized to one header item, so the strip fades at both edges.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(headerAdapter.getHeaderWidth(), headerAdapter.getHeaderHeight());
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                headerLayout.addView(createEdgeFade(true), params);

                params = new RelativeLayout.LayoutParams(headerAdapter.getHeaderWidth(), headerAdapter.getHeaderHeight());
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                headerLayout.addView(createEdgeFade(false), params);
            }
        });
        headerList.setAdapter(headerAdapter);
        // Header width can only be computed after the strip has been measured, so this waits for
        // the first layout and then removes itself so it runs once.
        headerList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isAdded() || getContext() == null)
                    return;

                headerList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.dashboard_agenda_header_item_margin)*2;
                // Seven headers fit across the strip: with a 1400 px strip and a 10 px item
                // margin, each header gets 1400 / 7 - 20 = 180 px.
                int itemSize = (headerList.getWidth() / 7) - padding;
                headerAdapter.setHeaderWidth(itemSize);
            }
        });

        // The window has to be set before the first load, since loadAgenda passes windowStart and
        // windowEnd to the loader; scrollToTodayPending is still true, so this load scrolls to
        // today.
        resetWindow();
        loadAgenda(false);
    }

    /**
     * Builds a gradient from the edge-fade color to transparent, running inward from the left or
     * the right edge.
     */
    private View createEdgeFade(boolean left) {
        View overLay = new View(getContext());
        GradientDrawable.Orientation orientation = left ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.RIGHT_LEFT ;
        overLay.setBackground(new GradientDrawable(orientation,
                new int[] { getResources().getColor(R.color.agenda_edge_fade_color) , getResources().getColor(R.color.agenda_edge_transparent)}));
        return overLay;

    }

    /**
     * Each day takes one header row plus one row per event, so days with 2 and 0 events give 3 + 1
     * = 4 rows.
     */
    int countAgendaItems(ArrayList<Day> events) {
        int count = 0;
        for (Day d: events) {
            count += d.getEventCount()+1;

        }
        return count;
    }

    // Returns Pair of agenda adapter, header list positions

    Pair<Integer, Integer> findPositionForTime(ArrayList<Day> events, long time) {
        // Walks the days in dataStore, adding 1 and then the event count plus 1 for each day
        // before the target day, so a day with 3 events advances the position by 5. On the target
        // day the position starts one past the running total and moves one row per event that
        // ended before the given time. headerPos counts the days walked before the match, and if
        // no day matches both sums run to the end.
        int position = 0;
        int headerPos = 0;

        // Days are matched by start of day, so any time within a day finds that day.
        long dayStart = DateTimeUtils.startOfDay(time);

        for (Day d: dataStore.getDays()) {
            position +=1;
            int dayPosition = position;
            if (dayStart == DateTimeUtils.startOfDay(d.getTimeMillis()))  {
                for (int i = 0; i < d.getEventCount(); i++) {
                    Event e = d.getEvent(i);
                    // A day with an all-day event stays on its first row, so the all-day entry
                    // stays in view.
                    if (e.allDay) {
                        position = dayPosition;
                        break;
                    }
                    // The first event still running or in the future stops the walk. Example:
                    // after 5 rows for an earlier day, the target day starts at 6, one ended event
                    // moves it to 7, and the next event, ending later, leaves it at 7.
                    if (e.endMillis >=time)
                        break;
                    position +=1;
                    // If every event of the day has already ended, the position falls back to the
                    // day's first row.
                    if (i == d.getEventCount()-1) {
                        position = dayPosition;
                    }

                }
                break;
            } else {
                position += d.getEventCount()+1;
            }
            headerPos +=1;
        }

        return new Pair<Integer, Integer>(position, headerPos);
    }

    /**
     * Loads the current window. With scrollToToday set, the window is rebuilt around today first
     * and the load ends with a jump to today.
     */
    private void loadAgenda(final boolean scrollToToday) {
        if (scrollToToday) {
            resetWindow();
            scrollToTodayPending = true;
        }

       // Window bounds and the past/future flags are read now, when the loader is created, so
       // later changes to them do not affect this load.
       new EventsLoader(getActivity(), new EventsLoader.EventsLoadedListener() {
            @Override
            public void onEventsLoaded(ArrayList<Day> days, boolean scrollToEnd, boolean loadingFuture) {
                showSpinner(false, -1);
                // An empty result clears hasMoreEvents, which lets the agenda scroll listener
                // start a past load at the top.
                if (days != null && days.size() > 0) {
                    // Only the setDays call made after a sync with scrollToToday passes true as
                    // the second argument.
                    dataStore.setDays(days, scrollToToday, false);
                    headerAdapter.notifyDataSetChanged();
                    agendaAdapter.refreshData();
                    if (agendaLayoutManager != null) {
                        // With the flag set the list jumps past its last row, using the item count
                        // of the loaded days.
                        if (scrollToEnd) {
                            int last = countAgendaItems(days);
                            agendaLayoutManager.scrollToPosition(last);
                        } else if (scrollToTodayPending) {
                            // The pending flag is cleared before scrolling so the scroll callbacks
                            // do not trigger a second jump.
                            scrollToTodayPending = false;
                            Pair<Integer, Integer> scrollPos = findPositionForTime(days, System.currentTimeMillis());
                            scrollAgendaTo(scrollPos.first, false);
                            selectHeaderDay(scrollPos.second, true);

                        }
                    }
                } else {
                    hasMoreEvents = false;
                }
            }
        }, windowStart, windowEnd, loadingPast, loadingFuture).execute();

    }

    /**
     * The window is the span of the current request; the range is the whole span loaded so far,
     * which extendPast and extendFuture widen. currentRangeStart is the earliest start loadRange
     * has seen, and resetWindow sets it back to rangeStart.
     */
    long windowStart=0, rangeStart=0;
    long windowEnd=0, rangeEnd=0, currentRangeStart = System.currentTimeMillis();

    /**
     * Reloads the days between start and end, limited to the loaded range. A request that starts
     * at or before every earlier start is treated as a past extension, so after loading the list
     * returns to the event that was earliest when the top load began.
     */
    private void loadRange(long start, long end) {

        boolean scrollOnLoad = currentRangeStart >= start;
        if(currentRangeStart > start)
        	currentRangeStart = start;
    	
        // Clamp the requested range to the loaded range
        start = start < rangeStart ? rangeStart : start;
        end = end > rangeEnd ? rangeEnd : end;
        // The earliest time is copied now because a new top load may overwrite oldestLoadedTime
        // before this loader finishes.
        final long finalEarliest = oldestLoadedTime;
        final boolean finalRefresh = scrollOnLoad;
        
        new EventsLoader(getActivity(), new EventsLoader.EventsLoadedListener() {
            @Override
            public void onEventsLoaded(ArrayList<Day> days, boolean loadingPast, boolean loadingFuture) {
                // The loader finishes later, so a fragment that has already been removed skips all
                // view work.
                if (!isAdded())
                    return;
            	
            	showSpinner(false, -1);
                if (days != null && days.size() > 0) {
                    dataStore.setDays(days, false, false);
                    headerAdapter.notifyDataSetChanged();
                    agendaAdapter.refreshData();

                    if (agendaLayoutManager != null) {
                        if (finalRefresh) {                      
                            Pair<Integer, Integer> scrollPos = findPositionForTime(dataStore.getDays(), finalEarliest);
                            scrollAgendaTo(scrollPos.first, false);
                            selectHeaderDay(scrollPos.second, true);
                        }
                    }
                } else {
                    hasMoreEvents = false;
                }
            }
        }, start, end, false, false).execute();

    }

    /**
     * Reloads the few days around one event and then scrolls to it. Nothing is done when the event
     * is missing or starts outside the loaded range.
     */
    private void loadEventWindow(int calendarId, String eventId, final boolean updated) {
        final CalendarEvent event = CalendarEventStore.getEventByEventId(calendarId, eventId, getActivity().getContentResolver());
        // The range is half-open: an event starting exactly at rangeEnd is skipped.
        if (event != null && event.getStartDate() >= rangeStart && event.getStartDate() < rangeEnd) {
            new EventsLoader(getActivity(), new EventsLoader.EventsLoadedListener() {
                @Override
                public void onEventsLoaded(ArrayList<Day> days, boolean loadingPast, boolean loadingFuture) {
                    showSpinner(false, -1);
                    if (days != null && days.size() > 0) {
                        dataStore.setDays(days, false, updated);
                        headerAdapter.notifyDataSetChanged();
                        agendaAdapter.refreshData();

                    }
                    // The scroll runs even when no days came back, so the list still moves to the
                    // event's start time.
                    if (agendaLayoutManager != null) {
                        Pair<Integer, Integer> scrollPos = findPositionForTime(dataStore.getDays(), event.getStartDate());
                        scrollAgendaTo(scrollPos.first, false);
                        selectHeaderDay(scrollPos.second, true);

                    }
                }
            }, event.getStartDate() - 1000, event.getEndDate() +1000, false, false).execute();
        }
    }

    /**
     * Looks up the calendar record for the folder id and merges that calendar's events into the
     * shared list. An unknown folder loads nothing.
     */
    private void loadCalendarRange(String calendarId, long start, long end) {
        CalendarRecord rec = AppGlobals.getSession().getCalendarManager().findCalendarByFolder(calendarId);
        if (rec != null) {
            new CalendarEventsLoader(getActivity(), new CalendarEventsLoader.EventsLoadedListener() {
                @Override
                public void onEventsLoaded(ArrayList<Day> days, int displayColor) {

                    if (!isAdded())
                        return;

                    if (days != null && days.size() > 0) {
                        // addDays merges with the given display color instead of replacing the
                        // list, so other calendars' events stay.
                        dataStore.addDays(days, displayColor);
                        headerAdapter.notifyDataSetChanged();
                        agendaAdapter.refreshData();

                    } else {
                        hasMoreEvents = false;
                    }

                }
            }, start, end, rec.getDatabaseId()).execute();
        }
    }
    
    /**
     * Scrolls the agenda after a 20 ms delay so a refreshData just called has time to apply, and
     * the pending jump to today is cleared once the scroll has run.
     */
    protected void scrollAgendaTo(final int position, final boolean smooth) {
        new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
                try {
                    if (smooth) {

                         agendaList.smoothScrollToPosition(position);
                    } else
                        agendaList.scrollToPosition(position);
                } catch (IndexOutOfBoundsException npe) {
                    // A position past the adapter's end is logged and ignored instead of crashing.
                    Logger2.error("AgendaFragment", " IndexOutOfBoundsException position : "+position);
                }
            	// The flag is cleared even when the scroll failed, so a bad position is not
            	// retried by later loads.
            	scrollToTodayPending = false;

            }
        	
        }, 20);
    }

    /**
     * Drops the host reference and unregisters the three bus listeners added in onCreateView.
     */
    @Override
    public void onDestroy() {

        listenerRef = null;

        AppGlobals.getSession().getEventBus().removeListener(calendarSyncListener);
        AppGlobals.getSession().getEventBus().removeListener(eventChangeListener);
        AppGlobals.getSession().getEventBus().removeListener(eventUpdateListener);

        super.onDestroy();
    }
    
    /**
     * Hides the spinner or places it: Gravity.TOP puts it under the header strip, Gravity.BOTTOM
     * at the bottom of the screen, and any other value in the center.
     */
    private void showSpinner(boolean show, int gravity) {
        if (!show) {
            loadingSpinner.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams spinParams = (RelativeLayout.LayoutParams) loadingSpinner.getLayoutParams();

            // The layout params are reused between calls, so each case clears with 0 the rules set
            // by the other cases; otherwise an earlier placement would stay.
            spinParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            switch (gravity) {

                case Gravity.TOP:
                    spinParams.addRule(RelativeLayout.BELOW, R.id.header_layout);
                    spinParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    spinParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    break;
                case Gravity.BOTTOM:
                    spinParams.addRule(RelativeLayout.BELOW, 0);
                    spinParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    spinParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    break;
                default:

                    spinParams.addRule(RelativeLayout.BELOW, 0);
                    spinParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    spinParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    break;

            }
            loadingSpinner.setLayoutParams(spinParams);
            loadingSpinner.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the first window: from the start of the day one week before today to the start of the
     * day 14 days after today (1209600000 ms is 14 days), and sets the loaded range to match.
     */
    private void resetWindow() {
        windowStart = System.currentTimeMillis();
        windowStart = DateTimeUtils.startOfDay(windowStart);
        windowEnd = windowStart + 1209600000L;
        windowEnd = DateTimeUtils.startOfDay(windowEnd);

        windowStart -= DateUtils.WEEK_IN_MILLIS;
        rangeStart = windowStart;
        currentRangeStart = rangeStart;
        rangeEnd = windowEnd;

        // When the controller reports no refresh is needed for this range, the window end moves
        // forward by ALERT_DAYS, snapped to a day start, and the range end follows.
        if (!calendarController.shouldRefreshEvents(rangeStart, rangeEnd, false)) {
            windowEnd += (long)AltoCalendarManager.ALERT_DAYS;
            windowEnd = DateTimeUtils.startOfDay(windowEnd);
            rangeEnd = windowEnd;
        }

    }

    /**Extends the data window by two weeks before current range start*/

    private void extendPast() {
        if (rangeStart < windowStart)
            windowStart = rangeStart;
        windowEnd = DateTimeUtils.startOfDay(windowStart - DateUtils.HOUR_IN_MILLIS);

        windowStart = windowEnd - 1209600000L;
        windowStart = DateTimeUtils.startOfDay(windowStart);
        rangeStart = windowStart;
    }

    /**Extends the data window by two weeks after current range end */

    private void extendFuture() {
        if(rangeEnd > windowEnd)
            windowEnd = rangeEnd;
        windowStart = DateTimeUtils.startOfDay(windowEnd + DateUtils.HOUR_IN_MILLIS);

        windowEnd = windowStart + 1209600000L;
        windowEnd = DateTimeUtils.startOfDay(windowEnd);
        rangeEnd = windowEnd;
    }

    /**
     * Starts a future load unless the controller has a scroll pending. The loading flags stay set
     * until calendarSyncListener clears them, which blocks the agenda scroll listener from
     * starting another load.
     */
    public void onBottomReached() {
        lastBottomLoadTime = System.currentTimeMillis();
        Logger2.info("AgendaFragment", " Recycler bottom reached ");
        if (!calendarController.hasPendingScroll()) {
            loading = true;
            loadingFuture = true;
            extendFuture();
            AppGlobals.getSession().requestCalendarRange(windowStart, windowEnd, false);
            showSpinner(true, Gravity.BOTTOM);
        }
    }

	/**
	 * Starts a past load unless a scroll is pending. The earliest shown event time is saved before
	 * the window moves, so loadRange can return to it once older days arrive above.
	 */
	public void onTopReached() {
        lastTopLoadTime = System.currentTimeMillis();
        Logger2.info("AgendaFragment", " Recycler top reached ");
        if (!calendarController.hasPendingScroll()) {
            loadingPast = true;
            loading = true;

            oldestLoadedTime = findEarliestEventTime();

            extendPast();
            AppGlobals.getSession().requestCalendarRange(windowStart, windowEnd, true);
            showSpinner(true, Gravity.TOP);
        }
    }
    /**
     * Returns the start of the first event on the first day that has events, or the current time
     * when dataStore has no days or no day has events.
     */
    private long findEarliestEventTime() {
        long earliest = System.currentTimeMillis();
        Day day = null;

        // Find first day with events
        for (int i=0; i < dataStore.getDayCount(); i++) {
            day = dataStore.getDay(i);
            if (day.getEvents() != null && day.getEvents().size() > 0)
                break;

        }

        // Find first event if day is found
        if(day != null && day.getEvents() != null && day.getEvents().size() > 0 ) {
            earliest = day.getEvent(0).startMillis;
        }
        return earliest;
    }
    /**
     * Pops the back stack only while the activity is alive and not finishing and this fragment is
     * not already being removed, so a second close does nothing.
     */
    private void dismiss() {
        if (getActivity() != null && !getActivity().isFinishing() && !isRemoving()) {
            getFragmentManager().popBackStackImmediate();
        }
    }
    private void goBack() {
        ((MainActivity) getActivity()).onBackPressed();
    }
    /**
     * Jumps to today. If the session needs a calendar refresh, it schedules one and leaves
     * scrollToTodayPending set so the load that follows the sync scrolls to today; otherwise it
     * scrolls using the days already loaded.
     */
    private void goToToday() {
        scrollToTodayPending = true;
        showSpinner(false, -1);

        if (AppGlobals.getSession().isCalendarRefreshNeeded()) {
            showSpinner(true, Gravity.CENTER);
            calendarController.resetScrollState();
            calendarController.scheduleEventRefresh();

            loadingFuture = false;
            loadingPast = false;
            scrollToTodayPending = true;

        } else {
            windowStart = System.currentTimeMillis();
            windowStart = DateTimeUtils.startOfDay(windowStart);
            Pair<Integer, Integer> scrollPos = findPositionForTime(dataStore.getDays(), System.currentTimeMillis());
            // The scroll is skipped while the adapter has no rows, since there is nothing to
            // position.
            if (agendaAdapter.getRowCount() != 0) {
                scrollAgendaTo(scrollPos.first, false);
                selectHeaderDay(scrollPos.second, true);
            }
        }
    }
    /**
     * Removes one event, matched by id and recurrence id, from the shared list and refreshes both
     * adapters.
     */
    private void updateEvent(String eventId, String rec) {

        dataStore.removeEvent(eventId, rec);
        headerAdapter.notifyDataSetChanged();
        agendaAdapter.refreshData();
    }

    /**
     * Posted to the header list so the selection is applied after the current layout pass. With
     * scrollTo set the strip places the selected day one slot from the left edge, and day 0 is
     * selected without scrolling.
     */
    private void selectHeaderDay(final int day, final boolean scrollTo) {
        headerList.post(new Runnable() {
            @Override
            public void run() {
                headerAdapter.selectSection(day);
                headerAdapter.notifyDataSetChanged();
                if (scrollTo && day > 0)
                    headerLayoutManager.scrollToPositionWithOffset(day-1, 0);
            }
        });

    }

    /**
     * Any of touch, agenda scroll or header scroll counts as the user leading, which stops one
     * list from moving the other.
     */
    private boolean isUserScrolling() {
        return agendaScrolling || touching || headerScrolling;
    }

    /**
     * On tablets and in landscape the header strip and the agenda are limited to 600 dp and
     * centered; on portrait phones they fill the width. The list is always placed under the header
     * strip and the strip under the toolbar.
     */
    private void updateLayoutParams() {

        if (headerLayout == null || agendaList == null)
            return; 
        int width;
        if (!Utils.isPortrait(AppGlobals.appContext) || AppGlobals.isTabletDevice())
            width = Utils.dpToPx(getActivity(), 600);
        else
            width = ViewGroup.LayoutParams.MATCH_PARENT;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW,  R.id.agenda_toolbar);
        headerLayout.setLayoutParams(params);
        params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, R.id.header_layout);

        agendaList.setLayoutParams(params);

    }
    /**
     * Recomputes the width after rotation, since the rule depends on orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutParams();

    }
    /**
     * Runs on a new thread, then moves to the UI thread, where today's data is recomputed and the
     * agenda redrawn; the null checks cover a tick arriving before onActivityCreated has set up
     * the adapter.
     */
    private void refreshEvents() {
        new Thread() {
            @Override
            public void run() {
                // getActivity is read once from the background thread, before this check.
                Activity activity = getActivity();
                if(isAdded() && activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(dataStore!=null && agendaAdapter!=null)
                        {
                            dataStore.refreshToday();
                            agendaAdapter.refreshData();
                        }

                    }
                });
            }
        }.start();
    }

    /**
     * Created in schedulePeriodicRefresh and cancelled in onDestroyView, so ticks stop with the
     * view.
     */
    private Timer refreshTimer;

    @Override
    public void onDestroyView() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * The first tick fires 100 ms after the view is created and then once a minute on the timer's
     * own thread; each tick does nothing once the fragment is detached.
     */
    private void schedulePeriodicRefresh() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {

            @Override
            public void run() {

				if (isAdded())
				    refreshEvents();
            }
        }, 100, DateUtils.MINUTE_IN_MILLIS);

    }
}
