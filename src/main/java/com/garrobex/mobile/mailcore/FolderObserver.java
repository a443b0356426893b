package com.garrobex.mobile.mailcore;

/**
 * Observes a Mailbox through three callbacks: a directional change with scroll flag, an error with
 * code and description, and a mailbox change.
 */
public interface FolderObserver {

	public void onFolderChanged(int direction, Mailbox folder, boolean isScrolled);

	public void onError(Mailbox folder, int errorCode, String description);

	public void onMailboxChanged(Mailbox folder);
}
