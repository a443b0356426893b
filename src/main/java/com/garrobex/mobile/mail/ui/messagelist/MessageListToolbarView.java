/*
 * Declares the toolbar operations the message list drives, beyond the inherited dashboard show and
 * hide callbacks: entering and leaving selection mode, the selection count title, rebuilding and
 * clearing the menu, hiding the stack action, dispatching menu items, binding drawer items, and
 * tab-bar and colour control.
 */
package com.garrobex.mobile.mail.ui.messagelist;

import android.view.MenuItem;

import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.ui.ItemPosition;
import com.garrobex.mobile.mail.ui.dashboard.DashboardListener;

/**
 * View interface for the message list toolbar
 */
public interface MessageListToolbarView extends DashboardListener {
	public void updateSelectionTitle();
	public void setTabBarVisible(boolean value);
	public boolean isTabBarVisible();
	public void enterSelectionMode();
	public boolean isSelectionMode();
	public void showNormalToolbar();
	public void bindToolbarData(DrawerItem data, ItemPosition newPosition);
	public void hideStackAction(boolean hide);
	public void handleMenuItem(MenuItem item);
	public void refreshToolbar();
	public void clearMenu();
	public void setToolbarColor(int color);
}
