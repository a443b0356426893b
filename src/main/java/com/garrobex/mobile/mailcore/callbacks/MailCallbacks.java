/*
 * Groups listener interfaces that report the outcome of account, sync, folder, invite-reply,
 * account-action and message-list requests. Every callback starts with a success flag and an
 * integer error code, followed by the data that request produced, such as the account, a
 * CalendarEvent, a path with a start and end time, or an OccurrenceScope.
 */
package com.garrobex.mobile.mailcore.callbacks;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.command.OccurrenceScope;

/**
 * Top level callback definitions, including model and request-scope relevant response data
 */
public interface MailCallbacks {

	interface AccountCallback {
		void onAccount(boolean success, int err, Account account);
	}

	interface SyncCallback {
		void onSync(boolean success, int err, Account account, String path, String lookAhead,
				boolean flag, long startMillis, long endMillis);
	}

	interface FolderCallback {
		void onFolder(boolean success, int err, CalendarEvent event);
	}

    interface ProfileCallback {
        void onInviteReply(boolean success, int err, String attendeeEmail, int reply, String eventId, String calendarId, String dialog, String year);
    }

    interface FolderDataCallback {
        void onFolderData(boolean success, int err, Account account, CalendarEvent event, OccurrenceScope scope);
    }

    interface AccountActionCallback {
        void onAccountAction(boolean success, int err, Account account, String action);
    }

    interface MessageListCallback {
        void onMessageList(boolean success, int err, Account account, String path, String lookAhead,
						   long startMillis, long endMillis);
    }
}
