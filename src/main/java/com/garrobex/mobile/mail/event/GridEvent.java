/*
 * Holds row and column counts, a visibility flag and a pinned cell, with pinnedCol stored as x and
 * pinnedRow as y. Only x, columns and visible have getters.
 */
package com.garrobex.mobile.mail.event;

public
class GridEvent extends MailEvent {

    int rows, columns, x, y;
    boolean visible = true;

    public GridEvent(int rowCount, boolean expanded, int columnCount, int pinnedCol, int pinnedRow) {

        this.rows = rowCount;
        this.visible = expanded;
        this.columns = columnCount;
        this.x = pinnedCol;
        this.y = pinnedRow;
    }

    public
    int getX() {

        return x;
    }

    public
    int getColumns() {

        return columns;
    }

    public
    boolean isVisible() {

        return visible;
    }
}
