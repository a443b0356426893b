package com.garrobex.mobile.mailcore.calendar;

/**
 * One stack classification feedback: the message id, its classification and its sender, sent as
 * mid, sourceClassification and sender by SendFeedbackCommand.
 */
public class FeedbackEntry {
    public String messageId;
    public String classification;
    public String sender;
}
