package com.garrobex.mobile.mailcore.calendar;

/**
 * Simple mutable pair of a name and a count; the no-argument constructor leaves the name null and
 * the count 0.
 */
public class NamedCount {
    private String name;
    private int count;

    public NamedCount() {
    }
    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The name shown for this entry; a folder overrides it with its display name.
     */
    public String getDisplayName() {
        return name;
    }
}
