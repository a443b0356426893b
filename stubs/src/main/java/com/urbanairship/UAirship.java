// Stand-in for the Urban Airship SDK's UAirship, which can't run here (its push service needs the
// vendor's servers). Plain: it holds one PushManager, which keeps the channel and tags in memory.
package com.urbanairship;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static final UAirship instance = new UAirship();

    private final PushManager pushManager = new PushManager();

    public static UAirship shared() {
        return instance;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
