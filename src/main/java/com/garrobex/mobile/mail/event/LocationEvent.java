/*
 * Reports a Location together with a from-cache flag and an accuracy. The two shorter constructors
 * chain to the three-argument one and fill in the missing value.
 */
package com.garrobex.mobile.mail.event;

import android.location.Location;

/**
 * Provides data for the location events.
 */
public class LocationEvent extends MailEvent
{
    private Location location;
    private boolean fromCache;
    private int accuracy;

    public LocationEvent(boolean fromCache, Location location)
    {
        // Without an accuracy, -1 is stored.
        this(fromCache, location, -1);
    }

    public LocationEvent(boolean fromCache, int accuracy)
    {
        // With only an accuracy, location is null, so getLocation returns null.
        this(fromCache, null, accuracy);
    }

    public LocationEvent(boolean fromCache, Location location, int accuracy)
    {
        this.location = location;
        this.fromCache = fromCache;
        this.accuracy = accuracy;
    }

    public Location getLocation()
    {
        return location;
    }

    public boolean isFromCache()
    {
        return fromCache;
    }

    public int getAccuracy()
    {
        return accuracy;
    }
}
