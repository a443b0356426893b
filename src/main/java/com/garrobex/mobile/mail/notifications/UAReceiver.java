/*
 * Receives Airship push and channel callbacks. Incoming pushes are forwarded to the session's push
 * manager. processBundle2 checks that notifications are enabled, the data model and app version,
 * then resolves and validates the account named by "sn" or "guid". It then routes by topic:
 * syncComplete updates the model, changePrimary may trigger a switch-over refresh, "snz" goes to
 * the snooze handler, an empty topic goes to the email handler, and any other topic goes to the
 * card processor. Cancellation and reset calls fan out to the three handler instances held by this
 * receiver.
 */
package com.garrobex.mobile.mail.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

public class UAReceiver extends AirshipReceiver {

	/**
	 * Each receiver instance owns its own three handlers, so the notification records they keep
	 * belong to this instance.
	 */
	private MessageNotificationProcessor emailHandler = new MessageNotificationProcessor();
	private CardNotificationProcessor genericHandler = new CardNotificationProcessor();
	private SnoozeNotificationManager snzHandler = new SnoozeNotificationManager();

	protected void processBundle2(Bundle message) {

		if (!AppGlobals.getSession().isNotificationsEnabled()) {
			return;
		}

		DataModel model = AppGlobals.getSession();

		// This first check only logs why the bundle is being dropped; the identical check below is
		// what actually returns.
		if (model == null || !model.isVersionAtLeastMin() || message == null) {

			try {
				StringBuilder b = new StringBuilder();
				b.append("+++ +++ UAReceiver:processBundle(), !!! Exit >>>, dataModel == null:")
						.append(model == null)
						.append(", bundle == null:")
						.append(message == null);

				if ((AppGlobals.getSession() != null) &&
						(AppGlobals.getSession().getAccountManager() != null)) {

					b.append(", account state:")
							.append(AppGlobals.getSession().getAccountManager().getAccountsSummary());
				}

				Utils.logExceptionIfEnabled(new Exception(b.toString()), Log.VERBOSE);

				Logger2.debug("UAReceiver", b.toString());

			} catch (Throwable ignore) {}
		}

		if (model == null || !model.isVersionAtLeastMin() || message == null) {
			return;
		}

		Logger2.verbose("UAReceiver", "Received Notification: " + message.toString());

		String topic = message.getString("topic");

		Logger2.debug("UAReceiver", "Notification topic: " + topic);

		String emailMsgId = message.getString("mid");
		String msgSubject = message.getString("subject");
		String msgSender = message.getString("senderName");
		String msgSnippet = message.getString("body");
		String guid = message.getString("sn");

		// "sn" is preferred, and "guid" is used only when "sn" is null or empty.
		if (TextUtils.isEmpty(guid)) {
			guid = message.getString("guid");
		}

		String pushId = message.getString("com.urbanairship.push.CANONICAL_PUSH_ID");

		// True only for the exact, case-sensitive topic "snz".
		boolean isShortNotification = "snz".equals(topic);

		if (AppGlobals.isTestBuild()) {

			String smartNotificationGuid = guid != null ? guid : "no_guid";
			String smartNotificationMid = emailMsgId != null ? emailMsgId : "no mid";

			Logger2.debugFormatted("PUSH", "guid: %s mid: %s pushid: %s",
					smartNotificationGuid, smartNotificationMid, pushId);
		}

		Logger2.verbose("UAReceiver", "Canonical push id " + pushId);
		Logger2.verbose("UAReceiver", "Notification LID: " + emailMsgId);
		Logger2.verbose("UAReceiver", "Notification Subject: " + msgSubject);

		// At most the first 15 characters of the body are logged; a 40-character body logs 15, and
		// a 10-character one logs all 10.
		if (!TextUtils.isEmpty(msgSnippet)) {
			Logger2.debug("UAReceiver",
					"Notification Snippet: " + msgSnippet.substring(0, msgSnippet.length() > 15 ? 15 : msgSnippet.length()));
		} else {
			Logger2.verbose("UAReceiver", "Notification Snippet:");
		}

		Logger2.verbose("UAReceiver", "Notification Sender: " + msgSender);
		Logger2.verbose("UAReceiver", "guid: " + guid);

		int accountsCount = -1;
		String accountsSummary = "";

		// Check account for current guid
		Account account = null;
		AccountManager accountManager = null;

		if (model != null) {

			accountManager = model.getAccountManager();

			if (accountManager != null) {

				// The guid value is looked up as an account address, with a database load as
				// fallback. Even a loaded account must still be contained in the account manager,
				// or the push is dropped below.
				account = accountManager.getAccountByAddress(guid);
				accountsCount = accountManager.getAccountListSize();
				accountsSummary = accountManager.getAccountsSummary();
			}
		}

		if (account == null) {
			account = DbQueryHelper.loadAccount(model, guid);
		}

		if (account == null || accountManager == null || !accountManager.containsAccount(account)) {

			String errMsg = "Notification : Account is not found, total accounts:"
					+ accountsCount + ", " + accountsSummary
					+ " push_id: " + pushId
					+ ", topic:" + topic;

			Utils.logException(new Exception(errMsg));

			return;
		}

		// Processing continues only when isUsable() returns true; otherwise the push is logged
		// as invalid and dropped.
		if (!account.isUsable()) {

			String errMsg = "Notification : Account is invalid (id:" + account.getAccountId() + ")"
					+ ", accounts:" + accountsSummary
					+ ",  push_id: " + pushId
					+ ", topic:" + topic;

			Utils.logException(new Exception(errMsg));

			return;
		}

		if (account != null) {

			if (!model.canHandleNotification(account)) {
				return;
			}
		}

		try {
			StringBuilder b = new StringBuilder();
			b.append("+++ +++ UAReceiver:processBundle()")
					.append(", topic:").append(topic)
					.append(", pushId:").append(pushId)
					.append(", LID:").append(emailMsgId);

			if (model.getPushManager() != null) {
				b.append(", channelId:").append(model.getPushManager().getChannelId());
			}

			Utils.logIfEnabled(b.toString(), Log.VERBOSE);

			Logger2.debug(b.toString());

		} catch (Throwable ignore) {}

		// syncComplete is matched ignoring case, while every other topic is matched exactly.
		if ("syncComplete".equalsIgnoreCase(topic)) {

			String folderName = message.getString("folder");

			model.onSyncComplete(account, folderName);

			return;
		}

		if ("changePrimary".equals(topic)) {

			AccountManager mailAccounts = (AppGlobals.getSession() != null) ?
					AppGlobals.getSession().getAccountManager() : null;

			// Only an account manager that is part of a collection reacts to changePrimary;
			// otherwise the push is ignored.
			if (mailAccounts != null && mailAccounts.isInCollection()) {

				String newCollectionId = message.getString("collectionId");
				String newPrimaryEmail = message.getString("email");

				String currentCollectionId = mailAccounts.getCollectionId();
				Account currentPrimaryAccount = mailAccounts.getPrimaryAccount();

				boolean needToRefresh = false;

				// A refresh is needed when the collection id or primary email differs from the
				// current one, or when either value is missing from the push. For example, the
				// same collection with a new email refreshes.
				if (!TextUtils.isEmpty(newCollectionId)
						&& !TextUtils.isEmpty(newPrimaryEmail)) {

					if (newPrimaryEmail != null && currentPrimaryAccount != null) {

						if (!newPrimaryEmail.equals(currentPrimaryAccount.getEmail())) {
							needToRefresh = true;
						}
					}

					if (!TextUtils.isEmpty(newCollectionId)) {

						if (!newCollectionId.equals(currentCollectionId)) {
							needToRefresh = true;
						}
					}
				} else {
					needToRefresh = true;
				}

				if (needToRefresh) {

					// The new primary email is stored only when present, before the model is told
					// the accounts were switched on another device.
					if (!TextUtils.isEmpty(newPrimaryEmail)) {
						mailAccounts.setChangedPrimaryEmail(newPrimaryEmail);
					}

					model.onSwitchedOnOtherDevice(true);
				}
			}

		} else if (isShortNotification) {

			snzHandler.handleNotification2(message, account, isShortNotification, true);

		} else {

			// A null or empty topic means a mail notification; any topic not matched above is
			// treated as a card.
			if (TextUtils.isEmpty(topic)) {

				emailHandler.handleNotification2(message, account, isShortNotification, true);

			} else {

				genericHandler.showCardNotification(message, account);
			}
		}
	}

	/**
	 * Passes the account to cancelForMessage on all three handlers.
	 */
	public void refreshAccount(Account account){
		emailHandler.cancelForMessage(account);
		genericHandler.cancelForMessage(account);
		snzHandler.cancelForMessage(account);
	}

	/**
	 * The email handler is always asked to cancel; the card and snooze handlers are asked only
	 * when isAndroidN is false.
	 */
	public void cancelNotification(String guid, int messageId) {

		emailHandler.cancelByGuidAndIndex(guid, messageId);

		if (!BaseNotificationManager.isAndroidN) {

			genericHandler.cancelByGuidAndIndex(guid, messageId);
			snzHandler.cancelByGuidAndIndex(guid, messageId);
		}
	}

	public MessageNotificationProcessor getEmailHandler(){
		return emailHandler;
	}

	public SnoozeNotificationManager getSnzHandler() {
		return snzHandler;
	}

	public void resetHandlers() {
		emailHandler.cancelAllNotifications();
		genericHandler.cancelAllNotifications();
		snzHandler.cancelAllNotifications();
	}

	@Override
	protected void onChannelCreated(Context context, String channelId) {
		Logger2.verbose("UAReceiver", "Channel registration created. Channel Id:" + channelId + ".");
		notifyChannelChanged(context, channelId);
	}

	@Override
	protected void onChannelUpdated(Context context, String channelId) {
		Logger2.verbose("UAReceiver", "Channel registration updated. Channel Id:" + channelId + ".");
		notifyChannelChanged(context, channelId);
	}

	/**
	 * Both channel creation and update end here: an extras-free local broadcast of
	 * "ACTION_UPDATE_CHANNEL", followed by the session's onChannelUpdated.
	 */
	protected void notifyChannelChanged(final Context context, final String channelId) {
		Logger2.verbose("UAReceiver", "Channel registration updated. Channel Id:" + channelId + ".");
		final Intent pushIdUpdated = new Intent("ACTION_UPDATE_CHANNEL");
		LocalBroadcastManager.getInstance(context).sendBroadcast(pushIdUpdated);
		AppGlobals.getSession().onChannelUpdated();
	}

	@Override
	protected void onChannelRegistrationFailed(Context context) {
		Logger2.verbose("UAReceiver", "Channel registration failed.");
	}

	@Override
	protected void onPushReceived(Context context, PushMessage message, boolean clicked) {
		// The clicked flag is not used, and the push is dropped when there is no session, no push
		// manager or no message.
		if (AppGlobals.getSession() != null && AppGlobals.getSession().getPushManager() != null) {
			if (message != null) {
				AppGlobals.getSession().getPushManager().handleBundle(message.getPushBundle());
			}
		}
	}

	@Override
	protected void onNotificationPosted(final Context context, final AirshipReceiver.NotificationInfo message) {

	}

	@Override
	protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo message) {
		return false;
	}

	@Override
	protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo message, AirshipReceiver.ActionButtonInfo actionButtonInfo) {
		return false;
	}

	@Override
	protected void onNotificationDismissed(Context context, AirshipReceiver.NotificationInfo message) {}
}
