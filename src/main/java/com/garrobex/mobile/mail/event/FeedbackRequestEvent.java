package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mail.cards.FolderGroup;

import java.util.ArrayList;

/**
 * The user asked to report a card's data as wrong: the card's thread, message and database ids,
 * the source ("card"), its actions and the key of the view it was shown in.
 */
public class FeedbackRequestEvent extends MailEvent
{
    int threadId, dbId;
    String messageId, source, key;
    ArrayList<FolderGroup.FolderKey> actions;

    public FeedbackRequestEvent(int threadId, String messageId, int dbId, String source, ArrayList<FolderGroup.FolderKey> actions, String key)
    {
        this.threadId = threadId;
        this.messageId = messageId;
        this.dbId = dbId;
        this.source = source;
        this.actions = actions;
        this.key = key;
    }
}
