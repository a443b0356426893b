/*
 * Settings screen for the app lock. It reads every value from AppLockManager to fill the timer,
 * input type, security question, notification and fingerprint preferences, and it writes the
 * user's changes back through it. Turning the lock on first asks for a security question if none
 * is stored, then opens PasscodeManagePasswordActivity for a result. onActivityResult saves the
 * returned input type, resets the session timeout and warns when message list widgets are on the
 * home screen. refreshPreferences enables or disables the dependent preferences depending on
 * whether a passcode is stored.
 */
package com.garrobex.mobile.mail.applock;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.appwidget.MessageListWidgetProvider;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;

/**
 * Serves as its own change and click listener; both callbacks dispatch by comparing the preference
 * key with key string resources.
 */
public class AppLockPreferenceFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public static String fragmentName = "AltoAppLockPreferenceFragment.fragmentName";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // On a new fragment the preference fields are still null here, because onStart assigns
        // them, so this refresh only updates nothing and returns early; onStart repeats it once
        // the fields are found.
        setPreferencesFromResource(R.xml.alto_applock_preferences, rootKey);
        refreshPreferences();
    }

    private Preference passcodeChangePreference;
    private ListPreference timerPreference;
    private ListPreference inputTypePreference;
    private Preference securityQuestionPreference;
    private SwitchPreferenceCompat simpleNotificationPreference;
    private SwitchPreferenceCompat fingerprintPreference;

    @Override
    public void onStart() {
        super.onStart();

        // Looked up on every start. If the passcode, notification, timer, security question or
        // input type preference is missing, no listeners are wired.
        passcodeChangePreference = findPreference(getString(R.string.applock_pref_change_passcode_key));
        timerPreference = (ListPreference) findPreference(getString(R.string.applock_pref_change_passcode_timer_key));
        inputTypePreference = (ListPreference) findPreference(getString(R.string.applock_pref_input_type_key));
        securityQuestionPreference = findPreference(getString(R.string.applock_pref_change_passcode_security_question_key));
        simpleNotificationPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.applock_pref_toggle_simple_notification_key));
        fingerprintPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.applock_pref_toggle_fingerprint_key));

        if (passcodeChangePreference == null || simpleNotificationPreference == null ||
                timerPreference == null || securityQuestionPreference == null || inputTypePreference == null) {
            return;
        }

        refreshPreferences();

        // Switch states come from the manager rather than from each preference's own saved value.
        simpleNotificationPreference.setChecked(AppLockManager.getInstance().isSimpleNotificationEnabled());
        fingerprintPreference.setChecked(AppLockManager.getInstance().isFingerprintEnabled());
    }

    void updateTimerPreference() {
        // Maps stored milliseconds to the three list entries: 2000 or less gives index 0, above
        // 2000 and under 3600000 gives 1, and 3600000 or more gives 2. For example, the 1800000 ms
        // written for index 1 in onPreferenceChange maps back to 1.
        int prefIndex = 0;
        int prefVal = AppLockManager.getInstance().getTimeoutSetting();

        if (timerPreference != null){
            timerPreference.setOnPreferenceChangeListener(this);

            if (prefVal > 2000 && prefVal < (60*60*1000)){ // 30 minute
                prefIndex = 1;
            }
            else if (prefVal >= 60*60*1000){// 1 hour
                prefIndex = 2;
            }

            // The list needs at least three entries for index 2 to be valid.
            timerPreference.setValueIndex(prefIndex);
            CharSequence[] entries = timerPreference.getEntries();
            CharSequence entry = entries[prefIndex];
            timerPreference.setSummary(entry);
        }
    }

    void updateInputTypePreference() {
        // The stored input type is used directly as the list index, so the index resources read by
        // AppLockManager must match the list's entry order.
        int prefIndex = AppLockManager.getInstance().getInputType();

        if (inputTypePreference != null) {
            inputTypePreference.setOnPreferenceChangeListener(this);
            inputTypePreference.setValueIndex(prefIndex);
            CharSequence[] entries = inputTypePreference.getEntries();
            CharSequence entry = entries[prefIndex];
            inputTypePreference.setSummary(entry);
        }
    }

    /**
     * Editable dialog pre-filled with the current question. Saving stores the question and the
     * hashed answer and refreshes the summary; cancelling changes nothing.
     */
    void promptSecurityQuestion(String title){
        showSecurityQuestionDialog(new SecurityQuestionCallback() {
                                       @Override
                                       public void onSaved(SecurityQuestion entry) {
                                           String question = entry.question;
                                           String answer = entry.answer;
                                           if (TextUtils.isEmpty(question)) {
                                               answer = "";
                                           }
                                           AppLockManager.getInstance().setSecurityQuestion(question);
                                           AppLockManager.getInstance().setSecurityAnswer(answer);
                                           updateSecurityQuestionSummary();
                                       }

                                       @Override
                                       public void onCancel() {

                                       }
                                   }
                , title, false);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // A preference without a key matches neither branch.
        String key = preference.getKey() != null ? preference.getKey() : "";

        if (key.equals(getString(R.string.applock_pref_change_passcode_security_question_key))) {
            // allow changing the security question only in
            // the settings (update); pre-filling the question
            // instead of enforcing answering the prev-question...
            String title = getString(R.string.preferences_update_security_question);
            // Still returns false after showing the dialog.
            promptSecurityQuestion(title);
        }
        else if (key.equals(getString(R.string.applock_pref_change_passcode_key))) {
            // Opens passcode management for the current input type under request code 3.
            return startPasscodeManage(AppLockManager.getInstance().getInputType());
        }

        // we did not "handle" these, should probably handle them...
        return false;
    }

    void updateSecurityQuestionSummary() {
        // update summary:
        String securityQuestion = AppLockManager.getInstance().getSecurityQuestion();
        int securityAnswer = AppLockManager.getInstance().getSecurityAnswerHash();
        // The summary shows only whether a question text is stored.
        securityQuestionPreference.setSummary(
                TextUtils.isEmpty(securityQuestion) ?
                        AppGlobals.appContext.getResources().getString(R.string.preferences_security_question_not_set) :
                        AppGlobals.appContext.getResources().getString(R.string.preferences_security_question_hint));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key;
        if (newValue == null)
            return false;

        key = preference.getKey() != null ? preference.getKey() : "";

        if (key.equals(getString(R.string.applock_pref_change_passcode_timer_key)) &&
                newValue instanceof String && !TextUtils.isEmpty((String) newValue)) {
            // The list value is turned into an index, and the index picks the timeout: 0 keeps
            // 2000 ms, 1 gives 30 * 60000 = 1800000 ms and 2 gives 3600000 ms.
            String value = newValue.toString();
            int idx = timerPreference.findIndexOfValue(value);
            timerPreference.setValueIndex(idx);
            CharSequence[] entries = timerPreference.getEntries();
            CharSequence entry = entries[idx];
            timerPreference.setSummary(entry);
            // 2000 millis (default) == 2 seconds
            // 30 * (1000 * 60) = 30 minutes. 30mins == 1,800,000 millis.
            // 60 * (1000 * 60) = 60 minutes = 1 hour = 3,600,000 millis.
            int time = 2000;
            if (idx == 1) {
                time = 30 * (1000 * 60);
            }
            else if (idx == 2) {
                time = 60 * (1000 * 60);
            }
            // Stores the setting and applies it to the current session at once.
            AppLockManager.getInstance().setTimeoutSetting(time);
        }
        else if (key.equals(getString(R.string.applock_pref_input_type_key)) &&
                newValue instanceof String &&
                !TextUtils.isEmpty((String) newValue)) {
            String value = newValue.toString();
            int idx = inputTypePreference.findIndexOfValue(value);
            // applyInputType decides whether the change needs a new passcode or clears the
            // existing one.
            applyInputType(idx);
        }
        else if (key.equals(getString(R.string.applock_pref_toggle_simple_notification_key))){
            final Boolean enabled = (Boolean) newValue;
            boolean isChecked = simpleNotificationPreference.isChecked();
            // The listener runs before the switch takes the new value, so equal values mean
            // nothing to do; otherwise the stored flag is flipped rather than set from newValue.
            if (enabled == isChecked) {
                return true;
            }
            toggleSimpleNotification();
            return true;
        }
        else if (key.equals(getString(R.string.applock_pref_toggle_fingerprint_key))) {
            // Casts the value to Boolean, as a switch preference supplies.
            AppLockManager.getInstance().setFingerprintEnabled((Boolean) newValue);
            return true;
        }

        // Handled timer and input type changes also reach this return, so the framework rejects
        // their value; their branches have already applied it with setValueIndex.
        return false;
    }

    /**
     * Flips the stored flag and redraws the summary; always returns true.
     */
    boolean toggleSimpleNotification() {
        boolean simpleNotifications = AppLockManager.getInstance().isSimpleNotificationEnabled();
        AppLockManager.getInstance().setSimpleNotificationEnabled(!simpleNotifications);
        updateSimpleNotificationSummary();
        return true;
    }

    void updateSimpleNotificationSummary() {
        // With no passcode, the summary is blanked and the checked state is left unchanged.
        if (AppLockManager.getInstance().isPasscodeSet()) {
            boolean simpleNotifications = AppLockManager.getInstance().isSimpleNotificationEnabled();
            simpleNotificationPreference.setSummary(R.string.simple_notification_summary);
            simpleNotificationPreference.setChecked(simpleNotifications);
        }
        else {
            simpleNotificationPreference.setSummary("");
        }
    }

    /**
     * Holds the dialog input passed to the callback; the answer stays raw text until
     * setSecurityAnswer hashes it.
     */
    static class SecurityQuestion {
        public String question;
        public String answer;

        public SecurityQuestion(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }
    }

    interface SecurityQuestionCallback {
        void onSaved(SecurityQuestion entry);
        void onCancel();
    }

    // read-only mode verifies the answer to the stored question
    void showSecurityQuestionDialog(SecurityQuestionCallback callback, String text, boolean readyOnly){

        final SecurityQuestionCallback cb = callback;
        // A new dialog is built on each call. The question field is pre-filled with the stored
        // question and disabled when readyOnly is true; this code does not pre-fill the answer
        // field.
        final Dialog dlg = new Dialog(getActivity(), Utils.getDialogStyle());
        dlg.setContentView(R.layout.passcode_security_question);

        TextView title = (TextView)dlg.findViewById(R.id.security_dlg_title);
        title.setText(text);

        final EditText question = (EditText)dlg.findViewById(R.id.question_edit);
        question.setEnabled(!readyOnly);
        question.setText(AppLockManager.getInstance().getSecurityQuestion());
        final EditText answer = (EditText)dlg.findViewById(R.id.answer_edit);

        dlg.findViewById(R.id.cancel_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) {
                    cb.onCancel();
                }
                dlg.dismiss();
            }
        });

        dlg.findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String questionStr = question.getText().toString();
                String answerStr = answer.getText().toString();
                TextView errorMsg = (TextView)dlg.findViewById(R.id.security_dlg_error_msg);
                // Checks run in order: in read-only mode a wrong answer is rejected first, then an
                // empty question is rejected, and only after that is the entry handed on. An error
                // keeps the dialog open, and a valid entry with a null callback also leaves it
                // open.
                if (readyOnly && !AppLockManager.getInstance().checkSecurityAnswer(answerStr)){
                    if (errorMsg != null) {
                        errorMsg.setVisibility(View.VISIBLE);
                        errorMsg.setText(getString(R.string.passcode_wrong_security_answer));
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                        errorMsg.startAnimation(shake);
                    }
                } else if (TextUtils.isEmpty(questionStr)) {
                    if (errorMsg != null) {
                        errorMsg.setVisibility(View.VISIBLE);
                        errorMsg.setText(getString(R.string.passcode_wrong_security_question_empty));
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                        errorMsg.startAnimation(shake);
                    }
                } else if (cb != null) {
                    cb.onSaved(new SecurityQuestion(questionStr, answerStr));
                    dlg.dismiss();
                    dlg.cancel();
                }
            }
        });

        dlg.show();
    }

    /**
     * Acts only on a real change that either has a passcode stored or moves away from none.
     * Choosing none saves it and goes through enablePasscodeFlow, where the stored passcode is
     * cleared. A non-none type without a passcode starts enablePasscodeFlow. Switching between
     * types with a passcode, for example PIN to pattern, opens passcode management under request
     * code 3.
     */
    void applyInputType(int newIndex){
        // change in value noticed:
        int noPasswordIdx = AppLockManager.getNoneIndex();
        if (AppLockManager.getInstance().getInputType() != newIndex &&
                (AppLockManager.getInstance().isPasscodeSet() || noPasswordIdx != newIndex)) {
            if (newIndex == noPasswordIdx){
                saveInputType(newIndex);
                enablePasscodeFlow(newIndex);
            } else if (!AppLockManager.getInstance().isPasscodeSet()) {
                enablePasscodeFlow(newIndex);
            } else {
                AppLockManager.getInstance().setMaxTimeout();
                startPasscodeManage(newIndex);
            }
        }
        else if ((!AppLockManager.getInstance().isPasscodeSet()) && noPasswordIdx == newIndex) {
            AppLockManager.getInstance().setPasscode(null);
            saveInputType(newIndex);
        }
    }

    /**
     * With no passcode and no stored question, it asks for a question first. Once that is saved,
     * it opens passcode creation under request code 0 with the chosen type, while cancelling only
     * refreshes the screen. In every other case it clears the passcode through setPasscode(null),
     * which also sets the input type to none.
     */
    private boolean enablePasscodeFlow(int input_type) {
        boolean passcodeSet = AppLockManager.getInstance().isPasscodeSet();
        // security question set?
        String securityQuestion = AppLockManager.getInstance().getSecurityQuestion();
        int securityAnswer = AppLockManager.getInstance().getSecurityAnswerHash();

        if (!passcodeSet && TextUtils.isEmpty(securityQuestion)) {
            String title = getString(R.string.preferences_setup_security_question);
            showSecurityQuestionDialog(new SecurityQuestionCallback() {
                @Override
                public void onSaved(SecurityQuestion entry) {
                    String question = entry.question;
                    String answer = entry.answer;
                    if (TextUtils.isEmpty(question)) {
                        answer = "";
                    }
                    AppLockManager.getInstance().setSecurityQuestion(question);
                    AppLockManager.getInstance().setSecurityAnswer(answer);
                    updateSecurityQuestionSummary();

                    // continue to set passcode
                    Intent intent = new Intent(getActivity(), PasscodeManagePasswordActivity.class);
                    // onActivityResult reads the type back from the same extra key in the result
                    // data.
                    intent.putExtra("applocSettingActionData", input_type);
                    // change to create
                    intent.putExtra("applocSettingActionType", 0);
                    startActivityForResult(intent, 0);
                }

                @Override
                public void onCancel() {
                    refreshPreferences();
                }
            }, title, false);
        }
        else {
            AppLockManager.getInstance().setPasscode(null);
            refreshPreferences();
        }
        return true;
    }

    private boolean startPasscodeManage(int newIndex) {
        // Raises the session timeout to five minutes before leaving for the management screen;
        // onActivityResult brings it back with resetTimeout.
        AppLockManager.getInstance().setMaxTimeout();
        Intent intent = new Intent(getActivity(), PasscodeManagePasswordActivity.class);
        intent.putExtra("applocSettingActionType", 0);
        intent.putExtra("applocSettingActionData", newIndex);
        startActivityForResult(intent, 3);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // reset timeout
        AppLockManager.getInstance().resetTimeout();

        if (requestCode == 2 ||
                requestCode == 1 ||
                requestCode == 0 ||
                requestCode == 3) {

            // Only successful results of the create (0) and manage (3) requests save an input
            // type.
            if ((requestCode == 3 ||
                requestCode == 0) &&
                    resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras.containsKey("applocSettingActionData")) {
                        int index = extras.getInt("applocSettingActionData", AppLockManager.getNoneIndex());
                        saveInputType(index);
                    }
                }

                // The warning appears only when a passcode ends up stored and at least one
                // MessageListWidgetProvider widget exists.
                if(AppLockManager.getInstance().isPasscodeSet()) {
                    // warn if there are widgets on the home screen
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
                    ComponentName appWidgetProvider = new ComponentName(AppGlobals.appContext, MessageListWidgetProvider.class);
                    int noAppWiddgets[] = appWidgetManager.getAppWidgetIds(appWidgetProvider);
                    if (noAppWiddgets != null && noAppWiddgets.length > 0) {
                        showWidgetWarningDialog();
                    }
                }
            }

            // Codes 0 and 1 refresh the whole screen; codes 2 and 3 update only the title below.
            if (requestCode == 1 ||
                requestCode == 0) {
                refreshPreferences();
            }

            updateTitle();
        }
    }

    /**
     * Single-button dialog naming the passcode kind: pattern when the stored type equals the
     * pattern index, PIN for any other type.
     */
    void showWidgetWarningDialog(){

        final Dialog dlg = new Dialog(getContext(), Utils.getDialogStyle());
        dlg.setContentView(R.layout.applock_on_with_widget);
        int passcodeTypeString = R.string.passcode_input_type_pin;
        if (AppLockManager.getInstance().getInputType() == AppLockManager.getPatternIndex()) {
            passcodeTypeString = R.string.passcode_input_type_pattern;
        }
        TextView title = (TextView)dlg.findViewById(R.id.applock_on_with_widget_dlg_text);
        String templateToShow = getResources().getString(R.string.applock_on_with_widget_on_homescreen_warning, getResources().getString(passcodeTypeString));
        title.setText(templateToShow);

        dlg.findViewById(R.id.cancel_bt).setVisibility(View.GONE);

        TextView okBt = (TextView)dlg.findViewById(R.id.ok_bt);
        okBt.setText(R.string.ok_button);
        Utils.applyThemeSpecificBackground(okBt);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                dlg.cancel();
            }
        });

        dlg.show();
    }

    /**
     * Updates the list display and stores the type; setInputType also records the ON/OFF metric.
     */
    void saveInputType(int index) {
        inputTypePreference.setValueIndex(index);
        CharSequence[] entries = inputTypePreference.getEntries();
        CharSequence entry = entries[index];
        inputTypePreference.setSummary(entry);
        AppLockManager.getInstance().setInputType(index);
    }

    /**
     * Without a stored passcode, every dependent preference is disabled and the question and
     * answer are reset. Only the input type list stays enabled, which is the way the lock gets
     * turned on.
     */
    private void refreshPreferences(){
        updateTimerPreference();
        updateInputTypePreference();

        // Returns after the timer and input type updates while the fields have not been looked up
        // yet.
        if (passcodeChangePreference == null || simpleNotificationPreference == null) {
            return;
        }

        simpleNotificationPreference.setOnPreferenceChangeListener(this);
        fingerprintPreference.setOnPreferenceChangeListener(this);
        updateTitle();
        passcodeChangePreference.setOnPreferenceClickListener(this);
        if(AppLockManager.getInstance().isPasscodeSet()) {
            simpleNotificationPreference.setEnabled(true);
            fingerprintPreference.setEnabled(true);
            passcodeChangePreference.setEnabled(true);
            timerPreference.setEnabled(true);
            securityQuestionPreference.setEnabled(true);
            inputTypePreference.setEnabled(true);
        }
        else {
            simpleNotificationPreference.setEnabled(false);
            fingerprintPreference.setEnabled(false);
            passcodeChangePreference.setEnabled(false);
            timerPreference.setEnabled(false);
            securityQuestionPreference.setEnabled(false);
            AppLockManager.getInstance().setSecurityQuestion("");
            AppLockManager.getInstance().setSecurityAnswer("");
            inputTypePreference.setEnabled(true);
        }
        updateSimpleNotificationSummary();
        securityQuestionPreference.setOnPreferenceClickListener(this);
        updateSecurityQuestionSummary();
    }

    void updateTitle() {
        // Any type other than pattern, including none, gets the PIN title.
        int title = R.string.passcode_change_passcode_pin;
        if (passcodeChangePreference != null) {
            int typePasscode = AppLockManager.getInstance().getInputType();
            if (typePasscode != AppLockManager.getNoneIndex() && typePasscode == AppLockManager.getPatternIndex()) {
                title = R.string.passcode_change_passcode_pattern;
            }
            passcodeChangePreference.setTitle(getResources().getString(title));
        }
    }
}
