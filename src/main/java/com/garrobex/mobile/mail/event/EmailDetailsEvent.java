package com.garrobex.mobile.mail.event;

/**
 * All fields are public and mutable, so receivers read and change them directly.
 */
public
class EmailDetailsEvent extends MailEvent {

    public String subject, body, sender, date, title;
    public boolean valid;

    public
    EmailDetailsEvent(boolean isValid, String title, String subject, String sender, String date, String body) {

        this.valid = isValid;
        this.title = title;
        this.subject = subject;
        this.sender = sender;
        this.date = date;
        this.body = body;
    }
}
