/*
 * Holds process-wide static state for the mail app: the application context, the single DataModel
 * session, device-size flags read from resources, a debug flag and a foreground counter. init must
 * run first, because it creates the listener list, the session and the context that the other
 * methods dereference. Repeated init calls do nothing once initialized is set. onEnterForeground
 * and onLeaveForeground keep a counter, and registered ForegroundListeners are told only when it
 * crosses between zero and non-zero. getLocale picks and caches the locale used for localization
 * until resetLocale clears it.
 */
package com.garrobex.mobile.mail;

import android.content.Context;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.models.BackgroundService;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppGlobals {
    /**
     * Application-level context stored by init, so it outlives any activity passed in; getString2
     * and getColor2 need init to have run first.
     */
    public static Context appContext = null;
    /**
     * Set once by init and never cleared; it keeps a second init from replacing the session and
     * the listener list, which would drop registered listeners.
     */
    public static boolean initialized = false;
    public static BackgroundService backgroundService = null;

    private static boolean isTablet = false;
    private static boolean is7Inch = false;
    private static boolean is10Inch = false;
    public static DataModel mailSession;
    /**
     * Number of onEnterForeground calls not yet matched by onLeaveForeground; clamped back to 0 if
     * it drops below zero.
     */
    private static int foregroundCount;
    private static boolean debugging = false;                    // flag to trigger different debug behaviors
    private static List<ForegroundListener> foregroundListeners;
    /**
     * Starts true so that the very first onEnterForeground notifies listeners; changes only when
     * foregroundCount leaves or reaches 0.
     */
    private static boolean inBackground = true;

    //i18n specific code
    private static Locale currentLocale;

    /**
     * Exact language-and-country matches that getLocale keeps as they are.
     */
    private final static Locale[] supportedLocales = {Locale.US, Locale.CANADA, Locale.UK, new Locale("en", "IN"),
            new Locale("en", "AU"), Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, new Locale("zh", "HK"),
            Locale.JAPAN, Locale.KOREA};
    /**
     * Locales that getLocale replaces with es_ES instead of keeping them.
     */
    private final static Locale[] spanishLocales = {new Locale("eu", "ES"), new Locale("ca", "ES"), new Locale("gl", "ES")};
    /**
     * Language codes that getLocale accepts for any country, keeping the device's full default
     * locale.
     */
    private final static String[] localizedLanguages = {"de", "es", "fr", "pt", "ru"};

    public interface ForegroundListener {
        public void onForeground();

        public void onBackground();
    }

    /**
     * Order matters: the session is created after appContext is set, so attachContext gets the
     * application context, and detectTablet reads from that same context. A later call with
     * another context is ignored.
     */
    public static void init(Context context) {
        if (!initialized) {
            foregroundCount = 0;
            foregroundListeners = new ArrayList<AppGlobals.ForegroundListener>();
            appContext = context.getApplicationContext();
            initialized = true;
            mailSession = new DataModel();
            mailSession.attachContext(appContext);
            debugging = context.getResources().getBoolean(R.bool.debugging);
            detectTablet(appContext);
            Utils.loadDatabaseInode(appContext);
        }
    }

    /**
     * The tablet flag falls back to false if the resource lookup throws; the 7- and 10-inch flags
     * are read only on tablets, so on phones they keep their false defaults.
     */
    private static void detectTablet(Context context) {
        try {
            isTablet = context.getResources().getBoolean(R.bool.isTablet);
        } catch (Exception e) {
            isTablet = false;
        }
        if (isTablet) {
            is7Inch = context.getResources().getBoolean(R.bool.is7Inch);
            is10Inch = context.getResources().getBoolean(R.bool.is10Inch);
        }
    }

    public static boolean isTabletDevice() {
        return isTablet;
    }

    public static boolean is7InchDevice() {
        return is7Inch;
    }

    public static boolean is10InchDevice() {
        return is10Inch;
    }

    /**
     * True only when the device is a tablet and the session has tablet mode on; needs init, since
     * mailSession is null before it.
     */
    public static boolean isTabletLayout() {
        return isTablet && mailSession.isTabletMode();
    }

    public static DataModel getSession() {
        return mailSession;
    }

    /**
     * The list exists only after init; adding the same listener twice keeps both entries, so it is
     * then notified twice.
     */
    public static void addForegroundListener(ForegroundListener listener) {
        foregroundListeners.add(listener);
    }

    /**
     * Removes one occurrence of the listener, matched by equals.
     */
    public static void removeForegroundListener(ForegroundListener listener) {
        foregroundListeners.remove(listener);
    }

    /**
     * Listeners fire only on the step up from 0 while inBackground is set; nested calls just raise
     * the count. Example: two activities starting take the count to 1 and then 2, and onForeground
     * is sent once.
     */
    public static void onEnterForeground() {
        if (foregroundCount == 0 && inBackground) {
            for (ForegroundListener listener : foregroundListeners) {
                listener.onForeground();
            }
            Logger2.debug("Globals.AolMail", "Application entered foreground!");
        }
        ++foregroundCount;
        inBackground = false;
        Logger2.debug("Globals.AolMail", "Foreground Semaphore Incremented! Value: " + foregroundCount);
    }

    /**
     * Decrements first, then clamps a negative count to 0 without notifying; only an exact drop to
     * 0 marks the app as backgrounded and fires onBackground. Example: 1 to 0 notifies, while 0 to
     * -1 is reset to 0 silently.
     */
    public static void onLeaveForeground() {
        --foregroundCount;
        Logger2.debug("Globals.AolMail", "Foreground Semaphore Decremented! Value: " + foregroundCount);
        if (foregroundCount < 0) {
            foregroundCount = 0;
        } else if (foregroundCount == 0) {
            inBackground = true;
            for (ForegroundListener listener : foregroundListeners) {
                listener.onBackground();
            }

            Logger2.debug("Globals.AolMail", "Application entered background!");
        }
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    public static String getString2(int id) {
        return appContext.getResources().getString(id);
    }
    
    public static int getColor2(int id) {
        return appContext.getResources().getColor(id);
    }

    /**
     * Checks in order: a language listed in localizedLanguages keeps the whole default locale
     * (fr_CA stays fr_CA), then an exact supportedLocales match, then a Spanish regional locale
     * mapped to es_ES; anything else falls back to en_US. The result is cached, so later changes
     * to the default locale are ignored until resetLocale.
     */
    public static Locale getLocale() {
        if (currentLocale == null) {

            Locale defaultLocale = Locale.getDefault();
            String lang = defaultLocale.getLanguage();
            boolean isSupported = false;
            for (String supLang : localizedLanguages) {
                if (lang.equals(supLang)) {
                    currentLocale = defaultLocale;
                    isSupported = true;
                    break;
                }
            }
            if (!isSupported) {
                for (Locale locale : supportedLocales) {
                    if (defaultLocale.equals(locale)) {
                        currentLocale = defaultLocale;
                        isSupported = true;
                        break;
                    }

                }
            }
            if (!isSupported) {
                for (Locale spanishLocale : spanishLocales) {
                    if (defaultLocale.equals(spanishLocale)) {
                        currentLocale = new Locale("es", "ES");
                        isSupported = true;
                        break;
                    }
                }
            }

            if (!isSupported || currentLocale == null) {
                currentLocale = Locale.US;
            }
        }

        return currentLocale;
    }

    /**
     * Clears the cache so that the next getLocale call reads Locale.getDefault() again.
     */
    public static void resetLocale() {
        currentLocale = null;
    }

    /**
     * Returns the debugging resource flag read in init; it stays false until init runs.
     */
    public static boolean isLoggingEnabledByDefault() {
        return debugging;
    }

    public static boolean isTestBuild() {
        return false;
    }
}
