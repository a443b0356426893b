/*
 * Wraps a list of names, kept and returned by reference, so every holder shares one list.
 */
package com.garrobex.mobile.mail.event;

import java.util.ArrayList;

public class NamesEvent extends MailEvent
{
    ArrayList<String> names;

    public NamesEvent(ArrayList<String> list)
    {
        names = list;
    }

    public ArrayList<String> getNames()
    {
        return names;
    }
}
