/*
 * Builds a GET request that sends every string entry of the args bundle as a URL-encoded query
 * parameter, with the account's own headers; the base class appends them to the URL on execute.
 */
package com.garrobex.mobile.mailcore.transaction;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;

public class BundleGetTransaction extends Transaction {

    public BundleGetTransaction(Account account, Context context, BaseResponseHandler handler, Bundle args,
                                String url) {
        super(account, context, handler, url, account.getHeaders());

        for (String key : args.keySet()) {
            String value = args.getString(key);

            addParam(key, value);
        }
    }

}
