package com.garrobex.mobile.mail.cards3;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one sonoma card. SonomaCardBinder tints the frame and accent bar backgrounds with the
 * card color, writes the headline and status line, and loads the image.
 */
public class SonomaCardHolder {
    public ImageView image;
    public View frame;
    public TextView headline;
    public TextView statusLine;
    public ImageView moreButton;
    public View accentBar;

    public SonomaCardHolder(ImageView image, View frame, TextView headline, TextView statusLine,
            ImageView moreButton, View accentBar) {
        this.image = image;
        this.frame = frame;
        this.headline = headline;
        this.statusLine = statusLine;
        this.moreButton = moreButton;
        this.accentBar = accentBar;
    }
}
