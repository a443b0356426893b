/*
 * Callbacks a settings screen uses to tell its host about account changes, option picks, clearing,
 * adding an account and completion.
 */
package com.garrobex.mobile.mail.ui.settings;

import com.garrobex.mobile.mailcore.calendar.AccountInfo;

public interface SettingsCallbacks {

	public void onAccountChanged(String account, AccountInfo accountInfo);

	public void onDone();

	public void onOptionSelected(int optionId);

	public void onMoreAppsSelected();

	public void onCleared();

	public void onAddAccount();

}
