package com.garrobex.mobile.mail.stack;

import com.garrobex.mobile.mailcore.calendar.MailAttachment;

public interface StackEventListener
{
	public boolean isMultiSelectAllowed();
	void onAssetTapped(MailAttachment link);
	void onOpenAssetMessage(MailAttachment link);
	/**
	 * Receives the number of selected assets after a change.
	 */
	public void onCountChanged(int selectedCount);
	public void onMultiSelectStarted();
}
