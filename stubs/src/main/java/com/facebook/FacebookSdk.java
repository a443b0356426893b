// Stand-in for the Facebook SDK, which can't run here (it needs an app id and sends app events to
// the vendor's servers): does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {}
}
