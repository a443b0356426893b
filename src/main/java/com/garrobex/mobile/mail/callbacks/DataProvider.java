/*
 * Supplies the current Flags and DrawerItem to callers, plus a no-argument reload hook.
 */
package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.Flags;

public interface DataProvider {

    Flags getCurrentItem();

    DrawerItem getCurrentFolder();

    void onReload();
}
