/*
 * Holds a label, a value and extra text, all empty by default; the display text joins label and
 * value, as in "Room : 12".
 */
package com.garrobex.mobile.mail.cards2;

public class LabeledValue
{
	private String value = "";
    private String extra = "";
    private String label = "";

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getDisplayText()
    {
        return label + " : " + value;
    }
}
