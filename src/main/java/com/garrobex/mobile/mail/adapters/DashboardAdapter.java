/*
 * Feeds a RecyclerView dashboard built from three consecutive ranges: head items (the weather
 * model, plus the empty card when the cursor has no rows), the rows of a card cursor, and foot
 * items (the old-cards entry). Each positional method (getItemViewType, bindCard, getItemId)
 * subtracts the head count, then the cursor count, to decide which range a position falls in.
 * setCursor swaps the data and rebuilds the empty and old-cards entries before a full refresh.
 * Weather data is parsed off the main thread into a shared model and pushed to the weather holder
 * once that holder exists. Two event-bus listeners force full refreshes until the adapter leaves
 * its RecyclerView.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.CardCursor;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards3.DealsCardRules;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.card.model.AlertCard;
import com.garrobex.mobile.mail.card.model.CarRentalCard;
import com.garrobex.mobile.mail.card.model.CardBase;
import com.garrobex.mobile.mail.card.model.ItemCard;
import com.garrobex.mobile.mail.card.model.WeatherCard;
import com.garrobex.mobile.mail.event.CloseEvent;
import com.garrobex.mobile.mail.event.SaveEvent;
import com.garrobex.mobile.mail.models.CardAction;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.ui.dashboard.DashboardViewHolder;
import com.garrobex.mobile.mail.ui.dashboard.EmptyStateViewHolder;
import com.garrobex.mobile.mail.ui.dashboard.MessageCardViewHolder;
import com.garrobex.mobile.mail.ui.dashboard.NoOpViewHolder;
import com.garrobex.mobile.mail.ui.dashboard.OlderCardsHolder;
import com.garrobex.mobile.mail.ui.dashboard.WeatherCardHolder;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.SelectedMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View types in use: -1 empty Space placeholder, 0 weather, 1 plain card, 2 multi-message card, 3
 * empty state, 4 older cards, 6 deal card; cursor rows only ever yield 1, 2 or 6, through
 * cardViewType.
 */
public class DashboardAdapter extends RecyclerView.Adapter {
    public static final Integer[] cardTypes;
    public static final String[] excludedFolders = {"Drafts", "Deleted", "Sent", "Spam"};

    private Context context;
    private CardCallbacks callbacks;
    private CardUpdateListener cardHelper;
    /**
     * Shown before the cursor rows; weatherModel is added first in init and never removed, and
     * emptyCard follows it while the cursor is empty.
     */
    private ArrayList<CardBase> headItems = new ArrayList<CardBase>();
    /**
     * Shown after the cursor rows; holds at most oldCardsItem, since setCursor adds it only when
     * absent.
     */
    private ArrayList<CardBase> footItems = new ArrayList<CardBase>();
    /**
     * Read only in setCursor, so a change through hideOldCards shows on the next cursor swap.
     */
    private boolean oldCardsHidden = false;
    /**
     * Weather state requested before the weather holder existed: 0 none, 1 location unavailable, 2
     * location pending, 3 request failed; a later request overwrites an earlier one.
     */
    private int pendingAction = 0;

    static {
        boolean extendedCards = AppGlobals.getSession().isShowDealCards();
        // The deal cards setting is read once, when the class loads. Only then is type 1001
        // listed.
        cardTypes = extendedCards ? new Integer[]{
                1,
                4,
                5,
                3,
                2,
                7,
                8,
                11,
                12,
                1000,
                13,
                1001
        } : new Integer[]{
                1,
                4,
                5,
                3,
                2,
                7,
                8,
                11,
                12,
                1000,
                13
        };
    }

    /**
     * Supplied by the host and passed unchanged to the older-cards, message and card holders that
     * createCardView builds.
     */
    public interface CardCallbacks {
        void onCardAction(int aid, int lid, int card_type, String folder_name, String thread_id, CardAction action);

        HashMap<Pair<Integer, Integer>, SelectedMessage> getCardMap();

        void onReload();
    }

    /**
     * Used only to hold the cursor and supply row ids; newView returns null and bindView does
     * nothing, because views are built and bound by the RecyclerView methods below.
     */
    private CursorAdapter cursorAdapter;

    private AlertCard emptyCard;
    private CarRentalCard oldCardsItem;
    private WeatherCard weatherModel;
    /**
     * Captured in onCreateViewHolder; null until then, which is why the showWeather methods fall
     * back to pendingAction.
     */
    private WeatherCardHolder weatherCard;

    public DashboardAdapter(Context ctx, CardCallbacks callbacks, CardUpdateListener cardHelper, boolean oldCardsHidden) {
        super();

        this.context = ctx;
        this.callbacks = callbacks;
        this.cardHelper = cardHelper;
        this.oldCardsHidden = oldCardsHidden;
        init();
    }

    static void log(String message) {
        Logger2.debug(message);
    }

    private void init() {
        weatherModel = new WeatherCard();
        emptyCard = new AlertCard();
        oldCardsItem = new CarRentalCard();
        // weatherModel must already exist here, because the background task parses the cached
        // observation straight into it.
        fetchWeather(true, null);
        cursorAdapter = new CursorAdapter(context, null) {
            @Override
            public View newView(Context context, android.database.Cursor cursor, ViewGroup parent) {
                return null;
            }

            @Override
            public void bindView(View view, Context context, android.database.Cursor cursor) {
            }
        };

        headItems.add(weatherModel);

        // RecyclerView refuses to change stable-id mode once observers are registered, so this is
        // set in the constructor, before the adapter is attached.
        setHasStableIds(true);

        // Both listeners stay registered until unregisterListeners, which
        // onDetachedFromRecyclerView calls.
        AppGlobals.getSession().getEventBus().addListener(folderListener);
        AppGlobals.getSession().getEventBus().addListener(settingsListener);
        Logger2.logger.setEnabled(true);
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        log("onCreateViewHolder");
        DashboardViewHolder holder = createCardView(context, parent, viewType, callbacks, cardHelper);
        if (viewType == 0 && holder instanceof WeatherCardHolder) {
            weatherCard = (WeatherCardHolder) holder;
            if (weatherCard != null) {
                // replay the weather action requested before the holder existed
                switch (pendingAction) {
                    case 1:
                        weatherCard.showLocationUnavailable();
                        break;
                    case 2:
                        weatherCard.showLocationPending();
                        break;
                    case 3:
                        weatherCard.showRequestFailed();
                        break;
                }
                // Cleared so the same state is not replayed onto a weather holder created later.
                pendingAction = 0;
            }
        }
        log("end onCreateViewHolder viewType " + viewType);
        return holder;
    }

    public static DashboardViewHolder createCardView(Context context, ViewGroup parent, int viewType, CardCallbacks callbacks, CardUpdateListener cardHelper) {
        DashboardViewHolder holder = null;

        View cardView = null;
        // Every type except weather inflates a card layout: 2 gets the multi layout, 6 the deal
        // layout, anything else the smart layout, and the action areas are hidden. Types 1, 2 and
        // 6 use this view.
        if (viewType != 0) {
            switch (viewType) {
                case 2:
                    cardView = LayoutInflater.from(context)
                            .inflate(R.layout.dashboard_multi_card_layout, parent, false);
                    break;

                case 6:
                    cardView = LayoutInflater.from(context)
                            .inflate(R.layout.dashboard_deal_card_layout, parent, false);
                    break;

                default:
                    cardView = LayoutInflater.from(context)
                            .inflate(R.layout.dashboard_smart_card_layout, parent, false);
            }
            cardView.findViewById(R.id.actions_view).setVisibility(View.GONE);
            cardView.findViewById(R.id.actions_layout).setVisibility(View.GONE);
        }

        switch (viewType) {
            // getItemViewType yields -1 when a cursor row can't be read or a position lies past
            // every range, so an empty Space fills the slot.
            case -1:
                // noop card
                Space space = new Space(context);
                holder = new NoOpViewHolder(space);
                break;

            case 0:
                holder = new WeatherCardHolder(LayoutInflater.from(context)
                        .inflate(R.layout.dashboard_weather_card, parent, false));
                break;

            case 4:
                holder = new OlderCardsHolder(LayoutInflater.from(context)
                        .inflate(R.layout.dashboard_view_old_cards_layout, parent, false),
                        callbacks);
                break;
            case 3:
                holder = new EmptyStateViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.dashboard_empty_state, parent, false));
                break;
            case 2:
                // Multiple cards
                holder = new MessageCardViewHolder(context, cardView, callbacks, cardHelper);
                break;

            case 1:
                holder = new DashboardCardHolder(context, cardView, callbacks, cardHelper);
                break;
            case 6:
                holder = new DashboardCardHolder(context, cardView, callbacks, cardHelper);
                break;

            // An unknown type leaves holder null.
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        bindCard((DashboardViewHolder) h, position);
    }

    /**
     * Example with one head item, a 5-row cursor and the old-cards footer: position 0 binds the
     * weather model, positions 1 to 5 bind cursor rows 0 to 4, and position 6 gives offset 5,
     * minus count 5, so footer index 0.
     */
    public void bindCard(DashboardViewHolder h, int position) {
        log("onBindViewHolder");
        int type = -1;
        if (position < headItems.size()) {
            h.bind(headItems.get(position));
        } else {
            int offset = position - headItems.size();

            int count = cursorAdapter.getCursor() != null ? cursorAdapter.getCursor().getCount() : 0;

            if (offset >= 0 && offset < count) {
                MessageRecord card = null;
                if (!cursorAdapter.getCursor().isClosed()) {
                    // Moves the shared cursor; CardCursor wraps it at that row, and ItemCard
                    // carries the view type from cardViewType.
                    if (cursorAdapter.getCursor().moveToPosition(position - headItems.size())) {
                        card = new CardCursor(context, cursorAdapter.getCursor(), true);
                    }
                }
                if (card != null) {
                    type = cardViewType(card.getCardType());
                    h.bind(new ItemCard(type, card));
                }
                // Only cursor-row views get their width adjusted; head and foot views keep their
                // inflated layout.
                applyCardWidth(h.getItemView(), context);
            } else {
                offset -= count;
                if (offset >= 0 && offset < footItems.size()) {
                    h.bind(footItems.get(offset));
                }
            }
        }
        // The first bind of any item ends the "dashboard" benchmark session; the flag keeps later
        // binds from ending it again.
        if (!analyticsSent) {
            analyticsSent = true;
            AppBenchmarker.getInstance().endSession("dashboard");
        }
        log("end onBindViewHolder - pos " + position + ", type " + type);
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with bindCard's range split, because the type chosen here selects the holder
        // that bindCard later fills.
        if (position < headItems.size()) {
            return headItems.get(position).getType();
        } else {
            int offset = position - headItems.size();
            int count = cursorAdapter.getCursor() != null ? cursorAdapter.getCursor().getCount() : 0;

            if (offset >= 0 && offset < count) {
                if (!cursorAdapter.getCursor().isClosed()) {
                    if (cursorAdapter.getCursor().moveToPosition(position - headItems.size())) {
                        return cardTypeOf(cursorAdapter.getCursor());
                    }
                }
            } else {
                offset -= count;
                if (offset >= 0 && offset < footItems.size()) {
                    return footItems.get(offset).getType();
                }
            }
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        // A closed cursor adds no rows, leaving only head and foot items.
        int count = 0;
        if (cursorAdapter.getCursor() != null && !cursorAdapter.getCursor().isClosed()) {
            count += cursorAdapter.getCursor().getCount();
        }

        count += headItems.size();
        count += footItems.size();
        return count;
    }

    /**
     * Head and foot positions serve as their ids, and cursor rows use the row id from the
     * CursorAdapter. With one head item, position 3 is cursor row 2 and returns that row's id.
     */
    @Override
    public long getItemId(int position) {
        if (position < headItems.size()) {
            return (long) position;// Heads
        } else {
            int offset = position - headItems.size();
            int count = cursorAdapter.getCursor() != null ? cursorAdapter.getCursor().getCount() : 0;
            if (offset >= 0 && offset < count) {
                return cursorAdapter.getItemId(offset);
            }

            return (long) position;// Tails
        }
    }

    /**
     * oldCardCount decides the footer: 0 or more with old cards not hidden adds it, and -1 removes
     * it. With a null or empty cursor the empty card is added once and its alerted flag set to the
     * same outcome.
     */
    public void setCursor(android.database.Cursor cursor, int oldCardCount) {
        // swapCursor returns the previous cursor without closing it; the return is dropped here,
        // so the caller must close old cursors.
        cursorAdapter.swapCursor(cursor);
        boolean oldCards = !oldCardsHidden && oldCardCount >= 0;
        if (cursor != null && cursor.getCount() > 0) {
            headItems.remove(emptyCard);
        } else {
            if (!headItems.contains(emptyCard)) {
                // The alerted flag is set only when the empty card is newly added; a second empty
                // swap leaves it as it was.
                emptyCard.setAlerted(oldCards);
                headItems.add(emptyCard);
                // With no cards the benchmark session ends here as well as on the first bind.
                AppBenchmarker.getInstance().endSession("dashboard");
            }
        }


        if (oldCards == true) {
            if (!footItems.contains(oldCardsItem)) {
                footItems.add(oldCardsItem);
            }
        } else {
            footItems.remove(oldCardsItem);
        }

        notifyDataSetChanged();
    }

    /**
     * data must be non-null: the background task stores data.toString() and then parses it, and
     * the result is shown on the weather holder if it exists.
     */
    public void setWeather(JSONObject data) {
        fetchWeather(false, data);
    }

    /**
     * The three show methods act on the weather holder when it exists, and otherwise store a code
     * for onCreateViewHolder to replay.
     */
    public void showWeatherLocationUnavailable() {
        if (weatherCard != null) {
            weatherCard.showLocationUnavailable();
        } else {
            pendingAction = 1;
        }
    }

    public void showWeatherLocationPending() {
        if (weatherCard != null) {
            weatherCard.showLocationPending();
        } else {
            pendingAction = 2;
        }
    }

    public void showWeatherRequestFailed() {
        if (weatherCard != null) {
            weatherCard.showRequestFailed();
        } else {
            pendingAction = 3;
        }
    }

    /**
     * Clears any running animation on a card view leaving the window.
     */
    public void onCardDetached(DashboardViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.getItemView().clearAnimation();
    }

    /**
     * Reads the card_type column of the row the cursor is already on; callers position the cursor
     * first.
     */
    private static int cardTypeOf(Cursor cursor) {
        return cardViewType(cursor.getInt(cursor.getColumnIndex("card_type")));
    }

    boolean analyticsSent = false;

    /**
     * Maps a stored card_type to a view type: 1000 gives 2, 1001 or 1002 gives 6, and any other
     * value, such as 13, gives 1.
     */
    public static int cardViewType(int cardType) {
        if (cardType == 1000) {
            return 2;
        } else if (cardType == 1001 || cardType == 1002) {
            return 6;
        }
        return 1;
    }

    /**
     * Either event redraws every item; false is the value handed back to the event bus.
     */
    EventListener<SaveEvent> folderListener = new EventListener<SaveEvent>(SaveEvent.class) {
        @Override
        public boolean onEvent(SaveEvent event) {
            notifyDataSetChanged();
            return false;
        }
    };
    EventListener<CloseEvent> settingsListener = new EventListener<CloseEvent>(CloseEvent.class) {
        @Override
        public boolean onEvent(CloseEvent event) {
            notifyDataSetChanged();
            return false;
        }
    };

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onCardDetached((DashboardViewHolder) holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        unregisterListeners();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public void unregisterListeners() {
        AppGlobals.getSession().getEventBus().removeListener(folderListener);
        AppGlobals.getSession().getEventBus().removeListener(settingsListener);
    }

    /**
     * Recomputes the deal-card image size and then rebinds every item, so holders pick up the new
     * size.
     */
    public void resetCards() {
        DealsCardRules.initImageSize();
        notifyDataSetChanged();
    }

    /**
     * Scans rows in order for the first matching aid and gid and returns its cursor index, not its
     * adapter position: with one head item, index 2 sits at position 3. The cursor is left on the
     * last row examined, and -1 means no cursor or no match.
     */
    public int findCardPosition(int aid, int gid) {
        if (cursorAdapter == null || cursorAdapter.getCursor() == null)
            return -1;
        android.database.Cursor cursor = cursorAdapter.getCursor();
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            cursorAdapter.getCursor().moveToPosition(i);
            int cardGid = cursor.getInt(cursor.getColumnIndex("gid"));
            if (cursor.getInt(cursor.getColumnIndex("aid")) == aid && cardGid == gid)
                return i;
        }
        return -1;
    }

    /**
     * Same scan as findCardPosition, matching thread_id case-insensitively; an empty threadId
     * returns -1 at once, and rows with an empty thread_id never match.
     */
    public int findThreadPosition(int aid, String threadId) {
        if (cursorAdapter == null || cursorAdapter.getCursor() == null)
            return -1;
        android.database.Cursor cursor = cursorAdapter.getCursor();
        if (TextUtils.isEmpty(threadId))
            return -1;
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            cursorAdapter.getCursor().moveToPosition(i);
            String cardId = cursor.getString(cursor.getColumnIndex("thread_id"));
            if (cursor.getInt(cursor.getColumnIndex("aid")) == aid
                    && !TextUtils.isEmpty(cardId) && threadId.equalsIgnoreCase(cardId))
                return i;
        }
        return -1;
    }

    /**
     * Only sets the flag; the footer stays until the next setCursor call removes it.
     */
    public void hideOldCards() {
        oldCardsHidden = true;
    }

    public boolean isOldCardsHidden() {
        return oldCardsHidden;
    }

    /**
     * Phones in portrait stretch the card container to full width; tablets or landscape get a 600
     * dp container centred by gravity. The view must contain dashboard_card_container.
     */
    private static void applyCardWidth(View view, Context context) {
        if (view != null) {
            FrameLayout cardContainer = (FrameLayout) view.findViewById(R.id.dashboard_card_container);
            FrameLayout.LayoutParams layoutParams = null;
            boolean inPortrait = Utils.isPortrait(AppGlobals.appContext);
            boolean phone = !AppGlobals.isTabletDevice();
            if (inPortrait && phone)
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            else
                layoutParams = new FrameLayout.LayoutParams(Utils.dpToPx(context, 600), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = android.view.Gravity.CENTER;
            cardContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * With fromCache true, loads the stored observation into weatherModel without touching the
     * holder; with fromCache false, saves data and its fetch time to preferences, parses it, and
     * then shows it on the weather holder.
     */
    private void fetchWeather(final boolean fromCache, final JSONObject data) {
        new AsyncTask<Boolean, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                boolean fromCache = params[0];
                if (fromCache) {
                    // A missing timestamp reads as 0, so the elapsed time is the whole epoch in
                    // milliseconds and the cache counts as stale; 30 minutes gives 1,800,000 ms,
                    // under the 3,600,000 limit, and is used.
                    long lastFetchTime = AppGlobals.getSession().getPreferences(context).getLong("pref_last_weather_fetch_time", 0L);
                    long timeElapsed = System.currentTimeMillis() - lastFetchTime;
                    // cached weather is used for one hour
                    boolean cacheValid = timeElapsed < (60 * 60 * 1000);
                    if (cacheValid) {
                        String weatherData = AppGlobals.getSession().getPreferences(context).getString("pref_last_weather_data", null);
                        if (!TextUtils.isEmpty(weatherData)) {
                            try {
                                weatherModel.parseObservation(new JSONObject(weatherData));
                            } catch (JSONException e) {
                                // On malformed stored JSON the model keeps whatever it already
                                // held.
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    AppGlobals.getSession().getPreferences(context).putString("pref_last_weather_data", data.toString());
                    AppGlobals.getSession().getPreferences(context).putLong("pref_last_weather_fetch_time", System.currentTimeMillis());
                    weatherModel.parseObservation(data);
                }
                return fromCache;
            }

            @Override
            protected void onPostExecute(Boolean fromCache) {
                // Only freshly supplied data is pushed to the holder here; cache loads are not,
                // and fresh data arriving before the holder exists is not pushed later.
                if (!fromCache) {
                    if (weatherCard != null) {
                        weatherCard.showWeather(weatherModel, true);
                    }
                }
            }
        }.execute(fromCache);
    }

}
