/*
 * Holds one card's status as public boolean flags that callers read and write directly; all start
 * false, and enable is the only method that changes them.
 */
package com.garrobex.mobile.mailcore.calendar;

public class CardState
{


	public boolean started;
    public boolean selected;
    public boolean cancelled;
	public boolean stopped;
	public boolean finished;
	public boolean hidden;
	public boolean dismissed;
	public boolean failed;
	public boolean locked;
	/**
	 * Set to false explicitly, the same value the other flags get by default, so a new card is
	 * neither pending nor dirty.
	 */
	public boolean pending = false;
	public boolean enabled;
	public boolean ready;
	public boolean synced;
	public boolean dirty = false;
	public boolean expanded;
	public boolean archived;
	public boolean deleted;
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Turns on enabled and started together, so isStarted reports true afterwards too; no method
	 * here turns either back off.
	 */
	public void enable()
	{
		enabled = true;
		started = true;
	}

    public boolean isStarted()
    {
        return started;
    }
    
    public boolean isStopped()
    {
        return stopped;
    }
    
    public boolean isFinished()
    {
        return finished;
    }
    
    public boolean isFailed()
    {
        return failed;
    }
    
    public boolean isDismissed()
    {
        return dismissed;
    }
    
    public boolean isHidden()
    {
        return hidden;
    }
    
    public boolean isPending()
    {
        return pending;
    }
    
    public boolean isDirty()
    {
        return dirty;
    }
    

    
    public boolean isExpanded() {
        return expanded;
    }

	public boolean isSelected() { return selected; }

    public boolean isArchived() {
        return archived;
    }
    
    public boolean isSynced() {
        return synced;
    }
    
}
