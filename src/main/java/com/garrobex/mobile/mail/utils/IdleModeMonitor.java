/*
 * Process-wide monitor that, on Android M and later, listens for device idle-mode changes. When
 * the device is found not idle, it starts a full sync through the session's sync manager, at most
 * once per five minutes. register adds the broadcast receiver and unregister removes it.
 */
package com.garrobex.mobile.mail.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;

import com.garrobex.mobile.mail.AppGlobals;

public class IdleModeMonitor {

    private class IdleModeReceiver extends BroadcastReceiver{

        IdleModeMonitor owner;

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {

            // The first broadcast always passes because lastCheckMillis starts at 0; after that a
            // check runs only once isCheckDue holds.
            if(! owner.supportsDoze
                    || owner.lastCheckMillis != 0 && ! owner.isCheckDue()){
                return;
            }

            PowerManager pm = (PowerManager)owner.context.getSystemService(Context.POWER_SERVICE);
            boolean doze = pm.isDeviceIdleMode();

            if( ! doze) {
                // The timestamp moves only when a sync starts, so broadcasts that find the device
                // idle do not reset the five-minute window.
                owner.lastCheckMillis = System.currentTimeMillis();
                AppGlobals.getSession().getSyncManager().syncAll(true);
            }

        }
    }

    private Context context;
    private long lastCheckMillis;
    private IdleModeReceiver idleReceiver;

    private static IdleModeMonitor instance;
    private boolean supportsDoze = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    private IdleModeMonitor(Context context_) {
        context = context_;
    }

    /**
     * The context from the first call is kept for the life of the process; later arguments are
     * ignored.
     */
    public static IdleModeMonitor getInstance(Context context){
        if(instance == null)
            instance = new IdleModeMonitor(context);

        return instance;

    }

    public void register(){

        // Does nothing below Android M, where there is no doze.
        if(! supportsDoze)
            return;

        idleReceiver = new IdleModeReceiver();
        idleReceiver.owner = this;
        context.registerReceiver(idleReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));

    }

    public void unregister(){

        if(! supportsDoze
                || idleReceiver == null)
            return;

        // idleReceiver stays set after this call, so each unregister must follow its own register.
        context.unregisterReceiver(idleReceiver);;

    }

    /**
     * True when at least five minutes have passed since the last check.
     */
    private boolean isCheckDue(){
        // 1000 * 60 * 5 is 300,000 ms.
        return System.currentTimeMillis() - lastCheckMillis >= 1000 * 60 * 5;
    }

}
