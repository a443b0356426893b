/*
 * Single callback that receives an Account and returns nothing.
 */
package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mailcore.account.Account;

public interface LoadListener {

    void onLoadCompleted(Account account);
}
