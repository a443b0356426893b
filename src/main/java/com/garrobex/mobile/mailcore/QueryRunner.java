/*
 * Single operation that takes a CommandListener, an Account and an int request id and returns a
 * list of RequestResult.
 */
package com.garrobex.mobile.mailcore;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.RequestResult;
import com.garrobex.mobile.mailcore.command.BaseCommand.CommandListener;

import java.util.List;

public interface QueryRunner {

    List<RequestResult> run(CommandListener commandListener, Account account, int requestId);

}
