package com.garrobex.mobile.mail.models;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.notifications.LocalNotificationUtils;
import com.garrobex.mobile.mail.utils.ErrorMessages;
import com.garrobex.mobile.mailcore.MailProvider;

/**
 * Tells the user that a draft could not be sent: one notification per draft, with the server's
 * error text when there is one. Tapping it opens the app.
 */
public class SendFailureNotifier implements MailProvider.SendNotifier {

    public void notifyFailure(Context context, int accountId, int draftId) {
        show(context, draftId, context.getString(R.string.host_error_general));
    }

    public void notifyFailureWithCode(Context context, int draftId, int accountId, int errorCode, String code, String message) {
        show(context, draftId, ErrorMessages.getErrorMessage(code));
    }

    /**
     * The end of an attachment upload (AttachmentsUploaderTask): the
     * draft manager goes on with the draft (errorCode 0: a send goes on with its SendMessage
     * request) or records the failure, which is also shown.
     */
    public void notifyFailureWithCodeAndFlag(Context context, int draftId, int accountId, boolean notifyOnFinish, int errorCode, String code, String message) {
        AppGlobals.getSession().getSendQueue().saveDraftBody(context, draftId, accountId, notifyOnFinish, errorCode, code, message);
        if (errorCode != 0) {
            notifyFailureWithCode(context, draftId, accountId, errorCode, code, message);
        }
    }

    private void show(Context context, int draftId, String text) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notification_large)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, draftId, intent, LocalNotificationUtils.pendingIntentFlags));
        }
        NotificationManagerCompat.from(context).notify("send_failure", draftId, builder.build());
    }
}
