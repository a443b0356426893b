package com.garrobex.mobile.mail.models;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;

import java.util.ArrayList;

/**
 * Checks a link with the link-checking provider before the reader opens it. No provider service
 * is available in this build, so every link is reported back at once with no classification, and
 * the reader opens it.
 */
public class AntiPhishService {

    public void startValidation(ComposeCallback callback, Account account, String link, int providerId) {
        callback.onResult(0, link, new ArrayList<String>(), providerId, 0L);
    }
}
