package com.garrobex.mobile.mailcore.calendar;

import java.io.Serializable;
import java.util.List;

/**
 * One account of a collection as the server's rights reply describes it.
 */
public class AccountInfo implements Serializable {

    public String email;
    public String userName;
    // the primary from address, matched against local account emails
    public String aliasKey;
    public String token;
    public String displayName;
    public String signature;
    public String mailAuthority;
    public List<Attribute> aliasList;
    // the aliases as a JSON array string, as stored in the accounts table
    public String aliases;
    public int status;
    public String description;
    public String color;
    public String accessExpires;

    /**
     * An account known only by name, as listed among the collection's accounts on this device.
     */
    public AccountInfo(String email, String displayName, int status) {
        this.email = email;
        this.userName = email;
        this.displayName = displayName;
        this.status = status;
    }

    public AccountInfo(String email, String fromAddress, String token, String displayName, String signature, String providerName,
            List<Attribute> aliasList, String aliases, int status, String description, String color) {
        this.email = email;
        this.userName = email;
        this.aliasKey = fromAddress;
        this.token = token;
        this.displayName = displayName;
        this.signature = signature;
        this.mailAuthority = providerName;
        this.aliasList = aliasList;
        this.aliases = aliases;
        this.status = status;
        this.description = description;
        this.color = color;
    }
}
