/*
 * Shows a message with OK and cancel buttons and reports the user's choice as an int to a
 * Utils.IntResultListener: 1 for the positive button, 2 for the negative button or the back key.
 * finishWithResult delivers the result, clears the listener and activeDialog, then dismisses, so
 * only the first choice is reported and a later showWithButtons call does nothing. show() is
 * skipped while the host activity is finishing.
 */
package com.garrobex.mobile.mail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

/**
 * AlertDialog extension that completes with a callback for result
 *
 */
public class CallbackAlertDialog extends AlertDialog {

    Utils.IntResultListener listener;
    /**
     * Points at this dialog until finishWithResult clears it; showWithButtons only acts while it
     * is non-null.
     */
    CallbackAlertDialog activeDialog;

    public CallbackAlertDialog(Context context, Utils.IntResultListener listenerIn) {
        super(context, Utils.getDialogStyle());
        listener = listenerIn;
        activeDialog = this;
    }

    public synchronized void finishWithResult(int result) {
        if (listener != null)
            listener.onIntResult(result);
        // With the listener cleared, a second button press or back key after the first gives no
        // second callback.
        listener = null;
        activeDialog = null;
        dismiss();
    }

    public synchronized void showWithButtons(String msg, String ok, String cancel) {

        if (activeDialog != null) {
            activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        finishWithResult(2);
                        return true;
                    }
                    return false;
                }
            });
            CallbackAlertDialog.this.setMessage(msg);
            CallbackAlertDialog.this.setButton(CallbackAlertDialog.this.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(1);
                }
            });

            CallbackAlertDialog.this.setButton(CallbackAlertDialog.this.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(2);
                }
            });
            activeDialog.show();
        }
    }

    @Override
    public void show() {
        Activity activity = Utils.getHostActivity(getContext());
        // A null host activity still lets the dialog show.
        if(activity == null || !activity.isFinishing()) {
            super.show();
        }
     }
}
