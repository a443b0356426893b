/*
 * Builds the dashboard's card list off the main thread and hands it to a listener as one
 * MatrixCursor. queryCards first records each thread's card types and rebuilds type-11 calendar
 * cards from the events table for the first upcoming day with events. It then runs paired SQL
 * queries through the content resolver for today, each of the next seven days and everything
 * beyond, appending rows in that order. copyCards filters and deduplicates every query's rows with
 * maps and counters shared across all passes of one run, so the pass order decides which duplicate
 * survives. detach drops the context and listener so a late result goes nowhere.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.cards2.CalendarCard;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.DayRangeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CardColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class DashboardCardQueryTask extends AsyncTask {

    /**
     * Card types that DAY_RANGE_CLAUSE lets through while still in progress, even when they
     * started before the queried range.
     */
    public static final Integer[] CARD_TYPES_CALENDAR = new Integer[]{11, 12};

    /**
     * Built once when the class loads, so the card-type list is whatever
     * DashboardAdapter.cardTypes holds at that moment. The single %s receives the current time, so
     * a type-1001 card is kept only while its extra_sort_info is later than now. The LEFT JOIN
     * returns cards with no matching message, with the message columns null; copyCards keeps such
     * rows only when they are type 11 with an asset id, which insertCalendarCard always sets.
     */
    private static final String CARD_QUERY_TEMPLATE = "SELECT "
                                                            + " messages._id, "
                                                            + "messages.cid, "
                                                            + "messages.lid, "
                                                            + "messages.date, "
                                                            + "messages.folder_name, "
                                                            + "messages.subject, "
                                                            + "messages.convCount, "
                                                            + "messages.seen, "
                                                            + "max(messages.flagged) as flagged, "
                                                            + "messages.draft, "
                                                            + "messages.answered, "
                                                            + "messages.forwarded, "
                                                            + "messages.is_pending, "
                                                            + "messages.official, "
                                                            + "messages.certified, "
                                                            + "messages.from_me, "
                                                            + "messages.date, "
                                                            + "cards.thread_id, "
                                                            + "cards.local_card_thread_id, "
                                                            + "cards.date_of_interest, "
                                                            + "cards.date_of_interest_expiry_time, "
                                                            + "cards._id as card_record_id, "
                                                            + "cards.card_info as card_info, "
                                                            + "cards.asset_id, "
                                                            + "cards.aid as aid, "
                                                            + "cards.gid as gid, "
                                                            + "cards.card_type as card_type "
                                                            + "FROM cards "
                                                            + "LEFT JOIN messages "
                                                            + "ON messages.aid = cards.aid "
                                                            + "AND messages.gid = cards.gid "
                                                            + "WHERE cards.valid = 1  "
                                                            + "AND cards.card_type in (" + TextUtils.join(",", DashboardAdapter.cardTypes) + ") "
                                                            + "AND cards.hide=0 "
                                                            + "AND cards.hide_until= 0 "
                                                            + "AND cards.attendee_status= 0 "
                                                            + "AND ((" +
                                                                    " cards.card_type = 1001" +
                                                                        " AND cards.extra_sort_info>%s" +
                                                                    " ) " +
                                                                    "OR " +
                                                                    "( " +
                                                                        "cards.card_type <> 1001" +
                                                                    " )"+
                                                            ") ";

    /**
     * Takes four values: range start, range end, now, now. A card matches when it starts inside
     * the range, or when it is a type 11 or 12 card that has already started and whose expiry is
     * still ahead. date_of_interest in the last test is unqualified and resolves against the cards
     * table.
     */
    private static final String DAY_RANGE_CLAUSE = " AND ((cards.date_of_interest >=  %s AND cards.date_of_interest <  %s)" +
            " OR " +
            " (cards.card_type IN (" + TextUtils.join(",", CARD_TYPES_CALENDAR) + ")" +
            " AND " +
            " cards.date_of_interest_expiry_time > %s AND date_of_interest <= %s AND cards.attendee_status=0))";

    public static interface CardsLoadListener {
        void onCardsLoaded(Cursor cursor, int relevantCount);
    }

    private Context context;
    /**
     * A weak reference, so a pending task does not keep the listener reachable.
     */
    private WeakReference<CardsLoadListener> listener;
    /**
     * The three seen maps are recreated at the start of queryCards and shared by every copyCards
     * pass in the run. The first pass to meet a thread, gid or event id claims it.
     */
    private HashMap<String, Boolean> seenThreads;
    private HashMap<String, Boolean> seenGids;
    private HashMap<String,Boolean> seenCardInfo;
    /**
     * Set only by the last pass in fetchNonRelevantCards. This is the count handed to the
     * listener.
     */
    private int relevantCount = 0;
    private HashMap<String, String> threadTypes;
    /**
     * The reminder, upcoming and schedule counters are not reset in queryCards. They start at zero
     * because an AsyncTask instance can be executed only once.
     */
    private int reminderCount = 0;
    private int upcomingCount = 0;
    private int scheduleCount = 0;
    /**
     * Flips on each row copyCards reads and is forced to false by a type-5 row. Its value after
     * the dry run over today's cards decides whether the placeholder is added.
     */
    private boolean alternateFlag;
    private boolean includeNonRelevant;
    private boolean cardsEnabled;

    /**
     * Reads cardsEnabled once, so a setting change during the run is seen only through the live
     * session check in copyCards.
     */
    public DashboardCardQueryTask(Context c, CardsLoadListener listener, boolean includeNonRelevant) {
        this.context = c;
        this.listener = new WeakReference<>(listener);
        this.includeNonRelevant = includeNonRelevant;
        cardsEnabled = AppGlobals.getSession().areCardsEnabled();
    }

    /**
     * Returns null after detach and also once the listener has been garbage collected.
     */
    CardsLoadListener getListener() {
        return listener != null ? listener.get() : null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute() on the raw task passes an Object[], which is no Void[]; the query takes no parameters
        return queryCards();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread and delivers the cursor even if the task stopped early, in which
        // case it may be empty or partial.
        notifyListener((Cursor)result);
    }

    /**
     * Each row in the returned cursor follows the order of columns below. The _id column carries
     * the card's record id, not the message id.
     */
    protected Cursor queryCards(Void... params) {

        String[] columns = new String[] { "_id",
                "aid",
                "cid",
                "gid",
                "lid",
                "date",
                "card_type",
                "folder_name",
                "subject",
                "convCount",
                "seen",
                "flagged",
                "draft",
                "answered",
                "forwarded",
                "is_pending",
                "official",
                "certified",
                "from_me",
                "thread_id",
                "local_card_thread_id",
                "card_info",
                "asset_id",
                "date_of_interest",
                "date_of_interest_expiry_time"};

        MatrixCursor result = new MatrixCursor(columns);
        seenGids = new HashMap<>();
        seenThreads = new HashMap<>();
        threadTypes = new HashMap<>();
        seenCardInfo = new HashMap<>();

        // Returns an empty cursor, with no calendar cards rebuilt, when the activity is gone or
        // the task was cancelled before starting.
        if (!Utils.isActivityAlive(context) || isCancelled()) return result;

        long now = System.currentTimeMillis();

        // 1. Load the card types of each thread
        loadThreadTypes();

        // 2. Insert calendar cards for the first upcoming day with events

        createCalendarCards();

        // Only the query passes are guarded. An exception there stops the later passes, and the
        // cursor keeps the rows added so far. Failures in the two setup steps above are not caught
        // here.
        try {
            // 3. Query today's cards to show at the top
            fetchRelevantCardsForToday(now, result);
            // 4. Query each day for the next week
            for (int day = 1; day < 8; day++) {
                // Seven iterations for days one to seven after today, each running two queries.
                fetchRelevantCardsForDay(day, result);
            }
            // 5. Query the rest of the cards
            fetchNonRelevantCards(result);
        } catch (Exception e) {
            Utils.logException(e);
        }

        return result;
    }

    protected void notifyListener(Cursor result) {
        CardsLoadListener listener = getListener();
        if (listener != null) {
            listener.onCardsLoaded(result, relevantCount);
        }
    }

    /**
     * Despite its use as a count, this passes copyData as true, so matching rows are appended to
     * target as well.
     */
    private int countCards(Cursor source, MatrixCursor target, boolean relevant) {
        return copyCards(source, target, true, relevant);
    }

    /**
     * Returns the number of kept rows, not counting type 5, 1001 and 1002. Rows are appended only
     * when copyData is true. The source cursor is always closed before returning, so each cursor
     * can be passed here only once. A null source returns 0.
     */
    private int copyCards(Cursor source, MatrixCursor target, boolean copyData, boolean relevant) {
        int cardCount = 0, countWithoutPlaceholders = 0;

        if (source == null) return countWithoutPlaceholders;

        // Each continue inside this do-while still runs the loop condition, so it moves to the
        // next row. The loop also stops early once the task is cancelled.
        if(source.getCount() > 0 && source.moveToFirst()) {
            do {
                int ct = source.getInt(source.getColumnIndex("card_type"));
                String threadId, localCardThreadId;
                String assetId = source.getString(source.getColumnIndex("asset_id"));
                threadId = source.getString(source.getColumnIndex("thread_id"));
                localCardThreadId = source.getString(source.getColumnIndex("local_card_thread_id"));

                String folderName = source.getString(source.getColumnIndex("folder_name"));

                alternateFlag = !(alternateFlag || ct == 5);
                if(isExcludedType(folderName)) continue;

                // A row with no folder, such as a card without a joined message, survives only as
                // a type-11 card that has an asset id.
                if(TextUtils.isEmpty(folderName)) {
                    if(TextUtils.isEmpty(assetId)) continue;
                    else if(ct != 11) continue;
                }

                String ctString = threadTypes.get(threadId);

                // A thread holding several distinct card types is shown as one combined card
                if(!TextUtils.isEmpty(ctString)) {
                    // Counts the distinct types in the thread, ignoring 5, 11 and 0. For example
                    // "3,7,5" gives {3,7}, a count of 2, and the row becomes type 1000; "3,3,5"
                    // gives a count of 1 and keeps its type. A non-numeric entry throws
                    // NumberFormatException, which ends the whole pass.
                    List<String> list = Arrays.asList(ctString.split(","));
                    List<Integer> unique = new ArrayList<>();
                    int count = 0;
                    for (String s : list) {
                        Integer value = new Integer(s);
                        if (value != 5 && value != 11 && value != 0) {
                            if (!unique.contains(value)) {
                                count++;
                                unique.add(value);
                            }
                        }
                    }
                    if (count > 1) ct = 1000;

                }

                int gid = source.getInt(source.getColumnIndex("gid"));
                String gidValue = ""+gid;
                boolean addCard = true;

                // Only the first combined card per gid is kept across the run.
                if(ct == 1000) {
                    if(seenGids.containsKey(gidValue)) {
                        addCard = false;
                    } else {
                        seenGids.put(gidValue, true);
                    }
                }

                String cardInfo = source.getString(source.getColumnIndex("card_info"));

                // Calendar cards: relevant sections only, at most one event card, no duplicate events
                if (ct == 11 || ct == 12) {
                    if(!relevant) continue;
                    boolean isCalendarEvent = ct == 11;
                    if (!AppGlobals.getSession().areCardsEnabled()) continue;
                    if(!cardsEnabled) continue;
                    if (isCalendarEvent) {
                        addCard = true;
                        // The slot is used up as soon as the row is counted, before the event-id
                        // and thread checks below can drop it.
                        reminderCount++;
                        if (reminderCount > 1) continue;
                    }

                    String eventId = CardUtils.extractEventId(cardInfo);
                    if (eventId != null) {
                        if (seenCardInfo.containsKey(eventId)) continue;
                        else seenCardInfo.put(eventId, true);
                    }
                }
                else if (ct == 1001) {
                    if(!relevant) continue;
                    if (scheduleCount > 0) continue;
                    scheduleCount++;
                    addCard = true;
                }

                //ignore multiple items in the same thread
                if(!seenThreads.containsKey(threadId)) {
                    seenThreads.put(threadId, true);
                } else {
                    addCard = false;
                }

                // At most two type-13 rows are considered per run, and the counter rises before
                // the date test. A card is dropped once a full day has passed since its date of
                // interest: one dated 10:00 is kept until 10:00 the next day.
                if (ct == 13) {
                    upcomingCount++;
                    if (upcomingCount > 2) continue;
                    long dateOfInterest = source.getLong(source.getColumnIndex("date_of_interest"));
                    Calendar calendar = DateTimeUtils.getNowCalendar();
                    calendar.setTimeInMillis(dateOfInterest);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    long pastTodayTime = calendar.getTimeInMillis();
                    long nowTime = System.currentTimeMillis();
                    if (nowTime > pastTodayTime) continue;
                }

                if(!addCard) continue;
                ++cardCount;
                if (ct != 5 && ct != 1001 && ct != 1002) {
                    ++countWithoutPlaceholders;
                }

                if (copyData) {
                    int COLUMN_IDX_ID = source.getInt(source.getColumnIndex("card_record_id"));
                    int COLUMN_IDX_AID = source.getInt(source.getColumnIndex("aid"));
                    String COLUMN_IDX_CID = source.getString(source.getColumnIndex("cid"));
                    int COLUMN_IDX_GID = source.getInt(source.getColumnIndex("gid"));
                    int COLUMN_IDX_LID = source.getInt(source.getColumnIndex("lid"));
                    long COLUMN_IDX_DATE = source.getLong(source.getColumnIndex("date"));
                    int COLUMN_IDX_CT = ct;
                    String COLUMN_IDX_FOLDER = folderName;
                    String COLUMN_IDX_SUBJECT = source.getString(source.getColumnIndex("subject"));
                    int COLUMN_IDX_CONV_COUNT = source.getInt(source.getColumnIndex("convCount"));
                    int COLUMN_IDX_SEEN = source.getInt(source.getColumnIndex("seen"));
                    int COLUMN_IDX_FLAGGED = source.getInt(source.getColumnIndex("flagged"));
                    int COLUMN_IDX_DRAFT = source.getInt(source.getColumnIndex("draft"));
                    int COLUMN_IDX_ANSWERED = source.getInt(source.getColumnIndex("answered"));
                    int COLUMN_IDX_FORWARDED = source.getInt(source.getColumnIndex("forwarded"));
                    int COLUMN_IDX_IS_PENDING = source.getInt(source.getColumnIndex("is_pending"));
                    int COLUMN_IDX_OFFICIAL = source.getInt(source.getColumnIndex("official"));
                    int COLUMN_IDX_CERTIFIED = source.getInt(source.getColumnIndex("certified"));
                    int COLUMN_IDX_FROM_ME = source.getInt(source.getColumnIndex("from_me"));
                    String COLUMN_IDX_THREAD_ID = threadId;
                    String COLUMN_IDX_LOCAL_THREAD_ID = localCardThreadId;
                    String COLUMN_IDX_CARD_INFO = cardInfo;
                    String COLUMN_IDX_ASSET_ID = assetId;
                    long COLUMN_IDX_DATE_OF_INTEREST = source.getLong(source.getColumnIndex("date_of_interest"));
                    long COLUMN_IDX_DATE_OF_INTEREST_EXPIRY = source.getLong(source.getColumnIndex("date_of_interest_expiry_time"));

                    // Numbers are written as strings. Thread and local thread id are concatenated
                    // with "", so a null becomes the text "null", while cid, folder, subject, card
                    // info and asset id are stored as they are and may be null.
                    target.addRow(new String[]{"" + COLUMN_IDX_ID,
                            "" + COLUMN_IDX_AID,
                            COLUMN_IDX_CID,
                            "" + COLUMN_IDX_GID,
                            "" + COLUMN_IDX_LID,
                            "" + COLUMN_IDX_DATE,
                            "" + COLUMN_IDX_CT,
                            COLUMN_IDX_FOLDER,
                            COLUMN_IDX_SUBJECT,
                            "" + COLUMN_IDX_CONV_COUNT,
                            "" + COLUMN_IDX_SEEN,
                            "" + COLUMN_IDX_FLAGGED,
                            "" + COLUMN_IDX_DRAFT,
                            "" + COLUMN_IDX_ANSWERED,
                            "" + COLUMN_IDX_FORWARDED,
                            "" + COLUMN_IDX_IS_PENDING,
                            "" + COLUMN_IDX_OFFICIAL,
                            "" + COLUMN_IDX_CERTIFIED,
                            "" + COLUMN_IDX_FROM_ME,
                            "" + COLUMN_IDX_THREAD_ID,
                            "" + COLUMN_IDX_LOCAL_THREAD_ID,
                            COLUMN_IDX_CARD_INFO,
                            COLUMN_IDX_ASSET_ID,
                            "" + COLUMN_IDX_DATE_OF_INTEREST,
                            "" + COLUMN_IDX_DATE_OF_INTEREST_EXPIRY});
                }

            } while (source.moveToNext() && !isCancelled());
        }

        source.close();
        return countWithoutPlaceholders;
    }

    /**
     * A timeMsEnd of -1 means no upper bound. Otherwise a range clause is built and greater only
     * picks the bound direction used in the open-ended cases.
     */
    private static String buildDateClause(long timeMs, long timeMsEnd, boolean greater) {
        long now = System.currentTimeMillis();

        // case 1: generate a range
        if (timeMsEnd != -1) {
            return String.format(DAY_RANGE_CLAUSE, timeMs, timeMsEnd, now, now);

        // case 2: coming up
        } else if (greater) {
            return String.format(" AND cards.date_of_interest >=  %s ", timeMs);

        // case 3: history
        } else {
            return String.format(" AND cards.date_of_interest <  %s ", timeMs);
        }
    }

    /**
     * For example, buildQuery(t, -1, true) adds "date_of_interest >= t" and sorts ascending, while
     * buildQuery(t, -1, false) adds "< t" and sorts descending. GROUP BY thread_id returns one row
     * per card thread, and flagged is the maximum over the joined messages. Ties are broken by
     * newest message date.
     */
    public static String buildQuery(long timeMs, long timeMsEnd, boolean greater) {
        long now = System.currentTimeMillis();
        StringBuilder queryBuilder = new StringBuilder(String.format(CARD_QUERY_TEMPLATE, now));
        queryBuilder.append(buildDateClause(timeMs, timeMsEnd, greater));
        queryBuilder.append(" GROUP BY cards.thread_id");
        queryBuilder.append(" ORDER BY cards.date_of_interest");
        if (greater) {
            queryBuilder.append(" ASC");
        } else {
            queryBuilder.append(" DESC");
        }
        queryBuilder.append(" , messages.date DESC");
        return queryBuilder.toString();
    }

    /**
     * Appends today's upcoming cards, from now to the start of the next day in ascending order,
     * and then today's earlier cards in descending order. That earlier pass is not relevant, so
     * calendar and type-1001 rows from it are dropped.
     */
    private void fetchRelevantCardsForToday(long ms, MatrixCursor result) {
        Logger2.debug("AolMail - DashboardCardQueryTask", "cardSorting - fetchRelevantCardsForToday");
        if (!Utils.isActivityAlive(context)) return;

        Cursor todayCurrent = context.getContentResolver().query(MessageColumns.contentUri,
                null,
                buildQuery(ms, DayRangeUtils.nextDayStart(ms), true),
                null,
                null);

        if (!Utils.isActivityAlive(context)) {
            if (todayCurrent != null) todayCurrent.close();
            return;
        }

        Cursor todayPast = context.getContentResolver().query(MessageColumns.contentUri,
                null,
                buildQuery(DayRangeUtils.dayStart(ms), ms, false),
                null,
                null);
        // A negative limit skips the dry run and the placeholder and copies today's cards
        // directly.
        int limit = AppGlobals.getSession().getPreferences().getRelevantLimit();

        if(limit >=0) {
            // The dry run below changes the shared maps and counters, so they are saved first and
            // restored afterwards. That way the real copy sees the same state and keeps the same
            // rows. alternateFlag is not restored, because the check below reads its value from
            // the dry run.
            HashMap<String, Boolean> threadsBefore = new HashMap<>(seenThreads);
            HashMap<String, Boolean> gidsBefore = new HashMap<>(seenGids);
            HashMap<String, Boolean> cardInfoBefore = new HashMap<>(seenCardInfo);
            int reminderBefore = reminderCount, upcomingBefore = upcomingCount, scheduleBefore = scheduleCount;
            // This local shadows the field, so the count only decides the placeholder and is not
            // reported.
            int relevantCount = copyCards(todayCurrent, result, false, true);
            seenThreads = threadsBefore;
            seenGids = gidsBefore;
            seenCardInfo = cardInfoBefore;
            reminderCount = reminderBefore;
            upcomingCount = upcomingBefore;
            scheduleCount = scheduleBefore;
            // The placeholder is added when today has no counted card or when alternateFlag ended
            // false.
            if(relevantCount==0 || !alternateFlag) {
                //add placeholder
                addPlaceholderCard(result, limit);
            }
            // Queried again because copyCards closed todayCurrent during the dry run.
            Cursor todayCurrent2 = context.getContentResolver().query(MessageColumns.contentUri,
                    null,
                    buildQuery(ms, DayRangeUtils.nextDayStart(ms), true),
                    null,
                    null);

            copyCards(todayCurrent2, result, true, true);

        } else {
            copyCards(todayCurrent, result, true, true);
        }
        countCards(todayPast, result, false);
    }

    /**
     * Adds a type-1003 row with the same column order as the query rows. cardId fills the _id and
     * aid columns, and its date of interest runs from now to the end of today.
     */
    private void addPlaceholderCard(MatrixCursor result, int cardId) {
        result.addRow(new String[]{""+cardId,
                                        ""+cardId,
                                        "-1",
                                        "-1",
                                        "-1",
                                        ""+System.currentTimeMillis(),
                                        "1003",
                                        "",
                                        "",
                                        "0",
                                        "0",
                                        "0",
                                        "0",
                                        "0",
                                        "0",
                                        "0",
                                        "0",
                                        "0",
                                        "0",
                                        "",
                                        "",
                                        "",
                                        "",
                                        ""+System.currentTimeMillis(),
                                        ""+DateTimeUtils.endOfDay(System.currentTimeMillis())});
    }

    /**
     * For a day offset from 1 to 7, the first query takes cards in that day's window in ascending
     * order as a relevant pass. The second takes an earlier window in descending order as a
     * non-relevant pass. Both windows come from DayRangeUtils, and rows from both are appended.
     */
    private void fetchRelevantCardsForDay(int daysFromNow, MatrixCursor result) {
        Logger2.debug("AolMail - DashboardCardQueryTask", "cardSorting - fetchRelevantCardsForDay " + daysFromNow);
        long ms = System.currentTimeMillis();

        if (!Utils.isActivityAlive(context)) return;

        Cursor next = context.getContentResolver().query(MessageColumns.contentUri,
                null,
                buildQuery(DayRangeUtils.dayStartPlus(ms, daysFromNow), DayRangeUtils.dayStartAfter(ms, daysFromNow), true),
                null,
                null);

        // A null cursor from the resolver adds nothing.
        countCards(next, result, true);

        if (!Utils.isActivityAlive(context)) return;

        Cursor prev = context.getContentResolver().query(MessageColumns.contentUri,
                null,
                buildQuery(DayRangeUtils.dayStartBefore(ms, daysFromNow), DayRangeUtils.dayStartShifted(ms, daysFromNow), false),
                null,
                null);

        countCards(prev, result, false);
    }

    /**
     * The last two passes have no date bound on one side: every card from the next week's start
     * onward, as a relevant pass, then every card before the earlier week boundary.
     */
    private void fetchNonRelevantCards(MatrixCursor result) {
        Logger2.debug("AolMail - DashboardCardQueryTask", "cardSorting - fetchNonRelevantCards");
        long ms = System.currentTimeMillis();
        if (!Utils.isActivityAlive(context)) return;

        Cursor nextWeek = context.getContentResolver().query(MessageColumns.contentUri,
                null,
                buildQuery(DayRangeUtils.weekStartAfter(ms), -1, true),
                null,
                null);

        countCards(nextWeek, result, true);

        Logger2.debug("AolMail - DashboardCardQueryTask", "***** relevantCardsCount - " + (result != null ? result.getCount() : 0));

        if (!Utils.isActivityAlive(context)) return;

        Cursor past = context.getContentResolver().query(MessageColumns.contentUri,
                null,
                buildQuery(DayRangeUtils.weekStartBefore(ms), -1, false),
                null,
                null);

        // Older cards are appended only when includeNonRelevant is set, but they are counted
        // either way. That count becomes the value reported to the listener.
        relevantCount = copyCards(past, result, includeNonRelevant, false);
    }

    /**
     * After this, notifyListener does nothing and createCalendarCards returns early. The other
     * passes depend on Utils.isActivityAlive with a null context.
     */
    public void detach() {
        this.listener = null;
        this.context = null;
    }

    /**
     * Fills threadTypes with a comma-separated list of card types for each valid thread, which
     * copyCards uses to spot threads that hold several types.
     */
    private void loadThreadTypes() {
        Context context = this.context;
        if (!Utils.isActivityAlive(context)) return;

        String sql = "select group_concat(cards.card_type) as all_types, thread_id from cards where valid = 1 group by thread_id";
        Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, null, sql, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String allTypes = cursor.getString(0);
                    String threadId = cursor.getString(1);
                    threadTypes.put(threadId, allTypes);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Case-insensitive match against DashboardAdapter.excludedFolders. An empty or null folder is
     * never excluded.
     */
    private boolean isExcludedType(String folder) {
        if(TextUtils.isEmpty(folder)) return false;
        for(String f : DashboardAdapter.excludedFolders) {
            if(f.equalsIgnoreCase(folder)) return true;
        }
        return false;
    }


    /**
     * Every type-11 card is deleted and then recreated from visible calendars' events that are not
     * status 2. Only events on the first day that has any are reinserted, so each run replaces the
     * calendar cards rather than adding to them.
     */
    private void createCalendarCards() {
        Context context = this.context;
        if (context == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();

        //delete cards first
        String where =  "card_type=?";
        String[] args = { "11" };
        resolver.delete(MailProviderContract.CardColumns.contentUri, where, args);

        TimeZone tz = TimeZone.getDefault();
        // Both window ends are shifted by the zone's current offset before they are compared with
        // start_date. With an offset of 7,200,000 ms, the seven-day window starts two hours after
        // the raw current time.
        int tzOffset = tz.getOffset(System.currentTimeMillis());

        Calendar cal = Calendar.getInstance(AppGlobals.getLocale());

        long now = System.currentTimeMillis() + tzOffset;
        cal.add(Calendar.DAY_OF_YEAR, 7);
        long upcomingTime = cal.getTimeInMillis() + tzOffset;

        String query = String.format("select * from events where (cal_id in (select _id from calendars where visible=1)) " +
                "AND events.start_date >= %s AND events.start_date < %s and events.status !=2 order by start_date ASC, aid ASC,  name ASC", now, upcomingTime);

        Cursor c = resolver.query(MessageColumns.contentUri, null, query , null, null);

        // currentDay starts as today's day. The first event on or after it fixes the day,
        // and events on that day are inserted until a later day ends the loop. Year and day of
        // year are compared together, so days in the next month or year keep their order.
        int currentDay = 0;
        boolean checkStart = false;
        if (c != null) {
            if (c.moveToFirst()) {
                cal.setTimeInMillis(System.currentTimeMillis());
                // Day keys are year times 1000 plus day of year. DAY_OF_YEAR is at most 366, so
                // keys sort by year and then day: day 365 of year 1 is 1365 and day 1 of year 2 is
                // 2001.
                currentDay = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
                do {
                    int calId = c.getInt(c.getColumnIndex("aid"));
                    cal.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("start_date")));

                    int tmpDay = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
                    // Events on an earlier day key are skipped. The first later event fixes the
                    // day, and the loop stops at the first event on a later day, which works
                    // because the query sorts by start date.
                    if(tmpDay >= currentDay) {
                        if(checkStart == false && tmpDay >= currentDay) {
                            currentDay = tmpDay;
                            checkStart = true;
                        } else if (tmpDay > currentDay) break;

                        CalendarEvent event = new CalendarEvent(c);
                        insertCalendarCard(resolver, calId, event);
                    }

                } while (c.moveToNext());
            }
            c.close();
        }

    }

    /**
     * Writes one type-11 card only when the event gives a card JSON and the account has an
     * address. gid is -1 and thread_id is the event uid, so copyCards shows one card per uid. The
     * asset id is random on every insert.
     */
    public static void insertCalendarCard(ContentResolver resolver,int aid, CalendarEvent event) {
        // The event start and end become the date of interest and expiry, which lets
        // DAY_RANGE_CLAUSE match an event that is still in progress.
        String cardJson = CalendarCard.toCardJson(event);
        if(!TextUtils.isEmpty(cardJson) && AppGlobals.getSession().getActiveAccount(true).getEmail() != null) {
            ContentValues values = new ContentValues();
            values.put("aid", aid);
            values.put("gid", -1);
            String assetId = UUID.randomUUID().toString();
            String threadId = event.getUid();
            values.put("asset_id", assetId);
            values.put("card_type", 11);
            values.put("valid", 1);
            values.put("card_info", cardJson);
            values.put("date_of_interest", event.getStartDate());
            values.put("date_of_interest_expiry_time", event.getEndDate());
            values.put("thread_id", threadId);
            values.put("hash",event.getCalendarIdString());
            resolver.insert(CardColumns.contentUri, values);
        }
    }
}
