/*
 * Declares the calls a message list host answers: loading state, refresh, search queries and its
 * title.
 */
package com.garrobex.mobile.mail.ui.messagelist;

public interface MessageListCallbacks2
{
	void setLoading(boolean state);
    void refresh();
    void handleSearchQuery(String query, boolean isSuggestion, boolean isLocal);

	/**
	 *
	 * @return title
	 */
	public String getTitle();
}
