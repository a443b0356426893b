/*
 * Routes mail events to listeners registered per event class, holding each listener only through a
 * WeakReference, so registration alone does not keep a listener alive. Listeners are grouped by
 * the class they declare, and dispatch looks up the event's exact runtime class, so a listener for
 * a superclass is not called for a subclass event. Dispatch runs the newest registration first and
 * stops at the first listener that returns true. Every read and change of the map happens inside a
 * lock on it.
 */
package com.garrobex.mobile.mail.models;

import com.garrobex.mobile.mail.event.MailEvent;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class EventBus
{
    /**
     * Keys whose list becomes empty are removed by removeListener and by dispatchEvent.
     */
    private final HashMap<Class<MailEvent>, List<WeakReference<EventListener<MailEvent>>>> listenersByClass = new HashMap<>();

    @SuppressWarnings("unchecked")
    public void addListener(EventListener listener)
    {
        synchronized (listenersByClass)
        {
            List<WeakReference<EventListener<MailEvent>>> listeners = listenersByClass.get(listener.eventClass);
            WeakReference<EventListener<MailEvent>> entry = new WeakReference(listener);
            if (listeners == null)
            {
                // A new list needs no duplicate check; the debug log fires only when the class
                // already had a list.
                listeners = new ArrayList<>();
                listeners.add(entry);
                listenersByClass.put(listener.eventClass, listeners);
            }
            else if (!containsListener(listeners, listener))
            {
                Logger2.debug("Registering event listener for " + listener.eventClass.getSimpleName());
                listeners.add(entry);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void removeListener(EventListener listener)
    {
        if (listener != null)
        {
            synchronized (listenersByClass)
            {
                List<WeakReference<EventListener<MailEvent>>>  listeners = listenersByClass.get(listener.eventClass);
                // Returns early when the listener is not registered, so the empty-list cleanup
                // below only follows a real removal.
                if (listeners == null || !containsListener(listeners, listener)) return;

                removeFromList(listeners, listener);

                if (listeners.isEmpty()) listenersByClass.remove(listener.eventClass);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public boolean dispatchEvent(MailEvent event)
    {
        synchronized (listenersByClass)
        {
            boolean handled = false;

            Class eventClass = event.getClass();
            List<WeakReference<EventListener<MailEvent>>> listeners = listenersByClass.get(eventClass);
            if (listeners == null || listeners.size() == 0)
            {
                listenersByClass.remove(eventClass);
            }
            else
            {
                // Walks a copy of the list, so pruning cleared references from the real list
                // inside the loop, or a listener changing registrations from onEvent on this
                // thread (the lock is reentrant), does not disturb the iteration.
                ListIterator<WeakReference<EventListener<MailEvent>>> iterator = new ArrayList<>(listeners).listIterator(listeners.size());
                while (iterator.hasPrevious()) // listeners are notified in the reverse order of subscription
                {
                    WeakReference<EventListener<MailEvent>> entry = iterator.previous();
                    EventListener<MailEvent> listener = entry.get();
                    if (listener != null)
                    {
                        // handled reflects only the last listener called; the loop ends as soon as
                        // one returns true.
                        handled = listener.onEvent(event);
                        if (handled)
                        {
                            break;
                        }
                    }
                    else
                    {
                        // A collected listener is pruned from the real list when dispatch reaches
                        // it.
                        listeners.remove(entry);
                    }
                }
            }
            return handled;
        }
    }

    private boolean containsListener(List<WeakReference<EventListener<MailEvent>>> listeners, EventListener<MailEvent> listener)
    {
        boolean contains = false;
        for (WeakReference<EventListener<MailEvent>> entry : listeners)
        {
            // Compares by identity, so two distinct listener objects are separate registrations
            // even if they are equal.
            if (entry.get() != null && entry.get() == listener)
            {
                contains = true;
                break;
            }
        }

        return contains;
    }

    private void removeFromList(List<WeakReference<EventListener<MailEvent>>> listeners, EventListener<MailEvent> listenerToRemove)
    {
        Iterator<WeakReference<EventListener<MailEvent>>> iterator = listeners.iterator();
        while (iterator.hasNext())
        {
            WeakReference<EventListener<MailEvent>> entry = iterator.next();
            // Cleared references are skipped here, not removed; dispatchEvent prunes them.
            if (entry.get() != null)
            {
                if (entry.get() == listenerToRemove)
                {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
