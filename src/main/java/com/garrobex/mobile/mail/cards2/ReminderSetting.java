/*
 * Holds a reminder choice: an offset type plus hour, minute and second offsets, all zero until
 * set. The setters are public but the getters are package-private, so only classes in this package
 * can read the values; EventCard.setLink reads only the offset type.
 */
package com.garrobex.mobile.mail.cards2;

public class ReminderSetting
{
    int offsetType;

    int   hourOffset;
    int   minuteOffset;
    int   secondOffset;

    public void setOffsetType(int type)
    {
        offsetType = type;
    }

    int getOffsetType()
    {
        return offsetType;
    }

    public void setHourOffset(int value)
    {
        hourOffset = value;
    }

    int getHourOffset()
    {
        return hourOffset;
    }

    public void setMinuteOffset(int value)
    {
        minuteOffset = value;
    }

    int getMinuteOffset()
    {
        return minuteOffset;
    }

    public void setSecondOffset(int value)
    {
        secondOffset = value;
    }

    int getSecondOffset()
    {
        return secondOffset;
    }
}
