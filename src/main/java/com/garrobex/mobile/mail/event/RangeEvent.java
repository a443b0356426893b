/*
 * Holds start and end ints as given, with no check that start comes before end.
 */
package com.garrobex.mobile.mail.event;

public
class RangeEvent extends MailEvent {

    int start, end;

    public
    RangeEvent(int start, int end) {

        this.start = start;
        this.end = end;
    }

    public
    int getStart() {

        return start;
    }

    public
    int getEnd() {

        return end;
    }
}
