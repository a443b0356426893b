package com.garrobex.mobile.mailcore.calendar;

/**
 * State 1 means deleted. The defaults are id -1, state 0, lid 0 and cid "0", and the
 * two-argument constructor leaves cardType at 0.
 */
public class CursorState {
    int id=-1;
    int state=0;
    int lid=0;
    String cid="0";
    int cardType;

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
    public CursorState(int id, int state, int lid, String cid, int cardType) {
        super();
        this.id = id;
        this.state = state;
        this.cid=cid;
        this.lid = lid;
        this.cardType=cardType;
    }

    public int getId() {
        return id;
    }
    public boolean isDeleted() {
        return state == 1;
    }

    public int getCardType(){
        return cardType;
    }
}
