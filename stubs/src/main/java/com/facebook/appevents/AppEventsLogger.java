// Stand-in for the Facebook SDK's app events, which can't run here (they are sent to the vendor's
// servers): records nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {}

    public static void deactivateApp(Context context) {}
}
