/*
 * Holds one row's views so they are found once and reused: a root view, an array of icons, six
 * text views and two dividers. The fields are package-private and assigned only in the
 * constructor.
 */
package com.garrobex.mobile.mail.cards3;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CarRentalRowViews {

    /**
     * Ordered first to sixth; the constructor takes them in the same order.
     */
    TextView primaryText, secondaryText, tertiaryText, quaternaryText, quinaryText, senaryText;
    ImageView[] iconViews;
    View rootView, firstDivider, secondDivider;

    public CarRentalRowViews(View rootView, ImageView[] iconViews, TextView primaryText, TextView secondaryText,
            TextView tertiaryText, TextView quaternaryText, TextView quinaryText, TextView senaryText, View firstDivider,
            View secondDivider) {
        this.rootView = rootView;
        this.iconViews = iconViews;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.tertiaryText = tertiaryText;
        this.quaternaryText = quaternaryText;
        this.quinaryText = quinaryText;
        this.senaryText = senaryText;
        this.firstDivider = firstDivider;
        this.secondDivider = secondDivider;
    }
}
