/*
 * A POST transaction with a read timeout of 5 whose parameter list can be replaced by bare bundle
 * values or by unencoded key=value pairs.
 */
package com.garrobex.mobile.mailcore.transaction;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;

import java.util.Map;

public class FormTransaction extends PostTransaction {
    public FormTransaction(Account account, Context context, BaseResponseHandler handler, String url, Bundle args, Map<String, String> headers) {
        super(account, context, handler, url, args, headers, 5);
    }

    /**
     * Clears the encoded pairs added by the constructor and keeps only the values, in key-set
     * order. executePost with flag 4 then sends just the first value as the whole body.
     */
    public void addValues(Bundle args) {
        params.clear();
        if (args != null) {
            for (String key : args.keySet()) {
                params.add(args.getString(key));
            }
        }
    }

    /**
     * Unlike addParam, this adds the pairs without URL encoding, and args must not be null.
     */
    public void addPairs(Bundle args) {
        params.clear();
        for (String key : args.keySet()) {
            String value = args.getString(key);
            params.add(key + "=" + value);
        }
    }
}
