/*
 * Holds a first and last value exactly as given; nothing checks how the two are ordered.
 */
package com.garrobex.mobile.mail.event;

public
class PageRangeEvent extends MailEvent {

    int first, last;

    public
    PageRangeEvent(int first, int last) {

        this.first = first;
        this.last = last;
    }

    public
    int getFirst() {

        return first;
    }

    public
    int getLast() {

        return last;
    }
}
