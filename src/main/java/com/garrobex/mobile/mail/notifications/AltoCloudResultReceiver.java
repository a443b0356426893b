/*
 * Handles push callbacks from SimplePushHandler. Both overrides call the superclass first. A
 * notification is dropped if the active account is not signed in. Otherwise, the message whose key
 * is the bundle's "sn" value is looked up. If it is syncable and the account accepts it, a
 * "syncComplete" topic moves it to the bundle's folder, an empty topic goes to the sync notifier,
 * and any other topic goes to the topic notifier. messageChanged fans out to both notifiers, while
 * setStatus reaches only the sync notifier.
 */
package com.garrobex.mobile.mail.notifications;

import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mail.MailSession;
import com.garrobex.mobile.mail.models.MailAccount;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.model.Message;
import com.garrobex.mobile.mailcore.model.MessageIndex;
import com.garrobex.push.sdk.SimplePushHandler;

public class AltoCloudResultReceiver extends SimplePushHandler
{

	private SyncNotifier syncNotifier = new SyncNotifier();
	private TopicNotifier topicNotifier = new TopicNotifier();

	@Override
	public void a(String regId) {
		super.a(regId);
		Logger2.info("AltoCloudResultReceiver", "onRegistered with id '" + regId + "'");
	}

	@Override
	public void a(Bundle notification) {
		super.a(notification);
		MailAccount account = MailSession.getActiveAccount();
		// A null account passes this check, so the notification is still logged, but the handling
		// below is skipped.
		if (account != null && !account.isSignedIn()) {
			return;
		}

		Logger2.info("AltoCloudResultReceiver", "Received Notification: " + notification.toString());

		String topic = notification.getString("topic");
		Logger2.debug("AltoCloudResultReceiver", "Notification topic: " + topic);

		if (account != null) {
			MessageIndex index = account.getMessageIndex();
			Message msg = (index == null) ? null : index.getMessage(notification.getString("sn"));
			if (msg != null && msg.isSyncable() && account.shouldProcess(msg)) {
				if("syncComplete".equalsIgnoreCase(topic)){
					account.updateFolder(msg, notification.getString("folder"));
					return;
				}
				if (TextUtils.isEmpty(topic)) {
					syncNotifier.handleBundle(notification, msg);
				}else{
					topicNotifier.handleBundle(notification, msg);
				}
			}
		}
	}
	
	public void messageChanged(Message msg) {
		syncNotifier.messageChanged(msg);
		topicNotifier.messageChanged(msg);
	}

	public void setStatus(String status, int count) {
		syncNotifier.setStatus(status, count);
	}
}
