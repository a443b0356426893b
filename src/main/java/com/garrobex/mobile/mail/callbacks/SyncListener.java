package com.garrobex.mobile.mail.callbacks;

/**
 * Finish, custom color and id-pair callbacks; both ids in a pair are strings.
 */
public interface SyncListener {

    void onFinish();

    void onCustomColorRequested();

    void onPairSaved(String tid, String gid);
}
