package com.garrobex.mobile.mail.notifications;

/**
 * One posted notification as the notification managers record it per account (notificationsByGuid).
 * The message id is also the tag it is posted under (manager.notify(mid, id, ...)), so getTag,
 * getIndex, getGuid and getMessageId all return it. The account key is the account's prefs name,
 * the key of the list the item sits in.
 */
public class NotificationItem {

    private final String messageId;
    private final String subject;
    private final String body;
    private final String senderName;
    private final String accountKey;
    private final int notificationId;

    /** Card notifications: message id, the card's text and the account key. */
    public NotificationItem(String messageId, String text, String accountKey) {
        this(messageId, text, null, null, accountKey, 0);
    }

    public NotificationItem(String messageId, String subject, String body, String senderName,
                            String accountKey, int notificationId) {
        this.messageId = messageId;
        this.subject = subject;
        this.body = body;
        this.senderName = senderName;
        this.accountKey = accountKey;
        this.notificationId = notificationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTag() {
        return messageId;
    }

    public String getIndex() {
        return messageId;
    }

    public String getGuid() {
        return messageId;
    }

    public String getSubject() {
        return subject;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getAccountKey() {
        return accountKey;
    }

    /** Compared with the account's prefs name when the inbox lines of one account are built. */
    public String getDisplayText() {
        return accountKey;
    }

    public int getNotificationId() {
        return notificationId;
    }
}
