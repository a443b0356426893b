package com.garrobex.mobile.mailcore.command;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.command.BaseCommand.CommandListener;

/**
 * Each method always builds the same command type and passes its arguments straight through.
 */
public class RequestFactory {

    public BaseCommand createRequestByType(int accountId, String domain, String requestType, CommandListener listener) {

        return new RefreshAuthTokenCommand(accountId, domain, requestType, listener);

    }

    public BaseCommand createRequestForAccount(CommandListener listener, Account account, String verificationResultUrl) {

        return new CaptchaUrlCommand(listener, account, verificationResultUrl);
    }
}
