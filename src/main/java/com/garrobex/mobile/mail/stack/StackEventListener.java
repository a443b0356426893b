package com.garrobex.mobile.mail.stack;

import com.garrobex.mobile.mailcore.calendar.MailAttachment;

public interface StackEventListener
{
	public boolean hasPending();
	void onAssetAdded(MailAttachment link);
	void onAssetRemoved(MailAttachment link);
	/**
	 * Receives the number of assets still pending after a change.
	 */
	public void onCountChanged(int nPending);
	public void onUpdate();
}
