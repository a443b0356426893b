/*
 * Contract for a named, counted collection with item selection. Results come back as RequestResult
 * lists through a CommandListener, and one overload adds a noCache flag.
 */
package com.garrobex.mobile.mailcore;

import com.garrobex.mobile.mailcore.account.RequestResult;
import com.garrobex.mobile.mailcore.command.BaseCommand.CommandListener;

import java.util.List;

public interface Mailbox {

	String getName();

	int getCount();

	List<RequestResult> getResults(CommandListener commandListener);

	List<RequestResult> getResults(CommandListener commandListener, boolean noCache);

	void setSyncEnabled(boolean syncEnabled);

	void setItemSelected(int position, boolean selected);

    boolean isSelected();

    boolean isEmpty();
}
