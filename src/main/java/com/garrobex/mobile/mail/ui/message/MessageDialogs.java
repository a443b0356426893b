package com.garrobex.mobile.mail.ui.message;

/**
 * The reader's dialog kinds, passed to MessageFragment.createDialog. The reader builds its dialogs
 * in place, so none is defined here.
 */
class MessageDialogs {
}
