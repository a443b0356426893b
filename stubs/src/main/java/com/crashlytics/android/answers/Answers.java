// Stand-in for Crashlytics' Answers (event analytics), which no registry serves: records nothing.
package com.crashlytics.android.answers;

public class Answers {

    public void logCustom(CustomEvent event) {}
}
