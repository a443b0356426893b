package com.garrobex.mobile.mail;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.logging.LoggerAdapter;
import com.garrobex.mobile.mail.models.AttachmentCacheCleaner;
import com.garrobex.mobile.mail.models.BackgroundService;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.notifications.UrbanAirshipManager;
import com.garrobex.mobile.mail.utils.IdleModeMonitor;
import com.garrobex.mobile.mailcore.SessionManager;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.urbanairship.UAirship;

/**
 * The application class named in the manifest. onCreate builds what every screen, service and
 * receiver reads before any of them runs.
 */
public class MainApplication extends MetricsApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Logger2 also hands each line it writes to logback through LoggerAdapter.
        Logger2.configure(LoggerAdapter.loggerName, new LoggerAdapter());

        // The provider's URIs hang on its authority, which the provider sets when it is created; where
        // providers are created on first use (Robolectric), the session below would come first.
        MailProviderContract.setAuthority(getString(R.string.mail_content_authority));

        // Creates the DataModel session and sets AppGlobals.appContext; everything below reads them.
        AppGlobals.init(this);
        DataModel session = AppGlobals.getSession();

        // Same rule as the switch in HelpFragment: errors always, the rest when the user or the
        // build turns logging on.
        Logger2.setEnabled(session.getPreferences(this).isEnableLogging(false) || AppGlobals.isLoggingEnabledByDefault(), true);

        // mailcore reports request timings to the provider through SessionManager.
        SessionManager.init(session.getMailProvider());

        // Registers the lifecycle callbacks that show the passcode screen.
        new AppLockManager(this);

        // Urban Airship reports its push channel to UAReceiver once it has taken off; the session then
        // registers the device for its accounts.
        UAirship.takeOff(this);
        session.setPushManager(new UrbanAirshipManager());

        // The keep-alive service, and the doze monitor that syncs the accounts when the device leaves doze.
        BackgroundService.startIfNotRunning();
        IdleModeMonitor.getInstance(this).register();

        // Trims the attachment cache on a background thread, at most once in two days.
        AttachmentCacheCleaner.getInstance().cleanCacheAsync();
    }

    /**
     * Called from the base fragments' onDestroy. Watching the fragment for leaks is LeakCanary's
     * work, and the library is not in this build, so there is nothing to do.
     */
    public static void onFragmentDestroyed(Activity activity, Fragment fragment) {
    }

    /**
     * Called when the developer setting changes. Without the LeakCanary library the stored flag
     * can only be read, not applied.
     */
    public static void applyLeakCanarySetting(Activity activity) {
        Logger2.debug("MainApplication", "LeakCanary enabled: " + AppGlobals.getSession().isLeakCanaryEnabled());
    }
}
