/*
 * Declares what the message-list host supplies to its toolbar: the actions run on selected
 * messages, notices when the selection clears or the dashboard is requested, the host activity, a
 * selected-count lookup and the current list model.
 */
package com.garrobex.mobile.mail.ui.messagelist;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import java.util.ArrayList;

public interface MessageListCallbacks {
	public void onDelete();
	public void onArchive();
	public void moveMessages();
	public void markSpam(boolean spam);
	public void markRead(boolean read);
	public void setStarred(boolean starred);
	public void onStackFeedback();
	public void onSelectionCleared();
	public void onDashboardRequested();
	public void onToolbarReady(Toolbar toolbar);
	public Activity getHostActivity();
	public boolean handleMenuAction(MenuItem item, int selectedCount);
	/**
	 * Receives the toolbar's menu while selecting; a result above zero becomes the count title,
	 * and zero leaves the title blank.
	 */
	public int countSelected(Menu menu);
	public MessageListModel getCurrentAccount();
	public void stackMessages(ArrayList<EmailAddress>messages);
}
