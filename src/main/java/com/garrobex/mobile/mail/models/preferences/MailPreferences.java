/*
 * Stores the mail app's settings in Android SharedPreferences, either in one common file or in one
 * file per account, chosen when the object is built. Every typed accessor goes through a small
 * core of put, get, remove and clear methods. Each write is applied with apply() and then reported
 * to the optional PreferenceListener together with the account name, so an owner learns of every
 * change made through these methods. Getters return the stored value or a default: some defaults
 * are fixed, some are passed in by the caller, and a few are computed from other keys, the locale
 * or the session. A few accessors link keys together, such as threaded mode with conversation
 * view, or map categories and permission strings onto shared keys.
 */
package com.garrobex.mobile.mail.models.preferences;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

/**
 * Several instances can open the same file name, and because getSharedPreferences returns one
 * shared object per name they all see the same data. A write through one instance, however,
 * notifies only that instance's listener.
 */
public class MailPreferences {

    /**
     * Each callback fires right after the write has been applied, with the account name exactly as
     * given to the constructor, which is null or empty for the common file. Boolean values arrive
     * boxed; the other numbers arrive as primitives.
     */
    public static interface PreferenceListener {
        void onStringChanged(String accountName, String key, String value);
        void onBooleanChanged(String accountName, String key, Boolean value);
        void onIntChanged(String accountName, String key, int value);
        void onLongChanged(String accountName, String key, long value);
        void onRemoved(String accountName, String key);
        void onCleared(String accountName);
    }

    /**
     * This is the backing store picked by the constructor. Writing to it directly skips the key
     * checks in the put methods, and the listener is not told.
     */
    public SharedPreferences prefs;
    /**
     * Handed unchanged to every callback so that a shared listener can tell which file changed.
     */
    String accountName = null;
    /**
     * May be null; writes are then stored without any notification.
     */
    PreferenceListener listener;

    /**
     * A null or empty account name selects the common file. Any other name opens the account file
     * prefix plus "." plus the name, so for example account "work" gets a file of its own.
     */
    public MailPreferences(Context context, String accountName, PreferenceListener listener) {
        if (TextUtils.isEmpty(accountName)) {
            this.prefs = context.getSharedPreferences(KEY_COMMON_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        } else {
            this.prefs = context.getSharedPreferences(KEY_ACCOUNT_PREFERENCES_FILE_NAME + "." + accountName, Context.MODE_PRIVATE);
        }
        this.accountName = accountName;
        this.listener = listener;
    }

    public void putString(String key, String value) {
        // An empty key or a null value is dropped with no write and no callback, so passing null
        // cannot erase a key; only remove() does that.
        if (!TextUtils.isEmpty(key) && value != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
            // apply() updates the in-memory copy at once and writes to disk in the background. A
            // listener that reads the key back therefore already sees the new value, even if the
            // disk write has not finished.
            if (listener != null) {
                listener.onStringChanged(accountName, key, value);
            }
        }
    }

    /**
     * Only an empty key is rejected here. Any int, including zero and negative values, is stored
     * and reported.
     */
    public void putInt(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
            if (listener != null) {
                listener.onIntChanged(accountName, key, value);
            }
        }
    }

    /**
     * Unlike the other writers, this one checks no key, so every call reaches the listener.
     * Callers that derive a key, such as setNotificationEnabled, filter null keys themselves
     * before calling it.
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        if (listener != null) {
            listener.onBooleanChanged(accountName, key, value);
        }
    }

    /**
     * Uses the same empty-key rule as putInt, and the value reaches onLongChanged as a primitive
     * long.
     */
    public void putLong(String key, long value) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
            if (listener != null) {
                listener.onLongChanged(accountName, key, value);
            }
        }
    }

    /**
     * Removing a key that is not stored still applies an empty edit and still calls onRemoved, so
     * the callback does not prove that a value existed.
     */
    public void remove(String key) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
            if (listener != null) {
                listener.onRemoved(accountName, key);
            }
        }
    }

    /**
     * The getters read the in-memory copy and return the default only when the key is absent. A
     * key stored under a different type makes SharedPreferences throw ClassCastException.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * True whatever type is stored under the key. getThreadedMode uses this to tell an unset mode
     * apart from a stored one.
     */
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Erases every key in this one file in a single edit and fires one onCleared rather than one
     * onRemoved per key. Other account files and the common file are left untouched.
     */
    public void clear() {
        prefs.edit().clear().apply();
        if (listener != null) {
            listener.onCleared(accountName);
        }
    }

    /**
     * Both prefixes hold the same string. It is the "." plus account-name suffix added in the
     * constructor that keeps each account file apart from the common file.
     */
    public static final String KEY_COMMON_PREFERENCES_FILE_NAME = "com.garrobex.mobile.mail.commonsettings";
    public static final String KEY_ACCOUNT_PREFERENCES_FILE_NAME = "com.garrobex.mobile.mail.commonsettings";
    /**
     * The string values are the names actually saved on disk, and they do not always match the
     * Java constant names. Changing a string orphans any value already saved under the old string.
     */
    public static final String PREF_JAS_HOST = "pref_jas_host";
    public static final String PREF_JAS_VAGRANT_HOST = "pref_jas_vagrant_host";
    public static final String PREF_CREDS_CUSTOM_HOST = "pref_creds_custom_host";
    public static final String PREF_HIDE_IMAGE_FROM_UNKNOWN_SENDER = "pref_hide_image_from_unknwon_sender";
    public static final String PREF_COLOR_CODING_ENABLED = "account_color_coding_enabled";
    public static final String PREF_EMAIL_SOUND = "pref_enale_email_sound";
    public static final String PREF_ENABLE_CONVERSATION_VIEW = "pref_enale_conversation_view";
    public static final String PREF_ENABLE_DETAILED_ERROR = "pref_enable_detailed_error";
    public static final String PREF_CLOSE_ON_DELETE = "pref_close_on_delete";
    /**
     * Always read and written as an int through get/setShowArchivedInStacks. A boolean stored
     * under this string would make getInt throw.
     */
    public static final String PREF_SHOW_ARCHIVED_IN_STACKS = "pref_show_archived_in_stacks_int";
    public static final String PREF_USE_FAKE_CARDS = "use_fake_cards";
    public static final String PREF_ENABLE_BING = "enable_bing";
    public static final String PREF_ENABLE_CARD_ACTIONS = "enable_card_actions";
    public static final String PREF_USE_FAKE_CARD_STATES = "use_fake_card_states";
    public static final String PREF_ENABLE_WEB_VIEW_DEBUGGING = "enable_web_view_debugging";
    public static final String PREF_ENABLE_MOCK_LOCATION = "enable_mock_location";
    public static final String PREF_MOCK_LOCATION_LATITUDE = "mock_location_latitude";
    public static final String PREF_MOCK_LOCATION_LONGITUDE = "mock_location_longitude";
    public static final String PREF_WEATHER_SERVICE_URL = "weather_service_url";
    public static final String PREF_ENABLE_WEARABLE_NOTIFICATIONS = "enable_wearable_notifications";
    public static final String PREF_DEFAULT_ACCOUNT = "pref_default_account";
    public static final String PREF_DEFAULT_ACCOUNT_SENDING_FROM_EMAIL = "pref_default_account_sending_from_email";
    public static final String PREF_ACCOUNT_SIGNATURE = "pref_account_signature";
    public static final String PREF_ENABLE_SIGNATURE = "pref_enable_signature";
    public static final String PREF_USE_MAIL_SIGNATURE = "pref_use_mail_signature";
    public static final String PREF_ENABLE_LOGGING = "pref_enable_logging";
    public static final String PREF_THREADED_MODE = "pref_threaded_mode";
    public static final String PREF_PUSH_NOTIFICATIONS_ENABLED = "pref_push_notifications_enabled";
    public static final String PREF_DASHBOARD_PUSH_NOTIFICATIONS_ENABLED = "pref_dashboard_push_notifications_enabled";
    public static final String PREF_SINGLE_ACTION_ON_SWIPE = "pref_single_action_on_swipe";
    public static final String PREF_MULTI_ACTIONS_ON_SWIPE = "pref_multi_actions_on_swipe";
    public static final String PREF_USE_ARCHIVE_ON_SWIPE = "pref_use_archieve_on_swipe";
    public static final String PREF_ACCOUNT_COLOR_STYLE = "account_color_style";
    public static final String PREF_ACCOUNT_COLOR_IN_TOOLBAR = "account_color_in_toolbar";
    public static final String PREF_ACCOUNT_WARNING_LINK_FROM_UNKNOWN = "pref_account_warning_link_from_unknown";
    public static final String PREF_KILLSWITCH_MINVER = "pref_killswitch_minver";
    public static final String PREF_KILLSWITCH_CODE = "pref_killswitch_code";
    public static final String PREF_KILLSWITCH_APPURL = "pref_killswitch_appurl";
    public static final String PREF_CONFIG_FILE_APP_VERSION_CODE = "pref_config_file_app_version_code";
    public static final String PREF_LAST_CHECKED_CONFIG_FILE_APP_VERSION_CODE = "pref_last_checked_config_file_app_version_code";
    // Session flags read and written through DataModel.
    public static final String PREF_DARK_THEME = "pref_dark_theme";
    public static final String PREF_DARK_THEME_SCHEDULED = "pref_dark_theme_scheduled";
    public static final String PREF_DARK_THEME_START = "pref_dark_theme_start";
    public static final String PREF_DARK_THEME_END = "pref_dark_theme_end";
    public static final String PREF_TABLET_MODE = "pref_tablet_mode";
    public static final String PREF_CALENDAR_ENABLED = "pref_calendar_enabled";
    public static final String PREF_CARDS_CALENDAR = "pref_cards_calendar";
    public static final String PREF_CARDS_IN_LIST = "pref_cards_in_list";
    public static final String PREF_SHOW_AVATAR = "pref_show_avatar";
    public static final String PREF_SHOW_CARD_LIFECYCLE = "pref_show_card_lifecycle";
    public static final String PREF_SHOW_EXTRACTED_DATA = "pref_show_extracted_data";
    public static final String PREF_ALIST_ENABLED = "pref_alist_enabled";
    public static final String PREF_AUTO_SIGN_IN = "pref_auto_sign_in";
    public static final String PREF_LEAK_CANARY = "pref_leak_canary";
    public static final String PREF_CLEAN_INBOX = "pref_clean_inbox";
    public static final String PREF_LIST_SPACING = "pref_list_spacing";
    public static final String PREF_STACKS_EXPANDED = "pref_stacks_expanded";
    public static final String PREF_ACCOUNT_LIST_EXPANDED = "pref_account_list_expanded";
    public static final String PREF_FOLDER_EXPANDED = "pref_folder_expanded";
    public static final String PREF_FTE_SHOWN = "pref_fte_shown";
    public static final String PREF_ACCOUNT_COLLECTION = "pref_account_collection";
    public static final String PREF_TEMPERATURE_SWAPPED = "pref_temperature_swapped";
    public static final String PREF_SONOMA_NOTIFICATION = "pref_sonoma_notification";
    public static final String PREF_SONOMA_CARDS_OPTION = "pref_sonoma_cards_option";
    public static final String PREF_TAXI_SERVICE = "pref_taxi_service";
    public static final String PREF_SETUP_DECLINED = "pref_setup_declined";
    public static final String PREF_PERMISSION_REQUESTED = "pref_permission_requested";
    public static final String PREF_PHOTO_VISIBILITY = "pref_photo_visibility";
    public static final String PREF_ASSET_VIEW_MODE = "pref_asset_view_mode";
    public static final String PREF_STACK_ORDER = "pref_stack_order";
    public static final String PREF_ACCOUNT_ORDER = "pref_account_order";
    public static final String PREF_SORT_TYPE = "pref_sort_type";
    public static final String PREF_NOTIFY_GENERAL = "pref_notify_general";
    public static final String PREF_NOTIFY_INBOX = "pref_notify_inbox";
    public static final String PREF_NOTIFY_DASHBOARD = "pref_notify_dashboard";
    public static final String PREF_NOTIFY_SNOOZE = "pref_notify_snooze";
    public static final String PREF_NOTIFY_VIBRATE = "pref_notify_vibrate";
    public static final String PREF_NOTIFY_CATEGORY = "pref_notify_category";
    public static final String PREF_ACCOUNT_COLOR = "pref_account_color";
    public static final String PREF_ACCOUNT_TAG = "pref_account_tag";
    public static final String PREF_STACK_ASSET = "pref_stack_asset";
    public static final String PREF_SENDER_FOLDERS = "pref_sender_folders";
    public static final String PREF_LAST_MOVE_FOLDER = "pref_last_move_folder";
    public static final String PREF_ALIAS_MAX_COUNT = "pref_alias_max_count";
    public static final String PREF_PREFERENCES_ON = "pref_preferences_on";
    public static final String PREF_SWIPE_ACTIONS = "pref_swipe_actions";
    public static final String PREF_SYSTEM_FONT = "pref_system_font";
    public static final String PREF_SHOW_NO_EMAIL = "pref_show_no_email";
    public static final String PREF_SHOW_HIDDEN = "pref_show_hidden";
    public static final String PREF_INCLUDE_ALL = "pref_include_all";
    public static final String PREF_ALL_EVENT_TYPES = "pref_all_event_types";
    public static final String PREF_EXTENDED_CARDS = "pref_extended_cards";
    public static final String PREF_CLICK_TO_OPEN = "pref_click_to_open";
    public static final String PREF_SENDER_CLICK = "pref_sender_click";
    public static final String PREF_SHAKE_ACTION = "pref_shake_action";
    public static final String PREF_LOGIN_SCAN = "pref_login_scan";
    public static final String PREF_LOGIN_CODE = "pref_login_code";
    public static final String PREF_NEW_LOGIN_FLOW = "pref_new_login_flow";
    public static final String PREF_PRIMARY_CHANGE = "pref_primary_change";
    public static final String PREF_DEFAULT_FOLDER_NAME = "pref_default_folder_name";
    public static final String PREF_DEFAULT_FOLDER_TYPE = "pref_default_folder_type";
    public static final String PREF_STACK_TYPE = "pref_stack_type";
    public static final String PREF_NON_LOCAL_ACCOUNTS = "pref_non_local_accounts";
    public static final String PREF_SWITCHED_OTHER_DEVICE = "pref_switched_other_device";
    public static final String PREF_MAJOR_VERSION = "pref_major_version";
    public static final String PREF_MINOR_VERSION = "pref_minor_version";
    public static final String PREF_BING_PROXY_URL = "pre_bing_proxy_url";
    public static final String PREF_BING_HTML_CARDS_ENABLED = "pre_bing_html_cards_enabled";
    public static final String PREF_LOCAL_ICS_DOWNLOAD_ENABLED = "pre_local_ics_download_enabled";
    public static final String PREF_PUSH_INBOX_ENABLED = "pref_push_inbox_enabled";
    public static final String PREF_SHOPPING_NOTIFICATION = "pref_shopping_notification";
    public static final String PREF_TRAVEL_NOTIFICATION = "pref_travel_notification";
    public static final String PREF_FINANCE_NOTIFICATION = "pref_finance_notification";
    public static final String PREF_PERSONAL_NOTIFICATION = "pref_personal_notification";
    public static final String PREF_SOCIAL_NOTIFICATION = "pref_social_notification";
    public static final String PREF_PUSH_SNOOZE_ENABLED = "pref_push_snooze_enabled";
    public static final String PREF_BADGE_COUNT_ENABLED = "pref_badge_count_enabled";
    public static final String PREF_VIBRATE_ENABLED = "pref_vibrate_enabled";
    public static final String PREF_SNOOZE_SETTING_HOUR = "pref_snooze_setting_hour";
    public static final String PREF_SNOOZE_SETTING_MINUTES = "pref_snooze_setting_minutes";
    public static final String PREF_SNOOZE_SETTING_WEEKEND_INDEX = "pref_snooze_setting_weekend_index";
    public static final String PREF_SNOOZE_SETTING_TONIGHT = "pref_snooze_setting_tonight";
    public static final String PREF_SNOOZE_SETTING_TOMORROW = "pref_snooze_setting_tomorrow";
    /**
     * Its string is pref_snooze_setting_weekend, which differs from the weekend index key above.
     * The two keys hold separate ints.
     */
    public static final String PREF_STASH_SETTING_WEEKEND = "pref_snooze_setting_weekend";
    public static final String PREF_STASH_SETTING_WEEKEND_FLAG = "pref_snooze_setting_weekend_flag";
    public static final String PREF_SONOMA_SETTING_ALLDAY = "pref_sonoma_setting_allday";
    public static final String PREF_SONOMA_SETTING_TIMED = "pref_sonoma_setting_timed";
    public static final String PREF_LAST_ACCOUNT_PREFS_CALL_TIME = "last_account_prefs_call_time";
    public static final String PREF_FLAG_REQUEST_LOCATION_PERMISSION = "flag_request_location_permission";
    public static final String PREF_CALENDAR_PRIMARY_ACCOUNT = "pref_calendar_primary_account";
    public static final String PREF_CALENDAR_OPTED_ACCOUNTS = "pref_calendar_opted_accounts";
    public static final String PREF_CALENDAR_PERMISSION = "calendar_permission";
    public static final String PREF_CONTACTS_PERMISSION = "contacts_permission";
    public static final String PREF_CAMERA_PERMISSION = "camera_permission";
    public static final String PREF_LOCATION_PERMISSION = "location_permission";
    public static final String PREF_STORAGE_PERMISSION = "storage_permission";
    public static final String PREF_BENCHMARK = "global_pref_benchmark";
    public static final String PREF_FILTER_STACK_NOTIFICATION_COMPAT = "global_pref_filter_stack_notification";
    public static final String PREF_METRICS = "global_pref_metrics";
    public static final String PREF_REGISTER_DEVICE_INTERVAL = "global_pref_register_device_interval";
    public static final String PREF_NEW_AUTH_ENABLED = "new_auth_enabled_setting";
    public static final String PREF_CALENDAR_WEEK_START_INDEX = "pref_calendar_week_start_index";
    public static final String PREF_CALENDAR_EVENTS_REMINDER = "pref_calendar_events_reminder";
    public static final String PREF_CALENDAR_EVENTS_REMINDER_INDEX = "pref_calendar_events_reminder_index";
    public static final String PREF_CALENDAR_ALLDAY_EVENTS_REMINDER_INDEX = "pref_calendar_allday_events_reminder_index";
    public static final String PREF_CALENDAR_ALLDAY_EVENTS_TIME = "pref_calendar_allday_events_time";
    public static final String PREF_CALENDAR_AGENDADASHBOARDSWITCH = "pref_agenda_dashboard_switch";
    public static final String PREF_SHOW_DEAL_CARDS = "pref_show_deal_cards";
    public static final String PREF_ENABLE_NOTIF_SNIPPET = "pref_enable_notif_snippet";
    public static final String PREF_ENABLE_QUICK_CAL_REFRESH = "pref_enable_quick_cal_refresh";
    public static final String PREF_CAL_BATCH = "pref_cal_batch";
    public static final String PREF_CAL_BIG_BATCH = "pref_cal_big_batch";
    public static final String PREF_CAL_SPARSE_PERIOD = "pref_cal_sparse_period";
    public static final String PREF_CAL_REQ_TIME = "pref_cal_req_time";
    public static final String PREF_CAL_EVENTS_REQ_TIME = "pref_cal_events_req_time";
    public static final String PREF_CAL_ALARM_REQ_TIME = "pref_cal_alarm_req_time";
    public static final String PREF_CAL_PAST_PERIOD = "pref_cal_past_period";
    public static final String PREF_CAL_FUTURE_PERIOD = "pref_cal_future_period";
    public static final String PREF_CRASHLYTICS_LOG_LEVEL = "pref_crashlytics_log_level";
    public static final String PREF_SHOW_FIRST_NOTICE = "pref_show_first_notice";
    public static final String PREF_SHUTDOWN_APP = "pref_shutdown_app";
    public static final String PREF_SHUTDOWN_NOTICE_TIME = "pref_shutdown_notice_time";
    public static final String PREF_EVENT_TRACKING = "pref_event_tracking";
    public static final String PREF_PARCEL_TRACKING = "pref_parcel_tracking";
    public static final String PREF_PREVIEW_ENABLED = "pref_preview_enabled";
    public static final String PREF_RELEVANT_LIMIT = "pref_relevant_limit";
    public static final String PREF_COLLAPSE_BY_DEFAULT = "pref_collapse_by_default";
    public static final String PREF_COLLAPSE_EXCEPTIONS = "pref_collapse_exceptions";
    public static final String PREF_COLLAPSE_OVERRIDES = "pref_collapse_overrides";

    /**
     * This is a default value rather than a key: getCalendarOptedAccounts returns it when nothing
     * is stored.
     */
    public static final String PREF_CALENDAR_DEFAULT_OPTED_ACCOUNTS = "all";

    public void setJasHost(int value) {
        putInt(PREF_JAS_HOST, value);
    }

    public int getJasHost() {
        return getInt(PREF_JAS_HOST, 6);
    }

    public void setJasVagrantHost(String value) {
        putString(PREF_JAS_VAGRANT_HOST, value);
    }

    /**
     * The null default lets callers tell an unset host from a stored empty string, because
     * putString does accept "".
     */
    public String getJasVagrantHost() {
        return getString(PREF_JAS_VAGRANT_HOST, null);
    }

    public void setCredsCustomHost(String value) {
        putString(PREF_CREDS_CUSTOM_HOST, value);
    }

    public String getCredsCustomHost() {
        return getString(PREF_CREDS_CUSTOM_HOST, null);
    }

    public void setHideImageFromUnknownSender(boolean value) {
        putBoolean(PREF_HIDE_IMAGE_FROM_UNKNOWN_SENDER, value);
    }

    public boolean isHideImageFromUnknownSender() {
        return getBoolean(PREF_HIDE_IMAGE_FROM_UNKNOWN_SENDER, false);
    }

    public void setColorCodingEnabled(boolean value) {
        putBoolean(PREF_COLOR_CODING_ENABLED, value);
    }

    /**
     * Defaults to true, so color coding is on until it is explicitly stored as false.
     */
    public boolean isColorCodingEnabled() {
        return getBoolean(PREF_COLOR_CODING_ENABLED, true);
    }

    public void setColorInToolbar(boolean value) {
        putBoolean(PREF_ACCOUNT_COLOR_IN_TOOLBAR, value);
    }

    public boolean isColorInToolbar() {
        return getBoolean(PREF_ACCOUNT_COLOR_IN_TOOLBAR, false);
    }

    public void setEmailSound(String value) {
        putString(PREF_EMAIL_SOUND, value);
    }

    public String getEmailSound() {
        // Returns null when unset, and putString refuses null, so once a sound is stored it can
        // only be reset through remove().
        return getString(PREF_EMAIL_SOUND, null);
    }

    public void setConversationViewEnabled(boolean value) {
        putBoolean(PREF_ENABLE_CONVERSATION_VIEW, value);
    }

    /**
     * Defaults to true. getThreadedMode reads it on its first call, and setThreadedMode rewrites
     * it, so the two keys stay in step.
     */
    public boolean isConversationViewEnabled() {
        return getBoolean(PREF_ENABLE_CONVERSATION_VIEW, true);
    }

    public void setDetailedErrorEnabled(boolean value) {
        putBoolean(PREF_ENABLE_DETAILED_ERROR, value);
    }

    /**
     * Getters that take a defValue leave the unset value to each call site, unlike getters with a
     * fixed default such as isConversationViewEnabled.
     */
    public boolean isDetailedErrorEnabled(boolean defValue) {
        return getBoolean(PREF_ENABLE_DETAILED_ERROR, defValue);
    }

    public boolean isCloseOnDelete(boolean defValue) {
        return getBoolean(PREF_CLOSE_ON_DELETE, defValue);
    }

    public void setCloseOnDelete(boolean value) {
        putBoolean(PREF_CLOSE_ON_DELETE, value);
    }

    /**
     * Stored as an int rather than a boolean, so the setting can hold more than two states.
     */
    public int getShowArchivedInStacks(int defValue) {
        return getInt(PREF_SHOW_ARCHIVED_IN_STACKS, defValue);
    }

    public void setShowArchivedInStacks(int value) {
        putInt(PREF_SHOW_ARCHIVED_IN_STACKS, value);
    }

    public int getThreadedMode(int defValue) {
        int threadedMode;
        // Checking contains first is what separates a mode that was never set from a stored mode,
        // since a stored 0 and a missing key would otherwise read alike through getInt.
        if (contains(PREF_THREADED_MODE)) {
            threadedMode = getInt(PREF_THREADED_MODE, defValue);
        } else {
            // derive the initial mode from the older conversation view setting
            threadedMode = isConversationViewEnabled()
                    ? 0
                    : 2;
            // Writing the derived mode back fixes it for later calls and fires onIntChanged from
            // inside this getter. For example, on a fresh file with conversation view at its
            // default of true, the result is 0 and 0 is stored, and later changes to conversation
            // view no longer affect it.
            putInt(PREF_THREADED_MODE, threadedMode);
        }
        return threadedMode;
    }

    /**
     * Keeps the older flag in step: modes 0 and 1 set conversation view to true, and any other
     * mode sets it to false. For example, setThreadedMode(2) stores 2 and then false, firing
     * onIntChanged and then onBooleanChanged, in that order.
     */
    public void setThreadedMode(int value) {
        putInt(PREF_THREADED_MODE, value);
        setConversationViewEnabled(value == 0 || value == 1);
    }

    public boolean isUseFakeCards(boolean defValue) {
        return getBoolean(PREF_USE_FAKE_CARDS, defValue);
    }

    public void setUseFakeCards(boolean value) {
        putBoolean(PREF_USE_FAKE_CARDS, value);
    }

    /**
     * Like the other caller-default flags that follow, this reads the stored boolean or the
     * caller's fallback; nothing else feeds into it.
     */
    public boolean isEnableBing(boolean defValue) {
        return getBoolean(PREF_ENABLE_BING, defValue);
    }

    public void setEnableBing(boolean value) {
        putBoolean(PREF_ENABLE_BING, value);
    }

    public boolean isEnableCardActions(boolean defValue) {
        return getBoolean(PREF_ENABLE_CARD_ACTIONS, defValue);
    }

    public void setEnableCardActions(boolean value) {
        putBoolean(PREF_ENABLE_CARD_ACTIONS, value);
    }

    public boolean isUseFakeCardStates(boolean defValue) {
        return getBoolean(PREF_USE_FAKE_CARD_STATES, defValue);
    }

    public void setUseFakeCardStates(boolean value) {
        putBoolean(PREF_USE_FAKE_CARD_STATES, value);
    }

    public void setEnableWebViewDebugging(boolean value) {
        putBoolean(PREF_ENABLE_WEB_VIEW_DEBUGGING, value);
    }

    public boolean isEnableWebViewDebugging(boolean defValue) {
        return getBoolean(PREF_ENABLE_WEB_VIEW_DEBUGGING, defValue);
    }

    public void setEnableMockLocation(boolean value) {
        putBoolean(PREF_ENABLE_MOCK_LOCATION, value);
    }

    public boolean isEnableMockLocation(boolean defValue) {
        return getBoolean(PREF_ENABLE_MOCK_LOCATION, defValue);
    }

    public void setMockLocationLatitude(String value) {
        putString(PREF_MOCK_LOCATION_LATITUDE, value);
    }

    /**
     * The coordinates are kept as strings, and the fixed defaults apply only while no value is
     * stored.
     */
    public String getMockLocationLatitude() {
        return getString(PREF_MOCK_LOCATION_LATITUDE, "40.7305");
    }

    public void setMockLocationLongitude(String value) {
        putString(PREF_MOCK_LOCATION_LONGITUDE, value);
    }

    public String getMockLocationLongitude() {
        return getString(PREF_MOCK_LOCATION_LONGITUDE, "-73.9914");
    }

    /**
     * Address of the weather observation service; "{lat}" and "{lon}" in it are replaced by the
     * coordinates. Empty (the default) means no weather is fetched.
     */
    public String getWeatherServiceUrl() {
        return getString(PREF_WEATHER_SERVICE_URL, "");
    }

    public void setWeatherServiceUrl(String value) {
        putString(PREF_WEATHER_SERVICE_URL, value);
    }

    public boolean isEnableWearableNotifications() {
        // Defaults to true, so wearable notifications stay on until they are stored as false.
        return getBoolean(PREF_ENABLE_WEARABLE_NOTIFICATIONS, true);
    }

    public void setEnableWearableNotifications(boolean value) {
        putBoolean(PREF_ENABLE_WEARABLE_NOTIFICATIONS, value);
    }

    /**
     * Makes two independent writes, each applied and reported on its own. A null argument skips
     * only its own key and leaves that key's older value in place.
     */
    public void setDefaultAccount(String firstName, String sendingFromEmail) {
        putString(PREF_DEFAULT_ACCOUNT, firstName);
        putString(PREF_DEFAULT_ACCOUNT_SENDING_FROM_EMAIL, sendingFromEmail);
    }

    public String getDefaultAccount() {
        // Returns an empty string rather than null when unset, so callers need no null check.
        return getString(PREF_DEFAULT_ACCOUNT, "");
    }

    public String getDefaultAccountSendingFromEmail() {
        return getString(PREF_DEFAULT_ACCOUNT_SENDING_FROM_EMAIL, "");
    }

    public void setAccountSignature(String value) {
        putString(PREF_ACCOUNT_SIGNATURE, value);
    }

    /**
     * The caller supplies the fallback signature text that is used while nothing is stored.
     */
    public String getAccountSignature(String defaultSignatureInfo) {
        return getString(PREF_ACCOUNT_SIGNATURE, defaultSignatureInfo);
    }

    public boolean isEnableSignature(boolean defValue) {
        return getBoolean(PREF_ENABLE_SIGNATURE, defValue);
    }

    /**
     * When the signature is disabled, the caller's default is returned without reading the
     * use-mail key. For example, with the enable key stored as false and defValue true,
     * isEnableSignature gives false, so the result is defValue, true. With enable stored as true,
     * the use-mail key is read, falling back to defValue.
     */
    public boolean isUseMailSignature(boolean defValue) {
        return isEnableSignature(defValue) ? getBoolean(PREF_USE_MAIL_SIGNATURE, defValue) : defValue;
    }

    public void setEnableLogging(boolean value) {
        putBoolean(PREF_ENABLE_LOGGING, value);
    }

    public boolean isEnableLogging(boolean defaultValue) {
        return getBoolean(PREF_ENABLE_LOGGING, defaultValue);
    }

    public void setPushNotificationsEnabled(boolean value) {
        putBoolean(PREF_PUSH_NOTIFICATIONS_ENABLED, value);
    }

    public boolean isPushNotificationsEnabled(boolean defaultValue) {
        return getBoolean(PREF_PUSH_NOTIFICATIONS_ENABLED, defaultValue);
    }

    public void setDashboardPushNotificationsEnabled(boolean value) {
        putBoolean(PREF_DASHBOARD_PUSH_NOTIFICATIONS_ENABLED, value);
    }

    public boolean isDashboardPushNotificationsEnabled(boolean defaultValue) {
        return getBoolean(PREF_DASHBOARD_PUSH_NOTIFICATIONS_ENABLED, defaultValue);
    }

    /**
     * Shares its key with setSingleActionOnSwipe, which reads the value back after writing it.
     */
    public int getSingleActionOnSwipe(int defaultValue) {
        return getInt(PREF_SINGLE_ACTION_ON_SWIPE, defaultValue);
    }

    /**
     * The parameter is the value to store. A non-empty key always stores, so this
     * returns the argument itself.
     */
    public int setSingleActionOnSwipe(int value) {
        putInt(PREF_SINGLE_ACTION_ON_SWIPE, value);
        return getInt(PREF_SINGLE_ACTION_ON_SWIPE, value);
    }

    public String getMultiActionsOnSwipe(String defaultValue) {
        return getString(PREF_MULTI_ACTIONS_ON_SWIPE, defaultValue);
    }

    /**
     * Returns the stored value after the write. With a null value, putString skips the write, so
     * the result is the string stored earlier, or null if there was none.
     */
    public String setMultiActionsOnSwipe(String value) {
        putString(PREF_MULTI_ACTIONS_ON_SWIPE, value);
        return getString(PREF_MULTI_ACTIONS_ON_SWIPE, value);
    }

    public boolean isUseArchiveOnSwipe(boolean defValue) {
        // Stored as a boolean, separate from both the single-action and multi-action swipe keys
        // above.
        return getBoolean(PREF_USE_ARCHIVE_ON_SWIPE, defValue);
    }

    public void setUseArchiveOnSwipe(boolean value) {
        putBoolean(PREF_USE_ARCHIVE_ON_SWIPE, value);
    }

    public boolean isAccountColorStyle(boolean defaultValue) {
        return getBoolean(PREF_ACCOUNT_COLOR_STYLE, defaultValue);
    }

    public void setAccountColorStyle(boolean value) {
        putBoolean(PREF_ACCOUNT_COLOR_STYLE, value);
    }

    public void setAccountWarningLinkFromUnknown(boolean value) {
        putBoolean(PREF_ACCOUNT_WARNING_LINK_FROM_UNKNOWN, value);
    }

    public int getKillswitchCode() {
        // Returns 0 when no killswitch code is stored.
        return getInt(PREF_KILLSWITCH_CODE, 0);
    }

    public void setKillswitchCode(int value) {
        putInt(PREF_KILLSWITCH_CODE, value);
    }

    public int getConfigFileAppVersionCode() {
        // Both config version codes return 0 when unset, so on a fresh file the stored and
        // last-checked codes read as equal.
        return getInt(PREF_CONFIG_FILE_APP_VERSION_CODE, 0);
    }

    public void setConfigFileAppVersionCode(int value) {
        putInt(PREF_CONFIG_FILE_APP_VERSION_CODE, value);
    }

    public int getLastCheckedConfigFileAppVersionCode() {
        return getInt(PREF_LAST_CHECKED_CONFIG_FILE_APP_VERSION_CODE, 0);
    }

    public void setLastCheckedConfigFileAppVersionCode(int value) {
        putInt(PREF_LAST_CHECKED_CONFIG_FILE_APP_VERSION_CODE, value);
    }

    public void setKillswitchMinver(String value) {
        putString(PREF_KILLSWITCH_MINVER, value);
    }

    public String getKillswitchAppUrl() {
        // Returns null when unset, so callers can tell no URL from an empty one.
        return getString(PREF_KILLSWITCH_APPURL, null);
    }

    public void setKillswitchAppUrl(String value) {
        putString(PREF_KILLSWITCH_APPURL, value);
    }

    public void setBingProxyUrl(String value) {
        putString(PREF_BING_PROXY_URL, value);
    }

    /**
     * Like the killswitch URL, this returns null rather than "" when nothing is stored.
     */
    public String getBingProxyUrl() {
        return getString(PREF_BING_PROXY_URL, null);
    }

    public void setBingHtmlCardsEnabled(boolean value) {
        putBoolean(PREF_BING_HTML_CARDS_ENABLED, value);
    }

    public boolean isBingHtmlCardsEnabled(boolean defValue) {
        return getBoolean(PREF_BING_HTML_CARDS_ENABLED, defValue);
    }

    public void setLocalIcsDownloadEnabled(boolean value) {
        putBoolean(PREF_LOCAL_ICS_DOWNLOAD_ENABLED, value);
    }

    public boolean isLocalIcsDownloadEnabled(boolean defValue) {
        return getBoolean(PREF_LOCAL_ICS_DOWNLOAD_ENABLED, defValue);
    }

    public boolean isPushInboxEnabled(boolean defaultValue) {
        return getBoolean(PREF_PUSH_INBOX_ENABLED, defaultValue);
    }

    public void setPushInboxEnabled(boolean value) {
        putBoolean(PREF_PUSH_INBOX_ENABLED, value);
    }

    /**
     * Only categories 5, 8, 9, 10 and 11 have a key, each with its own; any other value returns
     * null.
     */
    private String getNotificationPrefKey(int category) {
        String prefName = null;
        switch (category) {
            case 5:
                prefName = PREF_SHOPPING_NOTIFICATION;
                break;
            case 8:
                prefName = PREF_TRAVEL_NOTIFICATION;
                break;
            case 9:
                prefName = PREF_FINANCE_NOTIFICATION;
                break;
            case 10:
                prefName = PREF_PERSONAL_NOTIFICATION;
                break;
            case 11:
                prefName = PREF_SOCIAL_NOTIFICATION;
                break;
            default:
                break;
        }
        return prefName;
    }

    public boolean isNotificationEnabled(int category, boolean defaultValue) {
        // Unlike setNotificationEnabled, there is no null check here, so an unmapped category
        // passes a null key straight to getBoolean.
        return getBoolean(getNotificationPrefKey(category), defaultValue);
    }

    public void setNotificationEnabled(int category, boolean value) {
        String key = getNotificationPrefKey(category);
        // This check is needed because putBoolean does not check keys. Unmapped categories are
        // ignored with no write and no callback.
        if (key != null) {
            putBoolean(key, value);
        }
    }

    public boolean isPushSnoozeEnabled(boolean defaultValue) {
        return getBoolean(PREF_PUSH_SNOOZE_ENABLED, defaultValue);
    }

    public void setPushSnoozeEnabled(boolean value) {
        putBoolean(PREF_PUSH_SNOOZE_ENABLED, value);
    }

    public boolean isBadgeCountEnabled(boolean defaultValue) {
        // Defaults are left to the caller, as with the other push and badge flags.
        return getBoolean(PREF_BADGE_COUNT_ENABLED, defaultValue);
    }

    public void setBadgeCountEnabled(boolean value) {
        putBoolean(PREF_BADGE_COUNT_ENABLED, value);
    }

    public boolean isVibrateEnabled(boolean defaultValue) {
        return getBoolean(PREF_VIBRATE_ENABLED, defaultValue);
    }

    public int getSnoozeSettingHour() {
        // Hour and minutes are separate int keys, and while unset they read as 1 and 0.
        return getInt(PREF_SNOOZE_SETTING_HOUR, 1);
    }

    public void setSnoozeSettingHour(int value) {
        putInt(PREF_SNOOZE_SETTING_HOUR, value);
    }

    public int getSnoozeSettingMinutes() {
        return getInt(PREF_SNOOZE_SETTING_MINUTES, 0);
    }

    public void setSnoozeSettingMinutes(int value) {
        putInt(PREF_SNOOZE_SETTING_MINUTES, value);
    }

    public int getSnoozeSettingWeekendIndex() {
        // When no index is stored, the default follows the weekend flag, which itself defaults to
        // true. An unset flag therefore gives 6, and a flag stored as false gives 0. A stored
        // index always wins over both.
        return getInt(PREF_SNOOZE_SETTING_WEEKEND_INDEX, isSnoozeSettingWeekendFlag(true) ? 6 : 0);
    }

    public void setSnoozeSettingWeekendIndex(int value) {
        putInt(PREF_SNOOZE_SETTING_WEEKEND_INDEX, value);
    }

    public int getSnoozeSettingTonight() {
        return getInt(PREF_SNOOZE_SETTING_TONIGHT, 20);
    }

    public void setSnoozeSettingTonight(int value) {
        putInt(PREF_SNOOZE_SETTING_TONIGHT, value);
    }

    public int getSnoozeSettingTomorrow() {
        return getInt(PREF_SNOOZE_SETTING_TOMORROW, 8);
    }

    public void setSnoozeSettingTomorrow(int value) {
        putInt(PREF_SNOOZE_SETTING_TOMORROW, value);
    }

    public boolean isSnoozeSettingWeekendFlag(boolean defaultValue) {
        return getBoolean(PREF_STASH_SETTING_WEEKEND_FLAG, defaultValue);
    }

    public long getSonomaSettingAllDay() {
        // The default is AlarmManager.INTERVAL_DAY, one day in milliseconds (86,400,000), and the
        // value is kept as a long.
        return getLong(PREF_SONOMA_SETTING_ALLDAY, AlarmManager.INTERVAL_DAY);
    }

    public void setSonomaSettingAllDay(long value) {
        putLong(PREF_SONOMA_SETTING_ALLDAY, value);
    }

    public long getSonomaSettingTimed() {
        // Kept as a long like the all-day value above; a fixed literal serves as the default.
        return getLong(PREF_SONOMA_SETTING_TIMED, 87300000L);
    }

    public void setSonomaSettingTimed(long value) {
        putLong(PREF_SONOMA_SETTING_TIMED, value);
    }

    public int getSnoozeSettingWeekend() {
        // Reads the pref_snooze_setting_weekend key, defaulting to 8, independently of the weekend
        // index and flag.
        return getInt(PREF_STASH_SETTING_WEEKEND, 8);
    }

    public void setSnoozeSettingWeekend(int value) {
        putInt(PREF_STASH_SETTING_WEEKEND, value);
    }

    public long getLastAccountPrefsCallTime() {
        // Returns 0 when no call time has been stored; the value is a long written through
        // putLong.
        return getLong(PREF_LAST_ACCOUNT_PREFS_CALL_TIME, 0);
    }

    public void setLastAccountPrefsCallTime(long value) {
        putLong(PREF_LAST_ACCOUNT_PREFS_CALL_TIME, value);
    }

    public boolean isRequestLocationPermission() {
        // Defaults to false, so no location request is flagged until one is stored.
        return getBoolean(PREF_FLAG_REQUEST_LOCATION_PERMISSION, false);
    }

    public void setRequestLocationPermission(boolean value) {
        putBoolean(PREF_FLAG_REQUEST_LOCATION_PERMISSION, value);
    }

    public String getCalendarPrimaryAccount(String defaultValue) {
        return getString(PREF_CALENDAR_PRIMARY_ACCOUNT, defaultValue);
    }

    public void setCalendarPrimaryAccount(String value) {
        putString(PREF_CALENDAR_PRIMARY_ACCOUNT, value);
    }

    public String getCalendarOptedAccounts() {
        // Falls back to the "all" constant above when no opted accounts are stored.
        return getString(PREF_CALENDAR_OPTED_ACCOUNTS, PREF_CALENDAR_DEFAULT_OPTED_ACCOUNTS);
    }

    public void setCalendarOptedAccounts(String value) {
        putString(PREF_CALENDAR_OPTED_ACCOUNTS, value);
    }

    public boolean isCalendarPermission() {
        // This key also serves calendar permission reads: setPermissionEnabled with a calendar
        // permission writes it, and isPermissionEnabled uses it as both the key and the default.
        return getBoolean(PREF_CALENDAR_PERMISSION, false);
    }

    public void setCalendarPermission(boolean value) {
        putBoolean(PREF_CALENDAR_PERMISSION, value);
    }

    public boolean isPermissionEnabled(String perm) {
        // The key is resolved first, so an unmapped permission throws IllegalArgumentException
        // before any default is computed, and a null string throws NullPointerException from the
        // String switch. For calendar permissions, the key and the default read the same flag, so
        // the result is that flag, or false.
        return getBoolean(getPermissionKey(perm), getPermissionDefault(perm));
    }

    public boolean getPermissionDefault(String perm) {
        // Unlike getPermissionKey, this returns false instead of throwing for other permissions;
        // for example, CAMERA defaults to false. The location default is fetched from the session
        // on every read.
        switch (perm) {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return isCalendarPermission();
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return AppGlobals.getSession().hasLocationPermission();
            default:
                break;
        }
        return false;
    }

    public void markPermissionGranted(String perm) {
        // Stores true under the shared key, so granting READ_CONTACTS also marks WRITE_CONTACTS as
        // granted, and the same holds for the storage, calendar and location pairs.
        setPermissionEnabled(perm, true);
    }

    public void setPermissionEnabled(String perm, boolean value) {
        putBoolean(getPermissionKey(perm), value);
    }

    private String getPermissionKey(String perm) {
        // Each read/write or fine/coarse pair shares one key. Any of the nine listed strings maps
        // to a key, and anything else falls through to the exception below.
        switch (perm) {
            case Manifest.permission.CAMERA:
                return PREF_CAMERA_PERMISSION;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                return PREF_CONTACTS_PERMISSION;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return PREF_STORAGE_PERMISSION;
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return PREF_CALENDAR_PERMISSION;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return PREF_LOCATION_PERMISSION;
            default:
                break;
        }
        throw new IllegalArgumentException("Unrecognized permission string " + perm + ". Might just need to add a setting for it.");
    }

    public boolean isBenchmarkEnabled() {
        // This and the next two global flags default to true, so a fresh file has them switched
        // on.
        return getBoolean(PREF_BENCHMARK, true);
    }

    public void setBenchmarkEnabled(boolean value) {
        putBoolean(PREF_BENCHMARK, value);
    }

    public boolean isFilterStackNotification() {
        return getBoolean(PREF_FILTER_STACK_NOTIFICATION_COMPAT, true);
    }

    public void setFilterStackNotification(boolean value) {
        putBoolean(PREF_FILTER_STACK_NOTIFICATION_COMPAT, value);
    }

    public boolean isMetricsEnabled() {
        return getBoolean(PREF_METRICS, true);
    }

    public void setMetricsEnabled(boolean value) {
        putBoolean(PREF_METRICS, value);
    }

    public void setRegisterDeviceInterval(long value) {
        // A zero or negative interval is ignored without a callback, leaving any earlier stored
        // interval in place.
        if (value > 0)
            putLong(PREF_REGISTER_DEVICE_INTERVAL, value);
    }

    public boolean isNewAuthEnabled() {
        return getBoolean(PREF_NEW_AUTH_ENABLED, true);
    }

    public void setNewAuthEnabled(boolean value) {
        putBoolean(PREF_NEW_AUTH_ENABLED, value);
    }

    /**
     * Computed from the app locale on every call. For example, a locale whose week starts on
     * Monday (Calendar.MONDAY is 2) gives 1, and a Sunday start gives 0, so the range is 0 to 6.
     */
    private int getDefaultWeekStartIndex() {
        Calendar calendar = Calendar.getInstance(AppGlobals.getLocale());
        // Calendar days of week start at 1; shift to a 0-based index
        return calendar.getFirstDayOfWeek() - 1;
    }

    public int getCalendarWeekStartIndex() {
        // The locale-based default is recomputed on each read only until a value is stored. After
        // that, the stored index wins even if the locale changes.
        return getInt(PREF_CALENDAR_WEEK_START_INDEX, getDefaultWeekStartIndex());
    }

    public void setCalendarWeekStartIndex(int value) {
        putInt(PREF_CALENDAR_WEEK_START_INDEX, value);
    }

    public boolean isCalendarEventsReminder() {
        return getBoolean(PREF_CALENDAR_EVENTS_REMINDER, true);
    }

    public void setCalendarEventsReminder(boolean value) {
        putBoolean(PREF_CALENDAR_EVENTS_REMINDER, value);
    }

    public int getCalendarEventsReminderIndex() {
        // The reminder index and the all-day index have separate keys and separate fixed defaults,
        // 3 and 1.
        return getInt(PREF_CALENDAR_EVENTS_REMINDER_INDEX, 3);
    }

    public void setCalendarEventsReminderIndex(int value) {
        putInt(PREF_CALENDAR_EVENTS_REMINDER_INDEX, value);
    }

    public int getCalendarAllDayEventsReminderIndex() {
        return getInt(PREF_CALENDAR_ALLDAY_EVENTS_REMINDER_INDEX, 1);
    }

    public void setCalendarAllDayEventsReminderIndex(int value) {
        putInt(PREF_CALENDAR_ALLDAY_EVENTS_REMINDER_INDEX, value);
    }

    public int getCalendarAllDayEventsTime() {
        // Stored as an int and read with a fixed default of 9 while unset.
        return getInt(PREF_CALENDAR_ALLDAY_EVENTS_TIME, 9);
    }

    public void setCalendarAllDayEventsTime(int value) {
        putInt(PREF_CALENDAR_ALLDAY_EVENTS_TIME, value);
    }

    public boolean isAgendaDashboardSwitch() {
        // Defaults to false until a switch state is stored.
        return getBoolean(PREF_CALENDAR_AGENDADASHBOARDSWITCH, false);
    }

    public void setAgendaDashboardSwitch(boolean value) {
        putBoolean(PREF_CALENDAR_AGENDADASHBOARDSWITCH, value);
    }

    public void setShowDealCards(boolean value) {
        putBoolean(PREF_SHOW_DEAL_CARDS, value);
    }

    public void setEnableNotifSnippet(boolean value) {
        putBoolean(PREF_ENABLE_NOTIF_SNIPPET, value);
    }

    public boolean isEnableNotifSnippet() {
        // Defaults to true, so notification snippets are on until they are stored as false.
        return getBoolean(PREF_ENABLE_NOTIF_SNIPPET, true);
    }

    /**
     * Stored as an int, unlike the boolean enable flags elsewhere in this class.
     */
    public void setEnableQuickCalRefresh(int value) {
        putInt(PREF_ENABLE_QUICK_CAL_REFRESH, value);
    }

    public int getEnableQuickCalRefresh(int value) {
        return getInt(PREF_ENABLE_QUICK_CAL_REFRESH, value);
    }

    public void setCalBatch(int value) {
        putInt(PREF_CAL_BATCH, value);
    }

    /**
     * The calendar tuning getters from here on take their fallback from the caller, so each call
     * site decides the unset value.
     */
    public int getCalBatch(int value) {
        return getInt(PREF_CAL_BATCH, value);
    }

    public void setCalBigBatch(int value) {
        putInt(PREF_CAL_BIG_BATCH, value);
    }

    public int getCalBigBatch(int value) {
        return getInt(PREF_CAL_BIG_BATCH, value);
    }

    public void setCalSparsePeriod(int value) {
        putInt(PREF_CAL_SPARSE_PERIOD, value);
    }

    public int getCalSparsePeriod(int value) {
        return getInt(PREF_CAL_SPARSE_PERIOD, value);
    }

    public void setCalReqTime(int value) {
        putInt(PREF_CAL_REQ_TIME, value);
    }

    public int getCalReqTime(int value) {
        return getInt(PREF_CAL_REQ_TIME, value);
    }

    public void setCalEventsReqTime(int value) {
        putInt(PREF_CAL_EVENTS_REQ_TIME, value);
    }

    public int getCalEventsReqTime(int value) {
        return getInt(PREF_CAL_EVENTS_REQ_TIME, value);
    }

    public void setCalAlarmReqTime(int value) {
        putInt(PREF_CAL_ALARM_REQ_TIME, value);
    }

    public int getCalAlarmReqTime(int value) {
        return getInt(PREF_CAL_ALARM_REQ_TIME, value);
    }

    public void setCalPastPeriod(int value) {
        putInt(PREF_CAL_PAST_PERIOD, value);
    }

    public int getCalPastPeriod(int value) {
        return getInt(PREF_CAL_PAST_PERIOD, value);
    }

    public void setCalFuturePeriod(int value) {
        putInt(PREF_CAL_FUTURE_PERIOD, value);
    }

    public int getCalFuturePeriod(int value) {
        return getInt(PREF_CAL_FUTURE_PERIOD, value);
    }

    public void setCrashlyticsLogLevel(int value) {
        putInt(PREF_CRASHLYTICS_LOG_LEVEL, value);
    }

    public int getCrashlyticsLogLevel() {
        // Returns 0 when no log level is stored.
        return getInt(PREF_CRASHLYTICS_LOG_LEVEL, 0);
    }

    public boolean isShowFirstNotice() {
        return getBoolean(PREF_SHOW_FIRST_NOTICE, false);
    }

    public void setShowFirstNotice(boolean value) {
        putBoolean(PREF_SHOW_FIRST_NOTICE, value);
    }

    public boolean isShutdownApp() {
        // Defaults to false; the notice time below defaults to 0 and is kept as a long.
        return getBoolean(PREF_SHUTDOWN_APP, false);
    }

    public void setShutdownApp(boolean value) {
        putBoolean(PREF_SHUTDOWN_APP, value);
    }

    public void setShutdownNoticeTime(long value) {
        putLong(PREF_SHUTDOWN_NOTICE_TIME, value);
    }

    public long getShutdownNoticeTime() {
        return getLong(PREF_SHUTDOWN_NOTICE_TIME, 0);
    }


    public boolean isEventTrackingEnabled(boolean defValue) {
        // The fallback comes from the caller, as with the tracking and preview reads that follow.
        return getBoolean(PREF_EVENT_TRACKING, defValue);
    }

    public boolean isParcelTrackingEnabled(boolean defValue) {
        return getBoolean(PREF_PARCEL_TRACKING, defValue);
    }

    public boolean getPreviewEnabled(boolean defValue) {
        return getBoolean(PREF_PREVIEW_ENABLED, defValue);
    }

    /**
     * The id given to the dashboard's placeholder card; a negative value means no placeholder.
     */
    public int getRelevantLimit() {
        return getInt(PREF_RELEVANT_LIMIT, 0);
    }

    /**
     * Message list rows whose key is listed in the exceptions differ from this default, and rows
     * listed in the overrides always do.
     */
    public boolean isEnabledByDefault() {
        return getBoolean(PREF_COLLAPSE_BY_DEFAULT, false);
    }

    public HashMap<String, Boolean> getExceptionMap() {
        // Each call builds a fresh map, so changes made to it are not saved and do not affect
        // later calls.
        return toMap(PREF_COLLAPSE_EXCEPTIONS);
    }

    public HashMap<String, Boolean> getOverrideMap() {
        return toMap(PREF_COLLAPSE_OVERRIDES);
    }

    /**
     * Copies the stored string set into a map in which every present entry maps to TRUE. A missing
     * key yields an empty map rather than null. Copying also means callers never hold the set
     * returned by getStringSet, which must not be modified.
     */
    private HashMap<String, Boolean> toMap(String key) {
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        for (String k : prefs.getStringSet(key, Collections.<String>emptySet())) {
            map.put(k, Boolean.TRUE);
        }
        return map;
    }

}
