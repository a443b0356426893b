/*
 * Holds a row, a column and an active flag taken from isLastValue; none of them has a getter.
 */
package com.garrobex.mobile.mail.event;

public
class PositionEvent extends MailEvent {

    boolean active = true;

    int row, column;

    public
    PositionEvent(int rowIndex, boolean isLastValue, int colIndex) {

        this.row = rowIndex;
        this.active = isLastValue;
        this.column = colIndex;
    }
}
