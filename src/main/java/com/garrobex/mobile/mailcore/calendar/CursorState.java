package com.garrobex.mobile.mailcore.calendar;

/**
 * State 1 means active. The defaults are id -1, state 0, position 0 and value "0", and the
 * two-argument constructor leaves total at 0.
 */
public class CursorState {
    int id=-1;
    int state=0;
    int position=0;
    String value="0";
    int total;

    public CursorState() {
        super();
        id=-1;
        state=0;
    }
    public CursorState(int id, int state) {
        super();
        this.id = id;
        this.state = state;
    }
    public CursorState(int id, int state, int position, String value, int total) {
        super();
        this.id = id;
        this.state = state;
        this.value=value;
        this.position = position;
        this.total=total;
    }

    public int getId() {
        return id;
    }
    public boolean isActive() {
        return state == 1;
    }

    public int getTotal(){
        return total;
    }
}
