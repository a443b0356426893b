/*
 * Runs one background thread that takes metric requests from an unbounded queue in arrival order
 * and dispatches them one at a time. The dispatcher is a lazily created singleton. Its thread
 * starts as soon as the first getInstance call builds it, and then loops for the life of the
 * process.
 */
package com.garrobex.mobile.mail.metrics;

import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class MetricsDispatcher
{
    static MetricsDispatcher instance;
    private MetricsDispatcher()
    {
        // Field initializers run before the constructor body, so queue already exists when the
        // thread starts taking from it.
        this.dispatchThread = new DispatchThread();
    }

    private BlockingQueue<MetricsRequest> queue = new LinkedBlockingQueue<>();

    public static synchronized MetricsDispatcher getInstance()
    {
        if(instance == null)
        {
            instance = new MetricsDispatcher();
        }

        return instance;
    }


    DispatchThread dispatchThread;

    public void enqueue(MetricsRequest metricsRequest)
    {
        try
        {
            // The queue has no capacity limit, so put does not wait for space. An interrupt drops
            // the request.
            queue.put(metricsRequest);
        } catch (InterruptedException e)
        {
            //ignore...
        }
    }

    class DispatchThread extends Thread
    {
        public DispatchThread()
        {
            this.start();
        }

        @Override
        public void run()
        {
            // take blocks while the queue is empty, and any exception is logged without ending the
            // loop, so a failing request does not stop later ones.
            while (true)
            {
                try
                {
                    MetricsRequest metricsRequest = queue.take();

                    if (metricsRequest != null)
                    {
                        try
                        {
                            Logger2.debug("MetricsRequestDispatcher", "Sending metrics request...");
                            metricsRequest.dispatch();
                        } catch (Exception e)
                        {
                            Logger2.errorWithCause("MetricsRequestDispatcher", "Exception while running request:", e);
                        }
                    }
                } catch (Exception e)
                {
                    Logger2.errorWithCause("MetricsRequestDispatcher", "Exception while running MetricsRequestDispatcher", e);
                }
            }
        }
    }
}
