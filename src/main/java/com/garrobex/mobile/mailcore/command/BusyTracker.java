/*
 * Keeps a process-wide count of work in progress and reports the edges to a lifecycle listener:
 * the first beginBusy after idle calls onStart, and the endBusy that brings the count back to zero
 * calls onStop. The static markBusy and markIdle go through the shared instance and do nothing
 * while it is null, so callers need no null check. Each begin should be matched by one end, or the
 * count never returns to zero.
 */
package com.garrobex.mobile.mailcore.command;

import android.util.Log;

import com.garrobex.mobile.mailcore.lifecycle.LifecycleListener;

import java.util.concurrent.atomic.AtomicInteger;

public class BusyTracker
{
    static String TAG = BusyTracker.class.getSimpleName();
    static Object LOCK = new Object();
    private static volatile BusyTracker instance = null;

    private BusyTracker()
    {
    }

    /**
     * The atomic increment makes exactly one caller see the 0 to 1 step, even with threads racing,
     * so onStart fires once per busy period.
     */
    public void beginBusy()
    {
        int busy = busyCount.incrementAndGet();
        Log.d(TAG, "+ " + busy);
        if (busy == 1)
        {
            // Reading the field once into a local keeps the null check and the call on the same
            // listener if it is swapped meanwhile.
            LifecycleListener current = listener;
            if (current != null)
            {
                Log.d(TAG, "onBusy()");
                current.onStart();
            }
        }
    }

    public void endBusy()
    {
        // A matching decrement: for example, two begins then two ends give 1, 2, 1, 0, and only
        // the last end calls onStop.
        int busy = busyCount.decrementAndGet();
        Log.d(TAG, "- " + busy);
        if (busy == 0)
        {
            LifecycleListener current = listener;
            if (current != null)
            {
                Log.d(TAG, "onIdle()");
                current.onStop();
            }
        }
    }

    public static void markBusy()
    {
        if (instance != null)
        {
            instance.beginBusy();
        }
    }

    public static void markIdle()
    {
        if (instance != null)
        {
            instance.endBusy();
        }
    }

    LifecycleListener listener;
    AtomicInteger busyCount = new AtomicInteger(0);
}
