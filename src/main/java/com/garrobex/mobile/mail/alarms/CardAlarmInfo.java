/*
 * Holds one card's alarm period as start and expiry times in epoch milliseconds, which AlarmUtils
 * compares with System.currentTimeMillis. It also holds a state in which 0 means no alarm, and all
 * three values can be changed after construction.
 */
package com.garrobex.mobile.mail.alarms;

public class CardAlarmInfo {
    private long startTime;
    private long expiryTime;
    private int state;

    public CardAlarmInfo(long time, long expiryTime, int state){
        setStartTime(time);
        setExpiryTime(expiryTime);
        setState(state);
    }

    public void setStartTime(long startTime){
        this.startTime = startTime;
    }

    public void setExpiryTime(long expiryTime){
        this.expiryTime = expiryTime;
    }

    public void setState(int state){
        this.state = state;
    }


    public long getStartTime()
    {
        return startTime;
    }

    public long getExpiryTime()
    {
        return expiryTime;
    }

    public int getState()
    {
        return state;
    }
}
