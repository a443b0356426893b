/*
 * Carries an active flag together with either a start and end time or a complete flag, depending
 * on which constructor is used.
 */
package com.garrobex.mobile.mail.event;

public class TimeRangeEvent extends MailEvent
{
    boolean active = true, complete = false;
    long start, end;

    public TimeRangeEvent(boolean isValid, long start, long end)
    {
        super();

        this.active = isValid;
        // The timed form always leaves complete false.
        complete = false;
        this.start = start;
        this.end = end;
    }

    /**
     * This form leaves start and end at 0.
     */
    public TimeRangeEvent(boolean isValid, boolean isComplete)
    {
        super();

        this.active = isValid;
        this.complete = isComplete;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }
}
