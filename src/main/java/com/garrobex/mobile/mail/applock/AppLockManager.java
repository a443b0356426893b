/*
 * Locks the app behind a stored passcode. As an application-wide activity lifecycle listener, it
 * records when a non-exempt activity pauses. When a non-exempt activity resumes, it compares the
 * time elapsed since that pause with the session timeout and launches the unlock screen once the
 * timeout has run out. The passcode, input type, timeout, security question and answer, and the
 * fingerprint and notification flags all live in the session's MailPreferences, and the passcode
 * and answer are kept only as String hash codes. The constructor must run before getInstance,
 * which throws otherwise, and lifecycle callbacks are registered only while a passcode is stored.
 */
package com.garrobex.mobile.mail.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.appwidget.MessageListWidgetConfigureActivity;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;

import java.util.ArrayList;
import java.util.Date;

public class AppLockManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds an app may stay paused before a resume demands the passcode. It is raised for a
     * while by setMaxTimeout or startLockTimer and put back to the stored setting by resetTimeout,
     * setTimeoutSetting or the next isLockRequired check.
     */
    private int sessionTimeout = 2000;
    private MailPreferences appPreferences;
    /**
     * Time of the last pause of a non-exempt activity or of the last successful unlock. When it is
     * null and a passcode is stored, isLockRequired locks at once because there is no pause to
     * measure from.
     */
    private Date lastPausedTime;

    /**
     * Assigned by the constructor, so each new AppLockManager replaces the one before it here.
     */
    private static AppLockManager instance;

    private Application application;
    /**
     * Fully qualified class names whose pause and resume are ignored. The unlock screen is one of
     * them, so showing it cannot trigger another lock.
     */
    private ArrayList<String> exemptActivities = new ArrayList<>();

    /**
     * A value of -1 means the index has not been read yet; each of the three indices is parsed
     * once from a string resource and then cached, so those resources must hold integers.
     */
    private static int pinIndex = -1;
    private static int patternIndex = -1;
    private static int noneIndex = -1;

    public static int getPinIndex() {
        if (pinIndex < 0) {
            pinIndex = Integer.parseInt(AppGlobals.appContext.getResources().getString(R.string.passcode_input_type_pin_index));
        }
        return pinIndex;
    }

    public static int getPatternIndex() {
        if (patternIndex < 0) {
            patternIndex = Integer.parseInt(AppGlobals.appContext.getResources().getString(R.string.passcode_input_type_pattern_index));
        }
        return patternIndex;
    }

    public static int getNoneIndex() {
        if (noneIndex < 0) {
            noneIndex = Integer.parseInt(AppGlobals.appContext.getResources().getString(R.string.passcode_input_type_none_index));
        }
        return noneIndex;
    }

    public AppLockManager(Application app) {
        application = app;
        // Preferences must be loaded before refreshCallbacks, which reads them through
        // isPasscodeSet.
        appPreferences = AppGlobals.getSession().getPreferences(application);
        exemptActivities.add(passcodeActivityName);
        exemptActivities.add(widgetConfigActivityName);

        refreshCallbacks();
        instance = this;
    }

    public static AppLockManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AltoAppLock must be initialized before using it.");
        }
        return instance;
    }

    private static final String passcodeActivityName = PasscodeUnlockActivity.class.getName();
    private static final String widgetConfigActivityName = MessageListWidgetConfigureActivity.class.getName();

    /**
     * Matches exact class names only; a null name is never exempt.
     */
    public boolean isExemptActivity(String activityName) {
        if (activityName != null) {
            for (String exemptActivity : getExemptActivities()) {
                if (activityName.equals(exemptActivity)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setExemptActivities(ArrayList<String> exemptList) {
        exemptActivities = exemptList;
    }

    public ArrayList<String> getExemptActivities() {
        // A null list set through setExemptActivities is replaced by an empty one, after which no
        // activity is exempt, not even the unlock screen.
        if (exemptActivities == null) {
            setExemptActivities(new ArrayList<String>());
        }
        return exemptActivities;
    }

    /**
     * Sets only the in-memory timeout, to 5 * 60 * 1000 = 300000 ms; the stored setting is
     * untouched and returns on the next isLockRequired check or resetTimeout.
     */
    public void setMaxTimeout() {
        setSessionTimeout(5 * 60 * 1000);
    }

    /**
     * Restarts the pause clock now. Example: a 60000 ms request with a stored 2000 ms setting
     * gives a 60000 ms timeout, while a request below the setting keeps the setting.
     */
    public void startLockTimer(int timeout) {
        lastPausedTime = new Date();
        // if we have a timeout, then use the max between the provided timeout and the user's
        // preference.
        setSessionTimeout(Math.max(timeout, getTimeoutSetting()));
    }

    public void resetTimeout() {
        setSessionTimeout(getTimeoutSetting());
    }

    public void setSessionTimeout(int i) {
        sessionTimeout = i;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * This fixed marker string, passed to checkPasscode, stands for a successful fingerprint match
     * instead of a typed passcode.
     */
    protected boolean isFingerprintMatched(String passcode) {
        return "AltoAppLock.fingerPrintMatched".equals(passcode);
    }

    public void clearPausedTime() {
        lastPausedTime = null;
    }

    public boolean isFingerprintEnabled() {
        return appPreferences.getBoolean("AltoAppLock.prefFingerPrintEnabled", false);
    }

    public void setFingerprintEnabled(boolean toEnable) {
        appPreferences.putBoolean("AltoAppLock.prefFingerPrintEnabled", toEnable);
    }

    public static boolean isCallbacksSupported() {
        // application callbacks are only available in API level 14+ (ICE_CREAM_SANDWHICH)
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Does nothing while no passcode is stored, so the manager listens to no lifecycle events
     * until setPasscode stores one.
     */
    public void refreshCallbacks() {
        if (isPasscodeSet() && isCallbacksSupported()) {
            // in case they were already registered; prevents multiple instances
            application.unregisterActivityLifecycleCallbacks(this);
            // register for activity-lifecycle events
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void unregisterCallbacks() {
        if (isCallbacksSupported())
            application.unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Absolute difference in milliseconds between now and lastPausedTime; callers must make sure
     * lastPausedTime is not null.
     */
    private int getElapsedSincePause() {
        Date now = new Date();
        return Math.abs((int) (now.getTime() - lastPausedTime.getTime()));
    }

    /**
     * The presence of the key, not its value, decides whether a passcode exists; clearPasscode
     * removes the key entirely.
     */
    public boolean isPasscodeSet() {
        return appPreferences.contains("AltoAppLock.prefStoredPassCode");
    }

    private void storePasscodeHash(int hash) {
        appPreferences.putInt("AltoAppLock.prefStoredPassCode", hash);
    }

    private void clearPasscode() {
        appPreferences.remove("AltoAppLock.prefStoredPassCode");
    }

    public boolean isSimpleNotificationEnabled() {
        return appPreferences.getBoolean("AltoAppLock.prefSimpleNotification", false);
    }

    public void setSimpleNotificationEnabled(boolean toEnable) {
        appPreferences.putBoolean("AltoAppLock.prefSimpleNotification", toEnable);
    }

    /**
     * Store the hash of the passcode to shared-prefs. If null or empty is passed-in, the stored
     * passcode is cleared (passcode removed).
     *
     * @param toStore The passcode to hash and store
     * @return true if stored successfully
     */
    public boolean setPasscode(String toStore) {
        // Clearing first means a new passcode replaces the old one and an empty one leaves none.
        clearPasscode();
        // An empty or null passcode turns the lock off: the input type becomes none, the question
        // and answer are reset, the notification flag is removed and lifecycle callbacks stop.
        if (TextUtils.isEmpty(toStore)) {
            setInputType(getNoneIndex());
            setSecurityQuestion("");
            setSecurityAnswer("");
            appPreferences.remove("AltoAppLock.prefSimpleNotification");
            unregisterCallbacks();
        } else {
            // Only String.hashCode is stored, so checkPasscode compares hashes and never the text.
            storePasscodeHash(toStore.hashCode());
            refreshCallbacks();
        }
        return true;
    }

    private int getStoredPasscode() {
        return appPreferences.getInt("AltoAppLock.prefStoredPassCode", -1);
    }

    /**
     * Returns "-1" when nothing is stored.
     */
    public String getStoredPasscodeString() {
        return String.valueOf(getStoredPasscode());
    }

    /**
     * Check pin/pattern and authenticate (unlock).
     *
     * @param pinOrPattern pin/pattern to auth against
     * @return true if successfully authenticated
     */
    public boolean checkPasscode(String pinOrPattern) {
        if (TextUtils.isEmpty(pinOrPattern))
            return false;

        // A fingerprint match unlocks even without a stored passcode. Like a correct passcode, it
        // sets lastPausedTime to now, so the next isLockRequired check measures from this moment.
        if (isFingerprintMatched(pinOrPattern)) {
            lastPausedTime = new Date();
            return true;
        }

        // With no stored passcode, stored stays empty and check stays null; equalsIgnoreCase with
        // a null argument returns false, so the check fails.
        String stored = "";
        String check = null;
        if (appPreferences.contains("AltoAppLock.prefStoredPassCode")) {
            stored = String.valueOf(getStoredPasscode());
            // Both sides are decimal strings of int hashes. For example, "1234".hashCode() is
            // 1509442, stored and compared as "1509442", so ignoring case has no effect on digits.
            check = String.valueOf(pinOrPattern.hashCode());
        }

        if (!stored.equalsIgnoreCase(check)) {
            return false;
        } else {
            lastPausedTime = new Date();
            return true;
        }
    }

    public String getSecurityQuestion() {
        return appPreferences.getString("AltoAppLock.prefSecurityQuestion", "");
    }

    public void setSecurityQuestion(String question) {
        appPreferences.putString("AltoAppLock.prefSecurityQuestion", question);
    }

    /**
     * Prefixes -1 before hashing, so an empty or null answer hashes "-1" and an answer such as
     * "cat" hashes "-1cat".
     */
    int hashAnswer(String answer) {
        return (-1 + (TextUtils.isEmpty(answer) ? "" : answer)).hashCode();
    }

    public int getSecurityAnswerHash() {
        // When no answer is stored, the default is the hash of an empty answer, so
        // checkSecurityAnswer accepts an empty or null answer until one is saved.
        return appPreferences.getInt("AltoAppLock.prefSecurityAnswer", hashAnswer(""));
    }

    public void setSecurityAnswer(String answer) {
        int hash = hashAnswer(answer);
        appPreferences.putInt("AltoAppLock.prefSecurityAnswer", hash);
    }

    public boolean checkSecurityAnswer(String answer) {
        return hashAnswer(answer) == getSecurityAnswerHash();
    }

    public int getTimeoutSetting() {
        return appPreferences.getInt("AltoAppLock.prefTimer", 2000);
    }

    /**
     * Also applies the new value to the current session right away.
     */
    public void setTimeoutSetting(int time) {
        appPreferences.putInt("AltoAppLock.prefTimer", time);
        setSessionTimeout(time);
    }

    public int getInputType() {
        return appPreferences.getInt("AltoAppLock.prefInputType", getNoneIndex());
    }

    public void setInputType(int input_type) {
        appPreferences.putInt("AltoAppLock.prefInputType", input_type);

        // Every store records an ON or OFF metric against the active account, even when the same
        // type is saved again.
        if (input_type == getNoneIndex()) {
            Metrics.trackAction("Settings - Security AppLock OFF", AppGlobals.getSession().getActiveAccount(true));
        } else {
            Metrics.trackAction("Settings - Security AppLock ON", AppGlobals.getSession().getActiveAccount(true));
        }
    }

    /**
     * Never locks without a passcode, and always locks with a passcode but no pause time.
     * Otherwise it compares the elapsed time with the current session timeout and, on expiry,
     * clears lastPausedTime. Example: with a 2000 ms timeout and a pause 5000 ms ago, 5000 < 2000
     * is false, so the lock shows.
     */
    private boolean isLockRequired() {

        if (isPasscodeSet()) {
            if (lastPausedTime != null) {

                int timeoutMillis = getSessionTimeout();
                int nextTimeout = getTimeoutSetting();
                // check for internal/default-override timeout period
                boolean hit = (getElapsedSincePause() < timeoutMillis);
                // The timeout is restored before the result is used, so an extension from
                // startLockTimer or setMaxTimeout covers this one check only.
                setSessionTimeout(nextTimeout);
                if (hit) {
                    return false;
                }
                lastPausedTime = null;
            }
            return true;
        }
        // passcode not set, never lock
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isExemptActivity(activity.getClass().getName())) {
            if (isLockRequired()) {
                // display passcode unlock screen
                Intent unlockIntent = new Intent(activity.getApplicationContext(), PasscodeUnlockActivity.class);
                // NEW_TASK is needed because the intent is started from the Application context
                // rather than from the activity.
                unlockIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                unlockIntent.putExtra("applocSettingActionType", -1);
                activity.getApplication().startActivity(unlockIntent);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // remember when a non-exempt activity was paused
        if (!isExemptActivity(activity.getClass().getName())) {
            // Exempt activities leave the pause time alone, so pausing the unlock screen does not
            // move the clock.
            lastPausedTime = new Date();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
