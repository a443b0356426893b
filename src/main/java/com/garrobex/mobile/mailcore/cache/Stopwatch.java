/*
 * Measures wall-clock milliseconds from start() to stop(); the result is meaningful only after
 * both are called in order.
 */
package com.garrobex.mobile.mailcore.cache;

public class Stopwatch {
    private long startTime;
    private long stopTime;
	       
	public void start()
	{
	    startTime = System.currentTimeMillis();
	}
	
	public void stop()
	{
	    stopTime = System.currentTimeMillis();
	}
	
    public long elapsedMillis()
    {
        return stopTime - startTime;        
    }
}
