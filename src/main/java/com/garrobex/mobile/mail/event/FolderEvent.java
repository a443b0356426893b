/*
 * Pairs a MailAttachment, stored as folder, with an int position. Both are returned unchanged by
 * the getters, and the attachment is held by reference, so later changes to it show through
 * getFolder.
 */
package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.calendar.MailAttachment;

public
class FolderEvent extends MailEvent {

    MailAttachment folder;
    int position;

    public
    FolderEvent(MailAttachment folder, int position) {

        this.folder = folder;
        this.position = position;
    }

    public
    MailAttachment getFolder() {

        return folder;
    }

    public
    int getPosition() {

        return position;
    }
}
