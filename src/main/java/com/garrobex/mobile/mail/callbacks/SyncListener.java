package com.garrobex.mobile.mail.callbacks;

/**
 * Finish, clear and id-pair callbacks; both ids in a pair are strings.
 */
public interface SyncListener {

    void onFinish();

    void onCleared();

    void onPairSaved(String tid, String gid);
}
