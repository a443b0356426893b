package com.garrobex.mobile.mail.event;

/**
 * The reply to a login status poll. A success with an empty login token means the code was not
 * used yet; expired means a new code must be requested.
 */
public class AuthEvent extends MailEvent
{
    boolean success, expired;
    String loginToken, emailAddress;

    public AuthEvent(boolean success, boolean expired, String loginToken, String emailAddress)
    {
        this.success = success;
        this.expired = expired;
        this.loginToken = loginToken;
        this.emailAddress = emailAddress;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public String getLoginToken()
    {
        return loginToken;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }
}
