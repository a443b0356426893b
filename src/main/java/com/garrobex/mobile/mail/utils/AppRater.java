package com.garrobex.mobile.mail.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.settings.SettingsSecondaryActivity;

/**
 * The prompt that asks the user for feedback on the app. Send opens the feedback screen
 * (SettingsSecondaryActivity, type 8), as the help screen's report option does.
 */
public class AppRater {

    /**
     * Shows the prompt at once, whatever would normally decide when it is due (the developer
     * screen's test option).
     */
    public static void forceShowDialog(final Activity activity) {
        if (activity == null || activity.isFinishing())
            return;

        new AlertDialog.Builder(activity, Utils.getDialogStyle())
                .setTitle(R.string.provide_feeback)
                .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, SettingsSecondaryActivity.class);
                        intent.putExtra("ACTIVITY_TYPE", 8);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.feedback_cancel, null)
                .show();
    }
}
