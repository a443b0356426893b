/*
 * Android Service that records itself in AppGlobals.backgroundService while started and keeps a
 * static running flag. startIfNotRunning checks the flag so that the service is only started
 * through the application context when it is not marked running. The flag and the global reference
 * are set in onStart and cleared in onDestroy. Binding returns an empty LocalBinder.
 */
package com.garrobex.mobile.mail.models;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class BackgroundService extends Service {

    private IBinder binder = new LocalBinder();
    /**
     * Set only in onStart, not in onCreate. Until the first start is delivered, startIfNotRunning
     * can call startService again.
     */
    private static boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger2.debug("AolMail - BackgroundService", "BackgroundService, onCreate()");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Logger2.debug("AolMail - BackgroundService", "BackgroundService, onStart()");
        // Callers reach the running service through this global; it is null outside the onStart to
        // onDestroy window.
        AppGlobals.backgroundService = this;

        running = true;
    }

    @Override
    public void onDestroy() {
        Logger2.debug("AolMail - BackgroundService", "BackgroundService, onDestroy()");

        running = false;
        AppGlobals.backgroundService = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static void startIfNotRunning() {
        if (!running) {
            AppGlobals.appContext.startService(new Intent(AppGlobals.appContext, BackgroundService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Declares no members, so a bound client receives only the Binder itself.
     */
    public class LocalBinder extends Binder {
    }

}
