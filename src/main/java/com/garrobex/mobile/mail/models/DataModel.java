/*
 * The app's single MailProvider session. attachContext builds the managers and loads the accounts;
 * screens then reach the managers, the persisted settings and the on-screen state through this
 * object. Settings go through MailPreferences via small flag helpers, and per-account switches are
 * stored under "key.accountId". Message actions become ActionHelper commands, which an
 * ActionListener queues and counts down to a callback posted on the main thread. Command results
 * return through onCommandResult, which routes each one to its action listener, to the folder
 * editor's event, or to the generic result hook. Results meant for screens go out on the EventBus,
 * most of them posted to the main thread first.
 */
package com.garrobex.mobile.mail.models;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.JsonEvent;
import com.garrobex.mobile.mail.event.SearchEvent;
import com.garrobex.mobile.mail.event.QrCodeResponse;
import com.garrobex.mobile.mail.event.AuthEvent;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.attachment.AttachmentManager;
import com.garrobex.mobile.mail.calendar.AltoCalendarManager;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards.CustomStackData;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.models.preferences.PreferenceRegistry;
import com.garrobex.mobile.mail.notifications.UrbanAirshipManager;
import com.garrobex.mobile.mail.utils.AppConfigLoader;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.ActionCallback;
import com.garrobex.mobile.mailcore.MailListener;
import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.account.AttachmentsUploaderTask;
import com.garrobex.mobile.mailcore.account.ActionHelper;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.account.CaptchaHandler;
import com.garrobex.mobile.mailcore.account.DraftManager;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.account.SyncAssetsManager;
import com.garrobex.mobile.mailcore.account.SyncManager;
import com.garrobex.mobile.mailcore.account.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.cache.DetailCallback;
import com.garrobex.mobile.mailcore.cache.MessageJsonWriter;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.NamedCount;
import com.garrobex.mobile.mailcore.calendar.SearchIndex;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.ChangePrimaryCommand;
import com.garrobex.mobile.mailcore.command.RegisterDeviceCommand;
import com.garrobex.mobile.mailcore.account.RegisterDeviceHelper;
import com.garrobex.mobile.mailcore.account.LazyLoaderHelper;
import com.garrobex.mobile.mail.event.ConfirmEvent;
import com.garrobex.mobile.mailcore.command.SetLoginTokenRequest;
import com.garrobex.mobile.mailcore.command.GetLoginTokenCommand;
import com.garrobex.mobile.mailcore.command.GetLoginCodeCommand;
import com.garrobex.mobile.mailcore.command.FolderActionRequest;
import com.garrobex.mobile.mailcore.command.FromAddressCommand;
import com.garrobex.mobile.mailcore.command.GetMessageListCommand;
import com.garrobex.mobile.mailcore.command.GetMessagesByCidCommand;
import com.garrobex.mobile.mailcore.command.GetSnoozedMessageListCommand;
import com.garrobex.mobile.mailcore.command.JoinCollectionCommand;
import com.garrobex.mobile.mailcore.command.LeaveCollectionCommand;
import com.garrobex.mobile.mailcore.command.ListCardThreadMessagesCommand;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;
import com.garrobex.mobile.mailcore.command.SaveDraftCommand;
import com.garrobex.mobile.mailcore.command.SendMessageRequest;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.command.ContactsCommand;
import com.garrobex.mobile.mailcore.command.GetImageCommand;
import com.garrobex.mobile.mailcore.command.GetServiceProvidersCommand;
import com.garrobex.mobile.mailcore.command.PreferencesCommand;
import com.garrobex.mobile.mailcore.command.InviteRequest;
import com.garrobex.mobile.mailcore.command.ListAssetsCommand;
import com.garrobex.mobile.mail.event.SettingsEvent;
import com.garrobex.mobile.mail.event.FlagEvent;
import com.garrobex.mobile.mailcore.command.ListFoldersCommand;
import com.garrobex.mobile.mailcore.command.ReclassifyCommand;
import com.garrobex.mobile.mailcore.command.SearchAssetsCommand;
import com.garrobex.mobile.mailcore.command.SearchMessagesCommand;
import com.garrobex.mobile.mailcore.command.SendFeedbackCommand;
import com.garrobex.mobile.mailcore.calendar.FeedbackEntry;
import com.garrobex.mobile.mailcore.command.TrustKnownSenderCommand;
import com.garrobex.mobile.mailcore.command.UnsubscribeMessageCommand;
import com.garrobex.mobile.mailcore.command.UpdateAssetHideCommand;
import com.garrobex.mobile.mailcore.command.GetCustomStacksCommand;
import com.garrobex.mobile.mailcore.command.GetUserStackMessagesCommand;
import com.garrobex.mobile.mailcore.callbacks.PairCallback;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.credentials.CredentialProvider;
import com.garrobex.mobile.mailcore.credentials.CredentialServiceProvider;
import com.garrobex.mobile.mailcore.credentials.TokenCallback;
import com.garrobex.mobile.mailcore.account.ErrorReporter;
import com.garrobex.mobile.mailcore.cache.CardsHelper;
import com.garrobex.mobile.mailcore.io.TicketInfo;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CardColumns;
import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.cache.ResultCallback2;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mail.event.ActiveStatusEvent;
import com.garrobex.mobile.mail.event.MessageFolderEvent;
import com.garrobex.mobile.mail.event.MessageStatusEvent;
import com.garrobex.mobile.mail.event.SyncEvent;
import com.garrobex.mobile.mail.event.TextCountEvent;
import com.garrobex.mobile.mail.utils.DbQueryHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The session behind AppGlobals.getSession(): the app's MailProvider, holding the managers that do
 * the work and the state of what is on screen. Members hand on to those managers; persisted flags
 * are kept in MailPreferences.
 */
public class DataModel extends MailProvider {

    /**
     * Tag for every Logger2 line this class writes.
     */
    private static final String TAG = "DataModel";

    /**
     * Told once every command of a message action has reported back, or been stored while offline.
     */
    public interface Callback {
        /**
         * Runs on the main thread, because complete() posts it there.
         */
        void onComplete();
    }

    /**
     * What the folder list has selected, kept while the list is rebuilt.
     */
    public static class FolderState {
        /**
         * Held only in memory. Nothing in this class persists it, so it lasts as long as the
         * session object.
         */
        private String selectedFolder;
        private ArrayList<StackFilter> filters;
        private String folderKey;

        public void setSelectedFolder(String selectedFolder) {
            this.selectedFolder = selectedFolder;
        }

        public String getSelectedFolder() {
            return selectedFolder;
        }

        public void setFilters(ArrayList<StackFilter> filters) {
            this.filters = filters;
        }

        public ArrayList<StackFilter> getFilters() {
            return filters;
        }

        public void setFolderKey(String folderKey) {
            this.folderKey = folderKey;
        }

        public String getFolderKey() {
            return folderKey;
        }
    }

    /**
     * The dashboard animates only the first time it is opened in a session.
     */
    public static class DashboardState {
        /**
         * Starts true for each new session, so the first dashboard open in a session animates.
         */
        public boolean animationsEnabled = true;

        public void onDashboardOpened() {
            // Only turns the flag off; nothing in this class sets it back to true.
            animationsEnabled = false;
        }
    }

    /**
     * True while the message list and the reading view are shown side by side.
     */
    public boolean dualPane;

    /**
     * The application context when there is one, so the session never keeps an activity alive
     * through this field.
     */
    private Context context;
    /**
     * Created in attachContext. Every preference accessor below goes through it, so none of them
     * may run before that call.
     */
    private PreferenceRegistry preferenceRegistry;
    /**
     * Events for the screens travel on this bus. Most dispatches from command results go through
     * postOnMain first, so handlers run on the main thread.
     */
    private final EventBus eventBus = new EventBus();
    private EditMessagesManager editMessagesManager;
    private final BundleStore appState = new BundleStore();
    private final FolderState folderState = new FolderState();
    private final DashboardState dashboardState = new DashboardState();
    private AccountManager accountManager;
    private AltoCalendarManager calendarManager;
    private SyncManager syncManager;
    private SyncAssetsManager assetManager;
    private CaptchaHandler captchaHandler;
    private AttachmentManager attachmentManager;
    private ActionHelper actionHelper;
    private DraftManager draftManager;
    private CardsFactory cardsFactory;
    private ImageLoader thumbnailLoader;
    private UrbanAirshipManager pushManager;
    /**
     * Handed to the mail core through getCallbacks.
     */
    private final MailListener callbacks = new SessionCallbacks(this);
    private CredentialServiceProvider syncListener;
    /**
     * Receives draft failure notices through notifyDraftState.
     */
    private final SendNotifier notificationManager = new SendFailureNotifier();

    /**
     * The list on screen. It is set by setCurrentView, requestSearch and loadFolder, and cleared
     * on sign-out.
     */
    private MessageListModel currentView;
    /**
     * The folder or other named source on screen. getCurrentFolderName and getCurrentFolderId read
     * it.
     */
    private NamedCount currentSource;
    /**
     * The stack filter in use; a null value means no filter is active.
     */
    private StackFilter activeFilter;
    /**
     * The login providers, replaced as a whole by setLoginProviders.
     */
    private ArrayList<ProviderInfo> loginProviders = new ArrayList<ProviderInfo>();
    /**
     * Image URLs keyed by the lower-cased "type:name" tag. Command callbacks write to this map, so
     * every read and write locks on the map itself.
     */
    private final HashMap<String, String> imageUrls = new HashMap<String, String>();
    /**
     * Ids of accounts whose primary sync is running. syncAccountPrimary adds them; onSyncComplete
     * and saveMessageList remove them.
     */
    private final HashSet<Integer> syncingAccounts = new HashSet<Integer>();
    /**
     * Keys of the form "accountId.assetType" for the asset searches in progress.
     */
    private final HashSet<String> searchesActive = new HashSet<String>();
    /**
     * Messages whose change still waits for the server, keyed by a pair of local id and the group
     * or account id each caller passes. It is a concurrent map because command results remove
     * entries while screens read it.
     */
    private final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> pendingMessages = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>();
    /**
     * Maps each running action command to its ActionListener, so onCommandResult can route the
     * result. An entry is removed when that command's result arrives.
     */
    private final Map<BaseCommand, ActionListener> actionListeners = new ConcurrentHashMap<BaseCommand, ActionListener>();
    /**
     * Local ids for new messages count down from -1, so each call gets a new negative id.
     */
    private final AtomicInteger messageIdCounter = new AtomicInteger(-1);
    /**
     * Page size shared by message searches, user stack lists, the snoozed list and page loads.
     */
    private static final int SEARCH_PAGE = 50;
    /**
     * Start offset of the last search page; a new search resets it to 0.
     */
    private int searchOffset;
    /**
     * The activity last created or resumed, cleared when that activity is destroyed.
     */
    private Activity topActivity;
    private boolean preloadFlag;
    /**
     * Keys of the form "accountId:messageId" for snoozed messages already notified.
     */
    private final HashSet<String> notifiedSnoozed = new HashSet<String>();
    private boolean agendaOpen;
    private boolean dashboardVisible;
    /**
     * This and the next two fields hold times in milliseconds. They stay 0 until set, which makes
     * the first due check true.
     */
    private long lastEventRequestTime;
    private long lastAlarmRequestTime;
    private long lastCalendarRefreshTime;

    public DataModel() {
    }

    /**
     * Builds the managers against the application context. Called once from AppGlobals.init.
     */
    public void attachContext(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The registry must exist before applyEnvironment, which reads the stored host choice.
        preferenceRegistry = new PreferenceRegistry(this.context, null);
        editMessagesManager = new EditMessagesManager();
        // The environment is applied before the account manager and the other managers are built.
        // That way, the base URLs in AppConfig are already set when accounts load and requests are
        // queued.
        applyEnvironment();
        // setAccountManager on the next line hands this same manager to the MailProvider base
        // class.
        accountManager = new AccountManager(this);
        setAccountManager(accountManager);
        syncManager = new SyncManager(this);
        assetManager = new SyncAssetsManager(this);
        captchaHandler = new CaptchaHandler(this);
        actionHelper = new ActionHelper(this);
        draftManager = new DraftManager(this);
        attachmentManager = new AttachmentManager(this.context);
        thumbnailLoader = new ImageLoader(this.context);
        ErrorReporter.getInstance().setCore(this);
        // Built for what its constructor does with this session; the instance itself is not kept
        // here.
        new CardsHelper(this);
        // Activity tracking works only when the context is an Application. Otherwise
        // getTopActivity stays null.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Set on both create and resume, so the field follows the activity the user
                    // last brought forward.
                    topActivity = activity;
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityResumed(Activity activity) {
                    topActivity = activity;
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                    // Cleared only when the destroyed activity is still the tracked one, so a
                    // newer activity is not lost.
                    if (topActivity == activity) {
                        topActivity = null;
                    }
                }
            });
        }
        // Accounts are loaded before the stored requests are sent.
        accountManager.loadAccounts(this.context);
        // Requests stored in SyncUp (taken offline, or not yet answered) are sent at session start
        // and again each time the network comes back.
        getCommandQueue().loadRequests(this.context);
        // The receiver is registered on the session's context for connectivity changes; nothing in
        // this class unregisters it.
        this.context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The sticky broadcast delivered at registration is skipped, since the stored
                // requests were loaded just above. Only a change that leaves the device online
                // sends them again.
                if (!isInitialStickyBroadcast() && isOnline())
                    getCommandQueue().loadRequests(context);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- Managers ----

    @Override
    public Context getContext() {
        return context;
    }

    public MailProvider getMailProvider() {
        return this;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public EditMessagesManager getEditMessagesManager() {
        return editMessagesManager;
    }

    public BundleStore getAppState() {
        return appState;
    }

    public FolderState getFolderState() {
        return folderState;
    }

    public DashboardState getDashboardState() {
        return dashboardState;
    }

    /**
     * Created and initialized on first use. The method is synchronized so two threads cannot build
     * two managers.
     */
    public synchronized AltoCalendarManager getCalendarManager() {
        if (calendarManager == null) {
            calendarManager = new AltoCalendarManager(context);
            calendarManager.initialize();
        }
        return calendarManager;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    public SyncAssetsManager getAssetManager() {
        return assetManager;
    }

    public CaptchaHandler getCaptchaManager() {
        return captchaHandler;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    /**
     * Drafts waiting to be saved or sent.
     */
    public DraftManager getSendQueue() {
        return draftManager;
    }

    public MessageCache getMessageCache() {
        // A shared singleton, not owned by this session.
        return MessageCache.getInstance();
    }

    public CalendarEventStore getEventStore() {
        // A shared singleton, like the message cache.
        return CalendarEventStore.getInstance();
    }

    /**
     * Built lazily under the same lock rule as the calendar manager.
     */
    public synchronized CardsFactory getCardModelFactory() {
        if (cardsFactory == null) {
            cardsFactory = new CardsFactory();
        }
        return cardsFactory;
    }

    public ImageLoader getThumbnailLoader() {
        return thumbnailLoader;
    }

    /**
     * Returns the io package's TicketInfo singleton, a different class from the card model of the
     * same name.
     */
    public TicketInfo getDataStore() {
        return TicketInfo.getInstance();
    }

    public UrbanAirshipManager getPushManager() {
        return pushManager;
    }

    /**
     * Set from outside after start. Until then, every push call in this class checks for null and
     * does nothing.
     */
    public void setPushManager(UrbanAirshipManager pushManager) {
        this.pushManager = pushManager;
    }

    /**
     * Null before any activity is created and after the tracked one is destroyed.
     */
    public Activity getTopActivity() {
        return topActivity;
    }

    // ---- Preferences ----

    public MailPreferences getPreferences(Context context) {
        return preferenceRegistry.getPreferences(context);
    }

    public MailPreferences getPreferences() {
        return getPreferences(context);
    }

    /**
     * The file of one account, named after its address.
     */
    public MailPreferences getPreferences(Context context, Account account) {
        // Without an account, the registry is asked with a null address.
        return preferenceRegistry.getAccountPreferences(context, account != null ? account.getEmail() : null);
    }

    /**
     * Every helper below reads and writes the app-wide file, not an account file.
     */
    private MailPreferences prefs() {
        return getPreferences(context);
    }

    private boolean flag(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    private void setFlag(String key, boolean value) {
        prefs().putBoolean(key, value);
    }

    private boolean accountFlag(String key, int accountId, boolean defaultValue) {
        // Per-account keys append the account id. For example, key K for account 7 becomes "K.7".
        return prefs().getBoolean(key + "." + accountId, defaultValue);
    }

    private void setAccountFlag(String key, int accountId, boolean value) {
        prefs().putBoolean(key + "." + accountId, value);
    }

    public String getPreference(String key) {
        return prefs().getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void setPreference(String key, String value) {
        // Null is the only value that removes the key; an empty string is stored as is.
        if (value == null) {
            prefs().remove(key);
        } else {
            prefs().putString(key, value);
        }
    }

    /**
     * Preferences are applied as they change and written to disk later; this writes them now.
     */
    public void saveSettings() {
        prefs().prefs.edit().commit();
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse location permission is enough.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isDarkThemeEnabled() {
        // The dark theme is off unless it was stored on.
        return flag(MailPreferences.PREF_DARK_THEME, false);
    }

    public void setDarkThemeEnabled(boolean value) {
        setFlag(MailPreferences.PREF_DARK_THEME, value);
    }

    public boolean isDarkThemeScheduled() {
        return flag(MailPreferences.PREF_DARK_THEME_SCHEDULED, false);
    }

    public void setDarkThemeScheduled(boolean value) {
        setFlag(MailPreferences.PREF_DARK_THEME_SCHEDULED, value);
    }

    /**
     * Minutes since midnight; 22:00 unless set.
     */
    public long getDarkThemeStartTime() {
        // The default is 22 * 60 = 1320 minutes after midnight.
        return prefs().getLong(MailPreferences.PREF_DARK_THEME_START, 22 * 60);
    }

    public void setDarkThemeStartTime(long minutes) {
        prefs().putLong(MailPreferences.PREF_DARK_THEME_START, minutes);
    }

    /**
     * Minutes since midnight; 07:00 unless set.
     */
    public long getDarkThemeEndTime() {
        // The default is 7 * 60 = 420 minutes after midnight.
        return prefs().getLong(MailPreferences.PREF_DARK_THEME_END, 7 * 60);
    }

    public void setDarkThemeEndTime(long minutes) {
        prefs().putLong(MailPreferences.PREF_DARK_THEME_END, minutes);
    }

    public boolean isTabletMode() {
        // Tablet mode is on unless it was stored off.
        return flag(MailPreferences.PREF_TABLET_MODE, true);
    }

    public void setTabletModeEnabled(boolean value) {
        setFlag(MailPreferences.PREF_TABLET_MODE, value);
    }

    public boolean isCalendarEnabled() {
        // The calendar is on unless it was stored off.
        return flag(MailPreferences.PREF_CALENDAR_ENABLED, true);
    }

    public void setCalendarEnabled(boolean value) {
        setFlag(MailPreferences.PREF_CALENDAR_ENABLED, value);
    }

    public boolean isCardsCalendarEnabled() {
        return flag(MailPreferences.PREF_CARDS_CALENDAR, true);
    }

    public void setCardsCalendarEnabled(boolean value) {
        setFlag(MailPreferences.PREF_CARDS_CALENDAR, value);
    }

    public boolean isCardsInListEnabled() {
        return flag(MailPreferences.PREF_CARDS_IN_LIST, true);
    }

    public void setCardsInListEnabled(boolean value) {
        setFlag(MailPreferences.PREF_CARDS_IN_LIST, value);
    }

    /**
     * Cards on the dashboard follow the same switch as cards in the list.
     */
    public boolean areCardsEnabled() {
        return isCardsInListEnabled();
    }

    public boolean isBadgeCountEnabled() {
        return prefs().isBadgeCountEnabled(true);
    }

    public void setBadgeCountEnabled(boolean value) {
        prefs().setBadgeCountEnabled(value);
    }

    public boolean isShowAvatar() {
        return flag(MailPreferences.PREF_SHOW_AVATAR, true);
    }

    public void setShowAvatar(boolean value) {
        setFlag(MailPreferences.PREF_SHOW_AVATAR, value);
    }

    /**
     * Tapping the avatar selects the message only while avatars are shown.
     */
    public boolean isAvatarSelectionEnabled() {
        return isShowAvatar();
    }

    public boolean isShowDealCards() {
        return flag(MailPreferences.PREF_SHOW_DEAL_CARDS, true);
    }

    public void setShowDealCards(boolean value) {
        prefs().setShowDealCards(value);
    }

    public boolean isShowCardLifecycle() {
        return flag(MailPreferences.PREF_SHOW_CARD_LIFECYCLE, false);
    }

    public void setShowCardLifecycle(boolean value) {
        setFlag(MailPreferences.PREF_SHOW_CARD_LIFECYCLE, value);
    }

    public boolean isShowExtractedDataOption() {
        return flag(MailPreferences.PREF_SHOW_EXTRACTED_DATA, false);
    }

    public void setShowExtractedDataOption(boolean value) {
        setFlag(MailPreferences.PREF_SHOW_EXTRACTED_DATA, value);
    }

    public boolean isAListEnabled() {
        return flag(MailPreferences.PREF_ALIST_ENABLED, false);
    }

    public void setAListEnabled(boolean value) {
        setFlag(MailPreferences.PREF_ALIST_ENABLED, value);
    }

    public boolean isAutoSignInEnabled() {
        return flag(MailPreferences.PREF_AUTO_SIGN_IN, false);
    }

    public void setAutoSignInEnabled(boolean value) {
        setFlag(MailPreferences.PREF_AUTO_SIGN_IN, value);
    }

    public boolean isLeakCanaryEnabled() {
        return flag(MailPreferences.PREF_LEAK_CANARY, false);
    }

    public void setLeakCanaryEnabled(boolean value) {
        setFlag(MailPreferences.PREF_LEAK_CANARY, value);
    }

    public boolean isCleanInboxEnabled() {
        return flag(MailPreferences.PREF_CLEAN_INBOX, false);
    }

    public void setCleanInboxEnabled(boolean value) {
        setFlag(MailPreferences.PREF_CLEAN_INBOX, value);
    }

    public boolean isMessageListSpacingEnabled() {
        return flag(MailPreferences.PREF_LIST_SPACING, false);
    }

    public void setMessageListSpacingEnabled(boolean value) {
        setFlag(MailPreferences.PREF_LIST_SPACING, value);
    }

    public boolean isStacksExpanded() {
        return flag(MailPreferences.PREF_STACKS_EXPANDED, true);
    }

    public void setStacksExpanded(boolean value) {
        setFlag(MailPreferences.PREF_STACKS_EXPANDED, value);
    }

    public boolean isAccountListExpanded() {
        return flag(MailPreferences.PREF_ACCOUNT_LIST_EXPANDED, false);
    }

    public void setAccountListExpanded(boolean value) {
        setFlag(MailPreferences.PREF_ACCOUNT_LIST_EXPANDED, value);
    }

    public boolean isFolderExpanded(MailFolder folder) {
        // A null folder reads as collapsed. Each folder has its own key, suffixed with its folder
        // id.
        return folder != null && flag(MailPreferences.PREF_FOLDER_EXPANDED + "." + folder.getFolderId(), false);
    }

    public void setFolderExpanded(MailFolder folder, boolean value) {
        if (folder != null) {
            // A null folder stores nothing.
            setFlag(MailPreferences.PREF_FOLDER_EXPANDED + "." + folder.getFolderId(), value);
        }
    }

    public boolean isDashboardVisible() {
        // Kept in memory only, unlike the stored flags around it, so each new session starts with
        // false.
        return dashboardVisible;
    }

    public void setDashboardVisible(boolean value) {
        dashboardVisible = value;
    }

    public boolean hasShownFte() {
        return flag(MailPreferences.PREF_FTE_SHOWN, false);
    }

    public void markFteShown() {
        setFlag(MailPreferences.PREF_FTE_SHOWN, true);
    }

    public boolean isAccountCollectionEnabled() {
        return flag(MailPreferences.PREF_ACCOUNT_COLLECTION, false);
    }

    public void setAccountCollection(boolean value) {
        setFlag(MailPreferences.PREF_ACCOUNT_COLLECTION, value);
    }

    public boolean isTemperatureUnitSwapped() {
        return flag(MailPreferences.PREF_TEMPERATURE_SWAPPED, false);
    }

    public boolean isSonomaNotificationEnabled() {
        return flag(MailPreferences.PREF_SONOMA_NOTIFICATION, true);
    }

    public void setSonomaNotificationEnabled(boolean value) {
        setFlag(MailPreferences.PREF_SONOMA_NOTIFICATION, value);
    }

    public int getSonomaCardsOption() {
        return prefs().getInt(MailPreferences.PREF_SONOMA_CARDS_OPTION, 0);
    }

    public void setSonomaCardsOption(int value) {
        prefs().putInt(MailPreferences.PREF_SONOMA_CARDS_OPTION, value);
    }

    public int getTaxiService() {
        return prefs().getInt(MailPreferences.PREF_TAXI_SERVICE, 0);
    }

    public void setTaxiService(int value) {
        prefs().putInt(MailPreferences.PREF_TAXI_SERVICE, value);
    }

    public boolean isConversationMode() {
        // A threaded mode of 2 turns conversation mode off. Any other value, including the default
        // 0, keeps it on.
        return prefs().getThreadedMode(0) != 2;
    }

    public void setThreadMode(int value) {
        prefs().setThreadedMode(value);
    }

    /**
     * Messages are addressed by conversation id in conversation mode, otherwise by local id.
     */
    public boolean useConversationIds() {
        return isConversationMode();
    }

    public boolean useLocalIds() {
        return !isConversationMode();
    }

    public boolean isColorCodingEnabled() {
        return prefs().isColorCodingEnabled();
    }

    public boolean isAccountColorsEnabled() {
        return prefs().isColorCodingEnabled();
    }

    public void setAltoSetupDeclined(boolean value) {
        setFlag(MailPreferences.PREF_SETUP_DECLINED, value);
    }

    public boolean isPermissionRequested(String permission) {
        // One key per permission name: the key, then ".", then the full permission string.
        return flag(MailPreferences.PREF_PERMISSION_REQUESTED + "." + permission, false);
    }

    public void setPermissionRequested(String permission) {
        // The flag is only ever set to true here, so a permission once requested stays marked.
        setFlag(MailPreferences.PREF_PERMISSION_REQUESTED + "." + permission, true);
    }

    public int getPhotoVisibilityMode() {
        return prefs().getInt(MailPreferences.PREF_PHOTO_VISIBILITY, 0);
    }

    public void setPhotoVisibilityMode(int mode) {
        prefs().putInt(MailPreferences.PREF_PHOTO_VISIBILITY, mode);
    }

    public int getAssetViewMode() {
        return prefs().getInt(MailPreferences.PREF_ASSET_VIEW_MODE, 0);
    }

    public void setAssetViewMode(int mode) {
        prefs().putInt(MailPreferences.PREF_ASSET_VIEW_MODE, mode);
    }

    public String getStackOrder() {
        return prefs().getString(MailPreferences.PREF_STACK_ORDER, null);
    }

    public void saveStackOrder(String order) {
        prefs().putString(MailPreferences.PREF_STACK_ORDER, order);
    }

    public String getOrderedAccountsPref() {
        return prefs().getString(MailPreferences.PREF_ACCOUNT_ORDER, null);
    }

    public void saveOrderedAccountsPref(String order) {
        prefs().putString(MailPreferences.PREF_ACCOUNT_ORDER, order);
    }

    public int getSortType(Account account, int filterType) {
        // The key holds both the account id (0 without an account) and the filter type. For
        // example, account 3 and filter 13 read key "K.3.13"; the default sort is 0.
        return prefs().getInt(MailPreferences.PREF_SORT_TYPE + "." + accountId(account) + "." + filterType, 0);
    }

    public void setSortType(Account account, int filterType, int sortType) {
        prefs().putInt(MailPreferences.PREF_SORT_TYPE + "." + accountId(account) + "." + filterType, sortType);
    }

    // Notification switches, one set per account.

    public boolean isGeneralNotificationEnabled(Account account) {
        // A null account counts as off. Otherwise the switch is on unless it was stored false.
        return account != null && accountFlag(MailPreferences.PREF_NOTIFY_GENERAL, account.getAccountId(), true);
    }

    public void setGeneralNotificationEnabled(int accountId, boolean value) {
        setAccountFlag(MailPreferences.PREF_NOTIFY_GENERAL, accountId, value);
    }

    /**
     * New-mail notifications need the account's general switch as well.
     */
    public boolean isInboxNotificationEnabled(int accountId) {
        return accountFlag(MailPreferences.PREF_NOTIFY_GENERAL, accountId, true)
                && accountFlag(MailPreferences.PREF_NOTIFY_INBOX, accountId, true);
    }

    public void setInboxNotificationEnabled(int accountId, boolean value) {
        setAccountFlag(MailPreferences.PREF_NOTIFY_INBOX, accountId, value);
    }

    public boolean isDashboardNotificationEnabled(int accountId) {
        // The same rule as the inbox switch: the account's general switch must be on as well.
        return accountFlag(MailPreferences.PREF_NOTIFY_GENERAL, accountId, true)
                && accountFlag(MailPreferences.PREF_NOTIFY_DASHBOARD, accountId, true);
    }

    public void setDashboardNotificationEnabled(int accountId, boolean value) {
        setAccountFlag(MailPreferences.PREF_NOTIFY_DASHBOARD, accountId, value);
    }

    public boolean isSnoozeNotificationEnabled(int accountId) {
        // The same two-switch rule. Each switch defaults on, so a new account gets snooze notices.
        return accountFlag(MailPreferences.PREF_NOTIFY_GENERAL, accountId, true)
                && accountFlag(MailPreferences.PREF_NOTIFY_SNOOZE, accountId, true);
    }

    public void setSnoozeNotificationEnabled(int accountId, boolean value) {
        setAccountFlag(MailPreferences.PREF_NOTIFY_SNOOZE, accountId, value);
    }

    public boolean isVibrateEnabled(int accountId) {
        return accountFlag(MailPreferences.PREF_NOTIFY_VIBRATE, accountId, true);
    }

    public void setVibrateEnabled(int accountId, boolean value) {
        setAccountFlag(MailPreferences.PREF_NOTIFY_VIBRATE, accountId, value);
    }

    public boolean isCategoryNotificationEnabled(int accountId, int category) {
        // Category switches default off, unlike the others. The key is K.category.accountId, so
        // category 5 of account 2 reads "K.5.2".
        return accountFlag(MailPreferences.PREF_NOTIFY_CATEGORY + "." + category, accountId, false);
    }

    public void setCategoryNotificationEnabled(int accountId, int category, boolean value) {
        setAccountFlag(MailPreferences.PREF_NOTIFY_CATEGORY + "." + category, accountId, value);
    }

    /**
     * Notifications for a stack follow the category switch of that stack.
     */
    public boolean isStackEnabled(int accountId, int stackId) {
        return isCategoryNotificationEnabled(accountId, stackId);
    }

    /**
     * Whether any account has notifications on.
     */
    public boolean isNotificationsEnabled() {
        // Stops at the first account whose general switch is on. With no accounts the result is
        // false.
        for (Account account : accountManager.getAccounts()) {
            if (isGeneralNotificationEnabled(account)) {
                return true;
            }
        }
        return false;
    }

    public String getAccountSound(int accountId) {
        // Falls back to the app-wide email sound when the account has none stored.
        return prefs().getString(MailPreferences.PREF_EMAIL_SOUND + "." + accountId, prefs().getEmailSound());
    }

    public void setAccountSound(int accountId, String uri) {
        prefs().putString(MailPreferences.PREF_EMAIL_SOUND + "." + accountId, uri);
    }

    public void setAccountColor(Account account, String color) {
        prefs().putString(MailPreferences.PREF_ACCOUNT_COLOR + "." + accountId(account), color);
    }

    /**
     * The reader's "do not block this sender": the sender's address is kept for the account and
     * sent to the server's trusted senders (TrustKnownSenderCommand), which then reports the
     * sender's later mails as from a known sender, so their images show.
     */
    public void setAccountTag(Account account, String tag) {
        // The tag is stored before the command is queued, so it stays even if the command fails.
        prefs().putString(MailPreferences.PREF_ACCOUNT_TAG + "." + accountId(account), tag);
        getCommandQueue().execute(new TrustKnownSenderCommand(this, account, tag, true, 0), false);
    }

    // ---- Accounts ----

    private static int accountId(Account account) {
        // 0 stands for "no account" in every key and id built from it.
        return account != null ? account.getAccountId() : 0;
    }

    /**
     * The account the user has selected; with orDefault, the default account when none is.
     */
    public Account getActiveAccount(boolean orDefault) {
        // If the selected id matches no account, the default account is tried next. After that
        // comes the account getAccountOrDefault gives for -1. Without orDefault the result may be
        // null.
        Account account = accountManager.findAccountById(accountManager.getSelectedAccountId());
        if (account == null && orDefault) {
            account = accountManager.getDefaultAccount();
        }
        // the All Inboxes account is there only with two or more accounts
        if (account == null && orDefault) {
            account = accountManager.getAccountOrDefault(-1);
        }
        return account;
    }

    public void setSelectedAccountId(int accountId) {
        accountManager.setSelectedAccountId(accountId);
        // The id is also saved as a string setting through the account manager.
        accountManager.saveSetting(context, "selected_account_id", String.valueOf(accountId));
    }

    public void switchAccount(Account account) {
        setSelectedAccountId(accountId(account));
    }

    public boolean hasNoAccounts() {
        return accountManager.getAccountCount() == 0;
    }

    public boolean isSignedIn() {
        return accountManager.getAccountCount() > 0;
    }

    /** An account is signed in: loaded at start, or added since. */
    public boolean isSessionReady() {
        return isSignedIn();
    }

    public boolean isAccountBlocked(int accountId) {
        Account account = accountManager.findAccountById(accountId);
        // An unknown id counts as blocked.
        return account == null || !account.isEnabled();
    }

    public void setAccountAvailable(int accountId, boolean available) {
        Account account = accountManager.findAccountById(accountId);
        if (account != null) {
            // Unknown ids are ignored.
            account.setEnabled(available);
        }
    }

    public void enableAccount(Account account) {
        if (account != null) {
            account.setEnabled(true);
            syncManager.startSync(account, false, false, false);
        }
    }

    public void setAccountVisibility(Account account, boolean visible) {
        if (account == null) {
            return;
        }
        if (visible) {
            // Unhiding takes the id as a string, and hiding takes the account itself. The hidden
            // list is saved in both cases.
            accountManager.unhideAccount(String.valueOf(account.getAccountId()));
        } else {
            accountManager.hideAccount(account);
        }
        accountManager.saveHiddenAccounts();
    }

    public boolean isAccountAutoSync(int accountId) {
        // Auto sync simply follows the blocked state: enabled, known accounts sync.
        return !isAccountBlocked(accountId);
    }

    public ArrayList<String> getFilteredAccountEmails() {
        ArrayList<String> emails = new ArrayList<String>();
        for (Account account : accountManager.getVisibleAccounts()) {
            emails.add(account.getEmail());
        }
        return emails;
    }

    public void preloadAccount(Account account, boolean sync) {
        if (account != null) {
            // Selected first, so the requests below and the screens that follow work on this
            // account.
            setSelectedAccountId(account.getAccountId());
            // The push channel came when the app started, before the account was signed in: the
            // account is registered on it as the channel's report registers them (the reply gives its guid).
            onChannelUpdated();
            // the custom stacks the drawer lists (CustomStackHandler replaces the stacks table)
            CommandQueue.enqueue(context, new GetCustomStacksCommand(this, account, false));
            requestContacts(account);
            if (TextUtils.isEmpty(account.readTag(context))) {
                // Never listed yet, so there is nothing to sync from: the first inbox page, which
                // SyncInProgressActivity waits for.
                new LazyLoaderHelper(this, new LazyLoaderHelper.ResultListener() {
                    public void onResult(BaseCommand req, boolean ok, int errorCode, String tag, String value) {
                        // The ConfirmEvent carries whether the first page loaded. It is dispatched
                        // on the thread that delivers the result.
                        eventBus.dispatchEvent(new ConfirmEvent(ok));
                    }
                }).preloadInbox(account, true);
            } else {
                syncManager.startSync(account, sync, false, false);
            }
        }
    }

    public void syncAccount(Account account, int assetType) {
        if (account != null) {
            assetManager.doAssetsSync(account, assetType);
        }
    }

    public void performSync() {
        // syncAll(false) here and syncAll(true) in requestRefresh are the only difference between
        // the two methods.
        syncManager.syncAll(false);
    }

    public void requestRefresh() {
        syncManager.syncAll(true);
    }

    public boolean isSyncing() {
        // Checks only the active account, falling back to the default account.
        Account account = getActiveAccount(true);
        return account != null && syncingAccounts.contains(account.getAccountId());
    }

    public void requestFolders(Account account) {
        if (account != null) {
            getCommandQueue().execute(new ListFoldersCommand(this, account), false);
        }
    }

    /**
     * The sign-in service's new token for the account, stored as RequestManager's refresh stores
     * it; the downloads waiting for it (AttachmentDownloadManager) then go on. Refused, the account
     * is marked for sign-in again and they fail.
     */
    public void renewAccountToken(final Account account) {
        getSyncListener().refreshToken(account.getAccountId(), account.getRefreshToken(), new TokenCallback() {
            public void onTokenReceived(int lid, String token, int expires) {
                account.updateToken(context, token, expires);
                eventBus.dispatchEvent(new TextCountEvent(account.getAccountId(), account.getEmail(), true));
            }

            // A connection error changes nothing, so the account keeps its old token and status.
            public void onConnectionError(int lid, int errorCode, String errorMsg, String strErrorCode) {
            }

            public void onServiceError(int lid, int errorCode, String errorMsg, String strErrorCode) {
                // Status 1 marks the account for sign-in again. notifyInvalidToken sets the same
                // value.
                account.updateStatus(1);
                eventBus.dispatchEvent(new TextCountEvent(account.getAccountId(), account.getEmail(), false));
            }
        });
    }

    // ---- What is on screen ----

    public MessageListModel getCurrentView() {
        return currentView;
    }

    /** The snoozed stack (13), when shown, asks the server for the account's snoozed messages. */
    public void setCurrentView(MessageListModel view) {
        currentView = view;
        // Only the snoozed stack (filter type 13) with a known account sends a request. Any other
        // view just replaces the current one.
        Account account = view != null && view.getFilterType() == 13 ? accountManager.findAccountById(view.getAccountId()) : null;
        if (account != null)
            getCommandQueue().execute(new GetSnoozedMessageListCommand(this, account, SEARCH_PAGE, "snoozed", null), false);
    }

    /** True while the list on screen is the snoozed stack (13); the reader then shows only snoozed messages. */
    public boolean isSnoozeEnabled() {
        return currentView != null && currentView.getFilterType() == 13;
    }

    public NamedCount getCurrentSource() {
        return currentSource;
    }

    public void setCurrentFolder(NamedCount source) {
        currentSource = source;
    }

    public String getCurrentFolderName() {
        return currentSource != null ? currentSource.getName() : null;
    }

    public int getCurrentFolderId() {
        // Returns -1 when the source is not a folder or there is none.
        return currentSource instanceof MailFolder ? ((MailFolder) currentSource).getFolderId() : -1;
    }

    public StackFilter getActiveFilter() {
        return activeFilter;
    }

    public void setStackFilter(StackFilter filter) {
        activeFilter = filter;
    }

    public boolean isFilterActive() {
        return activeFilter != null;
    }

    public boolean isDraftsFolderOpen() {
        // Matched on the folder's internal name "/Draft", not on its shown name.
        return currentSource instanceof MailFolder && "/Draft".equals(((MailFolder) currentSource).getInternalName());
    }

    /**
     * A view is loaded again when it shows something else than the current one, or when forced.
     */
    public boolean shouldReload(MessageListModel view, boolean force) {
        // A null view or no current view also counts as a reload. The same view again, without
        // force, returns false.
        return force || currentView == null || view == null || !view.equals(currentView);
    }

    public Location getLastLocation() {
        // Without coarse location permission this returns null before touching the location
        // manager.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Asks every enabled provider and keeps the fix with the newest time. A provider that
        // throws SecurityException is logged and skipped.
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                Logger2.error(TAG, "location: " + e.getMessage());
            }
        }
        // Null when no provider has a stored fix.
        return best;
    }

    // ---- Message actions ----

    /**
     * Listens to the commands of one action and tells the callback, on the main thread, once all
     * have reported back (at once when there are none; offline a command is only stored, so it
     * counts at once). Results also reach the provider.
     */
    private class ActionListener implements BaseCommand.CommandListener {
        private final Callback callback;
        /**
         * Counts the commands still to report, starting from the number of commands.
         */
        private final AtomicInteger remaining = new AtomicInteger();

        ActionListener(Callback callback) {
            this.callback = callback;
        }

        void run(List<BaseCommand> commands) {
            // An empty or null action completes at once, so the caller's callback still runs.
            if (commands == null || commands.isEmpty()) {
                complete(callback);
                return;
            }
            // The count is set before the loop because a command may report before the later ones
            // are queued.
            remaining.set(commands.size());
            for (BaseCommand command : commands) {
                // The listener is registered before execute, so a fast result can find it through
                // onCommandResult.
                actionListeners.put(command, this);
                // A nonzero return from execute, or being offline, counts the command as done at
                // once. For example, 3 commands while offline complete during this loop.
                if (getCommandQueue().execute(command, false) != 0 || !isOnline()) {
                    done();
                }
            }
        }

        public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
            // Every result reaches the generic result hook first.
            notifyCommandResult(cmd, success);
            // Only a command still in the map counts, and it is removed here, so each command
            // counts once through this path.
            if (actionListeners.remove(cmd) != null) {
                done();
            }
        }

        private void done() {
            // The callback fires when the count reaches exactly 0; 3 commands need 3 calls.
            if (remaining.decrementAndGet() == 0) {
                complete(callback);
            }
        }
    }

    /**
     * A null callback is allowed; notification actions pass null.
     */
    private void complete(final Callback callback) {
        if (callback != null) {
            // Posted to the main looper, so onComplete may touch views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onComplete();
                }
            });
        }
    }

    private int accountIdFor(String accountEmail) {
        Account account = accountManager.getAccountByAddress(accountEmail);
        // An address with no local account falls back to the active or default account, and to 0
        // when there is none.
        return account != null ? account.getAccountId() : accountId(getActiveAccount(true));
    }

    private String currentCategory() {
        // The folder key of the list on screen, or null when nothing is shown.
        return currentView != null ? currentView.getFolderKey() : null;
    }

    public void deleteMessages(ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> messages, boolean perThread,
                               String accountEmail, boolean selectAll, int selectionCount, int threadId, Callback callback,
                               HashMap<String, String> filterParams, String accountName, String searchText) {
        ActionListener l = new ActionListener(callback);
        l.run(actionHelper.createMessageOps(context, l, messages, getCurrentFolderName(), perThread,
                selectAll, selectAll, accountIdFor(accountEmail), filterParams, currentCategory()));
    }

    public void archiveMessages(ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> messages, boolean perThread,
                                String accountEmail, int threadId, Callback callback, boolean selectAll,
                                HashMap<String, String> filterParams, String accountName, String searchText) {
        ActionListener l = new ActionListener(callback);
        l.run(actionHelper.createArchiveOps(context, l, messages, getCurrentFolderName(), perThread,
                selectAll, selectAll, accountIdFor(accountEmail), filterParams, currentCategory()));
    }

    public void moveMessages(ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> messages, String fromFolder,
                             String toFolder, boolean perThread, boolean selectAll, int selectionCount, int threadId,
                             Callback callback, HashMap<String, String> filterParams, String accountName, String searchText) {
        // The account comes from the address of the edit selection in EditMessagesManager, not
        // from a parameter.
        new ActionListener(callback).run(actionHelper.createSyncOps(context, messages, fromFolder, toFolder, perThread, selectAll, selectAll,
                accountIdFor(editMessagesManager.getAccountEmail()), filterParams, currentCategory()));
    }

    public void spamMessages(ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> messages, boolean spam,
                             boolean perThread, boolean selectAll, int selectionCount, int threadId, Callback callback,
                             String accountEmail, HashMap<String, String> filterParams, String accountName,
                             String searchText, boolean fromSpamOrTrash) {
        int accountId = accountIdFor(accountEmail);
        // Select-all spam goes through its own builder, which takes no folder name.
        if (selectAll) {
            ActionListener l = new ActionListener(callback);
        l.run(actionHelper.createSpamAllOps(context, l, messages, spam, fromSpamOrTrash, accountId,
                    filterParams, currentCategory()));
        } else {
            ActionListener l = new ActionListener(callback);
        l.run(actionHelper.createSpamOps(context, l, messages, getCurrentFolderName(), spam, perThread,
                    false, false, accountId, filterParams, currentCategory()));
        }
    }

    public void starMessages(HashMap<Pair<Integer, Integer>, SelectedMessage> messages, boolean star,
                             boolean conversationAction, boolean selectAll, int selectionCount, int threadId,
                             Callback callback, String accountEmail, HashMap<String, String> filterParams,
                             String accountName, String searchText) {
        ActionListener l = new ActionListener(callback);
        l.run(actionHelper.createCategoryOps(context, l, messages, currentCategory(), star, conversationAction,
                selectAll, selectAll, accountIdFor(accountEmail), filterParams, accountName));
    }

    public void markMessagesRead(HashMap<Pair<Integer, Integer>, SelectedMessage> messages, boolean read,
                                 boolean conversationAction, boolean selectAll, int selectionCount, int threadId,
                                 Callback callback, String accountEmail, HashMap<String, String> filterParams,
                                 String accountName, String searchText) {
        ActionListener l = new ActionListener(callback);
        l.run(actionHelper.createStarOps(context, l, messages, read, getCurrentFolderName(), conversationAction,
                selectAll, selectAll, accountIdFor(accountEmail), filterParams, currentCategory()));
    }

    /**
     * Marks the one message of a notification read.
     */
    public void markMessageRead(int accountId, int messageId, String cid, String folder, boolean read) {
        // A one-entry map keyed by (message id, account id), with the message id also used as the
        // group id.
        HashMap<Pair<Integer, Integer>, SelectedMessage> map = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
        map.put(new Pair<Integer, Integer>(messageId, accountId),
                new SelectedMessage(messageId, messageId, accountId, folder, !read, cid, false, false));
        Account account = accountManager.findAccountById(accountId);
        // No callback, filters or search text: the notification action waits for nothing.
        markMessagesRead(map, read, false, false, 1, 0, null, account != null ? account.getEmail() : null, null, null, null);
    }

    public void snoozeMessages(ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> messages, ScheduledTime time,
                               int threadId, boolean perThread, Callback callback) {
        ActionListener l = new ActionListener(callback);
        // The commands are queued first. Then each selected message gets its own alarm at the same
        // time, unless the snooze is indefinite.
        l.run(actionHelper.createSnoozeOps(context, l, messages, time.timeInMillis, time.timeInMillis, perThread));
        // the alarm brings each message back at its time; a message snoozed indefinitely has none
        if (!Utils.isIndefiniteSnooze(time.timeInMillis))
            for (SelectedMessage m : messages.values())
                AlarmUtils.setSnoozeAlarm(context, m.getAccountId(), m.getLocalId(), m.getCid(), m.getFolder(), time.timeInMillis, false);
    }

    /**
     * Unsnoozing brings the messages back now.
     */
    public void unsnoozeMessages(HashMap<Pair<Integer, Integer>, SelectedMessage> messages, int threadId,
                                 boolean perThread, Callback callback) {
        ActionListener l = new ActionListener(callback);
        l.run(actionHelper.createBulkOps(context, l, messages, perThread));
    }

    public void unsubscribeMessage(ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> messages, boolean perThread,
                                   String accountEmail, int selectionCount, int threadId, Callback callback) {
        Account account = accountManager.findAccountById(accountIdFor(accountEmail));
        ActionListener l = new ActionListener(callback);
        List<BaseCommand> commands = new ArrayList<BaseCommand>();
        // A single command carries all selected messages in one list.
        commands.add(new UnsubscribeMessageCommand(l, new ArrayList<SelectedMessage>(messages.values()),
                getCurrentFolderName(), account, perThread, false));
        l.run(commands);
    }

    public void reclassifyMessages(ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> messages, String toTab,
                                   String fromTab, boolean perThread, int selectionCount, int threadId, Callback callback) {
        Account account = accountManager.findAccountById(accountIdFor(editMessagesManager.getAccountEmail()));
        ActionListener l = new ActionListener(callback);
        List<BaseCommand> commands = new ArrayList<BaseCommand>();
        // The app version name goes with the request, along with both tab names.
        commands.add(new ReclassifyCommand(l, account, new ArrayList<SelectedMessage>(messages.values()),
                Utils.getAppVersionName(context), fromTab, toTab, -1, false));
        l.run(commands);
    }

    public void changeMessagesPriority(HashMap<Pair<Integer, Integer>, SelectedMessage> messages, Callback callback, int priority) {
        ActionListener l = new ActionListener(callback);
        l.run(actionHelper.createBulkOps(context, l, messages, useConversationIds()));
    }

    /**
     * Moves the messages in the local store only, after the server has accepted the move.
     */
    public void applyLabelLocally(HashMap<Pair<Integer, Integer>, SelectedMessage> messages, String fromFolder,
                                  String toFolder, boolean perThread) {
        actionHelper.markReadByFolder(context, messages, fromFolder, toFolder, perThread);
    }

    /**
     * True when any of the messages still waits in pendingMessages under (local id, group id).
     */
    public boolean needsResumeEvent(HashMap<Pair<Integer, Integer>, SelectedMessage> messages) {
        for (SelectedMessage m : messages.values()) {
            if (pendingMessages.containsKey(new Pair<Integer, Integer>(m.getLocalId(), m.getGroupId()))) {
                return true;
            }
        }
        return false;
    }

    public void updatePending(int accountId, int messageId, String cid) {
        // Keyed by (message id, account id), and the entry is filed under the "Inbox" folder.
        pendingMessages.put(new Pair<Integer, Integer>(messageId, accountId),
                new SelectedMessage(messageId, messageId, accountId, "Inbox", true, cid, false, false));
    }

    public void updateMessages(int localId, int groupId, boolean notify) {
        // Removing a key that is not there changes nothing, so this is harmless on any update.
        pendingMessages.remove(new Pair<Integer, Integer>(localId, groupId));
        if (notify) {
            syncManager.refreshMailboxUi(groupId, false);
        }
    }

    public void removeMessages(int localId, int groupId, boolean notify) {
        pendingMessages.remove(new Pair<Integer, Integer>(localId, groupId));
        // Also drops the message from the edit selection.
        editMessagesManager.removeMessage(localId, groupId);
        if (notify) {
            syncManager.refreshMailboxUi(groupId, false);
        }
    }

    // ---- Folders ----

    public void createFolder(String name, int accountId) {
        Account account = accountManager.findAccountById(accountId);
        if (account != null) {
            // Nothing is sent for an unknown account id.
            getCommandQueue().execute(actionHelper.createFolderOp(context, this, name, account), false);
        }
    }

    public void renameFolder(MailFolder folder, String newName) {
        Account account = accountManager.findAccountById(folder.getCount());
        if (account != null) {
            getCommandQueue().execute(actionHelper.renameFolderOp(context, this, folder, account, newName), false);
        }
    }

    public void deleteFolder(MailFolder folder) {
        Account account = accountManager.findAccountById(folder.getCount());
        if (account != null) {
            getCommandQueue().execute(actionHelper.deleteFolderOp(this, folder, account), false);
        }
    }

    /**
     * Empties the trash (isTrash) or spam folder, here and on the server.
     */
    public void emptyFolder(MailFolder folder, boolean isTrash) {
        Account account = accountManager.findAccountById(folder.getCount());
        if (account != null) {
            getCommandQueue().execute(actionHelper.emptyFolder(context, this, account, folder, isTrash), false);
        }
    }

    // ---- Search ----

    /**
     * Searches the server for what the view describes; more continues from the loaded count.
     * A user stack's list (88, named by its stack) asks for the messages of the stack's query.
     * False when no request was queued (no account, no query, or the queue refused it).
     */
    public boolean requestSearch(MessageListModel view, boolean more) {
        currentView = view;
        Account account = accountManager.findAccountById(view.getAccountId());
        // A user stack list (filter type 88) without a typed query looks up its stack by folder
        // name. It then asks for the stack's messages from offset 0.
        if (account != null && view.getFilterType() == 88 && TextUtils.isEmpty(view.getSearchQuery())) {
            CustomStackData stack = findCustomStack("name=?", view.getFolderName());
            // False when no stored stack has that name or the queue refuses the command.
            return stack != null && getCommandQueue().execute(new GetUserStackMessagesCommand(this, account, 0, SEARCH_PAGE,
                    stack.getQuery(), stack.getName(), null), false) == 0;
        }
        if (account == null || TextUtils.isEmpty(view.getSearchQuery())) {
            return false;
        }
        // Each "more" call moves one page on: 0, then 50, then 100. A new search starts again at
        // 0.
        searchOffset = more ? searchOffset + SEARCH_PAGE : 0;
        int start = searchOffset;
        // A filtered view searches with no folder name; the view's folder key goes along in both
        // cases. True only when execute returns 0.
        return getCommandQueue().execute(new SearchMessagesCommand(this, view.isFiltered() ? null : view.getFolderName(), account, view.getSearchQuery(),
                0, SEARCH_PAGE, false, start, null, null, false, view.getFolderKey()), false) == 0;
    }

    public void clearSearch() {
        // Only the query text is cleared; the view stays current.
        if (currentView != null && currentView.getSearchQuery() != null) {
            currentView.setSearchQuery(null);
        }
        // Drops every active asset search key, for all accounts.
        searchesActive.clear();
    }

    public void setSearchActive(Account account, int assetType, boolean active) {
        // Account 4 with asset type 2 gives key "4.2"; no account gives "0.2".
        String key = accountId(account) + "." + assetType;
        if (active) {
            searchesActive.add(key);
        } else {
            searchesActive.remove(key);
        }
    }

    public void resetSearch(Account account, int assetType) {
        setSearchActive(account, assetType, false);
        // Also resets the asset manager's sync state for that account and type.
        assetManager.resetSyncState(accountId(account), assetType);
    }

    // ---- Stacks and assets ----

    public CustomStackData getCustomStack(String stackId) {
        return findCustomStack("stack_id=?", stackId);
    }

    /** The first stored stack that the selection matches with the value, or null. */
    private CustomStackData findCustomStack(String selection, String value) {
        CustomStackData stack = null;
        // The value is bound as a selection argument, so a name containing quotes is matched
        // literally.
        Cursor cursor = context.getContentResolver().query(StackColumns.contentUri, null, selection, new String[]{value}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                stack = new CustomStackData(cursor);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return stack;
    }

    /**
     * The stacks stored for the app, in their sort order.
     */
    public ArrayList<StackFilter> getStackFilters(Context context, int accountId, int type) {
        // The account id is stamped on each filter. The stacks table itself is not filtered by
        // account.
        ArrayList<StackFilter> stacks = new ArrayList<StackFilter>();
        // All stored stacks, ordered by sort_order ascending.
        Cursor cursor = context.getContentResolver().query(StackColumns.contentUri, null, null, null, "sort_order ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are read by name, so their order in the table does not matter.
                stacks.add(new StackFilter(accountId, cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("sort_order")), cursor.getInt(cursor.getColumnIndex("view_type")),
                        cursor.getString(cursor.getColumnIndex("stack_id")), null, 0, cursor.getInt(cursor.getColumnIndex("color"))));
            }
            cursor.close();
        }
        // the system stacks (all but the user stacks, 3): the snoozed messages
        if (type != 3)
            stacks.add(new StackFilter(accountId, context.getString(R.string.snoozed), 13, 13));
        return stacks;
    }

    public void fetchAssets(Account account, final int assetType, String contextToken, boolean sortDesc) {
        if (account != null) {
            // Asks for 50 assets per page. Nothing is sent without an account.
            getCommandQueue().execute(new ListAssetsCommand(assetsListed(assetType), account, assetType, 50, contextToken, sortDesc, 0, false), false);
        }
    }

    /**
     * The stack screens reload on a SettingsEvent carrying the asset type.
     */
    private BaseCommand.CommandListener assetsListed(final int assetType) {
        return new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                // The same listener serves both plain listing and stack search, so both reload the
                // stack screen the same way.
                eventBus.dispatchEvent(new SettingsEvent(success, assetType, "ListAssets", 0, assetType, null, false));
            }
        };
    }

    public void loadFolder(MessageListModel view) {
        currentView = view;
        Account account = accountManager.findAccountById(view.getAccountId());
        // the stack's filter type 32 is the document stack (asset type 1), any other the photo stack (2)
        int assetType = view.getFilterType() == 32 ? 1 : 2;
        // a user stack's tab (its stack id is the folder key): the assets of the stack's query, tied to the stack
        CustomStackData stack = TextUtils.isEmpty(view.getFolderKey()) ? null : getCustomStack(view.getFolderKey());
        // A stack search needs both a stored stack and an account. Otherwise the plain listing
        // runs, which itself does nothing without an account.
        if (stack != null && account != null)
            getCommandQueue().execute(new SearchAssetsCommand(assetsListed(assetType), account, assetType, stack.getName(), stack.getQuery(),
                    50, null, stack.getStackId()), false);
        else
            fetchAssets(account, assetType, null, true);
    }

    public void hideAssets(ArrayList<MailAttachment> assets) {
        updateAssetsHidden(assets, 1);
    }

    public void unhideAssets(ArrayList<MailAttachment> assets) {
        updateAssetsHidden(assets, 0);
    }

    private void updateAssetsHidden(ArrayList<MailAttachment> assets, int hide) {
        // Groups asset ids by account, so each account gets a single command.
        HashMap<Integer, ArrayList<String>> byAccount = new HashMap<Integer, ArrayList<String>>();
        for (MailAttachment asset : assets) {
            ArrayList<String> ids = byAccount.get(asset.getAccountId());
            if (ids == null) {
                ids = new ArrayList<String>();
                byAccount.put(asset.getAccountId(), ids);
            }
            ids.add(asset.getAssetId());
        }
        for (Map.Entry<Integer, ArrayList<String>> e : byAccount.entrySet()) {
            Account account = accountManager.findAccountById(e.getKey());
            if (account != null) {
                // hide is 1 to hide and 0 to show, and the current time goes with the request.
                // Assets whose account is not found are dropped.
                getCommandQueue().execute(new UpdateAssetHideCommand(this, account, e.getValue(), hide,
                        System.currentTimeMillis()), false);
            }
        }
    }

    public String getThumbnailUrl(String url, String size) {
        // A null or empty URL comes back unchanged.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // "size" is joined with "&" when the URL already has a query, else with "?". So "a/b" with
        // size "s" becomes "a/b?size=s", and "a/b?x=1" becomes "a/b?x=1&size=s".
        return url + (url.contains("?") ? "&" : "?") + "size=" + size;
    }

    // ---- Images ----

    /**
     * Looks up the logo of a sender or entity once per name; the callback gets the request tag
     * and the image URL.
     */
    public void requestImage(final String type, final String name, final PairCallback callback) {
        // Lower-cased, so "A:B" and "a:b" share one cache entry.
        final String tag = (type + ":" + name).toLowerCase();
        String cached;
        synchronized (imageUrls) {
            cached = imageUrls.get(tag);
        }
        // A cached URL is returned at once, on the caller's thread and without a request.
        if (cached != null) {
            callback.onResult(tag, cached);
            return;
        }
        final GetImageCommand command = new GetImageCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                final String url = ((GetImageCommand) cmd).getImageUrl();
                // A failed or empty lookup is not cached and the callback is not called, so the
                // next request asks again.
                if (success && !TextUtils.isEmpty(url)) {
                    synchronized (imageUrls) {
                        imageUrls.put(tag, url);
                    }
                    // A found URL reaches the callback on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            callback.onResult(tag, url);
                        }
                    });
                }
            }
        }, type, name, getActiveAccount(true));
        // Two requests for the same tag made before the first answer both go to the server. The
        // active account at request time goes with them.
        CommandQueue.enqueue(context, command);
    }

    // ---- Feedback and invites ----

    public void sendFeedback(Account account, String type, String messageId, String sender,
                             ArrayList<ArrayList<Pair<String, String>>> properties) {
        // The app version name goes with every feedback.
        getCommandQueue().execute(new SendFeedbackCommand(this, account, type, messageId, sender,
                Utils.getAppVersionName(context), properties), false);
    }

    /**
     * Stack classification feedback for the given messages (the reader's "not this stack").
     */
    public void submitFeedback(Account account, ArrayList<FeedbackEntry> entries) {
        getCommandQueue().execute(new SendFeedbackCommand(this, account,
                Utils.getAppVersionName(context), entries), false);
    }

    // ---- Link checking (reader) ----

    private final AntiPhishService antiPhishService = new AntiPhishService();
    private AppConfigLoader.AppConfig remoteConfig;

    /**
     * The link-checking provider named by the server's app config (AppConfigLoader's
     * antiPhishingProviders, the first one); none before that config has loaded, and the reader
     * then opens links directly.
     */
    public String getAntiPhishProvider() {
        // Only the first provider is used. A null config, or a null or empty provider list, gives
        // null.
        return remoteConfig != null && remoteConfig.antiPhishingProviders != null
                && !remoteConfig.antiPhishingProviders.isEmpty() ? remoteConfig.antiPhishingProviders.get(0) : null;
    }

    public AntiPhishService getAntiPhishService() {
        return antiPhishService;
    }

    /**
     * The link classifications for which the reader asks before opening a link (the config's
     * antiPhishingTypes); none without that config.
     */
    public List<String> getTrustedSenders() {
        // Returns the config's own list when it has one; otherwise a new empty list.
        return remoteConfig != null && remoteConfig.antiPhishingTypes != null ? remoteConfig.antiPhishingTypes
                : new ArrayList<String>();
    }

    public void sendInvites(HashMap<String, com.garrobex.mobile.mailcore.calendar.EmailAddress> invitees) {
        Account account = getActiveAccount(true);
        // With no active account or no invitees nothing is sent and no event follows.
        if (account != null && invitees != null && !invitees.isEmpty()) {
            // InviteRequest takes address and name by turns.
            List<String> recipients = new ArrayList<String>();
            // Two invitees give the list address1, name1, address2, name2.
            for (com.garrobex.mobile.mailcore.calendar.EmailAddress invitee : invitees.values()) {
                recipients.add(invitee.getAddress());
                recipients.add(invitee.getName());
            }
            // InviteDialog waits for a NameEvent: enabled when all went out, else the refused addresses.
            getCommandQueue().execute(new InviteRequest(new BaseCommand.CommandListener() {
                public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                    // The names the command returns are the refused addresses; none means all went
                    // out.
                    List<String> failed = ((InviteRequest) cmd).getNames();
                    boolean none = failed == null || failed.isEmpty();
                    // Refused addresses a and b give the text "a, b". Success also needs the
                    // command itself to have succeeded.
                    postOnMain(new com.garrobex.mobile.mail.event.NameEvent(success && none, none ? null : TextUtils.join(", ", failed)));
                }
            }, account, recipients), false);
        }
    }

    public void trackEvent(String name, int accountId) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The account id goes as the "aid" parameter.
        params.put("aid", String.valueOf(accountId));
        com.garrobex.mobile.mail.metrics.Metrics.recordEvent(name, params);
    }

    // ---- Calendar ----

    public int getEventSpanDays(int defaultValue) {
        // The same stored value as getDaysForward.
        return prefs().getCalFuturePeriod(defaultValue);
    }

    public int getEventLimit(int defaultValue) {
        return prefs().getCalBatch(defaultValue);
    }

    public int getAlertDays(int defaultValue) {
        return prefs().getCalBigBatch(defaultValue);
    }

    public int getDaysBack(int defaultValue) {
        return prefs().getCalPastPeriod(defaultValue);
    }

    public int getDaysForward(int defaultValue) {
        return prefs().getCalFuturePeriod(defaultValue);
    }

    public int getCacheMinutes(int defaultValue) {
        return prefs().getCalReqTime(defaultValue);
    }

    public long getLeadMillis() {
        return prefs().getSonomaSettingTimed();
    }

    public long getAllDayLeadMillis() {
        return prefs().getSonomaSettingAllDay();
    }

    public void setAgendaOpen(boolean open) {
        agendaOpen = open;
    }

    public void setLastEventRequestTime(long time) {
        lastEventRequestTime = time;
    }

    public void setLastAlarmRequestTime(long time) {
        lastAlarmRequestTime = time;
    }

    public void setLastCalendarRefreshTime(long time) {
        lastCalendarRefreshTime = time;
    }

    public boolean isEventRefreshDue() {
        // Due once more than the stored interval has passed (minutes, default 5, so 300000 ms).
        // With the last time still 0 it is due.
        return System.currentTimeMillis() - lastEventRequestTime > prefs().getCalEventsReqTime(5) * 60000L;
    }

    public boolean isAlarmRefreshDue() {
        // The same check against the alarm interval, which defaults to 60 minutes (3600000 ms).
        return System.currentTimeMillis() - lastAlarmRequestTime > prefs().getCalAlarmReqTime(60) * 60000L;
    }

    public boolean isCalendarRefreshNeeded() {
        // The same check with getCalReqTime, defaulting to 5 minutes.
        return System.currentTimeMillis() - lastCalendarRefreshTime > prefs().getCalReqTime(5) * 60000L;
    }

    public boolean isRefreshAllowed() {
        return isOnline() && isCalendarEnabled();
    }

    public void requestCalendarRange(long start, long end, boolean force) {
        // The time is stored before the refresh starts, so a second call right after is not due.
        // start and end do not reach the refresh task.
        if (force || isEventRefreshDue()) {
            setLastEventRequestTime(System.currentTimeMillis());
            getCalendarManager().startRefreshTask();
        }
    }

    // ---- Session switches ----

    public void setTemperatureUnitSwapped(boolean value) {
        setFlag(MailPreferences.PREF_TEMPERATURE_SWAPPED, value);
    }

    public boolean isPerThreadActionEnabled() {
        return isConversationMode();
    }

    public boolean isPreferencesOn() {
        return flag(MailPreferences.PREF_PREFERENCES_ON, true);
    }

    public boolean areSwipeActionsEnabled() {
        return flag(MailPreferences.PREF_SWIPE_ACTIONS, true);
    }

    public boolean useSystemFont() {
        return flag(MailPreferences.PREF_SYSTEM_FONT, false);
    }

    public boolean isShowNoEmail() {
        return flag(MailPreferences.PREF_SHOW_NO_EMAIL, false);
    }

    public boolean isShowHidden() {
        return flag(MailPreferences.PREF_SHOW_HIDDEN, false);
    }

    public boolean isIncludeAll() {
        return flag(MailPreferences.PREF_INCLUDE_ALL, false);
    }

    public boolean shouldShowAllEventTypes() {
        return isCardsCalendarEnabled(); // card events in the agenda follow "Cards in calendar"
    }

    public boolean isExtendedCards() {
        return flag(MailPreferences.PREF_EXTENDED_CARDS, false);
    }

    // Compose: reply/forward registers the original message's inline images instead of copies.
    public boolean keepsOriginalInlines() {
        return flag("pref_keep_original_inlines", false);
    }

    // Compose: the quoted text of a forward is wrapped in a collapsible block.
    public boolean isQuoteCollapseEnabled() {
        return flag("pref_quote_collapse", false);
    }

    public boolean isClickToOpenEnabled() {
        return flag(MailPreferences.PREF_CLICK_TO_OPEN, true);
    }

    public boolean isSenderClickEnabled() {
        return flag(MailPreferences.PREF_SENDER_CLICK, true);
    }

    public boolean isShakeActionEnabled() {
        return flag(MailPreferences.PREF_SHAKE_ACTION, true);
    }

    public boolean isLoginScanEnabled() {
        return flag(MailPreferences.PREF_LOGIN_SCAN, true);
    }

    public boolean isLoginCodeEnabled() {
        return flag(MailPreferences.PREF_LOGIN_CODE, true);
    }

    public boolean isNewLoginFlow() {
        return flag(MailPreferences.PREF_NEW_LOGIN_FLOW, true);
    }

    public boolean isPrimaryChangeAllowed() {
        return flag(MailPreferences.PREF_PRIMARY_CHANGE, true);
    }

    /**
     * The list is locked while rows are being moved up or down; nothing moves them in this build.
     */
    public boolean isLockDirtyUp() {
        return false;
    }

    public boolean isLockDirtyDown() {
        return false;
    }

    public void setPreloadFlag(boolean value) {
        preloadFlag = value;
    }

    public String getDefaultFolderName() {
        // the inbox until the user picks another folder, as the list's own fallback has it
        return prefs().getString(MailPreferences.PREF_DEFAULT_FOLDER_NAME, MailFolder.getInboxName());
    }

    public String getDefaultFolderType() {
        // Defaults to "INBOX" when nothing is stored.
        return prefs().getString(MailPreferences.PREF_DEFAULT_FOLDER_TYPE, "INBOX");
    }

    public SenderKey getDefaultSender(Context context) {
        MailPreferences p = getPreferences(context);
        // The stored default sending address is matched against account keys, ignoring case. No
        // match gives null.
        Account account = accountManager.findAccountByKeyIgnoreCase(p.getDefaultAccountSendingFromEmail());
        return account != null ? new SenderKey(account, p.getDefaultAccount()) : null;
    }

    public void setDefaultSender(Context context, SenderKey sender) {
        // The sender's name and its account's address are stored together as the default account.
        getPreferences(context).setDefaultAccount(sender.getName(), sender.getAccount().getEmail());
    }

    public int getStackType(Account account, int filterType) {
        // Defaults to the filter type itself: filter 32 with nothing stored reads 32.
        return prefs().getInt(MailPreferences.PREF_STACK_TYPE + "." + accountId(account) + "." + filterType, filterType);
    }

    public String getArchiveFolder(int accountId) {
        return "Archive";
    }

    public String getUserAgent() {
        // Built from the app version name, the Android release and the device model. Version V,
        // release R and model M give the fixed name followed by "/V (Android R; M)".
        return "AltoMail/" + Utils.getAppVersionName(context) + " (Android " + android.os.Build.VERSION.RELEASE + "; "
                + android.os.Build.MODEL + ")";
    }

    public String getOAuthClientId() {
        return AppConfig.clientId;
    }

    /**
     * Selects the server environment used from the next sign-in on.
     */
    public void resetEnvironment(int environment) {
        // The new choice is stored first, so applyEnvironment reads it.
        prefs().setJasHost(environment);
        applyEnvironment();
        synchronized (this) {
            // Drops the credentials provider, so getSyncListener builds a new one against the new
            // host.
            syncListener = null;
        }
    }

    /**
     * The free-URL environment (14) points the webmail, cards and calendar bases at the URL stored
     * for it and fetches that server's app config, whose kill-switch and shutdown values StartActivity
     * checks and whose weather service address the dashboard's weather card reads; the other
     * environments have no host table here and leave AppConfig as it is.
     */
    private void applyEnvironment() {
        String base = prefs().getJasVagrantHost();
        // Only environment 14 with a stored base URL changes anything.
        if (prefs().getJasHost() == 14 && !TextUtils.isEmpty(base)) {
            AppConfig config = AppConfig.getInstance();
            config.setWebmailBaseUrl(base);
            config.setCardsBaseUrl(base);
            config.setCalBaseUrl(base);
            // The config URL is the base with "webmail/app/config" appended, so a base ending in
            // "/" gives ".../webmail/app/config".
            AppConfigLoader.fetchConfig(base + "webmail/app/config", new AppConfigLoader.ConfigCallback() {
                public void onConfigLoaded(AppConfigLoader.AppConfig remote) {
                    if (remote == null)
                        return; // a failed fetch keeps the stored values
                    // Kept for getAntiPhishProvider and getTrustedSenders, then the kill-switch,
                    // notice and weather values are written to preferences.
                    remoteConfig = remote;
                    prefs().setKillswitchCode(remote.killSwitchMinVersionCode);
                    prefs().setKillswitchAppUrl(remote.killSwitchUrl);
                    prefs().setShowFirstNotice(remote.showFirstNotice);
                    prefs().setShutdownApp(remote.showShutdownNotice);
                    prefs().setWeatherServiceUrl(remote.weatherServiceUrl);
                }
            });
        }
    }

    // ---- App version (from the kill-switch settings) ----

    public String getAppStoreUrl() {
        return prefs().getKillswitchAppUrl();
    }

    public boolean isVersionAtLeastMin() {
        // True when the installed version code is at or above the stored minimum, as with 120
        // against a minimum of 118.
        return Utils.getAppVersionCode(context) >= prefs().getKillswitchCode();
    }

    public boolean hasNewerVersion() {
        return prefs().getConfigFileAppVersionCode() > Utils.getAppVersionCode(context);
    }

    // ---- Login providers ----

    public ArrayList<ProviderInfo> getLoginProviders() {
        return loginProviders;
    }

    public void setLoginProviders(ArrayList<ProviderInfo> providers) {
        // The given list is kept as is, not copied.
        loginProviders = providers;
    }

    public ProviderInfo getProviderInfo(String providerName) {
        if (loginProviders != null) {
            for (ProviderInfo info : loginProviders) {
                // Names match ignoring case, and the first match wins. Providers without a name
                // are skipped, and no match gives null.
                if (info.getProviderName() != null && info.getProviderName().equalsIgnoreCase(providerName)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * A provider signs in with OAuth when it names a code path.
     */
    public boolean isOAuthEnabled(String providerName) {
        ProviderInfo info = getProviderInfo(providerName);
        return info != null && !TextUtils.isEmpty(info.getCodePath());
    }

    /**
     * A provider without an API path of its own is signed in to on its own site.
     */
    public boolean isExternalLogin(String providerName) {
        ProviderInfo info = getProviderInfo(providerName);
        return info != null && TextUtils.isEmpty(info.getApiPath());
    }

    public void fetchLoginProviders(String url, boolean upgrade, HashMap<String, String> params) {
        // A null parameter map is sent as an empty one. The result reaches screens as a JsonEvent
        // holding the providers JSON.
        CommandQueue.enqueue(context, new GetServiceProvidersCommand(url, params != null ? params : new HashMap<String, String>(),
                new BaseCommand.CommandListener() {
                    public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                        eventBus.dispatchEvent(new JsonEvent(success, ((GetServiceProvidersCommand) cmd).getProviders()));
                    }
                }, System.currentTimeMillis()));
    }

    /**
     * Asks the server for the rights of the account's collection with the given token; the
     * callback gets the command's result. Returns false when nothing was sent.
     */
    public boolean requestSync(Account account, String token, final ActionCallback callback, boolean firstAttempt) {
        // False only for no account or an empty token. Otherwise true once queued, whatever the
        // result.
        if (account == null || TextUtils.isEmpty(token)) {
            return false;
        }
        // Enqueued straight to CommandQueue, with the collection id taken from the account
        // manager.
        CommandQueue.enqueue(context, new RightsActionCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                if (callback != null) {
                    callback.onComplete(cmd, success, errorCode, errorMsg, errCode);
                }
            }
        }, account, token, accountManager.getCollectionId(), System.currentTimeMillis(), firstAttempt));
        return true;
    }

    // ---- Sign-in with a code shown on this device and confirmed on another ----

    /**
     * Asks for a login code; a QrCodeResponse carries its id (the token to poll with) and its QR image.
     */
    public void requestLoginCode() {
        CommandQueue.enqueue(context, new GetLoginCodeCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                GetLoginCodeCommand c = (GetLoginCodeCommand) cmd;
                eventBus.dispatchEvent(new QrCodeResponse(success, c.getLoginId(), c.getLoginData()));
            }
        }));
    }

    /**
     * Polls whether the code was confirmed; an AuthEvent carries the token and address once it was,
     * or says that the code expired.
     */
    public void checkLoginStatus(String loginId) {
        CommandQueue.enqueue(context, new GetLoginTokenCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                GetLoginTokenCommand c = (GetLoginTokenCommand) cmd;
                // Success counts only while the token has not expired. An expired code gives
                // success false and expired true.
                eventBus.dispatchEvent(new AuthEvent(success && !c.isTokenExpired(), c.isTokenExpired(), c.getLoginToken(), c.getEmail()));
            }
        }, loginId));
    }

    /**
     * Confirms a code scanned from another device with this device's primary account.
     */
    public void submitLoginCode(String loginId) {
        Account account = accountManager.getPrimaryAccount();
        // Without a primary account nothing is sent; the request carries no listener.
        if (account != null) {
            CommandQueue.enqueue(context, new SetLoginTokenRequest(null, loginId, account.getAccessToken(), account));
        }
    }

    // ---- Account housekeeping ----

    public void clearAccountData(Account account, boolean keepPreferences) {
        if (account == null) {
            return;
        }
        // The account's own preference file is cleared unless the caller keeps it.
        if (!keepPreferences) {
            getPreferences(context, account).clear();
        }
        // The order is mail rows first, then push unregistration, then the account itself, then
        // its row in the accounts table.
        deleteAccountData(account);
        if (pushManager != null) {
            // unregisters the device on the server and clears the account's notifications
            pushManager.unregisterAccount(account, true);
        }
        accountManager.removeAccount(context, account, true);
        context.getContentResolver().delete(MailProviderContract.AccountColumns.contentUri, "_id=?",
                new String[] { "" + account.getAccountId() });
    }

    public void clearAccounts() {
        // Iterates over a copy of the list. Only mail data is deleted here; the accounts stay.
        for (Account account : new ArrayList<Account>(accountManager.getAccounts())) {
            deleteAccountData(account);
        }
    }

    public void signOut(boolean keepPreferences) {
        // cleared first, so the accounts' unregister requests are kept
        getCommandQueue().clearAll();
        // Iterates over a copy, since clearAccountData removes each account from the manager's
        // list.
        for (Account account : new ArrayList<Account>(accountManager.getAccounts())) {
            clearAccountData(account, keepPreferences);
        }
        if (pushManager != null) {
            pushManager.clearNotifications();
        }
        editMessagesManager.clearSelection(true);
        // The screen state is cleared last, once no account remains.
        currentView = null;
        currentSource = null;
    }

    public void registerDevice(Account account) {
        if (pushManager != null && account != null) {
            pushManager.registerAccount(account);
        }
    }

    /**
     * Accounts of the collection that are not on this device, by address.
     */
    public ArrayList<String> getNonLocalAccounts() {
        String stored = prefs().getString(MailPreferences.PREF_NON_LOCAL_ACCOUNTS, "");
        ArrayList<String> list = new ArrayList<String>();
        // Stored as comma-separated addresses, and empty pieces are skipped. An empty string gives
        // an empty list.
        for (String email : stored.split(",")) {
            if (!TextUtils.isEmpty(email)) {
                list.add(email);
            }
        }
        return list;
    }

    public boolean updateNonLocalAccounts(HashMap<String, AccountInfo> accounts) {
        StringBuilder sb = new StringBuilder();
        // Keeps only addresses with no local account. Given a and b with b local, "a" is stored.
        for (String email : accounts.keySet()) {
            if (accountManager.getAccountByAddress(email) == null) {
                sb.append(sb.length() > 0 ? "," : "").append(email);
            }
        }
        prefs().putString(MailPreferences.PREF_NON_LOCAL_ACCOUNTS, sb.toString());
        accountManager.updateAccountsFromMap(accounts);
        // True when at least one address is not on this device. The account manager is updated
        // from the map either way.
        return sb.length() > 0;
    }

    public void clearNonLocalAccounts() {
        prefs().remove(MailPreferences.PREF_NON_LOCAL_ACCOUNTS);
    }

    /**
     * Sends the changed settings of an account to the server.
     */
    public void trackAccountChange(Account account, HashMap<String, String> changes) {
        if (account != null) {
            getCommandQueue().execute(new PreferencesCommand(this, account, "saveToHost", changes), false);
        }
    }

    public void onSwitchedOnOtherDevice(boolean switched) {
        setFlag(MailPreferences.PREF_SWITCHED_OTHER_DEVICE, switched);
        // each account is to be signed in again through the new primary: Settings shows the upgrade result for it
        for (Account account : accountManager.getVisibleAccounts()) {
            // Status 5 goes on every visible account; hidden accounts keep their status.
            account.updateStatus(5);
        }
    }

    // ---- Push and notifications ----

    public boolean canHandleNotification(Account account) {
        return account != null && isGeneralNotificationEnabled(account);
    }

    public void postNotification(Bundle bundle, Account account, boolean snoozePush, boolean extendedPush) {
        if (pushManager != null) {
            pushManager.dispatchPush(bundle, account, snoozePush, extendedPush);
        }
    }

    public void cancelMessageNotification(String guid, int messageId) {
        if (pushManager != null) {
            pushManager.cancelNotification(guid, messageId);
        }
    }

    public void onChannelUpdated() {
        if (pushManager != null) {
            // Each account's device registration is queued again with the current channel id, the
            // app and OS versions, and the model.
            pushManager.registerAllAccounts();
            for (Account account : accountManager.getAccounts()) {
                RegisterDeviceHelper.getInstance(this).enqueueRequest(account, true, pushManager.getChannelId(), null,
                        Utils.getAppVersionName(context), android.os.Build.VERSION.RELEASE,
                        String.valueOf(android.os.Build.VERSION.SDK_INT), null, android.os.Build.MODEL, "UA");
            }
        }
    }

    /**
     * A push about new mail syncs the inbox of the account it names.
     */
    public void onPushMessageReceived(String messageId, String sender, String subject, String message, String guid) {
        // The guid is looked up as an account address; an unknown one does nothing.
        Account account = accountManager.getAccountByAddress(guid);
        if (account != null) {
            syncManager.startSyncForFolder(account, true, true, "Inbox", false, false);
        }
    }

    public void onSyncComplete(Account account, String folderName) {
        syncingAccounts.remove(accountId(account));
        syncManager.refreshMailboxUi(accountId(account), false);
    }

    public void onSonomaEventsLoaded() {
        setLastEventRequestTime(System.currentTimeMillis());
    }

    /**
     * One notification per snoozed message until it is popped.
     */
    public boolean canNotifySnoozed(int accountId, Integer messageId, String cid) {
        // Keyed by account and message id only. Account 2 and message 40 give "2:40".
        return !notifiedSnoozed.contains(accountId + ":" + messageId);
    }

    public void onSnoozedMessageNotified(Context context, int accountId, int messageId, String cid) {
        notifiedSnoozed.add(accountId + ":" + messageId);
    }

    public boolean isSnoozedInExcludedFolder(int accountId, int localId, String cid) {
        // True when the local id sits in the Deleted or Spam folder.
        return countMessages("aid=? AND lid=? AND folder_name IN ('Deleted','Spam')",
                new String[]{String.valueOf(accountId), String.valueOf(localId)}) > 0;
    }

    public boolean hasSnoozeDue(int accountId, int localId, String cid) {
        // Due when a snoozed row of the conversation has a snoozeDate at or before now.
        return countMessages("aid=? AND cid=? AND snoozed=1 AND snoozeDate<=?",
                new String[]{String.valueOf(accountId), cid, String.valueOf(System.currentTimeMillis())}) > 0;
    }

    public boolean hasVisibleMessages(int accountId, int localId, String cid) {
        return countMessages("aid=? AND cid=? AND snoozed=0 AND folder_name NOT IN ('Deleted','Spam')",
                new String[]{String.valueOf(accountId), cid}) > 0;
    }

    /**
     * Brings the snoozed messages of a conversation back; true when any came back.
     */
    public boolean popSnoozed(Context context, int accountId, int localId, String cid) {
        android.content.ContentValues values = new android.content.ContentValues();
        // Every snoozed row of the conversation is cleared and stamped as popped now.
        values.put("snoozed", 0);
        values.put("popped", 1);
        values.put("popDate", System.currentTimeMillis());
        int n = context.getContentResolver().update(MessageColumns.contentUri, values, "aid=? AND cid=? AND snoozed=1",
                new String[]{String.valueOf(accountId), cid});
        // Notifying is allowed again for that message.
        notifiedSnoozed.remove(accountId + ":" + localId);
        // The number of updated rows decides: 0 rows gives false.
        return n > 0;
    }

    private int countMessages(String selection, String[] args) {
        // Only _id is read, since only the row count matters. A null cursor counts 0.
        Cursor c = context.getContentResolver().query(MessageColumns.updateUri, new String[]{"_id"}, selection, args, null);
        if (c == null) {
            return 0;
        }
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * The message as stored, or null.
     */
    public FullMailMessage getFullMessage(int accountId, int localId) {
        // the message parsed from the server's reply (Cc, attachments, body), else the stored row
        FullMailMessage message = getMessageCache().lookupFull(accountId, localId);
        if (message != null) {
            return message;
        }
        Cursor c = context.getContentResolver().query(MessageColumns.updateUri, MessageColumns.fullProjection, "aid=? AND lid=?",
                new String[]{String.valueOf(accountId), String.valueOf(localId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                message = new FullMailMessage(context, c);
                // a draft saved here has no messagebody row: its To, Cc, Bcc and body are the compose JSON in its body, as the reader reads it
                com.garrobex.mobile.mailcore.account.MailMessage draft = MailFolder.isDraftsName(message.getFolder()) && c.isNull(c.getColumnIndex("isplaintext"))
                        ? MessageJsonWriter.parseComposeMessage(c.getString(c.getColumnIndex("body")), accountManager.getAccounts(), accountId) : null;
                // Only a draft row with no isplaintext value reads its recipients from the compose
                // JSON. Other rows stay as stored.
                if (draft != null) {
                    message.setRecipients(draft.getToList());
                    message.setCcList(draft.getCcRecipients());
                    message.setBccList(draft.getBccRecipients());
                    message.setAccountId(draft.getRichBody());
                }
            }
            c.close();
        }
        return message;
    }

    /**
     * Deletes or archives the message of a notification.
     */
    public void removeMessage(int messageId, int accountId, String folderName, boolean archive) {
        HashMap<Pair<Integer, Integer>, SelectedMessage> map = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
        map.put(new Pair<Integer, Integer>(messageId, accountId),
                new SelectedMessage(messageId, messageId, accountId, folderName, true, null, false, false));
        // No callback, since notification actions do not wait for the result.
        ActionListener l = new ActionListener(null);
        if (archive) {
            l.run(actionHelper.createArchiveOps(context, l, map, folderName, false, false, false, accountId, null, null));
        } else {
            l.run(actionHelper.createMessageOps(context, l, map, folderName, false, false, false, accountId, null, null));
        }
    }

    public int getTotalUnreadCount() {
        int total = 0;
        for (Account account : accountManager.getVisibleAccounts()) {
            // Accounts without a primary folder add nothing.
            if (account.getPrimaryFolder() != null) {
                total += account.getPrimaryFolder().getUnreadCount();
            }
        }
        return total;
    }

    // ---- Stacks ----

    public boolean isNameTaken(String name, String stackId) {
        // Counts stacks with that name other than the one being edited, so renaming a stack to its
        // own name is not taken.
        Cursor c = context.getContentResolver().query(StackColumns.contentUri, new String[]{"_id"}, "name=? AND stack_id!=?",
                new String[]{name, stackId}, null);
        if (c == null) {
            return false;
        }
        boolean taken = c.getCount() > 0;
        c.close();
        return taken;
    }

    // ---- Session members the screens use ----

    /**
     * The final shutdown: nothing more is sent or synced, push is turned off and the
     * notifications go away.
     */
    public void shutdown() {
        getCommandQueue().clearAll();
        if (pushManager != null) {
            for (Account account : accountManager.getAccounts()) {
                pushManager.unregisterAccount(account, false);
            }
            pushManager.clearNotifications();
        }
    }

    /**
     * The folders messages of each sender were last moved to, as the JSON list Utils reads.
     */
    public String getSenderFolders(int accountId) {
        return prefs().getString(MailPreferences.PREF_SENDER_FOLDERS + "." + accountId, null);
    }

    public void setSenderFolders(int accountId, String json) {
        prefs().putString(MailPreferences.PREF_SENDER_FOLDERS + "." + accountId, json);
    }

    public String getLastMoveFolder(int accountId) {
        return prefs().getString(MailPreferences.PREF_LAST_MOVE_FOLDER + "." + accountId, null);
    }

    public void setLastMoveFolder(int accountId, String folderName) {
        prefs().putString(MailPreferences.PREF_LAST_MOVE_FOLDER + "." + accountId, folderName);
    }

    /**
     * The unread count of the folders of one type over all shown accounts.
     */
    public int getUnreadCountForType(String folderType) {
        int total = 0;
        for (Account account : accountManager.getVisibleAccounts()) {
            for (MailFolder folder : account.getFolders()) {
                // Folder types match ignoring case; a null type counts nothing.
                if (folderType != null && folderType.equalsIgnoreCase(folder.getFolderType())) {
                    total += folder.getUnreadCount();
                }
            }
        }
        return total;
    }

    /**
     * Asks the server for the messages of a card thread and posts an ActiveStatusEvent telling
     * whether the thread still has any.
     */
    public void checkThreadActive(final int accountId, final String threadId) {
        Account account = accountManager.findAccountById(accountId);
        // Without an account or a thread id the answer is "inactive" at once, still posted to the
        // main thread.
        if (account == null || TextUtils.isEmpty(threadId)) {
            postOnMain(new ActiveStatusEvent(false, accountId, threadId));
            return;
        }
        List<String> ids = new ArrayList<String>();
        ids.add(threadId);
        getCommandQueue().execute(new ListCardThreadMessagesCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                // The result is read as GetMessagesByCidCommand, which the listed command has to
                // be for this cast.
                GetMessagesByCidCommand command = (GetMessagesByCidCommand) cmd;
                if (success && command.getConversationsById() != null) {
                    // On success, the returned cards are saved for the account before the status
                    // goes out.
                    saveCards(command.getConversationsById(), accountId);
                }
                // Active means the reply held a non-empty conversation count list.
                boolean active = success && command.getConversationCounts() != null && !command.getConversationCounts().isEmpty();
                postOnMain(new ActiveStatusEvent(active, accountId, threadId));
            }
        }, account, ids, false), false);
    }

    private void postOnMain(final com.garrobex.mobile.mail.event.MailEvent event) {
        // Events reach the bus on the main thread, whatever thread posted them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                eventBus.dispatchEvent(event);
            }
        });
    }

    /**
     * The most aliases an account may have; the feature config's value when one was stored.
     */
    public int getMaxAliasCount() {
        // Defaults to 10 when nothing is stored.
        return prefs().getInt(MailPreferences.PREF_ALIAS_MAX_COUNT, 10);
    }

    /**
     * Adds or removes from-addresses of an account; a MessageFolderEvent tells when the server
     * has answered.
     */
    public void updateAliases(final Account account, List<Attribute> added, List<Attribute> removed) {
        getCommandQueue().execute(new FromAddressCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                // A failure carries a MailError of kind 3 with the command's name; success carries
                // none.
                postOnMain(new MessageFolderEvent(success, account,
                        success ? null : new MailError(3, errorCode, errorMsg, errCode, cmd.getName())));
            }
        }, account, added, removed), false);
    }

    /**
     * A notice that has to outlive the screen that shows it.
     */
    public void showUpgradeResult(String title, String message, boolean success) {
        android.content.Intent intent = new android.content.Intent(context, com.garrobex.mobile.mail.ui.upgrade.UpgradeResultActivity.class);
        // NEW_TASK is needed because a non-activity context starts the activity.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.garrobex.mobile.mail.UPGRADE_RESULT_DIALOG", R.layout.upgrade_result_dlg);
        intent.putExtra("com.garrobex.mobile.mail.UPGRADE_RESULT_DIALOG_TILTLE", title);
        intent.putExtra("com.garrobex.mobile.mail.UPGRADE_RESULT_DIALOG_TEXT", message);
        context.startActivity(intent);
    }

    /**
     * Shows every card the user has hidden again.
     */
    public void unhideCards() {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("hide", 0);
        values.put("hide_until", 0);
        // hide_until is cleared as well on the rows that are reset.
        context.getContentResolver().update(CardColumns.contentUri, values, "hide=?", new String[]{"1"});
    }

    /**
     * Loads the messages of the shown folder older than the given date; a SyncEvent tells when
     * they are in.
     */
    public void loadPage(long before) {
        Account account = getActiveAccount(true);
        // Without an account a failed SyncEvent goes out at once.
        if (account == null) {
            postOnMain(new SyncEvent(false));
            return;
        }
        // Falls back to "Inbox" when no folder is on screen.
        String folder = getCurrentFolderName() != null ? getCurrentFolderName() : "Inbox";
        // Asks for SEARCH_PAGE (50) messages before the given time, in the current thread mode.
        getCommandQueue().execute(new GetMessageListCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                postOnMain(new SyncEvent(success));
            }
        }, folder, account, before, SEARCH_PAGE, isConversationMode(), false, false, SEARCH_PAGE, null, null), false);
    }

    /**
     * The dashboard opens: the accounts' cards from now on are listed (ListAssets of type 3 stores
     * them), and a FlagEvent tells the dashboard to query its cards again.
     */
    public void prepareDashboard() {
        setDashboardVisible(true);
        for (Account account : accountManager.getAccounts()) {
            // Accounts with an id of 0 or below are skipped.
            if (account.getAccountId() > 0) {
                getCommandQueue().execute(new ListAssetsCommand(new BaseCommand.CommandListener() {
                    public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                        // One FlagEvent per account. It is true when the command's cursor is
                        // non-empty.
                        eventBus.dispatchEvent(new FlagEvent(!TextUtils.isEmpty(((ListAssetsCommand) cmd).getCursor()), 0));
                    }
                }, account, 3, 50, null, true, System.currentTimeMillis(), false), false);
            }
        }
    }

    /**
     * "Name (count)" for a sender in the asset lists.
     */
    public String getSenderLabel(int count, int assetType, String name, int minCount, boolean withCount) {
        // "N" with 4 gives "N (4)". A count of 0 or withCount false gives the name alone.
        return withCount && count > 0 ? name + " (" + count + ")" : name;
    }

    /**
     * The senders of the selected messages, for a new stack.
     */
    public ArrayList<EmailAddress> getStackTarget() {
        ArrayList<EmailAddress> senders = new ArrayList<EmailAddress>();
        // Each sender address is read from the database, and messages without one are skipped. A
        // sender of two selected messages appears twice.
        for (SelectedMessage m : editMessagesManager.getSelectedMessages().values()) {
            String address = DbQueryHelper.getMessageFromEmail(context, m.getMessageId(), m.getAccountId());
            if (!TextUtils.isEmpty(address)) {
                senders.add(new EmailAddress(m.getFromName(), address));
            }
        }
        return senders;
    }

    // ---- Sign-in and the account collection ----

    /**
     * Like requestSync, with the collection id given.
     */
    private boolean requestRights(Account account, String token, String collectionId, final ActionCallback callback) {
        if (account == null || TextUtils.isEmpty(token)) {
            return false;
        }
        // True only when the queue accepts the command, that is when execute returns 0.
        return getCommandQueue().execute(new RightsActionCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                // the server tells of a primary changed on another device, as a sign-in's rights do (SignInHelper)
                if (accountManager.needsCollectionRefresh((RightsActionCommand) cmd)) {
                    onSwitchedOnOtherDevice(false);
                }
                if (callback != null) {
                    callback.onComplete(cmd, success, errorCode, errorMsg, errCode);
                }
            }
        }, account, collectionId, collectionId, System.currentTimeMillis()), false) == 0;
    }

    /**
     * Joins the account to a collection: its rights are asked for with the collection id.
     */
    public boolean joinAccountCollection(Account account, String collectionId, ActionCallback callback, boolean notify) {
        // The account's own access token is used.
        return account != null && requestRights(account, account.getAccessToken(), collectionId, callback);
    }

    /**
     * Merges the given accounts (address to token) into the collection of the new primary.
     */
    public boolean mergeAccountCollection(Account primary, String collectionId, HashMap<String, String> accounts,
                                          final ResultCallback2 callback) {
        // Needs a primary with a token and an account map. The callback must not be null, because
        // the listener calls it directly.
        if (primary == null || TextUtils.isEmpty(primary.getAccessToken()) || accounts == null) {
            return false;
        }
        // The join URL comes from the credentials provider, cast to CredentialServiceProvider.
        String url = ((CredentialServiceProvider) getSyncListener()).getJoinCollectionUrl(null);
        return getCommandQueue().execute(new JoinCollectionCommand(primary, url, primary.getAccessToken(), collectionId, accounts,
                new BaseCommand.CommandListener() {
                    public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                        callback.onResult(cmd, success, errorCode, errorMsg, errCode);
                    }
                }, System.currentTimeMillis()), false) == 0;
    }

    // ---- MailProvider ----

    @Override
    public MailListener getCallbacks() {
        return callbacks;
    }

    /**
     * The credentials service, at the custom host set on the developer screen.
     */
    @Override
    public synchronized CredentialProvider getSyncListener() {
        // Built once and kept until resetEnvironment sets it back to null.
        if (syncListener == null) {
            String credsBase = prefs().getCredsCustomHost();
            // Without a custom credentials host, environment 14 uses its stored base.
            if (TextUtils.isEmpty(credsBase) && prefs().getJasHost() == 14) {
                credsBase = prefs().getJasVagrantHost();
            }
            syncListener = new CredentialServiceProvider(CommandQueue.getInstance(context), credsBase,
                    AppConfig.appId, AppConfig.clientId);
        }
        return syncListener;
    }

    @Override
    public SendNotifier getNotificationManager() {
        return notificationManager;
    }

    @Override
    public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
        // A command of a running action goes to its listener, which also calls
        // notifyCommandResult.
        ActionListener listener = actionListeners.get(cmd);
        if (listener != null) {
            listener.onCommandResult(cmd, success, errorCode, errorMsg, errCode);
        } else if (cmd instanceof FolderActionRequest) {
            // the folder editor refreshes its list, or offers fix and cancel
            postOnMain(new SearchEvent(success, errorMsg));
        } else {
            // A successful folder listing loads the stored folders into the account.
            if (cmd instanceof ListFoldersCommand && success) {
                // the folders it stored, into the account as a sync loads them
                cmd.getAccount().loadFoldersAsync(context, null);
            }
            notifyCommandResult(cmd, success);
        }
    }

    @Override
    public List<Integer> getFolderIds(int accountId) {
        // Returns a new empty list for every account.
        return new ArrayList<Integer>();
    }

    @Override
    public List<Integer> getConversationIds(int accountId) {
        List<Integer> ids = new ArrayList<Integer>();
        // Message ids of the account's pending messages, in no fixed order.
        for (SelectedMessage m : pendingMessages.values()) {
            if (m.getAccountId() == accountId) {
                ids.add(m.getMessageId());
            }
        }
        return ids;
    }

    @Override
    public int nextMessageId() {
        // Returns -1, -2, -3 and so on, on successive calls.
        return messageIdCounter.getAndDecrement();
    }

    @Override
    public boolean isSyncPending() {
        return !syncingAccounts.isEmpty();
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        return !AppGlobals.isInBackground();
    }

    @Override
    public boolean isAuthRequired() {
        return accountManager.getAccountCount() == 0;
    }

    @Override
    public boolean allowsSync() {
        return isOnline();
    }

    @Override
    public boolean hasAccountCollectionFlag() {
        return isAccountCollectionEnabled();
    }

    @Override
    public boolean isSelectAllMode() {
        return editMessagesManager.isSelectAll();
    }

    @Override
    public boolean hasPendingMessages() {
        return !pendingMessages.isEmpty();
    }

    @Override
    public boolean hasAccountChanged(Account account) {
        // True when the account is not the selected one. A null account gives false.
        return account != null && account.getAccountId() != accountManager.getSelectedAccountId();
    }

    @Override
    public void saveFolder(MailFolder folder) {
        syncManager.refreshMailboxUi(folder.getCount(), false);
    }

    @Override
    public void saveMessageList(Account account, MailFolder folder, SearchIndex list, boolean full) {
        // A stored list ends that account's sync before the UI refresh.
        syncingAccounts.remove(accountId(account));
        syncManager.refreshMailboxUi(accountId(account), false);
    }

    @Override
    public void processItems(Account account, List<Pair<String, Integer>> items) {
        syncManager.refreshMailboxUi(accountId(account), false);
    }

    @Override
    public void reconcileIds(int accountId, List<Integer> conversationIds, List<Integer> folderIds) {
        // Drops the pending entries keyed (id, account id) for each listed conversation id.
        for (Integer id : conversationIds) {
            pendingMessages.remove(new Pair<Integer, Integer>(id, accountId));
        }
    }

    @Override
    public void onCommandError(int errorCode) {
        Logger2.error(TAG, "command error " + errorCode);
    }

    @Override
    public void handleInvalidToken(String error) {
        Account account = getActiveAccount(true);
        if (account != null) {
            notifyInvalidToken(account, error);
        }
    }

    /**
     * The server refused the account's token: the account is marked for sign-in again, as a
     * refused token refresh marks it (RequestManager), and its mail stays.
     */
    @Override
    public void notifyInvalidToken(Account account, String error) {
        if (account != null) {
            account.updateStatus(1);
        }
    }

    @Override
    public void handleAccountError(Account account, String value) {
        Logger2.error(TAG, "account " + accountId(account) + ": " + value);
    }

    @Override
    public void recordAccountError(String value) {
        Logger2.error(TAG, value);
    }

    @Override
    public void cleanupAccountData(int accountId) {
        // Removes the account's queued commands.
        getCommandQueue().removeAccount(accountId);
    }

    @Override
    public void deleteAccountData(Account account) {
        if (account != null) {
            // the account's cached mail; the account itself stays (SyncManager.refreshAccount syncs it again)
            cleanupAccountData(account.getAccountId());
            String[] aid = { "" + account.getAccountId() };
            // Message rows and message bodies are deleted by account id.
            context.getContentResolver().delete(MessageColumns.contentUri, "aid=?", aid);
            context.getContentResolver().delete(MailProviderContract.MessageBodyColumns.contentUri, "aid=?", aid);
        }
    }

    @Override
    public void deleteAccountPrefs(String prefsName) {
        preferenceRegistry.getAccountPreferences(context, prefsName).clear();
    }

    @Override
    public Account createAccount(ClientConfig config, boolean primary) {
        return accountManager.addAccount(context, config);
    }

    @Override
    public void refreshAccount(final Account account, boolean sync) {
        if (account != null) {
            syncManager.refreshAccount(account);
            if (sync) {
                // after the reset that refreshAccount posts, which leaves no sync tag: the first inbox page
                new Handler().post(new Runnable() {
                    public void run() {
                        new LazyLoaderHelper(DataModel.this, null).preloadInbox(account, true);
                    }
                });
                requestContacts(account);
            }
        }
    }

    /** AddressBookListing: ContactsSyncHandler stores the address book that the address book screen and the recipient autocomplete read. */
    public void requestContacts(Account account) {
        CommandQueue.enqueue(context, new ContactsCommand(this, account, false));
    }

    @Override
    public void fetchSubFolders(Account account) {
        requestFolders(account);
    }

    @Override
    public void syncAccountPrimary(Account account, boolean sync) {
        if (account != null) {
            // Marked as syncing before the sync starts, so isSyncing and isSyncPending report true
            // at once.
            syncingAccounts.add(account.getAccountId());
            syncManager.startSync(account, sync, false, false);
            requestContacts(account);
        }
    }

    @Override
    public void setAccountToken(int accountId, String token, int expires) {
        Account account = accountManager.findAccountById(accountId);
        if (account != null) {
            account.setAccessToken(token);
        }
    }

    /**
     * Asks for the account's rights again with the token and applies them (the accounts' statuses);
     * the callback then finishes the caller's flow.
     */
    @Override
    public void reauthenticateAccount(Account account, String token, String collectionId, final ActionCallback callback, final boolean notify) {
        requestRights(account, token, collectionId, new ActionCallback() {
            public void onComplete(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                if (success) {
                    // On success, the returned rights update the accounts before the callback
                    // runs.
                    applyAccountSettings(((RightsActionCommand) cmd).getRightsMap(), false, null, notify);
                }
                // The callback runs on success and failure alike and must not be null.
                callback.onComplete(cmd, success, errorCode, errorMsg, errCode);
            }
        });
    }

    @Override
    public void changePrimaryInCollection(String imapToken, String email, String sgToken, BaseCommand.CommandListener listener) {
        String url = ((CredentialServiceProvider) getSyncListener()).getChangePrimaryUrl(null);
        getCommandQueue().execute(new ChangePrimaryCommand(url, email, sgToken, listener, System.currentTimeMillis()), false);
    }

    @Override
    public boolean leaveCollection(String authToken, String primaryToken, String collectionId, final DetailCallback callback) {
        String url = ((CredentialServiceProvider) getSyncListener()).getLeaveCollectionUrl(null);
        // True when the queue accepts the command. The callback must not be null.
        return getCommandQueue().execute(new LeaveCollectionCommand(url, primaryToken, collectionId, new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                callback.onResultWithDetails(cmd, ((LeaveCollectionCommand) cmd).getResults(), success, errorCode, errorMsg, errCode);
            }
        }, System.currentTimeMillis()), false) == 0;
    }

    @Override
    public void applyAccountSettings(HashMap<String, AccountInfo> rights, boolean save, HashMap<String, String> auids, boolean notify) {
        accountManager.updateAccountsFromMap(rights);
    }

    @Override
    public void saveCollectionAccounts(HashMap<String, String> tokens) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            // Addresses with no local account are skipped.
            Account account = accountManager.getAccountByAddress(e.getKey());
            if (account != null) {
                account.setAccessToken(e.getValue());
            }
        }
    }

    @Override
    public void notifyCollectionChanged(String collectionId) {
        // called from AccountManager.setCollectionId once the id is stored
        setAccountCollection(!TextUtils.isEmpty(collectionId));
    }

    @Override
    public void notifyCollectionJoined(String collectionId) {
        // Stored in the account manager, then the collection flag is set on.
        accountManager.setCollectionId(collectionId);
        setAccountCollection(true);
    }

    @Override
    public void notifyCommandResult(BaseCommand command, boolean success) {
        // Only failures are logged, at debug level.
        if (!success) {
            Logger2.debug(TAG, "command failed: " + (command != null ? command.getName() : null));
        }
    }

    @Override
    public void registerDevice(Account account, boolean enabled, String regId, String oldRegId, String appVersion,
                               String androidVersion, String osVersion, JSONObject apps, String model, String platform) {
        // Without a push manager or an account nothing happens.
        if (pushManager != null && account != null) {
            if (enabled) {
                // The current locale string and the app id go with the registration before the
                // push manager registers the account.
                getCommandQueue().execute(new RegisterDeviceCommand(this, account, regId, java.util.Locale.getDefault().toString(),
                        AppConfig.appId, appVersion, null, null, platform, regId), false);
                pushManager.registerAccount(account);
            } else {
                pushManager.unregisterAccount(account, false);
            }
        }
    }

    /**
     * The captcha page of the account is ready: the resumed screen opens it.
     */
    @Override
    public void submitCaptcha(int accountId, String captchaUrl) {
        Account account = accountManager.findAccountById(accountId);
        if (account != null) {
            postOnMain(new MessageStatusEvent(false, account, null, captchaUrl));
        }
    }

    /**
     * The user has left the captcha page; a passed captcha lets the account sync again. The next
     * queued captcha follows.
     */
    public void setCaptchaResult(int accountId, boolean passed) {
        Account account = accountManager.findAccountById(accountId);
        if (passed && account != null) {
            // A passed captcha clears the account's captcha mark and runs a refresh that also
            // syncs.
            account.updateCaptcha(false);
            refreshAccount(account, true);
        }
        // Dismissed whether passed or not.
        captchaHandler.dismiss(accountId);
    }

    /** The SendMessage request of a draft: DraftStateHandler removes the draft row once it is sent. */
    @Override
    public void storeDraft(String draft, int accountId, int localId, String body) {
        Account account = accountManager.findAccountById(accountId);
        if (account != null) {
            CommandQueue.enqueue(context, new SendMessageRequest(this, draft, account, localId, null, null, body));
        }
    }

    /**
     * The SaveMessage request (SaveDraftHandler moves the row to the saved uid); then the local
     * attachments are uploaded, after which a send (save true) goes on with its SendMessage
     * request and a saved draft is saved again with its parts.
     */
    @Override
    public void storeDraft(String draft, final int accountId, final int localId, final boolean save, final boolean noLocalAttachments, boolean first) {
        Account account = accountManager.findAccountById(accountId);
        if (account == null) {
            return;
        }
        CommandQueue.enqueue(context, new SaveDraftCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                int uid = ((SaveDraftCommand) cmd).getDraftId();
                // A failure or a zero uid marks the draft failed and reports the command as
                // failed.
                if (!success || uid == 0) {
                    draftManager.markDraftFailed(context, accountId, localId);
                    notifyCommandResult(cmd, false);
                } else if (!noLocalAttachments) {
                    new AttachmentsUploaderTask(DataModel.this, context, accountId, uid, save).execute();
                }
            }
        }, draft, account, localId, !save, first, save));
    }


    @Override
    public void cacheDraft(com.garrobex.mobile.mailcore.account.MailMessage message) {
        // DraftManager.saveDraft calls this before it sends the draft on; nothing in this app
        // reads a cached draft back (handing it to saveDraft again recursed without end)
    }

    @Override
    public void notifyDraftState(int accountId, int localId, int result, String description, String clientId) {
        notificationManager.notifyFailureWithCode(context, localId, accountId, result, clientId, description);
    }

    @Override
    public void notifyDraftUpdated(int previousDraftId, int draftId, int accountId, String body) {
        // AttachmentsUploaderTask: after a part is added, the draft row (lid previousDraftId of account
        // accountId) takes the uid the server saved it under and the body with the uploaded part
        android.content.ContentValues values = new android.content.ContentValues();
        // The row moves to the new uid. The body is replaced only when one is given.
        values.put("lid", draftId);
        if (body != null) {
            values.put("body", body);
        }
        context.getContentResolver().update(MessageColumns.contentUri, values, "aid=? AND lid=?",
                new String[]{String.valueOf(accountId), String.valueOf(previousDraftId)});
        syncManager.refreshMailboxUi(accountId, false);
    }

    @Override
    public void handleAddPartError(int localId, int accountId, int result, boolean filled) {
        DraftManager.setPendingState(context, accountId, localId, DraftManager.STATE_FAILED);
    }

    @Override
    public void onAddPartFailed(int accountId, int localId, String clientId, String description) {
        DraftManager.setPendingState(context, accountId, localId, DraftManager.STATE_FAILED);
    }

    @Override
    public void requestSyncInBackground() {
        syncManager.syncAll(false);
    }

    @Override
    public void addMessage(SelectedMessage message) {
        // Keyed (local id, group id), the same key that removeMessage and needsResumeEvent use.
        pendingMessages.put(new Pair<Integer, Integer>(message.getLocalId(), message.getGroupId()), message);
    }

    @Override
    public void removeMessage(SelectedMessage message) {
        pendingMessages.remove(new Pair<Integer, Integer>(message.getLocalId(), message.getGroupId()));
    }

    @Override
    public void applyFolderIds(Account account, HashSet<String> cids, boolean delete) {
        syncManager.refreshMailboxUi(accountId(account), false);
    }

    @Override
    public void applyDeletedIds(Account account, ArrayList<String> hashes, boolean condition) {
        syncManager.refreshMailboxUi(accountId(account), false);
    }

    @Override
    public void updateStackAssetId(String stackId, String assetId) {
        // One key per stack id.
        prefs().putString(MailPreferences.PREF_STACK_ASSET + "." + stackId, assetId);
    }

    // ---- Static ----

    public static String getRpcUrl(int environment) {
        // Environment 14 uses the stored base host; any other environment uses AppConfig's RPC
        // URL.
        if (environment == 14) {
            return AppGlobals.getSession().getPreferences().getJasVagrantHost();
        }
        return AppConfig.getInstance().getRpcUrl();
    }
}
