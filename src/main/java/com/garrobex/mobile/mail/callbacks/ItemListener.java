/*
 * Callbacks for an added Account and a changed int position.
 */
package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mailcore.account.Account;

public interface ItemListener {

    void onItemAdded(Account account);

    void onIndexChanged(int position);

}
