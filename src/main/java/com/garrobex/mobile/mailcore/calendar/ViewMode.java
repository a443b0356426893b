package com.garrobex.mobile.mailcore.calendar;

public class ViewMode {

    public static int KIND_THIRD = 2;
    public static int KIND_SECOND =  1;
    public static int KIND_FIRST = 0;
    /**
     * kind is expected to hold one of the KIND_ values and starts at KIND_FIRST (0).
     */
    public int kind = KIND_FIRST;
    public int level;
}
