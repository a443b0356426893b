package com.garrobex.mobile.mailcore.command;

import java.util.List;

import com.garrobex.mobile.mailcore.account.Account;

/**
 * Fetches the messages of card threads by their conversation ids. It is a GetMessagesByCidCommand
 * (same request, same command id 38, so listeners read its results the same way) whose list
 * handler runs in the given search mode.
 */
public class ListCardThreadMessagesCommand extends GetMessagesByCidCommand {

	public ListCardThreadMessagesCommand(CommandListener listener, Account account, List<String> conversations,
			boolean searchMode) {
		super(listener, account, conversations);
		this.searchMode = searchMode;
	}

	@Override
	public String getName() {
		return "List Card Thread Messages";
	}
}
