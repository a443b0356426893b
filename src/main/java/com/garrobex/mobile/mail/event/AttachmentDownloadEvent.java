package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.calendar.AttachmentLink;

/**
 * Sent by AttachmentDownloadManager when a download ends: status is one of the DOWNLOAD_* strings,
 * url the download URL, and the error text (empty on success) is the event message.
 */
public class AttachmentDownloadEvent extends MailEvent
{
    String status, url;
    AttachmentLink attachment;

    public AttachmentDownloadEvent(String status, String url, AttachmentLink attachment, String errorMessage)
    {
        this.status = status;
        this.url = url;
        this.attachment = attachment;
        this.message = errorMessage;
    }

    public String getStatus()
    {
        return status;
    }

    public String getUrl()
    {
        return url;
    }

    public AttachmentLink getAttachment()
    {
        return attachment;
    }
}
