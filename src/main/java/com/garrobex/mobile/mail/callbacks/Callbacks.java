package com.garrobex.mobile.mail.callbacks;

/**
 * Receives a stack fragment's asset events when the fragment is embedded (origination 1) instead
 * of being hosted by its own activity.
 */
public interface Callbacks {

    void onUpdate();

    void onCountChanged(int count);

    void onAssetsReady();

    void onProgress(int ratio);
}
