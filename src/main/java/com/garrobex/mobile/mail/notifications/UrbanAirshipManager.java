/*
 * Wraps the Urban Airship push manager for push per account. Each account's push tag joins the
 * device's tag set on registration and is removed on sign-out or when the dashboard is off. A
 * UAReceiver owned by this object shows, clears and cancels the notifications. The tags field is a
 * local copy, merged with the push manager's tags before each registration and sent back whole on
 * every edit. Incoming pushes are routed to the receiver's snooze or email handler.
 */
package com.garrobex.mobile.mail.notifications;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.command.UnregisterDeviceCommand;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.urbanairship.UAirship;

import java.util.HashSet;
import java.util.Set;

public class UrbanAirshipManager {

    private UAReceiver receiver;

    /**
     * Starts empty, is merged with the remote tags in registerAccount, and is replaced by reset().
     */
    Set<String> tags = new HashSet<String>();

    public UrbanAirshipManager() {
        super();

        // The field is always null at this point, so each manager creates its own receiver.
        if (receiver == null) {
            receiver = new UAReceiver();
        }
    }

    public void registerAccount(Account account) {
        Logger2.debug("UrbanAirshipManager", "registerAccount: " + account.getEmail() + " " + account.getPushTag());

        // Keep the tags already known to the push manager
        tags.addAll(UAirship.shared().getPushManager().getTags());

        // Without a channel ID the error is reported and no tag is sent, although the merged local
        // set is kept.
        if (TextUtils.isEmpty(UAirship.shared().getPushManager().getChannelId())) {
            Utils.logException(new Exception("UAManager:error when registering account:  channel ID empty"));
        } else if (!TextUtils.isEmpty(account.getPushTag()) && !tags.contains(account.getPushTag())) {
            tags.add(account.getPushTag());
            // The whole local set is sent, not only the new tag, so the remote tags become the
            // union of local and remote.
            UAirship.shared().getPushManager().editTags().addTags(tags).apply();
            Logger2.debug("UrbanAirshipManager", "New set of tags: " + tags.toString());
        }
    }

    public String getChannelId() {
        return UAirship.shared().getPushManager().getChannelId();
    }

    /**
     * Notifications for the account are always cleared. The tag is removed, and the device
     * unregistered on the mail server, only on sign-out or when the account's dashboard is
     * disabled, so pushes continue otherwise.
     */
    public void unregisterAccount(Account account, boolean isSignout) {
        Logger2.debug("UrbanAirshipManager", "unregisterAccount: " + account.getEmail() + " " + account.getPushTag());

        // clear notifications for that account
        receiver.refreshAccount(account);

        // disable push updates
        if (isSignout || !AppGlobals.getSession().isDashboardNotificationEnabled(account.getAccountId())) {
            String tag = account.getPushTag();

            // Only tags present in the local set are removed; the whole remaining set is passed.
            if (tags.contains(tag)) {
                tags.remove(tag);
                UAirship.shared().getPushManager().editTags().clear().addTags(tags).apply();
            }
            // the mail server drops the device it registered for the account
            CommandQueue.enqueue(AppGlobals.appContext, new UnregisterDeviceCommand(AppGlobals.getSession(), account, getChannelId(), getChannelId()));
        }
        Logger2.debug("UrbanAirshipManager", "New set of tags: " + tags.toString());
    }

    public void handleBundle(Bundle bundle) {
        receiver.processBundle2(bundle);
    }

    public void clearAccountNotifications(Account account) {
        if (account != null) {
            receiver.refreshAccount(account);
        }
    }

    public void clearNotifications() {
        receiver.resetHandlers();
    }

    public void cancelNotification(String guid, int messageId) {
        receiver.cancelNotification(guid, messageId);
    }

    /**
     * Clears the receiver's handlers, empties the local set and removes every remote tag. No
     * account stays tagged until registerAccount runs again.
     */
    public void reset() {
        receiver.resetHandlers();
        tags = new HashSet<String>();
        UAirship.shared().getPushManager().editTags().clear().apply();
    }

    public void registerAllAccounts() {

        // Only accounts with general notifications enabled are tagged here; the others are left as
        // they are.
        for (Account account : AppGlobals.getSession().getAccountManager().getAccounts()) {

            if (AppGlobals.getSession().isGeneralNotificationEnabled(account)) {
                registerAccount(account);
            }
        }
    }

    public void dispatchPush(Bundle bundle, Account account, boolean isHandlingSnoozePush, boolean isExtendedPush) {

        // Nothing is dispatched while the receiver has no email handler, or the account is null or
        // inactive. The snooze flag picks the handler, and both calls pass false as the last
        // argument.
        if (receiver.getEmailHandler() != null && account != null && account.isActive()) {
            if (isHandlingSnoozePush) {
                receiver.getSnzHandler().handleNotification2(bundle, account, isHandlingSnoozePush, false);
            } else {
                receiver.getEmailHandler().handleNotification2(bundle, account, isHandlingSnoozePush, false);
            }

        }
    }

    private static boolean isPackageInstalled(String packagename) {
        PackageManager pm = AppGlobals.appContext.getPackageManager();
        try {
            // getPackageInfo throws when the package is absent, so any exception counts as not
            // installed.
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds CRLF-separated lines with the channel ID, whether the GSF package is present, and the
     * Play services availability message.
     */
    public String getDebugInfo() {

        boolean gsfInstalled = isPackageInstalled("com.google.android.gsf");
        StringBuilder pushInfo = new StringBuilder();
        pushInfo.append("\r\n")
                .append("UA channel ID: ")
                .append(getChannelId())
                .append("\r\n")
                .append("Has GSF: ")
                .append(gsfInstalled ? "yes" : "no")
                .append("\r\n")
                .append("is GPS Available: ")
                .append(GooglePlayServicesUtil.getErrorString(GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppGlobals.appContext)));

        // This local set hides the field and reads the push manager's current tags, so the report
        // shows remote tags rather than the local copy. The line is left out when there are none.
        Set<String> tags = UAirship.shared().getPushManager().getTags();
        if (tags != null && tags.size() > 0) {
            pushInfo
                    .append("\r\n")
                    .append("Tags: ")
                    .append(TextUtils.join(", ", tags));
        }

        return pushInfo.toString();
    }
}
