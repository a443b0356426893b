/*
 * Turns a push bundle that carries card JSON under "cardInfo" into a system notification for one
 * account. showCardNotification parses the JSON and bundle fields, records the message through
 * addNotification, and builds the notification with a tap intent to MainActivity. It can add up to
 * two action buttons, chosen per slot by NotificationHelper.getTrackingAction from the card
 * category. The notification is posted under the hash of combineKey(account guid, message id), and
 * cancelByGuidAndIndex later finds it by that same id. The inherited state in account,
 * createdTime, enabled, notificationsByGuid and tagsByGuid is shared between calls.
 */
package com.garrobex.mobile.mail.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardNotificationProcessor extends BaseNotificationManager {

	/**
	 * index is the slot (0 to 3) the action came from; with the message id it makes the button intent's category.
	 */
	class CardAction {
		/**
		 * Holds 1004, 1005 or 1006, as chosen in showCardNotification; addActionButton uses it to
		 * decide which extras the button intent carries.
		 */
		public int type;
		public int labelResId;
		public String url;
		public int index;

		/**
		 * The parameter order (type, url, labelResId, index) differs from the field order, so
		 * callers must pass the label third.
		 */
		public CardAction(int type, String url, int labelResId, int index) {
			this.type = type;
			this.labelResId = labelResId;
			this.url = url;
			this.index = index;
		}
	}

	/**
	 * Synchronized because account and the notification maps are shared instance state.
	 */
	public synchronized void showCardNotification(Bundle body, Account account) {
		String title = null;

		String cardName = null;
		String cardId = null;
		JSONObject cardInfoData = null;
		String cardNotificationText = null;
		String trackingNumber = null;

		// this.account keeps this account for selectAccount() and for later cancelByGuidAndIndex()
		// calls.
		this.account = account;

		// The session's selected account is set before any parsing, so a push that then fails to
		// parse still leaves this account selected.
		AppGlobals.getSession().setSelectedAccountId(account.getAccountId());

		String gid = null;
		String checkinUrl = null;
		String boardingPassUrl = null;
		String trackingUrl = null;
		String messageId = null;

		// Any exception in this block logs and returns before anything is recorded or posted; for
		// example a missing "title" or "text" key makes getString throw JSONException.
		try {

			String cardInfo = body.getString("cardInfo");

			JSONObject cardInfoObj = null;

			if (!TextUtils.isEmpty(cardInfo)) {

				try {
					cardInfoObj = new JSONObject(cardInfo);
					cardInfoData = cardInfoObj.optJSONObject("cData");
				} catch (JSONException e) {
					Logger2.error("UAReceiver", " Problem parsing card info in notification "
							+ cardInfo + ", e:" + e.toString());
				}
			}

			// If "cardInfo" is empty or not valid JSON, both objects stay null and the push is
			// dropped here.
			if ((cardInfoObj == null) && (cardInfoData == null)) {
				Logger2.error("UAReceiver", " Notification has no card data " + cardInfo);
				return;
			}

			if (cardInfoData != null) {
				// optString yields "" for a missing key. With sellerIataCode "AB" and flightNumber
				// "123", trackingNumber becomes "AB123"; if either is empty it stays the plain
				// flightNumber.
				trackingNumber = cardInfoData.optString("flightNumber");
				String sellerIataCode = cardInfoData.optString("sellerIataCode");

				if (!TextUtils.isEmpty(sellerIataCode) && !TextUtils.isEmpty(trackingNumber)) {
					trackingNumber = sellerIataCode + trackingNumber;
				}
			}

			// optString never returns null here, so cardName is "" when "category" is absent, and
			// that skips the button block below.
			cardId = cardInfoObj.optString("assetId");
			cardName = cardInfoObj.optString("category");

			String topic = body.getString("topic");

			if (topic.equals("flight")) {
			}

			if (topic.equals("shipment")) {
			}

			title = cardInfoObj.getString("title");

			cardNotificationText = cardInfoObj.getString("text");
			// Bundle.getString returns null rather than throwing when "mid" or "uid" is absent, so
			// messageId and gid may be null from here on.
			messageId = body.getString("mid");
			gid = body.getString("uid");

			if (cardInfoData != null) {

				trackingUrl = cardInfoData.optString("trackingUrl");
				checkinUrl = cardInfoData.optString("checkinUrl");
				boardingPassUrl = cardInfoData.optString("boardingPassUrl");
			}

		} catch (Exception e) {
			Logger2.error("UAReceiver", " Error parsing notification body " + body + ", e:"
					+ e.toString());
			return;
		}

		selectAccount();

		// The item is built with the account's prefs name, and cancelByGuidAndIndex expects its
		// list under that key.
		NotificationItem notification = new NotificationItem(messageId, cardNotificationText, account.getPrefsName());

		addNotification(notification);

		NotificationManagerCompat manager = NotificationManagerCompat.from(AppGlobals.appContext);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppGlobals.appContext);

		String textViewContent = account.getEmail();
		String contentTitle = title;
		String contentText = cardNotificationText;

		// When a passcode is set and simple notifications are on, the card's title, text and
		// account email are replaced with generic strings, so no card content shows on the
		// notification.
		if (AppLockManager.getInstance().isPasscodeSet()
				&& AppLockManager.getInstance().isSimpleNotificationEnabled()) {

			contentTitle = AppGlobals.getString2(R.string.notify_new_message_singular);
			contentText = AppGlobals.getString2(R.string.reply_forward_header_subject);
			textViewContent = AppGlobals.getString2(R.string.settings_acct_email_text);
		}

		mBuilder.setContentTitle(contentTitle);
		mBuilder.setSubText(textViewContent);
		mBuilder.setContentText(contentText);
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		style.addLine(contentText);
		mBuilder.setStyle(style);
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.icon_notification_large);
		mBuilder.setColor(AppGlobals.appContext.getResources().getColor(R.color.actionbar_background_color));
		mBuilder.setTicker(contentText);

		long now = System.currentTimeMillis();
		long diff = now - createdTime;

		// Sound and vibration apply only if more than 3000 ms have passed since the last alerting
		// notification. With createdTime 10000, a push at 12500 (diff 2500) is silent and leaves
		// createdTime unchanged, while one at 13001 alerts and resets createdTime to 13001.
		if (diff > 3000) {
			enabled = true;
		} else {
			enabled = false;
		}

		if (enabled) {
		    createdTime = now;
		    NotificationHelper.applyAccountSound(account, mBuilder);
		    NotificationHelper.applyAccountVibration(account, mBuilder);
		}

		// The LED uses the purple colour, on for 500 ms and off for 1000 ms.
		mBuilder.setLights(ContextCompat.getColor(AppGlobals.appContext, R.color.mail_purple_color), 500, 1000);

		Intent resultIntent = new Intent(AppGlobals.appContext, MainActivity.class);

		// A unique action keeps the intents from being equal. The request code comes from the
		// account guid and message id, so each card keeps its own PendingIntent and extras.
		if (isAndroidN) {
			resultIntent.setAction(String.valueOf(System.currentTimeMillis()));
		}

		// The tap extras are added only when there is a message id; cardId comes from optString
		// and so is never null, which means "assetId" is always present alongside "mid".
		if (!TextUtils.isEmpty(messageId)) {

			resultIntent.putExtra("mid", messageId);

			if (cardId != null) {
				resultIntent.putExtra("assetId", cardId);
			}

			if (!TextUtils.isEmpty(gid)) {
				resultIntent.putExtra("gid", gid);
			}
		}

		resultIntent.putExtra("sn", account.getGuid());

		// The request code is the same key hash that is used as the notification id below. With
		// FLAG_UPDATE_CURRENT, a repeat push for the same account and message overwrites the
		// extras of the existing PendingIntent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				AppGlobals.appContext,
				NotificationHelper.combineKey(account.getGuid(), messageId).hashCode(),
				resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);

		attachDeleteIntent(mBuilder, messageId, account);

		if (!TextUtils.isEmpty(cardName)) {

		    // length caps the buttons at two. Each of the four slots asks getTrackingAction for a
		    // (kind, label resource) pair or null.
		    int length = 2;
		    boolean skipButtons = true;
		    int actionsAdded = 0;
		    ArrayList<CardAction> actions = new ArrayList<>();

		    for (int i = 0; i < 4; i++) {

		        int type = 0;
		        String url = null;
		        int label = 0;
                Pair<Integer, Integer> action = NotificationHelper.getTrackingAction(cardName, i);

                if(action != null) {

                    label = action.second;

                    // Kinds 1 to 3 give type 1004 only when their URL is non-empty. Kind 4 always
                    // gives 1005 with the tracking number as its url, and kind 5 gives 1006 with
                    // no url. Any other kind leaves type 0, so the slot is skipped.
                    switch (action.first) {
                        case 1:

                            if (!TextUtils.isEmpty(trackingUrl)) {
                                type = 1004;
                                url = trackingUrl;
                            }

                            break;

                        case 2:

                            if (!TextUtils.isEmpty(checkinUrl)) {
                                type = 1004;
                                url = checkinUrl;
                            }

                            break;

                        case 3:

                            if (!TextUtils.isEmpty(boardingPassUrl)) {
                                type = 1004;
                                url = boardingPassUrl;
                            }

                            break;

                        case 4:

                            type = 1005;
                            url = trackingNumber;

                            break;

                        case 5:

                            type = 1006;
                            break;
                    }
                }

                // The cap counts accepted actions, not slots. For example, if the slots give kinds
                // 1, 4, 5, 2 with an empty trackingUrl, slot 0 is skipped, slots 1 and 2 are
                // taken, and slot 3 is dropped even though it is valid. The original slot index is
                // kept for the intent category.
                if ((type > 0) && (actionsAdded < length)) {
                    actions.add(new CardAction(type, url, label, i));
                    ++actionsAdded;
                }
			}

			// Buttons are shown only when at least one action is not the plain open-message action
			for (CardAction act : actions) {
				if (act.type != 1006) {
					skipButtons = false;
					break;
				}
			}

			// Buttons are added all together or not at all; a list holding only 1006 actions
			// produces a notification with no buttons.
			if (!skipButtons) {
                for (CardAction act: actions) {
                    addActionButton(mBuilder, messageId, account, gid,
                            act.type, act.url, act.labelResId, act.index);
                }
            }
        }

		Notification publicNotification = mBuilder.build();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			Utils.logBreadcrumb("+++ +++ +++ AssetBaseNotificationProcessor::handleNotification()" +
					", call manager.notify()" +
					", isBundleSupported:" + isAndroidN);
		}

		// The same key and hash as the content PendingIntent, so a repeat push for one account and
		// message replaces the earlier notification instead of adding a second.
		String combinedKey = NotificationHelper.combineKey(account.getGuid(), messageId);
		manager.notify(combinedKey.hashCode(), publicNotification);
	}

	private void addActionButton(NotificationCompat.Builder mBuilder, String messageId, Account account,
			String gid, int type, String url, int label, int actionIndex) {

		// Every added button raises the priority of the whole notification to HIGH, on API 16 and
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mBuilder.setPriority(Notification.PRIORITY_HIGH);
		}

		Intent intent = new Intent(AppGlobals.appContext, MainActivity.class);

		if (!TextUtils.isEmpty(messageId)) {
			intent.putExtra("mid", messageId);
		}

		if (!TextUtils.isEmpty(messageId)) {
			intent.putExtra("gid", gid);
		}

		intent.putExtra("accountId", account.getAccountId());
		intent.putExtra("action", type);
		intent.putExtra("guid", account.getGuid());

		intent.putExtra("sn", account.getPrefsName());

		// All buttons of one account share the request code, so the category, the card's message
		// id and the slot, is what keeps each card's and each slot's PendingIntent separate.
		intent.addCategory(messageId + "_" + actionIndex);

		// Only 1004 buttons carry "url"; 1005 buttons carry the tracking number under "flight",
		// and only when it is non-null; 1006 buttons carry neither.
		if (type == 1004) {
			intent.putExtra("url", url);
		}

		if ((type == 1005)
				&& (url != null)) {

			intent.putExtra("flight", url);
		}

		int flags = LocalNotificationUtils.pendingIntentFlags;

		// hashCode may be negative, and doubling it wraps silently in int arithmetic. The result
		// stays the same for every button of the account.
		int magic = account.getPrefsName().hashCode();
		PendingIntent pendingIntent = PendingIntent.getActivity(AppGlobals.appContext, magic * 2, intent, flags);

		// The icon is a transparent colour resource, so only the label text, resolved from its
		// resource id, identifies the button.
		mBuilder.addAction(new NotificationCompat.Action.Builder(android.R.color.transparent,
                    AppGlobals.appContext.getString(label), pendingIntent).build()
		);
	}

	/**
	 * Reads the account field, so it only works after showCardNotification has assigned it.
	 */
	private void selectAccount() {
		AppGlobals.getSession().setSelectedAccountId(account.getAccountId());
    }

	/**
	 * Appends the item to its account key's list, creating the list on first use; the put stores
	 * that new list and is a no-op for an existing one. Duplicates are not checked, so the same
	 * message id can be recorded twice.
	 */
	public synchronized void addNotification(NotificationItem notification) {

	    String guid = notification.getAccountKey();

        List<NotificationItem> notifications = notificationsByGuid.get(guid);

        if (notifications == null) {
            notifications = new ArrayList<NotificationItem>();
        }

        notifications.add(notification);

        notificationsByGuid.put(guid, notifications);
    }

	/**
	 * guid here is the key the list was stored under. messageId is compared as a decimal string
	 * against each item, every match is cancelled, and the rest are kept. For example, with items
	 * "12" and "15", cancelling 12 leaves only "15". If nothing remains, the key's list and tags
	 * are dropped, and the id guid.hashCode() is cancelled only when no item matched.
	 */
	@Override
	public void cancelByGuidAndIndex(String guid, int messageId) {

	    NotificationManagerCompat manager = NotificationManagerCompat.from(AppGlobals.appContext);

	    List<NotificationItem> appNotifications = notificationsByGuid.get(guid);

        if (appNotifications != null) {

	        boolean notificationFound = false;
	        List<NotificationItem> remaining = new ArrayList<NotificationItem>();

	        for (NotificationItem gn : appNotifications) {

	            if (("" + messageId).equals(gn.getMessageId())) {
	                // Same id as manager.notify() in showCardNotification: the guid of the account
	                // whose key (prefs name) the item is recorded under.
	                manager.cancel(NotificationHelper.combineKey(AppGlobals.getSession().getAccountManager().getAccountByKey(guid).getGuid(), "" + messageId).hashCode());
	                notificationFound = true;
	            } else {
	            	remaining.add(gn);
	            }
	        }

	        if(remaining.size() > 0) {
	        	notificationsByGuid.put(guid, remaining);

	        } else {
	        	appNotifications.clear();
	        	notificationsByGuid.remove(guid);
	        	tagsByGuid.remove(guid);

	        	if (!notificationFound) {
					manager.cancel(guid.hashCode());
	        	}
	        }

        }  else {

            // With no list for this key, the code falls back to cancelling the id guid.hashCode().
            manager.cancel(guid.hashCode());
        }
    }
}
