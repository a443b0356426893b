package com.garrobex.mobile.mailcore.calendar;

/**
 * The stored row of an asset: its row id (-1 when there is no row) and its flags column.
 */
public class AssetState {
    private int id;
    private int flags;

    public AssetState(int id, int flags) {
        this.id = id;
        this.flags = flags;
    }

    public int getId() {
        return id;
    }

    public int getFlags() {
        return flags;
    }
}
