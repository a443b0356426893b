package com.garrobex.mobile.mail.callbacks;

/**
 * Callbacks for the attachment chooser's options: camera, gallery, a stack, or the file picker.
 */
public interface CellListener {

    void onGalleryChosen(int sizeLimit);

    void onFilePickerChosen(int sizeLimitRemaining, int accountId);

    void onStackChosen(int stackType, int sizeLimitRemaining, int accountId);

    void onCameraChosen();
}
