/*
 * A Transaction that URL-encodes every string entry of its bundle into key=value parameters at
 * construction, for executePost to send as the request body.
 */
package com.garrobex.mobile.mailcore.transaction;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;

import java.util.Map;

public class PostTransaction extends Transaction {

    public PostTransaction(Account account, Context context, BaseResponseHandler handler, String url, Bundle args,
                           Map<String, String> header) {
        super(account, context, handler, url, header);
        addParams(args);
    }

    /**
     * Use this constructor to set custom timeout
     */
    public PostTransaction(Account account, Context context, BaseResponseHandler handler, String url, Bundle args,
                           Map<String, String> headers, int timeout) {
        super(account, context, handler, url, headers, timeout);
        addParams(args);
    }


    /**
     * A null bundle adds nothing. Another call appends more pairs instead of replacing earlier
     * ones, and an entry whose value is not a string reaches addParam as null, where it is
     * dropped.
     */
    public void addParams(Bundle args) {
        if (args != null) {
            for (String key : args.keySet()) {
                String value = args.getString(key);
                addParam(key, value);
            }
        }
    }

}
