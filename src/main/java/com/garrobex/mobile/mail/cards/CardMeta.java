/*
 * Holds display metadata for one card: a type code, a name and a count fixed at construction, plus
 * selection and expansion flags, an optional payload and a position index. The three constructors
 * differ only in whether they take payload and index. Selected and expanded always start false.
 * Only getters are declared, so nothing here changes a value after construction.
 */
package com.garrobex.mobile.mail.cards;

public class CardMeta {
    private int	type;
    private String name;
    private int count;
    private boolean selected;
    private boolean expanded;
    private Object payload;
    private int index;

    /**
     * Payload starts null and index starts at -1, the same defaults the four-argument constructor
     * uses for index.
     */
    public CardMeta(int type, String name, int count) {
        this.type = type;
        this.name = name;
        this.count = count;
        selected = false;
        expanded = false;
        payload = null;
        index = -1;
    }

    public CardMeta(int type, String name, int count, Object payload) {
        this.type = type;
        this.name = name;
        this.count = count;
        selected = false;
        expanded = false;
        this.payload = payload;
        this.index = -1;
    }

    public CardMeta(int type, String name, int count, Object payload, int index) {
        this.type = type;
        this.name = name;
        this.count = count;
        selected = false;
        expanded = false;
        this.payload = payload;
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean 	 isExpanded() {
        return expanded;
    }

    public Object getPayload() {
        return payload;
    }

    public int getIndex() {
        return index;
    }

}
