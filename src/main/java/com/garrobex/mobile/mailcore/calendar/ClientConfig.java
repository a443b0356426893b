/*
 * Carries the credentials and identity of one account session: token, refresh token and expiry,
 * plus email, user, display name, signature and account id. Only token, email, display name and
 * user can be changed after construction; the rest are fixed by the constructors.
 */
package com.garrobex.mobile.mailcore.calendar;

public class ClientConfig
{
    private String token;
    private String email;
    private String displayName;
    private String signature;
    private int tokenExpires;
    private String refreshToken;
    private String user;
    private String accountId;

    /**
     * Stamped once per instance with the current epoch milliseconds as text, so two configs built
     * in the same millisecond share a value; setToken does not refresh it.
     */
    String requestId = "" + System.currentTimeMillis();
    /**
     * These package-level defaults are the same for every instance and have no accessors here.
     */
    String clientName = "alto-android";
    long protocolVersion = 1;
    boolean enabled = true;

    /**
     * Note the parameter order: user comes before displayName, unlike the field declaration order.
     */
    public ClientConfig(String token, String email, String user, String displayName, String signature, int tokenExpires, String refreshToken, String accountId)
    {
        this.token = token;
        this.email = email;
        this.displayName = displayName;
        this.signature = signature;
        this.tokenExpires = tokenExpires;
        this.refreshToken = refreshToken;
        this.user = user;
        this.accountId = accountId;
    }

    /**
     * Leaves email, user, displayName, signature and accountId null.
     */
    public ClientConfig(String token, int tokenExpires, String refreshToken)
    {
        this(token, null, null, null, null, tokenExpires, refreshToken, null);
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setEmail (String email)
    {
        this.email = email;
    }

    public String getEmail ()
    {
        return email;
    }

    public void setDisplayName (String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName ()
    {
        return displayName;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }

    public int getTokenExpires()
    {
        return tokenExpires;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public String getAccountId() { return accountId; }

    public String getSignature()
    {
        return signature;
    }
}
