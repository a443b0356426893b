/*
 * Runs a notification action on IntentService's worker thread, one intent at a time. It reads the
 * action code, message id, account id, guid and folder from the intent and writes a log summary.
 * For 1002 and 1003 it removes the message and cancels its notification; for 1007 it marks the
 * message read, cancels and records an analytics event. Any other code is only logged.
 */
package com.garrobex.mobile.mail.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class PendingIntentService extends IntentService {

	public PendingIntentService() {
		super("PendingIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			// -1 means the intent has no "action" extra, and such intents are ignored entirely.
			final int action = intent.getIntExtra("action", -1);

			if (action != -1) {

				final Bundle extras = intent.getExtras();
				final String mid = extras.getString("mid");
				final int accountId = intent.getIntExtra("accountId", 0);
				final String guid = intent.getStringExtra("guid");
				final String folderName = intent.getStringExtra("folder");
				// "mid" must hold a decimal integer string, so "4711" gives 4711. This parse runs
				// outside the try block below.
				final int messageId = Integer.valueOf(mid).intValue();

				// The log building is wrapped so that any Throwable in it, for example from the
				// accounts summary, cannot stop the action from running.
				try {

					String actionStr = String.valueOf(action);

					switch (action) {
						case 1003:
							actionStr = "NOTIFICATION_ACTION_ARCHIVE_MESSAGE";
							break;
						case 1002:
							actionStr = "NOTIFICATION_ACTION_DELETE_MESSAGE";
							break;
						case 1007:
							actionStr = "NOTIFICATION_ACTION_MARK_AS_READ_MESSAGE";
							break;
					}

					StringBuilder b = new StringBuilder();
					b.append("+++ +++ PendingIntentService:onHandleIntent()")
							.append(", accountId:").append(accountId)
							.append(", action:").append(actionStr)
							.append(", pushLid:").append(mid)
							.append(", messageId:").append(messageId)
							.append(", folderName:").append(folderName);

					AccountManager accountManager =	((AppGlobals.getSession() != null) ? AppGlobals.getSession().getAccountManager() : null);

					if (accountManager != null) {
						b.append(", account state:").append(accountManager.getAccountsSummary());
					}

					Utils.logIfEnabled(b.toString(), Log.VERBOSE);
					Logger2.debug("PendingIntentService", b.toString());

				} catch (Throwable ignore) {}

				switch (action) {

					case 1002:
					case 1003:

						// The last argument is true only for 1003, which the code labels the
						// archive action; 1002 passes false.
						AppGlobals.getSession().removeMessage(messageId, accountId, folderName, action == 1003);

						AppGlobals.getSession().cancelMessageNotification(guid, messageId);

						break;

					case 1007:

						AppGlobals.getSession().markMessageRead(accountId, messageId, null, folderName, true);

						AppGlobals.getSession().cancelMessageNotification(guid, messageId);

						AppGlobals.getSession().trackEvent("Notification Action - Mark Message As Read", accountId);

						break;
				}
			}
		}
	}
}
