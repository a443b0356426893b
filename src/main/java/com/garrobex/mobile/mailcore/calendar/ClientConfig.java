package com.garrobex.mobile.mailcore.calendar;

public class ClientConfig
{
    private String token;
    private String secret;
    private String domain;
    private String host;
    private int port;
    private String path;
    private String user;
    private String accountId;

    /**
     * Taken once at construction as the decimal millisecond clock, so it does not change for the
     * life of this object.
     */
    String requestId = "" + System.currentTimeMillis();
    String clientName = "alto-android";
    long protocolVersion = 1;
    boolean enabled = true;

    public ClientConfig(String token, String secret, String user, String domain, String host, int port, String path, String accountId)
    {
        this.token = token;
        this.secret = secret;
        this.domain = domain;
        this.host = host;
        this.port = port;
        this.path = path;
        this.user = user;
        this.accountId = accountId;
    }

    /**
     * Leaves secret, user, domain, host and accountId null.
     */
    public ClientConfig(String token, int port, String path)
    {
        this(token, null, null, null, null, port, path, null);
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setSecret (String secret)
    {
        this.secret = secret;
    }

    public String getSecret ()
    {
        return secret;
    }

    public void setDomain (String domain)
    {
        this.domain = domain;
    }

    public String getDomain ()
    {
        return domain;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }

    public int getPort()
    {
        return port;
    }

    public String getPath()
    {
        return path;
    }

    public String getAccountId() { return accountId; }

    public String getSignature()
    {
        return host;
    }
}
