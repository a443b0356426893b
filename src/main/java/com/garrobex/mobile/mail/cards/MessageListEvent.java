package com.garrobex.mobile.mail.cards;

import com.garrobex.mobile.mail.event.MailEvent;

/**
 * The message shown in the reader: account, local message id, group id, conversation id and its
 * row in the list.
 */
public class MessageListEvent extends MailEvent
{
    int accountId, messageId, groupId, position;
    String conversationId;

    public MessageListEvent(int accountId, int messageId, int groupId, String conversationId, int position)
    {
        this.accountId = accountId;
        this.messageId = messageId;
        this.groupId = groupId;
        this.conversationId = conversationId;
        this.position = position;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public int getMessageId()
    {
        return messageId;
    }

    public String getConversationId()
    {
        return conversationId;
    }
}
