/*
 * Pairs a message with one of its attachments and a selection flag, which the attachment row reads
 * to choose its background and sets when tapped.
 */
package com.garrobex.mobile.mail.ui.message;

import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;

public class AttachmentItem {
    
    FullMailMessage message;
    AttachmentLink attachment;
    /**
     * Starts unselected, and only setSelected changes it.
     */
    boolean selected = false;

    public AttachmentItem(FullMailMessage message, AttachmentLink attachment) {
        this.message = message;
        this.attachment = attachment;
    }
    
    public FullMailMessage getMessage() {
        return message;
    }
    
    public AttachmentLink getAttachment() {
        return attachment;
    }
    
    public void setSelected(boolean b) {
        selected = b;
    }
    
    public boolean isSelected() {
        return selected;
    }

}
