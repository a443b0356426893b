package com.garrobex.mobile.mailcore.calendar;

public class ViewMode {

    public static int KIND_FORWARD = 2;
    public static int KIND_REPLY =  1;
    public static int KIND_NONE = 0;
    /**
     * kind is expected to hold one of the KIND_ values and starts at KIND_NONE (0).
     */
    public int kind = KIND_NONE;
    public int originalLid;
}
