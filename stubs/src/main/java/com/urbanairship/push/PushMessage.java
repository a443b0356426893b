// Stand-in for the Urban Airship SDK's PushMessage, which can't run here: the payload of one push.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }
}
