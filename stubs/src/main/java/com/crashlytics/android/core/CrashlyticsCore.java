// Stand-in for Crashlytics (crash reporting), which no registry serves: records nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public void log(String message) {}

    public void logException(Throwable throwable) {}
}
