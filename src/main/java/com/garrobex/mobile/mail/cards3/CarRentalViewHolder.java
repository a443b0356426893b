/*
 * Holds the views, shared lists and callbacks that CarRentalCardRenderer writes into for one
 * car-rental card. The renderer appends to issues and menuItems rather than replacing them. It
 * reads mode to decide whether to show the map and to set the flag passed to click bindings.
 */
package com.garrobex.mobile.mail.cards3;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.widget.ExtraActionViewHolder;
import com.garrobex.mobile.mail.widget.ImageMapViewHolder;

import java.util.ArrayList;

public class CarRentalViewHolder {
    public View rootView;
    public TextView titleText;
    public ImageView iconView;
    public TextView actionButton;
    public TextView statusText;
    public ImageMapViewHolder mapView;
    public View extraView;
    /**
     * Shared by addIssues and bindActions, which both append entries keyed "car".
     */
    public ArrayList<FolderKey> issues;
    /**
     * Receives the ride, directions, customer service and share items; the directions item may be
     * inserted at index 0.
     */
    public ArrayList<CardMenuItem> menuItems;
    public ViewState cardCallbacks;
    public CardUpdateListener shareHelper;
    public ExtraActionViewHolder extraActions;
    public int mode;

    /**
     * Arguments are positional and not in field order: mode comes before iconView, and
     * extraActions comes before titleText.
     */
    public CarRentalViewHolder(View rootView, TextView actionButton, TextView statusText, ImageMapViewHolder mapView,
            View extraView, ArrayList<FolderKey> issues, ArrayList<CardMenuItem> menuItems,
            ViewState cardCallbacks, CardUpdateListener shareHelper, int mode, ImageView iconView,
            ExtraActionViewHolder extraActions, TextView titleText) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.statusText = statusText;
        this.mapView = mapView;
        this.extraView = extraView;
        this.issues = issues;
        this.menuItems = menuItems;
        this.cardCallbacks = cardCallbacks;
        this.shareHelper = shareHelper;
        this.mode = mode;
        this.iconView = iconView;
        this.titleText = titleText;
        this.extraActions = extraActions;
    }
}
