// Stand-in for Crashlytics' Answers (event analytics), which no registry serves: an event that is
// never sent.
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String eventName) {}

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
