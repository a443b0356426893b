// Stand-in for Crashlytics (crash reporting), which no registry serves: its parts record nothing.
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final Crashlytics instance = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();
    public final Answers answers = new Answers();

    public static Crashlytics getInstance() {
        return instance;
    }
}
