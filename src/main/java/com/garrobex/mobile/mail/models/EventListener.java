package com.garrobex.mobile.mail.models;

import com.garrobex.mobile.mail.event.MailEvent;

/**
 * eventClass is the key EventBus files the listener under. It must be the event's exact runtime
 * class.
 */
public abstract class EventListener<T extends MailEvent>
{
    public final Class eventClass;

    /**
     * Only the constructor taking a class can be used.
     */
    @SuppressWarnings("UnusedDeclaration")
    private EventListener()
    {
        eventClass = null;
    }

    public EventListener(Class<T> eventClass)
    {
        this.eventClass = eventClass;
    }

    // @return true - an event must not be propagated further down
    //         false - keep propagation
    public abstract boolean onEvent(T event);
}
