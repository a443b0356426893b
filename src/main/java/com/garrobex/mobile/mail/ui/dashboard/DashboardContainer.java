/*
 * Hosts the mail dashboard: a swipe-refreshable card list, a welcome panel shown when there are no
 * accounts, and a progress indicator. onFinishInflate finds the views, registers four session
 * event-bus listeners, builds the DashboardAdapter, asks for weather, and starts the first card
 * query. DashboardCardQueryTask reports back through onCardsLoaded. That call posts
 * showCursorCards, which hands the cursor to the adapter and replays any scroll request made
 * before the first load. Card taps go through openCard. When a server check is needed, the tap
 * details are parked in the pending fields until an ActiveStatusEvent arrives.
 * onDetachedFromWindow removes every listener again.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.cards3.DealsCardRules;
import com.garrobex.mobile.mail.event.ActiveStatusEvent;
import com.garrobex.mobile.mail.event.FlagEvent;
import com.garrobex.mobile.mail.event.LocationEvent;
import com.garrobex.mobile.mail.event.MessageFlagEvent;
import com.garrobex.mobile.mail.event.SettingsEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.CardAction;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MailDataCache;
import com.garrobex.mobile.mail.models.MailItemLruCache;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.WeatherUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DashboardContainer extends RelativeLayout implements DashboardCardQueryTask.CardsLoadListener
{
    private String logTag = DashboardContainer.class.getSimpleName();

    /**
     * Set in onFinishInflate only when the hosting context implements DashboardListener, otherwise
     * left null; onCardAction checks it before opening anything and logs an error instead.
     */
    private DashboardListener listener;
    /**
     * Taken from the context in onFinishInflate when it implements CardUpdateListener, and passed
     * to the adapter constructor.
     */
    private CardUpdateListener host;

    /**
     * Indices passed to DbQueryHelper.getContinuationContext for each account; a null token at
     * either index for any account makes onFinishInflate show the load-more indicator.
     */
    private int defaultIndex = 0;
    private int secondaryIndex = 1;

    /**
     * Taken from each FlagEvent; while false, the scroll listener neither checks for load-more nor
     * notifies the listener of scrolling.
     */
    private boolean hasMoreCards = true;
    /**
     * Becomes true when the adapter calls onReload; its current value is handed to the adapter
     * constructor and to every new DashboardCardQueryTask.
     */
    private boolean cardsReady = false;
    /**
     * Stays false until the first showCursorCards, so scroll requests made earlier are kept in
     * pendingScroll instead of being applied to an empty list.
     */
    private boolean cursorLoaded = false;
    private RecyclerView cardList;
    private LinearLayoutManager layoutManager;
    private View welcomeHolder;
    private View welcomeCardContainer;
    private View progressBar;

    private SwipeRefreshLayout refreshLayout;
    private FrameLayout detailContainer;
    private View welcomeCard3;
    private View welcomeCard1;
    private View welcomeCard2;
    private View welcomeText;
    private View welcomeDescription;
    private Button welcomeAction;

    private DashboardAdapter adapter;

    private DashboardCardQueryTask cardLoader;

    private ScrollTarget pendingScroll = null;
    /**
     * Guards showLoadMore against repeated calls; cleared by every FlagEvent, by a SettingsEvent
     * when exactly one account exists, and by showLoadMore itself when the dashboard is not
     * visible.
     */
    private boolean loadingMore;

    /**
     * The four pending fields are written by requestCardOpen and read by finishPendingOpen once
     * the ActiveStatusEvent arrives; a second request before that reply overwrites them.
     */
    private String pendingThreadId;
    private int pendingAccountId;
    private int pendingLocalId;
    private String pendingFolderName;


    public DashboardContainer(Context context)
    {
        super(context);
    }


    public DashboardContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public DashboardContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    /**
     * A FlagEvent reloads the cards with fresh visibility times, updates hasMoreCards from the
     * event, and clears loadingMore so the next scroll to the end can show the indicator again.
     */
    EventListener<FlagEvent> syncListener = new EventListener<FlagEvent>(FlagEvent.class)
    {
        @Override
        public boolean onEvent(FlagEvent event)
        {
            refreshCards();
            hasMoreCards = event.isEnabled();
            loadingMore = false;
            return false;
        }
    };


    EventListener<LocationEvent> locationListener = new EventListener<LocationEvent>(LocationEvent.class)
    {
        @Override
        public boolean onEvent(LocationEvent event)
        {
            // Events arriving after the activity is gone are ignored, so the adapter is not
            // touched.
            if(Utils.isActivityAlive(getContext()))
            {
                // Only a cached event that carries a location fetches weather. The other two
                // branches only tell the adapter to show the location as unavailable or pending.
                if(event.isFromCache() && event.getLocation() != null)
                {
                    Logger2.debug(logTag, "Got a location update through the LocationUpdatedEvent event -> (" + event.getLocation().getLatitude() + "," + event.getLocation().getLongitude() + ")");
                    fetchWeather(event.getLocation());
                }
                else if(event.getAccuracy() == 1)
                    adapter.showWeatherLocationUnavailable();
                else
                    adapter.showWeatherLocationPending();
            }

            return false;
        }
    };

    /**
     * A SettingsEvent hides the progress bar and reloads the cards. Unlike refreshCards, this
     * keeps the recorded card visibility times.
     */
    EventListener<SettingsEvent> cardsLoadedListener = new EventListener<SettingsEvent>(SettingsEvent.class)
    {
        @Override
        public boolean onEvent(SettingsEvent settingsEvent)
        {
            progressBar.setVisibility(View.GONE);
            if(AppGlobals.getSession().getAccountManager().getAccounts().size() == 1)
                loadingMore = false;

            loadCards();
            return false;
        }
    };

    EventListener<MessageFlagEvent> refreshListener = new EventListener<MessageFlagEvent>(MessageFlagEvent.class)
    {
        @Override
        public boolean onEvent(MessageFlagEvent event)
        {
            // The context is cast to Activity. The spinner is stopped inside runOnUiThread, so the
            // change runs on the UI thread whichever thread dispatches the event.
            final Activity activity = (Activity) getContext();
            if(activity != null && !activity.isFinishing())
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!activity.isFinishing() && refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                    }
                });
            return false;
        }
    };

    /**
     * One-shot listener: it removes itself first, so any later ActiveStatusEvent does not reopen
     * the parked card. It is registered only by requestCardOpen.
     */
    EventListener<ActiveStatusEvent> cardOpenListener = new EventListener<ActiveStatusEvent>(ActiveStatusEvent.class)
    {
        @Override
        public boolean onEvent(ActiveStatusEvent event)
        {
            AppGlobals.getSession().getEventBus().removeListener(cardOpenListener);
            finishPendingOpen(event.isActive());
            return true;
        }
    };

    /**
     * An inactive thread always opens the message details. An active thread opens by thread id
     * only when the local database holds more than one message for it, and otherwise falls back to
     * details.
     */
    protected void finishPendingOpen(boolean active)
    {
        progressBar.setVisibility(View.GONE);
        if(!active)
            listener.openCardDetails(pendingAccountId, pendingLocalId, pendingFolderName);
        else if(DbQueryHelper.hasMultipleMessagesForThread(getContext(), pendingThreadId))
            listener.openCardById(pendingAccountId, pendingLocalId, pendingThreadId);
        else
            listener.openCardDetails(pendingAccountId, pendingLocalId, pendingFolderName);
        Metrics.trackAction("Card in Dashboard - Open Details", AppGlobals.getSession().getAccountManager().getAccountAt(pendingAccountId));
    }

    /**
     * Routes the weather request result to the adapter, either the response JSON or the failed
     * state.
     */
    private WeatherUtils.WeatherCallback weatherCallback = new WeatherUtils.WeatherCallback()
    {
        @Override
        public void onResult(boolean success, JSONObject response)
        {
            if(success)
                adapter.setWeather(response);
            else
                adapter.showWeatherRequestFailed();
        }
    };

    private void fetchWeather(Location location)
    {
        WeatherUtils.fetchWeatherByCoordinates(location.getLatitude(), location.getLongitude(), weatherCallback);
    }


    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Both interfaces are optional; a context implementing neither leaves listener and host
        // null.
        if(getContext() instanceof DashboardListener)
            listener = (DashboardListener) getContext();
        if(getContext() instanceof CardUpdateListener)
            host = (CardUpdateListener) getContext();

        cardList = (RecyclerView) findViewById(R.id.dashboard_card_holder);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.dashboard_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                AppGlobals.getSession().requestRefresh();
            }
        });

        refreshLayout.setColorSchemeResources(R.color.swipe_to_refresh_progress_color);

        detailContainer = (FrameLayout) findViewById(R.id.detail_view);
        welcomeHolder = findViewById(R.id.dashboard_welcome_holder);
        progressBar = findViewById(R.id.progress_bar_layout);

        layoutManager = new LinearLayoutManager(getContext());

        cardList.setLayoutManager(layoutManager);
        welcomeCardContainer = findViewById(R.id.dashboard_welcome_card_container);
        welcomeText = findViewById(R.id.dashboard_welcome_text);
        welcomeDescription = findViewById(R.id.dashboard_welcome_description);

        DealsCardRules.initImageSize();

        // Scroll timing feeds the display metrics: an idle state stamps the stop time and any
        // other state stamps the start time. The load-more test fires when the visible window
        // reaches the last item. For example, with 5 children, first visible position 15 and 20
        // items, 5 + 15 >= 20, so showLoadMore runs if the adapter reports old cards hidden.
        cardList.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                    setStopScrolling(System.currentTimeMillis());
                else
                    setStartScrolling(System.currentTimeMillis());

                if(hasMoreCards)
                {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();

                    if(((visibleItemCount + layoutManager.findFirstVisibleItemPosition()) >= totalItemCount) && adapter.isOldCardsHidden())
                        showLoadMore();
                    if(listener != null)
                        listener.onListScrolled();
                }
            }
        });

        //Disable ItemAnimator
        cardList.setItemAnimator(null);
        // Registered before the adapter exists; the location dispatch further down happens only
        // after the adapter is built, because locationListener calls into it.
        AppGlobals.getSession().getEventBus().addListener(syncListener);
        AppGlobals.getSession().getEventBus().addListener(locationListener);
        AppGlobals.getSession().getEventBus().addListener(cardsLoadedListener);
        AppGlobals.getSession().getEventBus().addListener(refreshListener);

        adapter = new DashboardAdapter(getContext(), new DashboardAdapter.CardCallbacks()
        {
            @Override
            public void onCardAction(int accountId, int localId, int cardType, String folderName, String threadId, CardAction card)
            {
                // Card taps are dropped while no DashboardListener is attached, since every path
                // below ends in a listener call or a new activity.
                if(DashboardContainer.this.listener != null)
                {
                    switch (cardType)
                    {
                        // The cardType value picks the action. Any value other than 11 or 13 opens
                        // the card itself.
                        case 11:
                            openFromDashboard();
                            break;

                        case 13:
                            if(card != null)
                            {
                                Metrics.trackAction("Sonoma in Dashboard - Tapped", card.title, AppGlobals.getSession().getActiveAccount(true));
                                // The CardAction travels as the EXTRAS_SONOMA_CARD extra, which
                                // SonomaExpandedActivity reads back with getSerializableExtra.
                                Intent intent = new Intent(getContext(), SonomaExpandedActivity.class);
                                intent.putExtra("EXTRAS_SONOMA_CARD", card);
                                getContext().startActivity(intent);
                            }
                            break;

                        default:
                            openCard(accountId, localId, folderName, threadId);
                            break;
                    }
                }
                else
                    Logger2.error(logTag, "Null callback found. Can't open message.");
            }

            @Override
            public HashMap<Pair<Integer, Integer>, SelectedMessage> getCardMap()
            {
                return AppGlobals.getSession().getEditMessagesManager().getSelectedMessages();
            }

            // Marks cards as ready so later query tasks are built with cardsReady true, then after
            // 100 ms hides old cards and refreshes only if the FragmentActivity is still running.
            @Override
            public void onReload()
            {
                cardsReady = true;
                welcomeHolder.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(adapter != null)
                        {
                            adapter.hideOldCards();
                            Metrics.trackAction("Card in Dashboard - Display Old Cards", AppGlobals.getSession().getAccountManager().getAccountAt(0));
                            if(getContext() != null && getContext() instanceof FragmentActivity && !((FragmentActivity) getContext()).isFinishing())
                                refreshCards();
                        }
                    }
                }, 100);
            }
        }, host, cardsReady);

        // A known last location fetches weather at once. Otherwise a LocationEvent with no
        // location is dispatched, so locationListener puts the adapter into its unavailable or
        // pending state.
        if(AppGlobals.getSession().getLastLocation() != null)
        {
            Location location = AppGlobals.getSession().getLastLocation();
            Logger2.debug(logTag, "Got a location from DataModel -> (" + location.getLatitude() + "," + location.getLongitude() + ")");
            fetchWeather(location);
        }

        if(AppGlobals.getSession().getLastLocation() == null)
            AppGlobals.getSession().getEventBus().dispatchEvent(new LocationEvent(false, null));

        cardList.setAdapter(adapter);

        // The first load starts before the welcome/list choice; showCursorCards later hides the
        // progress bar shown in the accounts branch.
        refreshCards();


        if(AppGlobals.getSession().hasNoAccounts())
        {
            cardList.setVisibility(View.GONE);
            welcomeHolder.setVisibility(View.VISIBLE);
            welcomeAction = (Button) welcomeHolder.findViewById(R.id.dashboard_welcome_action);
            welcomeCard1 = welcomeHolder.findViewById(R.id.dashboard_welcome_card1);
            welcomeCard2 = welcomeHolder.findViewById(R.id.dashboard_welcome_card2);
            welcomeCard3 = welcomeHolder.findViewById(R.id.dashboard_welcome_card3);

            // The 200 ms delay defers the switch to the card list and the listener callback until
            // after the tap has been handled.
            welcomeAction.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    welcomeAction.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showCardList(true);
                            if(listener != null)
                                listener.onWelcomeActionTapped();
                        }
                    }, 200);
                }
            });
            adjustWelcomeWidth();

            AppBenchmarker.getInstance().endSession("dashboard");
        }
        else {
            showCardList(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        // Any account missing either continuation token triggers load-more; the scan stops at the
        // first such account. Null accounts are skipped, and a null or empty list leaves refresh
        // false.
        boolean refresh = false;
        List<Account> accounts = AppGlobals.getSession().getAccountManager().getAccounts();
        if(accounts != null && accounts.size() > 0)
            for(int i = 0; i < accounts.size(); i++)
            {
                Account account = accounts.get(i);
                if(account != null)
                {
                    String secondaryContinuationToken = DbQueryHelper.getContinuationContext(getContext(), account.getAccountId(), secondaryIndex);
                    String defaultContinuationToken = DbQueryHelper.getContinuationContext(getContext(), account.getAccountId(), defaultIndex);
                    if(secondaryContinuationToken == null || defaultContinuationToken == null)
                    {
                        refresh = true;
                        break;
                    }
                }
            }

        if(refresh)
        {
            Logger2.debug("DashboardContainer", "Fetching cards from host");
            showLoadMore();
        }

        Metrics.trackPage("Dashboard (PV)", AppGlobals.getSession().getActiveAccount(true));
    }

    /**
     * Reached only from onCardAction after its listener null check, so listener is set here.
     */
    private void openCard(int accountId, int localId, String folderName, String threadId)
    {
        boolean multipleMessages = DbQueryHelper.hasMultipleMessagesForThread(getContext(), threadId);
        // A server fetch is used only for a single-message thread with a non-empty thread id not starting
        // with "-", and only while online. Every other case opens from local data at once.
        if(!multipleMessages && !TextUtils.isEmpty(threadId) && !threadId.startsWith("-") && AppGlobals.getSession().isOnline())
            requestCardOpen(accountId, localId, folderName, threadId);
        else
        {
            if(multipleMessages)
                listener.openCardById(accountId, localId, threadId);
            else
                listener.openCardDetails(accountId, localId, folderName);
            Metrics.trackAction("Card in Dashboard - Open Details", AppGlobals.getSession().getAccountManager().getAccountAt(accountId));
        }
    }

    /**
     * The one-shot listener is added before checkThreadActive is called, so a reply dispatched
     * during that call is still caught. The progress bar stays visible until finishPendingOpen
     * hides it.
     */
    private void requestCardOpen(int accountId, int localId, String folderName, String threadId)
    {
        progressBar.setVisibility(View.VISIBLE);

        pendingThreadId = threadId;
        pendingAccountId = accountId;
        pendingLocalId = localId;
        pendingFolderName = folderName;

        AppGlobals.getSession().getEventBus().addListener(cardOpenListener); //wait for response
        AppGlobals.getSession().checkThreadActive(accountId, threadId);
    }

    /**
     * The context is cast straight to MainActivity, so this throws ClassCastException under any
     * other host. The calendar selection is cleared before the agenda opens.
     */
    public void openFromDashboard()
    {
        MainActivity activity = (MainActivity) getContext();
        if(!activity.isFinishing())
        {
            AppGlobals.getSession().getCalendarManager().clearSelection();
            activity.showAgenda();
        }
    }

    /**
     * Opens the new-event screen only when the calendar manager reports a large calendar;
     * otherwise it shows the no-editable-calendars toast.
     */
    public void openNewEvent()
    {
        MainActivity activity = (MainActivity) getContext();
        if(!activity.isFinishing())
            if(AppGlobals.getSession().getCalendarManager().hasLargeCalendar())
                activity.showNewEvent();
            else
                Utils.showToast(activity, R.string.no_editable_calendars);
    }

    /**
     * Setting the session's dashboard-visible flag lets showLoadMore proceed; until this runs,
     * showLoadMore clears loadingMore and does nothing.
     */
    private void showCardList(boolean user)
    {
        cardList.setVisibility(View.VISIBLE);
        welcomeHolder.setVisibility(View.GONE);

        AppGlobals.getSession().setDashboardVisible(true);
    }


    /**
     * cardOpenListener is removed too, because a card open may still be waiting for its
     * ActiveStatusEvent when the view detaches.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        if(cardLoader != null)
            cardLoader.detach();
        super.onDetachedFromWindow();
        AppGlobals.getSession().getEventBus().removeListener(syncListener);
        AppGlobals.getSession().getEventBus().removeListener(locationListener);
        AppGlobals.getSession().getEventBus().removeListener(cardsLoadedListener);
        AppGlobals.getSession().getEventBus().removeListener(refreshListener);
        AppGlobals.getSession().getEventBus().removeListener(cardOpenListener);
        adapter.unregisterListeners();
    }

    /**
     * loadingInProgress is true while a query task runs. reloadPending makes showCursorCards start
     * one more load after the current cursor is applied.
     */
    private boolean loadingInProgress = false;
    private boolean reloadPending = false;


    /**
     * Clearing the visibility times means every card on screen counts as newly displayed at the
     * next scroll start.
     */
    private void refreshCards()
    {
        clearVisibleTimes();
        loadCards();
    }

    /**
     * Any running task is cancelled and loadingInProgress cleared, so the newly built task always
     * executes. Nothing happens once the activity is no longer alive.
     */
    private void loadCards()
    {
        if(Utils.isActivityAlive(getContext()))
        {
            if(cardLoader != null)
            {
                cardLoader.cancel(true);
                loadingInProgress = false;
            }

            cardLoader = new DashboardCardQueryTask(this.getContext(), this, cardsReady);
            if(!loadingInProgress)
            {
                loadingInProgress = true;
                cardLoader.execute();
            }
        }
    }


    public interface DashboardListener
    {
        void onWelcomeActionTapped();


        void onListScrolled();


        void openCardDetails(int accountId, int localId, String folderName);


        void openCardById(int accountId, int localId, String threadId);
    }


    /**
     * The result is posted through progressBar with a 250 ms delay, so showCursorCards runs on the
     * UI thread after that pause.
     */
    @Override
    public void onCardsLoaded(final Cursor cursor, final int types)
    {
        progressBar.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showCursorCards(cursor, types);
            }
        }, 250);
    }

    /**
     * If the activity is finishing, no adapter takes the cursor, so it is closed here. In both
     * cases cursorLoaded becomes true and any parked scroll is replayed. With a live activity the
     * item caches are emptied after the new cursor is set.
     */
    public void showCursorCards(final Cursor cursor, int types)
    {
        progressBar.setVisibility(View.GONE);

        if(getContext() != null && getContext() instanceof FragmentActivity && !((FragmentActivity) getContext()).isFinishing())
        {
            adapter.setCursor(cursor, types);
            MailItemLruCache.getInstance().clearAll();
            MailDataCache.getInstance().clearAll();
            loadingInProgress = false;
            if(reloadPending)
            {
                reloadPending = false;
                reloadCards();
            }
        }
        else if(cursor != null)
            cursor.close();
        cursorLoaded = true;
        applyPendingScroll();
    }

    /**
     * Unlike loadCards, this neither cancels a task nor checks that the activity is alive. It runs
     * from showCursorCards right after loadingInProgress was cleared, so the task executes.
     */
    private void reloadCards()
    {
        cardLoader = new DashboardCardQueryTask(this.getContext(), this, cardsReady);
        if(!loadingInProgress)
        {
            loadingInProgress = true;
            cardLoader.execute();
        }
    }

    /**
     * Holds one deferred scroll. The card-id constructor leaves offset 0, and the position
     * constructor leaves cardId null, which is how applyPendingScroll tells the two apart.
     */
    private class ScrollTarget
    {
        public int position;
        public int offset;
        public String cardId;


        public ScrollTarget(int p, int i)
        {
            position = p;
            offset = i;
        }


        public ScrollTarget(int p, String s)
        {
            position = p;
            cardId = s;
        }
    }

    /**
     * Re-fits the welcome description for the new orientation and makes the adapter reset its
     * cards.
     */
    public void onConfigChanged()
    {
        adjustWelcomeWidth();
        if(adapter != null)
            adapter.resetCards();
    }

    /**
     * Works only while the welcome panel is visible; the welcome text is hidden in landscape.
     * After 100 ms the description widens when the gap between card bottom and button top is more
     * than twice the button height. For example, card width 600, screen width 1080, button height
     * 100, card bottom 800 and button top 1100 give a gap of 300 > 200, so the width is min(1080,
     * 660) = 660. A smaller gap falls back to WRAP_CONTENT.
     */
    private void adjustWelcomeWidth()
    {
        if(welcomeHolder != null && welcomeHolder.getVisibility() == View.VISIBLE)
        {
            final int textVisibility = Utils.isPortrait(AppGlobals.appContext) ? View.VISIBLE : View.GONE;
            if(welcomeText != null)
                welcomeText.setVisibility(textVisibility);

            welcomeHolder.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    welcomeDescription.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int width = Utils.getScreenSize(AppGlobals.appContext)[0];
                    int cardWidth = welcomeCardContainer.getMeasuredWidth();
                    int buttonHeight = welcomeAction.getMeasuredHeight();
                    int cardBottom = welcomeCardContainer.getBottom();
                    int buttonTop = welcomeAction.getTop();
                    int ideal = cardWidth + 60;
                    ViewGroup.LayoutParams layoutParams = welcomeDescription.getLayoutParams();

                    if(buttonTop - cardBottom > buttonHeight * 2)
                        layoutParams.width = Math.min(width, ideal);
                    else
                        layoutParams.width = LayoutParams.WRAP_CONTENT;

                    welcomeDescription.setLayoutParams(layoutParams);
                }
            }, 100);
        }
    }

    /**
     * Replays the request kept by scrollToCardId or scrollToCardPosition; a non-empty cardId
     * selects the id lookup.
     */
    public void applyPendingScroll()
    {
        if(pendingScroll != null)
        {
            if(!TextUtils.isEmpty(pendingScroll.cardId))
                scrollToCardId(pendingScroll.position, pendingScroll.cardId);
            else
                scrollToCardPosition(pendingScroll.position, pendingScroll.offset);
        }
    }

    /**
     * Before the first cursor arrives, only the latest request is kept. Afterwards the adapter
     * maps id and offset to a list position, where -1 means not found and nothing scrolls. A found
     * position of 4 scrolls the list to 5.
     */
    public void scrollToCardPosition(int id, int offset)
    {
        if(cursorLoaded)
        {
            pendingScroll = null;
            int adjustedPosition = adapter.findCardPosition(id, offset);

            if(adjustedPosition > -1 && cardList != null)
            {
                cardList.scrollToPosition(adjustedPosition + 1);
            }
        }
        else
        {
            pendingScroll = new ScrollTarget(id, offset);
        }
    }

    /**
     * Same flow as scrollToCardPosition, but the adapter finds the position by thread id.
     */
    public void scrollToCardId(int id, String cardId)
    {
        if(cursorLoaded)
        {
            pendingScroll = null;
            int adjustedPosition = adapter.findThreadPosition(id, cardId);

            if(adjustedPosition > -1 && cardList != null)
            {
                cardList.scrollToPosition(adjustedPosition + 1);
            }
        }
        else
        {
            pendingScroll = new ScrollTarget(id, cardId);
        }
    }

    /**
     * Millisecond timestamps from the scroll listener, used to detect a scroll that begins after a
     * pause.
     */
    private long scrollStartTime = 0l;
    private long scrollStopTime = 0l;

    /**
     * Only a scroll starting more than 2000 ms after the last stop counts. Each completely visible
     * position logs a display metric unless it was stamped less than 500 ms before, and is stamped
     * with the new start time either way. For example, stop at 10000 and start at 12500 pass the
     * gap; a card last stamped at 9000 is 3500 ms old, so it is logged. An empty list reports -1
     * for both ends, and that single -1 is skipped.
     */
    public void setStartScrolling(long now)
    {
        scrollStartTime = now;
        if(scrollStartTime - scrollStopTime > 2000)
        {
            int firstVisibleItemPosition = ((LinearLayoutManager) cardList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            int lastVisibleItemPosition = ((LinearLayoutManager) cardList.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            for(int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++)
            {
                if(i == -1)
                    continue;

                Long t = visibleCardTimes.get(i);
                boolean track = t == null || scrollStartTime - t >= 500;
                visibleCardTimes.put(i, scrollStartTime);

                if(track)
                    Metrics.trackAction("Card in Dashboard - Display", AppGlobals.getSession().getAccountManager().getAccountAt(0));
            }
        }
    }

    public void setStopScrolling(long now)
    {
        scrollStopTime = now;
    }

    /**
     * Maps an adapter position to the last scroll-start time at which it was completely visible.
     */
    protected HashMap<Integer, Long> visibleCardTimes = new HashMap<Integer, Long>();


    protected void clearVisibleTimes()
    {
        visibleCardTimes.clear();
    }

    /**
     * With accounts and a visible dashboard, the progress bar moves from the centre to the bottom
     * edge and shows. With no accounts, loadingMore stays true and nothing is shown.
     */
    private void showLoadMore()
    {
        if(!loadingMore)
        {
            loadingMore = true;
            if(AppGlobals.getSession().isDashboardVisible())
            {
                if(!AppGlobals.getSession().hasNoAccounts())
                {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0); //cancel the CENTER_IN_PARENT rule
                    layoutParams.addRule(ALIGN_PARENT_BOTTOM, LayoutParams.MATCH_PARENT);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            else
                loadingMore = false;
        }
    }
}
