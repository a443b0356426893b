// Stand-in for the Urban Airship SDK's UAirship, which can't run here (its push service needs the
// vendor's servers). Plain: it holds one PushManager, which keeps the channel and tags in memory.
// Once the app has taken it off (takeOff, from the Application's onCreate), it reports the channel
// to the app once, as the SDK does when its channel is registered: a broadcast
// com.urbanairship.push.CHANNEL_UPDATED to the app's own package, which its AirshipReceiver takes.
package com.urbanairship;

import android.app.Application;
import android.content.Intent;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static final UAirship instance = new UAirship();

    private final PushManager pushManager = new PushManager();

    /** One take-off a process; each reports the channel once. */
    public static void takeOff(Application application) {
        String packageName = application.getPackageName();
        application.sendBroadcast(new Intent(AirshipReceiver.ACTION_CHANNEL_UPDATED).addCategory(packageName).setPackage(packageName));
    }

    public static UAirship shared() {
        return instance;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
