/*
 * Wraps a MailAttachment in an AttachmentLink, so an asset record can go wherever attachment links
 * are expected and be read back through getAssetRecord.
 */
package com.garrobex.mobile.mail.stack;

import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

public class AssetRecordAttachment extends AttachmentLink {

    MailAttachment assetRecord;

    public AssetRecordAttachment(MailAttachment assetRecord) {
        this.assetRecord = assetRecord;
    }

    public MailAttachment getAssetRecord() {
        return assetRecord;
    }

}
