package com.garrobex.mobile.mail.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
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
import com.garrobex.mobile.mail.callbacks.LoadListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.callbacks.SwipeListener;
import com.garrobex.mobile.mail.callbacks.ValueListener;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.callbacks.VisibilityListener;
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
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.ui.cards.CardModel;
import com.garrobex.mobile.mail.ui.compose.ComposeMessageActivity;
import com.garrobex.mobile.mail.ui.dashboard.DashboardContainer;
import com.garrobex.mobile.mail.ui.dashboard.DashboardHost;
import com.garrobex.mobile.mail.ui.dashboard.DashboardListener;
import com.garrobex.mobile.mail.ui.dashboard.DashboardVisibilityController;
import com.garrobex.mobile.mail.ui.dialog.DatePickerFragment;
import com.garrobex.mobile.mail.ui.dialog.SnoozeCallback;
import com.garrobex.mobile.mail.ui.dialog.SnoozeDialogFragment;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mail.ui.messagelist.BaseMessageListFragment;
import com.garrobex.mobile.mail.ui.messagelist.FolderMessageListFragment;
import com.garrobex.mobile.mail.ui.messagelist.ThreadMessageListFragment;
import com.garrobex.mobile.mail.ui.nav.AccountsNavigationFragment;
import com.garrobex.mobile.mail.ui.search.SearchMessageListFragment;
import com.garrobex.mobile.mail.ui.settings.SettingsActivity;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

/**
 * The main screen: the message list with its toolbar, the reader over it, the dashboard, the
 * agenda and event views, user stacks, the accounts drawer (start) and the developer drawer
 * (end). It opens what StartActivity, the notifications, the widget and the alarms ask for.
 */
public class MainActivity extends BaseActivity implements ComposeListener, DashboardHost, DashboardListener,
        DashboardContainer.DashboardListener, CardUpdateListener, CollapseListener, VisibilityListener, LoadListener,
        SwipeListener, DataChangeListener, SnoozeDialogFragment.SnoozeListener, SnoozeCallback,
        DatePickerFragment.DateSetListener, AgendaFragment.AgendaListener, MailView, ViewHost, DraftListener, ValueListener {

    private static final String LIST_TAG = "message_list";
    private static final String SEARCH_TAG = "search_list";
    private static final String READER_TAG = "message_reader";
    private static final String THREAD_TAG = "card_thread_list";

    /** Used by the developer drawer's mock locations; null until a location client is connected. */
    public GoogleApiClient googleApiClient;

    private AltoDrawerLayout drawerLayout;
    private DashboardVisibilityController dashboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Share/mailto and widget-compose intents go on to compose; calendar alarms open the agenda;
     * a notification or widget row opens the list of its folder.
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
            startActivity(compose);
        }
        else if (intent.hasExtra("eventId") || intent.hasExtra("calId")) {
            showAgenda();
        }
        else if (intent.hasExtra("mid") || intent.hasExtra("CardGID")) {
            String folder = intent.getStringExtra("folder");
            Account account = AppGlobals.getSession().getActiveAccount(true);
            if (account != null && !TextUtils.isEmpty(folder)) {
                MailFolder mailFolder = account.findFolder(folder);
                Fragment list = getSupportFragmentManager().findFragmentByTag(LIST_TAG);
                if (mailFolder != null && list instanceof FolderMessageListFragment)
                    ((FolderMessageListFragment) list).selectFolder(mailFolder);
            }
        }
    }

    /**
     * Opens the reader for a list row over the list.
     */
    public void openMessage(MessageRecord record, int listType, String folderName, Cursor cursor, int position) {
        if (record == null)
            return;
        CardType card = new CardType(record.getLid(), record.getGid(), "", record.getAid(), record.getCid(), 0);
        // the reader loads its own cursor (not expanded); the list's cursor closes when the list reloads
        RowItem row = new RowItem(card, listType, folderName, null, false, position);
        MessageContainerFragment reader = MessageContainerFragment.newInstance(row, null, folderName,
                new Flags(true, true, false), false, READER_TAG, true, 0);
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

    public void onCardRangeUpdated(int start, int count) {
        onRangeUpdated(start, start + count);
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
        super.onBackPressed();
    }

    // ---- ComposeListener (message list toolbar) ----

    @Override
    public void onToolbarAction() {
        startActivity(new Intent(this, ComposeMessageActivity.class));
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
    public void openCardDetails(int position, int id, String num) {
        openMessage(new MessageRecord(position, id, null, 0), RowItem.TYPE_QUATERNARY, num, null, 0);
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

    @Override
    public void onCardsChanged(ArrayList<CardModel> cards, int offset, int index, int len) {
    }

    @Override
    public void onItemChanged(MessageRecord record, boolean isEvent) {
    }

    @Override
    public void onToggled(int position, int previous, boolean isEvent) {
    }

    @Override
    public void onPositionChanged(int index, int position) {
    }

    @Override
    public void onTitleChanged(String title) {
        setTitle(title);
    }

    @Override
    public void onItemUpdated(int min, int max, int position, boolean isEvent) {
    }

    @Override
    public void onTextUpdated(int min, int max, String text) {
    }

    @Override
    public void onRangeUpdated(int min, int max) {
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

    @Override
    public void onLoadCompleted(Account account) {
        View progress = findViewById(R.id.message_loading_progress_container);
        if (progress != null)
            progress.setVisibility(View.GONE);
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

    @Override
    public void onEventSelected(StackFilter filter) {
        closeDrawer(GravityCompat.START);
        BaseMessageListFragment list = currentList();
        if (list != null)
            list.onSourceChanged(filter);
    }

    @Override
    public void onDownloadFinished(Account account, boolean login) {
    }

    @Override
    public void onPageSelected(int position) {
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

    @Override
    public void onSnoozeUntil(long eventTime) {
    }

    @Override
    public void onSnoozeMessage(int aid, int listid, String cid, boolean isReadMode) {
    }

    @Override
    public void onCustomSnooze() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSnooze(int aid, int lid, int index, String cid, String text, long snoozeTime) {
    }

    @Override
    public void onDateChosen(int year, int month, int day) {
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
    public void onBackground() {
    }

    /**
     * The agenda's add-event button.
     */
    @Override
    public void onForeground() {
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

    @Override
    public void showBinding(MenuLabelCache labelCache, String address) {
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

    @Override
    public void updateItems(SparseArray<FullMailMessage> itemMap) {
    }

    @Override
    public void notifyResultDetail(int requestCode, int resultCode, String data, String details) {
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public void showMessage(FullMailMessage message) {
    }

    @Override
    public void showError(String message) {
        showStatusMessage(message, true, false);
    }

    @Override
    public void notifyResult(int requestCode, int resultCode, String data) {
    }

    @Override
    public void showStatus(boolean available, String status) {
        showStatusMessage(status, !available, false);
    }

    @Override
    public void showMessageAction(boolean enabled, FullMailMessage message, String action) {
    }

    @Override
    public void showDetails(CardMeta card) {
    }

    @Override
    public void saveState(Bundle outState) {
    }

    @Override
    public boolean canOpen(FullMailMessage message) {
        return true;
    }

    @Override
    public void bindItem(RowItem item) {
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void showList(ArrayList<EmailAddress> addresses) {
    }

    @Override
    public void showItems(SparseArray<FullMailMessage> itemMap) {
    }

    @Override
    public void refresh() {
        BaseMessageListFragment list = currentList();
        if (list != null)
            list.scheduleLoad();
    }

    // ---- ViewHost, DraftListener, ValueListener (user stacks) ----

    @Override
    public void onPageLoaded(int page) {
    }

    @Override
    public void onMessageSaved(MailAttachment operation, Account account, String from, String accountName, String users) {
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

    @Override
    public void onNavigate(String menu) {
    }

    @Override
    public void onItemAction(int index, int items, String from, int widget, boolean add) {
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

    @Override
    public void onSelectionChanged(int index) {
    }

    @Override
    public void onFolderSelected(String folderId, String type, boolean store) {
    }

    @Override
    public void onEventSaved(CustomStackData item) {
    }

    @Override
    public void onEventRemoved(CustomStackData item) {
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onDetached() {
    }

    @Override
    public void onDraftSaved(String subject, String message, ArrayList<String> contacts, ArrayList<String> attachments,
                             ArrayList<String> threads, int account, String fromAddress, String signature, int format, int includeSig, int threadid) {
    }

    @Override
    public void onValueReceived(String number, String operator) {
    }
}
