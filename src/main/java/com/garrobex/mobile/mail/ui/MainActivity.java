package com.garrobex.mobile.mail.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.calendar.ui.AgendaFragment;
import com.garrobex.mobile.mail.calendar.ui.EventFragment;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.CollapseListener;
import com.garrobex.mobile.mail.callbacks.ComposeListener;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.callbacks.DraftListener;
import com.garrobex.mobile.mail.callbacks.FragmentListener;
import com.garrobex.mobile.mail.callbacks.ItemListener;
import com.garrobex.mobile.mail.callbacks.LoadListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.callbacks.SwipeListener;
import com.garrobex.mobile.mail.callbacks.ValueListener;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.callbacks.VisibilityListener;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.cards.CardType;
import com.garrobex.mobile.mail.cards.CustomStackData;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.Flags;
import com.garrobex.mobile.mail.cards.FolderInfo;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.cards.MessageListEvent;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.compose.ReplyForwardBuilder;
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mail.event.OpenEvent;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.ScheduledTime;
import com.garrobex.mobile.mail.stack.CustomStackManagerFragment;
import com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment;
import com.garrobex.mobile.mail.stack.PhotoStackImageViewerWithToolbarFragment;
import com.garrobex.mobile.mail.stack.UserStackFragment;
import com.garrobex.mobile.mail.ui.cards.CardModel;
import com.garrobex.mobile.mail.ui.cards.MultiDealsFragment;
import com.garrobex.mobile.mail.ui.compose.ComposeMessageActivity;
import com.garrobex.mobile.mail.ui.dashboard.DashboardContainer;
import com.garrobex.mobile.mail.ui.dashboard.DashboardHost;
import com.garrobex.mobile.mail.ui.dashboard.DashboardListener;
import com.garrobex.mobile.mail.ui.dashboard.DashboardVisibilityController;
import com.garrobex.mobile.mail.ui.dialog.DatePickerFragment;
import com.garrobex.mobile.mail.ui.dialog.SnoozeCallback;
import com.garrobex.mobile.mail.ui.dialog.SnoozeDialogFragment;
import com.garrobex.mobile.mail.ui.dialog.TimePickerFragment;
import com.garrobex.mobile.mail.ui.message.MessageAttachmentsFragment;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mail.ui.message.MessageFragment;
import com.garrobex.mobile.mail.ui.messagelist.BaseMessageListFragment;
import com.garrobex.mobile.mail.ui.messagelist.FolderMessageListFragment;
import com.garrobex.mobile.mail.ui.messagelist.ThreadMessageListFragment;
import com.garrobex.mobile.mail.ui.nav.AccountsNavigationFragment;
import com.garrobex.mobile.mail.ui.search.SearchMessageListFragment;
import com.garrobex.mobile.mail.ui.settings.SettingsActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.SmartFolder;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.CustomStackQueryRequest;
import com.garrobex.mobile.mailcore.command.MergeCustomStacksCommand;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The main screen: the message list with its toolbar, the reader over it, the dashboard, the
 * agenda and event views, user stacks, the accounts drawer (start) and the developer drawer
 * (end). It opens what StartActivity, the notifications, the widget and the alarms ask for.
 */
public class MainActivity extends BaseActivity implements ComposeListener, DashboardHost, DashboardListener,
        DashboardContainer.DashboardListener, CardUpdateListener, CollapseListener, VisibilityListener, LoadListener,
        SwipeListener, DataChangeListener, SnoozeDialogFragment.SnoozeListener, SnoozeCallback,
        DatePickerFragment.DateSetListener, AgendaFragment.AgendaListener, MailView, ViewHost, DraftListener, ValueListener, ItemListener,
        FragmentListener {

    private static final String LIST_TAG = "message_list";
    private static final String SEARCH_TAG = "search_list";
    private static final String READER_TAG = "message_reader";
    private static final String SINGLE_TAG = "single_message_reader";
    private static final String THREAD_TAG = "card_thread_list";
    private static final String DEALS_TAG = "multi_deals";

    /** Used by the developer drawer's mock locations; null until a location client is connected. */
    public GoogleApiClient googleApiClient;

    private AltoDrawerLayout drawerLayout;
    private DashboardVisibilityController dashboard;
    /** The voice replies' builders, kept while one waits for its message (the bus holds them weakly). */
    private final ArrayList<ReplyForwardBuilder> voiceReplies = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (AltoDrawerLayout) findViewById(R.id.drawer_layout);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.listfrag_layout, new FolderMessageListFragment(), LIST_TAG)
                    .replace(R.id.left_drawer, new AccountsNavigationFragment())
                    .replace(R.id.right_drawer, new SettingsDeveloperFragment())
                    .commit();
            handleIntent(getIntent());
        }
    }

    /** The undo time of the held action is over (MessageActionManager's timeout). */
    private final EventListener<OpenEvent> undoTimeoutListener = new EventListener<OpenEvent>(OpenEvent.class) {
        @Override
        public boolean onEvent(OpenEvent event) {
            commitHeldAction();
            return true;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        AppGlobals.getSession().getEventBus().addListener(undoTimeoutListener);
    }

    /** Leaving the main screen sends the held action. */
    @Override
    protected void onPause() {
        super.onPause();
        AppGlobals.getSession().getEventBus().removeListener(undoTimeoutListener);
        commitHeldAction();
    }

    /**
     * The action held back for undo (archive, delete, move, spam, snooze) goes to the server; the
     * reader on screen ends its undo footer with it.
     */
    private void commitHeldAction() {
        Fragment reader = getSupportFragmentManager().findFragmentByTag(READER_TAG);
        if (reader instanceof MessageContainerFragment && ((MessageContainerFragment) reader).getCurrentMessage() != null)
            ((MessageContainerFragment) reader).getCurrentMessage().onClearSelectionRequest();
        MessageActionManager.getInstance().commitPending();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Share/mailto and widget-compose intents go on to compose; calendar alarms open the agenda;
     * a widget row opens its message, its more-messages row the account's inbox; a notification
     * opens the list of its folder and its message, a voice reply given on it is sent, and a card
     * notification's button does what it names.
     */
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || "com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_COMPOSE_ACTION".equals(action)) {
            Intent compose = new Intent(intent);
            compose.setClass(this, ComposeMessageActivity.class);
            // compose reads a share or mailto (type 10) from the intent as it came
            if (!"com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_COMPOSE_ACTION".equals(action))
                compose.putExtra("com.garrobex.mobile.mail.ui.compose.composeType", 10).putExtra("shareIntent", intent);
            startActivity(compose);
        }
        else if (intent.hasExtra("eventId") || intent.hasExtra("calId")) {
            showAgenda();
        }
        else if ("com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_ACTION".equals(action)) {
            Account account = AppGlobals.getSession().getAccountManager().getAccountByAddress(intent.getStringExtra("AccountGUID"));
            if (!intent.getBooleanExtra("MoreMessagesAction", false))
                openMessage(account, intent.getIntExtra("MessageLID", 0), null);
            else if (account != null) {
                AppGlobals.getSession().switchAccount(account);
                onMessageChanged(account.getPrimaryFolder(), false);
            }
        }
        else if (intent.hasExtra("mid") || intent.hasExtra("CardGID")) {
            String folder = intent.getStringExtra("folder");
            // a card notification's button names its account by id, a mail notification by guid
            Account account = intent.hasExtra("accountId")
                    ? AppGlobals.getSession().getAccountManager().findAccountById(intent.getIntExtra("accountId", 0))
                    : AppGlobals.getSession().getAccountManager().getAccountByAddress(intent.getStringExtra("sn"));
            if (account == null)
                account = AppGlobals.getSession().getActiveAccount(true);
            if (account != null && !TextUtils.isEmpty(folder)) {
                MailFolder mailFolder = account.findFolder(folder);
                Fragment list = getSupportFragmentManager().findFragmentByTag(LIST_TAG);
                if (mailFolder != null && list instanceof FolderMessageListFragment)
                    ((FolderMessageListFragment) list).selectFolder(mailFolder);
            }
            if (intent.hasExtra("mid"))
                handleNotification(intent, account, Integer.parseInt(intent.getStringExtra("mid")), folder);
        }
    }

    /**
     * A mail or card notification's message (its local id): a voice reply given on it goes to the
     * sender; a card button opens its url (1004) or the directions of its flight (1005); otherwise
     * (a tap, or the open button 1006) the message opens in the reader.
     */
    private void handleNotification(Intent intent, Account account, int lid, String folder) {
        int button = intent.getIntExtra("action", 0);
        if (intent.hasExtra("extra_voice_reply")) {
            ReplyForwardBuilder reply = new ReplyForwardBuilder();
            voiceReplies.add(reply);
            reply.handleVoiceReply(intent, folder, intent.getStringExtra("sn"), lid);
        }
        else if (button == 1004)
            CardUtils.launchLinkOrToast(intent.getStringExtra("url"), this);
        else if (button == 1005) {
            Object card = DbQueryHelper.loadCardData(this, account.getAccountId(), Integer.parseInt(intent.getStringExtra("gid")));
            if (card instanceof FlightCard)
                CardUtils.handleFlightOverflowAction((FlightCard) card, R.id.menu_get_direction, this, this, 0);
        }
        else
            openMessage(account, lid, folder);
    }

    /**
     * The message of the local id in the account opens in the reader, with the folder named, else
     * the folder it is stored in.
     */
    private void openMessage(Account account, int lid, String folder) {
        if (account == null)
            return;
        if (TextUtils.isEmpty(folder)) {
            FullMailMessage message = AppGlobals.getSession().getFullMessage(account.getAccountId(), lid);
            if (message != null)
                folder = message.getFolder();
        }
        openCardDetails(account.getAccountId(), lid, folder);
    }

    /**
     * Opens the reader for a list row over the list, in place of a reader already open.
     */
    public void openMessage(MessageRecord record, int listType, String folderName, Cursor cursor, int position) {
        if (record == null)
            return;
        CardType card = new CardType(record.getLid(), record.getGid(), "", record.getAid(), record.getCid(), 0);
        // the reader loads its own cursor (not expanded); the list's cursor closes when the list reloads
        RowItem row = new RowItem(card, listType, folderName, null, false, position);
        MessageContainerFragment reader = MessageContainerFragment.newInstance(row, null, folderName,
                new Flags(true, true, false), false, READER_TAG, true, 0);
        getSupportFragmentManager().popBackStack(READER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_holder, reader, READER_TAG)
                .addToBackStack(READER_TAG).commitAllowingStateLoss();
    }

    public void openMoveToFolder(int accountId) {
        super.openMoveToFolder(accountId);
    }

    /**
     * The folder picked on the move-to-folder screen (request 4) gets the selected messages.
     * Settings (request 100) passes on an account signed out or removed there: 101 for the only
     * account (or all, signed out), 102 with the id of one of several, 2 when it already removed
     * the last one. The list and drawer then show another account, or with none left the app
     * starts over (the account chooser).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            FolderInfo info = data.getParcelableExtra("folder_info");
            Account account = AppGlobals.getSession().getActiveAccount(true);
            if (info != null && account != null)
                MessageActionManager.getInstance().applyLabel(account.findFolder(info.getInternalName()));
        }
        else if (requestCode == 100 && data != null && (resultCode == 2 || resultCode == 101 || resultCode == 102)) {
            DataModel session = AppGlobals.getSession();
            boolean keep = data.getBooleanExtra("com.garrobex.mobile.mail.ui.settings.remove_from_collection", false);
            if (resultCode == 101)
                session.signOut(keep);
            else if (resultCode == 102)
                session.clearAccountData(session.getAccountManager().findAccountById(
                        data.getIntExtra("com.garrobex.mobile.mail.ui.settings.account_id", -1)), keep);
            if (session.hasNoAccounts()) {
                startActivity(new Intent(this, StartActivity.class));
                finish();
            }
            else
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.listfrag_layout, new FolderMessageListFragment(), LIST_TAG)
                        .replace(R.id.left_drawer, new AccountsNavigationFragment())
                        .commitAllowingStateLoss();
        }
    }

    public void closeDrawer(int gravity) {
        drawerLayout.closeDrawer(gravity);
    }

    public void showAgenda() {
        getSupportFragmentManager().beginTransaction().replace(R.id.overlay_holder, new AgendaFragment())
                .addToBackStack("agenda").commitAllowingStateLoss();
    }

    /**
     * The new event screen needs an editable calendar; without one the user is told, as the
     * dashboard's add-event does.
     */
    public void showNewEvent() {
        if (!AppGlobals.getSession().getCalendarManager().hasLargeCalendar()) {
            Utils.showToast(this, R.string.no_editable_calendars);
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(getViewEventHolderId(), new EventFragment())
                .addToBackStack("view_event_fragment").commitAllowingStateLoss();
    }

    public int getViewEventHolderId() {
        return R.id.view_event_holder;
    }

    public void showStatusMessage(String message, boolean isError, boolean longDuration) {
        if (!TextUtils.isEmpty(message))
            Utils.showToast(this, message, longDuration ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT);
    }

    public void onCardRangeUpdated(int accountId, int localId) {
        onRangeUpdated(accountId, localId);
    }

    private BaseMessageListFragment currentList() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(SEARCH_TAG);
        if (f == null)
            f = getSupportFragmentManager().findFragmentByTag(LIST_TAG);
        return f instanceof BaseMessageListFragment ? (BaseMessageListFragment) f : null;
    }

    private DashboardVisibilityController getDashboard() {
        if (dashboard == null)
            dashboard = new DashboardVisibilityController((FrameLayout) findViewById(R.id.dashboard_holder), this, this, false);
        return dashboard;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
            return;
        }
        // A reader, event or agenda opened over the dashboard closes first
        if (dashboard != null && dashboard.isShown() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showDashboard(false);
            return;
        }
        // A mail opened on its own leaves as its toolbar's back button closes it
        int top = getSupportFragmentManager().getBackStackEntryCount() - 1;
        if (top >= 0 && SINGLE_TAG.equals(getSupportFragmentManager().getBackStackEntryAt(top).getName())) {
            showError(SINGLE_TAG);
            return;
        }
        super.onBackPressed();
    }

    // ---- ComposeListener (message list toolbar) ----

    /**
     * A user stack's message list reports a menu item before it runs the item's action itself.
     */
    @Override
    public void onToolbarAction() {
    }

    @Override
    public void exitCollapsedMode() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean isDashboardOpen() {
        return dashboard != null && dashboard.isShown();
    }

    @Override
    public void showDashboard(boolean show) {
        if (show != isDashboardOpen())
            getDashboard().toggle(true);
    }

    @Override
    public void onDashboardShown() {
        onDashboardShowing();
    }

    @Override
    public void onDashboardHidden() {
        onDashboardHiding(true);
    }

    /**
     * The navigation button opens the accounts drawer on the top list; on a pushed list it goes back.
     */
    @Override
    public void onNavigationSelected(int variant) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            onBackPressed();
        else
            drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void openSearch() {
        SearchMessageListFragment search = SearchMessageListFragment.newInstance("", currentList() != null ? currentList().getCurrentFolder() : null);
        getSupportFragmentManager().beginTransaction().add(R.id.listfrag_layout, search, SEARCH_TAG)
                .addToBackStack(SEARCH_TAG).commitAllowingStateLoss();
    }

    @Override
    public void closeSearch() {
        getSupportFragmentManager().popBackStack(SEARCH_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // ---- DashboardHost / DashboardListener ----

    @Override
    public boolean isVisible() {
        return isDashboardOpen();
    }

    @Override
    public void setLoading(boolean visible) {
        getDashboard().toggle(true);
    }

    @Override
    public void onCardsChanged() {
        showAgenda();
    }

    @Override
    public void onCardsRefresh() {
        showNewEvent();
    }

    @Override
    public android.app.Activity getActivity2() {
        return this;
    }

    @Override
    public void onDashboardShowing() {
        findViewById(R.id.dashboard_holder).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDashboardHiding(boolean animated) {
        findViewById(R.id.dashboard_holder).setVisibility(View.GONE);
    }

    @Override
    public void onWelcomeActionTapped() {
        showDashboard(false);
    }

    @Override
    public void onListScrolled() {
    }

    /**
     * A tapped card (dashboard or deals) opens its message in the reader: the account id, the
     * message's local id and its folder.
     */
    @Override
    public void openCardDetails(int accountId, int localId, String folderName) {
        openMessage(new MessageRecord(accountId, localId, null, 0), RowItem.TYPE_QUATERNARY, folderName, null, 0);
    }

    /**
     * A tapped card whose thread holds several messages opens the card thread's list; the account
     * id, the message's local id and the card thread id.
     */
    @Override
    public void openCardById(int position, int id, String cardId) {
        ThreadMessageListFragment thread = ThreadMessageListFragment.newCardInstance(new DrawerItem(position, "", 0), position, cardId);
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_holder, thread, THREAD_TAG)
                .addToBackStack(THREAD_TAG).commitAllowingStateLoss();
    }

    // ---- CardUpdateListener ----

    /**
     * A card's Add to calendar: each of the card's events opens in the calendar's new-event
     * screen, filled in with its title, start, end and place. An event that carries a
     * confirmation (a flight's later legs) asks it first.
     */
    @Override
    public void onCardsChanged(ArrayList<CardModel> cards, int dbId, int threadId, int accountId) {
        for (CardModel card : cards) {
            final Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, card.getTimestamp())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, card.getDuration())
                    .putExtra(CalendarContract.Events.TITLE, card.getLabel())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, card.getDescription());
            if (TextUtils.isEmpty(card.getDetail()))
                startActivity(insert);
            else
                new AlertDialog.Builder(this, Utils.getDialogStyle()).setMessage(card.getDetail())
                        .setPositiveButton(R.string.ok_button, (dialog, which) -> startActivity(insert))
                        .setNegativeButton(R.string.cancel_button, null).show();
        }
    }

    /**
     * A deals card's "View all deals" (dashboard, all deals) or "View n more deals" (list, the
     * sender's deals) opens the deals list.
     */
    @Override
    public void onItemChanged(MessageRecord record, boolean isEvent) {
        MultiDealsFragment deals = MultiDealsFragment.newInstance(record, null, isEvent);
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_holder, deals, DEALS_TAG)
                .addToBackStack(DEALS_TAG).commitAllowingStateLoss();
    }

    @Override
    public void onToggled(int accountId, int localId, boolean isEvent) {
    }

    @Override
    public void onPositionChanged(int accountId, int localId) {
    }

    @Override
    public void onTitleChanged(String title) {
        setTitle(title);
    }

    @Override
    public void onItemUpdated(int accountId, int localId, int cardType, boolean bulkAction) {
    }

    /**
     * A deal card's "View message", with the card's account id, its message's local id and its
     * folder: the message opens in the reader, as a tapped card's does.
     */
    @Override
    public void onTextUpdated(int accountId, int localId, String folderName) {
        openCardDetails(accountId, localId, folderName);
    }

    /**
     * A card's Share, with the card's account id and its message's local id: the message's
     * subject and text go to the share chooser.
     */
    @Override
    public void onRangeUpdated(int accountId, int localId) {
        Cursor c = DbQueryHelper.queryMessageByLid(this, localId, accountId);
        if (c == null)
            return;
        if (c.moveToFirst())
            Utils.shareTextContent(this, c.getString(c.getColumnIndex("subject")), c.getString(c.getColumnIndex("snippet")));
        c.close();
    }

    // ---- reader / list hosts ----

    @Override
    public void onCollapse() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public boolean isReady() {
        return !isFinishing();
    }

    /**
     * The list or the reader met an account in error (null when the reader's error named none).
     */
    @Override
    public void onLoadCompleted(Account account) {
        if (account != null)
            onDownloadFinished(account, true);
    }

    @Override
    public void onDataChanged(int index, Object item) {
        handleMenuAction(index, item);
    }

    // ---- SwipeListener (accounts drawer) ----

    @Override
    public boolean canSwipe() {
        return true;
    }

    /**
     * A drawer stack: a custom stack (its id is the filter's folder name) opens in its own view
     * over the list; other stacks filter the list.
     */
    @Override
    public void onEventSelected(StackFilter filter) {
        closeDrawer(GravityCompat.START);
        if (!TextUtils.isEmpty(filter.getFolderName())) {
            getSupportFragmentManager().beginTransaction().add(R.id.overlay_holder, UserStackFragment.newInstance(filter.getCount(),
                    filter.getFolderName(), filter.getName(), filter, null), "user_stack").addToBackStack("user_stack").commitAllowingStateLoss();
            return;
        }
        BaseMessageListFragment list = currentList();
        if (list != null)
            list.onSourceChanged(filter);
    }

    /**
     * The drawer's attention icon or re-sign-in line of an account in error: the re-sign-in prompt,
     * whose sign-in button comes back to onIndexChanged.
     */
    @Override
    public void onDownloadFinished(Account account, boolean login) {
        Utils.newResignDialog(getSupportFragmentManager(), account, false).show(getSupportFragmentManager(), "resignin");
    }

    @Override
    public void onIndexChanged(int accountId) {
        Account account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
        startActivityForResult(new Intent(this, LoginActivity.class).putExtra("requestEmailAddress", account.getEmail())
                .putExtra("requestEmailProvider", account.getMailAuthority()).putExtra("requestCode", 2)
                .putExtra("LoginActivity.LOGIN_MODE", "relogin"), 2);
    }

    /** The prompt offers no removal here (see onDownloadFinished). */
    @Override
    public void onItemAdded(Account account) {
    }

    /**
     * The drawer's create-stack tile, with the drawer's account: the stack editor.
     */
    @Override
    public void onPageSelected(int position) {
        closeDrawer(GravityCompat.START);
        showStackEditor(CustomStackManagerFragment.newForCreate(position));
    }

    private void showStackEditor(Fragment editor) {
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_holder, editor, "stack_editor")
                .addToBackStack("stack_editor").commitAllowingStateLoss();
    }

    /**
     * The drawer's settings button.
     */
    @Override
    public void onDismiss() {
        closeDrawer(GravityCompat.START);
        startActivityForResult(new Intent(this, SettingsActivity.class), 100);
    }

    @Override
    public void onMessageChanged(MailFolder folder, boolean isAdRequest) {
        closeDrawer(GravityCompat.START);
        Fragment list = getSupportFragmentManager().findFragmentByTag(LIST_TAG);
        if (list instanceof FolderMessageListFragment)
            ((FolderMessageListFragment) list).selectFolder(folder);
    }

    // ---- snooze, date ----

    /**
     * A time picked in the snooze dialog (or a custom day and time): the reader snoozes the
     * message its snooze action put in the selection (a mail opened on its own snoozes itself).
     */
    @Override
    public void onSnoozeUntil(long eventTime) {
        ScheduledTime time = new ScheduledTime();
        time.timeInMillis = eventTime;
        Fragment reader = getSupportFragmentManager().findFragmentByTag(READER_TAG);
        Fragment single = getSupportFragmentManager().findFragmentByTag(SINGLE_TAG);
        if (single instanceof MessageFragment)
            ((MessageFragment) single).onMessageUpdated(time);
        else if (reader instanceof MessageContainerFragment)
            ((MessageContainerFragment) reader).onFlagsChanged(time);
        else // a list row's snooze: the row is in the selection
            MessageActionManager.getInstance().moveToFolder(time);
    }

    /** The dialog's unsnooze option: the message the reader put in the selection comes back. */
    @Override
    public void onSnoozeMessage(int aid, int listid, String cid, boolean isReadMode) {
        MessageActionManager.getInstance().unsnooze();
    }

    /** The dialog's custom option: a day, then a time (onDateChosen, onTimeChosen). */
    @Override
    public void onCustomSnooze() {
        DatePickerFragment.newInstance(false).show(getSupportFragmentManager(), "snooze_date");
    }

    /** The snooze dialog was dismissed: the reader's message leaves the selection again. */
    @Override
    public void onCancel() {
        AppGlobals.getSession().getEditMessagesManager().clearSelection(true);
    }

    /**
     * The reader's snooze action, with its message selected: the snooze dialog, which offers to
     * unsnooze when the list shows the snoozed stack.
     */
    @Override
    public void onSnooze(int aid, int lid, int index, String cid, String text, long snoozeTime) {
        Bundle args = new Bundle();
        args.putBoolean("include_unsnooze", AppGlobals.getSession().isSnoozeEnabled());
        SnoozeDialogFragment dialog = new SnoozeDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "snooze_dialog");
    }

    /** The day of a custom snooze; its time comes next. */
    @Override
    public void onDateChosen(int year, int month, int day) {
        final ScheduledTime time = new ScheduledTime();
        time.year = year;
        time.month = month;
        time.dayOfMonth = day;
        Calendar now = Calendar.getInstance();
        TimePickerFragment.newInstance(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), new TimePickerFragment.TimeSetListener() {
            @Override
            public void onTimeChosen(int hour, int minute) {
                time.setHourMinute(hour, minute);
                if (time.timeInMillis <= System.currentTimeMillis()) {
                    // a time already past is not taken: the user picks a day and time again
                    Utils.showToast(MainActivity.this, R.string.snooze_option_custom);
                    onCustomSnooze();
                    return;
                }
                onSnoozeUntil(time.timeInMillis);
            }
        }).show(getSupportFragmentManager(), "snooze_time");
    }

    // ---- AgendaListener ----

    /**
     * A card row of the agenda: its card dialog was tapped, which reports the account id, the
     * message's local id, its folder and the card thread id. The card's message opens.
     */
    @Override
    public void onEventClicked(int calendarId, int position, String eventId, String recurrenceId) {
        openCardDetails(calendarId, position, eventId);
    }

    @Override
    public void onAgendaClosed() {
    }

    /**
     * The agenda's add-event button.
     */
    @Override
    public void onAddEvent() {
        showNewEvent();
    }

    // ---- MailView (reader) ----

    @Override
    public void showMessageState(FullMailMessage message, boolean isActionBarVisible, String title) {
        Fragment reader = getSupportFragmentManager().findFragmentByTag(READER_TAG);
        if (reader instanceof MessageContainerFragment)
            ((MessageContainerFragment) reader).onMessageChanged(message);
    }

    @Override
    public void showSummary(MessageListEvent event) {
    }

    /** The menu state of the message on the page of the reader named address, for its toolbar. */
    @Override
    public void showBinding(MenuLabelCache labelCache, String address) {
        Fragment reader = getSupportFragmentManager().findFragmentByTag(address);
        if (reader instanceof MessageContainerFragment)
            ((MessageContainerFragment) reader).updateToolbar(labelCache);
    }

    @Override
    public boolean isBusy() {
        return isBusy;
    }

    @Override
    public Cursor getCursor() {
        BaseMessageListFragment list = currentList();
        return list != null && list.getAdapter() != null ? list.getAdapter().getCursor() : null;
    }

    /** The reader's toolbar item for the attachments of the conversation. */
    @Override
    public void updateItems(SparseArray<FullMailMessage> itemMap) {
        showItems(itemMap);
    }

    @Override
    public void notifyResultDetail(int requestCode, int resultCode, String data, String details) {
    }

    /**
     * Compose from the reader with these extras: a draft to edit (type 4), or a mailto link or a
     * tapped address (type 6).
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        startActivity(new Intent(this, ComposeMessageActivity.class).putExtras(savedInstanceState));
    }

    /** Move in the reader: the message is selected, the folder is picked next. */
    @Override
    public void showMessage(FullMailMessage message) {
        openMoveToFolder(message.getAccountIndex());
    }

    /**
     * The reader named message has closed, or has no message to show: it leaves the screen. When
     * it is a mail opened on its own, the conversation reader under it shows what was done to the
     * mail (a held action hides it and shows Undo).
     */
    @Override
    public void showError(String message) {
        getSupportFragmentManager().popBackStack(message, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment reader = getSupportFragmentManager().findFragmentByTag(READER_TAG);
        if (SINGLE_TAG.equals(message) && reader instanceof MessageContainerFragment && ((MessageContainerFragment) reader).getCurrentMessage() != null)
            ((MessageContainerFragment) reader).getCurrentMessage().applyPendingChanges();
    }

    @Override
    public void notifyResult(int requestCode, int resultCode, String data) {
    }

    /**
     * The reader named status is done: closed from its toolbar, its message moved away or gone.
     * It slides out and then reports showError; a mail opened on its own leaves at once.
     */
    @Override
    public void showStatus(boolean available, String status) {
        Fragment reader = getSupportFragmentManager().findFragmentByTag(status);
        if (reader instanceof MessageContainerFragment)
            ((MessageContainerFragment) reader).closeView(true);
        else if (reader instanceof MessageFragment)
            showError(status);
    }

    @Override
    public void showMessageAction(boolean enabled, FullMailMessage message, String action) {
    }

    /**
     * Reply (36), reply all (37) or forward (38) in the reader: compose types 7, 8 and 9 load the
     * message by its id.
     */
    @Override
    public void showDetails(CardMeta card) {
        MessageFragment.ExpandedInfo info = (MessageFragment.ExpandedInfo) card.getPayload();
        startActivity(new Intent(this, ComposeMessageActivity.class).putExtra("com.garrobex.mobile.mail.ui.compose.composeType",
                card.getType() - 29).putExtra("replyOrForwardMessageId", info.getIndex()).putExtra("accountId", card.getIndex()));
    }

    /** Create an event from the reader: a new event named after the message (the extras). */
    @Override
    public void saveState(Bundle outState) {
        EventFragment event = new EventFragment();
        event.setArguments(outState);
        getSupportFragmentManager().beginTransaction().replace(getViewEventHolderId(), event)
                .addToBackStack("view_event_fragment").commitAllowingStateLoss();
    }

    @Override
    public boolean canOpen(FullMailMessage message) {
        return true;
    }

    /**
     * One mail of the conversation in the reader (its body tapped twice) opens on its own over it:
     * a reader page in single view (the item's type, its key "-" and the local id), with its own
     * toolbar.
     */
    @Override
    public void bindItem(RowItem item) {
        MessageFragment single = MessageFragment.newInstance(item, true, AppGlobals.getSession().isShowAvatar(), null, SINGLE_TAG, true);
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_holder, single, SINGLE_TAG)
                .addToBackStack(SINGLE_TAG).commitAllowingStateLoss();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void showList(ArrayList<EmailAddress> addresses) {
    }

    /** The attachments of these messages as one list over the reader. */
    @Override
    public void showItems(SparseArray<FullMailMessage> itemMap) {
        MessageAttachmentsFragment attachments = MessageAttachmentsFragment.newInstance(true);
        attachments.setMessages(itemMap);
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_holder, attachments, "MESSAGE_ATTACHMENTS_FRAGMENT")
                .addToBackStack("MESSAGE_ATTACHMENTS_FRAGMENT").commitAllowingStateLoss();
    }

    @Override
    public void refresh() {
        BaseMessageListFragment list = currentList();
        if (list != null)
            list.scheduleLoad();
    }

    // ---- ViewHost, DraftListener, ValueListener, FragmentListener (user stacks) ----

    // The stack screens and the photo viewer report their start, pause and attach; the main
    // screen has nothing to do on them, as the attach stack screen (StackActivity) hasn't.
    @Override
    public void onResume2() {
    }

    @Override
    public void onPause2() {
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
    }

    @Override
    public void onPageLoaded(int page) {
    }

    /** A tapped photo of a stack's Photos tab: the photo viewer over the stack, on that photo. */
    @Override
    public void onPhotoTapped(MailAttachment asset, Account account, String searchQuery, String listName, String stackId) {
        Bundle args = new Bundle();
        args.putParcelable(PhotoStackImageViewerFragment.ASSET_DATA, asset);
        args.putInt(PhotoStackImageViewerFragment.EXTRA_ACCOUNT_ID, account.getAccountId());
        args.putString(PhotoStackImageViewerFragment.EXTRA_SEARCH_TERM, searchQuery);
        args.putString(PhotoStackImageViewerFragment.EXTRA_USERSTACK_NAME, listName);
        args.putString(PhotoStackImageViewerFragment.EXTRA_USERSTACK_ID, stackId);
        PhotoStackImageViewerWithToolbarFragment viewer = PhotoStackImageViewerWithToolbarFragment.newInstance(null);
        viewer.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_holder, viewer, "PHOTO_STACK_IMAGE_VIEWER_FRAGMENT")
                .addToBackStack("PHOTO_STACK_IMAGE_VIEWER_FRAGMENT").commitAllowingStateLoss();
    }

    @Override
    public void onShow() {
        showActionBar();
    }

    @Override
    public void onSearch(String query, boolean voice, boolean finish) {
        openSearch();
    }

    @Override
    public void onDataLoaded(MailAttachment operation, GalleryImageItem item) {
    }

    @Override
    public void onClose2() {
        getSupportFragmentManager().popBackStack();
    }

    /** A user stack's navigation button: the accounts drawer. */
    @Override
    public void onNavigate(String menu) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /** A user stack's document or photo asks for its message: the account id, local id and folder. */
    @Override
    public void onItemAction(int index, int items, String from, int widget, boolean add) {
        openMessage(new MessageRecord(index, items, null, 0), RowItem.TYPE_QUATERNARY, from, null, 0);
    }

    @Override
    public void onHide() {
        hideActionBar();
    }

    @Override
    public void onItemAdded(CompletionListener listener) {
        if (listener != null)
            listener.onComplete();
    }

    @Override
    public void onPrepare() {
    }

    /** The user stack's edit item: the stack editor on that stack. */
    @Override
    public void onSelectionChanged(int index) {
        Fragment stack = getSupportFragmentManager().findFragmentByTag("user_stack");
        if (index == R.id.userstack_edit_stack && stack instanceof UserStackFragment)
            showStackEditor(CustomStackManagerFragment.newForEdit(((UserStackFragment) stack).getStackFilter().getCount(),
                    AppGlobals.getSession().getCustomStack(((UserStackFragment) stack).getStackId()), false));
    }

    @Override
    public void onFolderSelected(String folderId, String type, boolean store) {
    }

    @Override
    public void onEventSaved(CustomStackData item) {
    }

    @Override
    public void onStackDataChanged(CustomStackData item) {
    }

    /** The stack editor's close button. */
    @Override
    public void onEditorClosed() {
        getSupportFragmentManager().popBackStack("stack_editor", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onDetached() {
    }

    /**
     * The stack editor's save: the stack (without an id when it is new) goes to the server, which
     * answers with all the stacks; then the editor closes and the drawer shows them. The stack's
     * search query, which the server makes from its filters, is fetched next and merged with it.
     */
    @Override
    public void onStackSaved(String stackId, final String name, ArrayList<String> froms, ArrayList<String> tos,
                             ArrayList<String> keywords, int mask, String imagePath, String assetId, int color, int icon, int folders) {
        final Account account = AppGlobals.getSession().getActiveAccount(true);
        try {
            final JSONObject stack = new JSONObject().put("id", stackId).put("name", name).put("category", mask)
                    .put("color", String.format("#%06x", color & 0xffffff)).put("iconId", CustomStackData.iconNameFor(icon))
                    .put("filters", new JSONObject().put("from", new JSONArray(froms)).put("to", new JSONArray(tos))
                            .put("subject", new JSONArray(keywords)).put("folders", folders));
            AppGlobals.getSession().getCommandQueue().execute(new MergeCustomStacksCommand(new BaseCommand.CommandListener() {
                public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                    if (success) {
                        onEditorClosed();
                        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, new AccountsNavigationFragment())
                                .commitAllowingStateLoss();
                        // the server's answer gives a new stack its id
                        for (SmartFolder merged : ((MergeCustomStacksCommand) cmd).getMergedStacks())
                            if (name.equals(merged.getName()))
                                fetchStackQuery(account, merged.getId(), stack);
                    }
                }
            }, account, account.getSecret(), new JSONArray().put(stack)), false);
        } catch (JSONException e) {
            Utils.logException(e);
        }
    }

    /**
     * The stack's query for its filters (CustomStackHandler stores it in the stack's row), then the
     * stack with its query goes to the server, which keeps it for the next stack list.
     */
    private void fetchStackQuery(final Account account, final String stackId, final JSONObject stack) {
        JSONObject filters = stack.optJSONObject("filters");
        AppGlobals.getSession().getCommandQueue().execute(new CustomStackQueryRequest(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                CustomStackData saved = AppGlobals.getSession().getCustomStack(stackId);
                if (!success || saved == null || TextUtils.isEmpty(saved.getQuery()))
                    return;
                try {
                    stack.put("id", stackId).put("query", saved.getQuery());
                    AppGlobals.getSession().getCommandQueue().execute(new MergeCustomStacksCommand(null, account, account.getSecret(),
                            new JSONArray().put(stack)), false);
                } catch (JSONException e) {
                    Utils.logException(e);
                }
            }
        }, account, stackId, stack.optString("name"), filters.optJSONArray("from").toString(), filters.optJSONArray("to").toString(),
                filters.optJSONArray("subject").toString()), false);
    }

    @Override
    public void onValueReceived(String number, String operator) {
    }
}
