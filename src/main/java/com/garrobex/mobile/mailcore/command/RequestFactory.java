/*
 * Creates the refresh-auth-token and captcha-URL commands, passing each argument straight to their
 * constructors and returning them typed as BaseCommand.
 */
package com.garrobex.mobile.mailcore.command;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.command.BaseCommand.CommandListener;

public class RequestFactory {

    public BaseCommand createRefreshAuthTokenCommand(int accountId, String token, String url, CommandListener listener) {

        return new RefreshAuthTokenCommand(accountId, token, url, listener);

    }

    public BaseCommand createCaptchaUrlCommand(CommandListener listener, Account account, String verificationResultUrl) {

        return new CaptchaUrlCommand(listener, account, verificationResultUrl);
    }
}
