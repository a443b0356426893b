// Stand-in for the Urban Airship SDK's AirshipReceiver, which can't run here. Plain: a broadcast to
// the app's receiver with the action com.urbanairship.push.RECEIVED calls onPushReceived with the
// intent's extras as the push payload; com.urbanairship.push.CHANNEL_UPDATED, which UAirship sends
// once after take-off, calls onChannelUpdated with the local channel id.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public abstract class AirshipReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onPushReceived(context, new PushMessage(extras != null ? extras : new Bundle()), false);
        } else if (ACTION_CHANNEL_UPDATED.equals(intent.getAction())) {
            onChannelUpdated(context, UAirship.shared().getPushManager().getChannelId());
        }
    }

    protected void onChannelCreated(Context context, String channelId) {}

    protected void onChannelUpdated(Context context, String channelId) {}

    protected void onChannelRegistrationFailed(Context context) {}

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {}

    protected void onNotificationPosted(Context context, NotificationInfo notificationInfo) {}

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
        return false;
    }

    protected void onNotificationDismissed(Context context, NotificationInfo notificationInfo) {}

    /** A posted notification; the stand-in posts none. */
    public static class NotificationInfo {}

    /** The button a notification was opened with; the stand-in posts none. */
    public static class ActionButtonInfo {}
}
