/*
 * Event carrying a conversation id, unread, starred and selected flags and an optional title, on
 * top of MailEvent's code, message, status and detail. The seven-argument constructor sets the
 * flags and the base fields. The other two constructors chain to it and then set title, and the
 * MailError form also replaces selected.
 */
package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.MailError;

public class ConversationEvent extends MailEvent
{
    String title;
    boolean selected, starred;

    boolean unread = false;
    int id;

    public ConversationEvent(int code, boolean isUnread, int status, String message, int lineNumber, String sourceName, boolean hasKey)
    {
        // Base fields are filled in order: status becomes MailEvent.code, message stays message,
        // lineNumber becomes status and sourceName becomes detail.
        super(status, message, lineNumber, sourceName);
        // selected starts true unless the MailError constructor overrides it.
        selected = true;
        id = code;
        unread = isUnread;
        starred = hasKey;
    }

    public ConversationEvent(int code, boolean isUnread, int status, String message, int lineNumber, String sourceName, boolean hasKey, String target)
    {
        this(code, isUnread, status, message, lineNumber, sourceName, hasKey);

        title = target;
    }

    public ConversationEvent(int code, MailError error, boolean hasKey, String target, boolean enabled)
    {
        // From the error, its error code lands in MailEvent.code, its detail in message and its
        // message in detail; status is -1 and unread is false.
        this(code, false, error.getErrorCode(), error.getDetail(), -1, error.getMessage(), hasKey);

        selected = enabled;
        title = target;
    }

    public boolean isStarred()
    {
        return starred;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isSelected()
    {
        return selected;
    }
}
