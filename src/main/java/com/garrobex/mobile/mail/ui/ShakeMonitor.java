/*
 * Watches the accelerometer for shakes and, while the app is in the foreground and the session's
 * shake action is enabled, dispatches a HideEvent on the session event bus. Sensor registration
 * follows the foreground listener callbacks: onForeground registers and onBackground unregisters.
 * release removes the bus listeners, unregisters the sensor and drops the context, and finalize
 * calls it if that has not happened yet.
 */
package com.garrobex.mobile.mail.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.ForceEvent;
import com.garrobex.mobile.mail.event.HideEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;

/**
 * Handles shake monitoring
 */
public class ShakeMonitor implements SensorEventListener, AppGlobals.ForegroundListener {

    /**
     * Weak so the monitor does not keep the context alive; set to null by release.
     */
    private WeakReference<Context> contextRef;
    /**
     * Time of the last accepted shake; reset on each registration so a shake within 500 ms of
     * setup is ignored.
     */
    private long            lastShakeTime;
    EventListener<?>        appSubscriber;
    private SensorManager   sensorManager;
    private Sensor          accelerometer;
    private boolean         inBackground;
    EventListener<ForceEvent> shakeSubscriber;
    /**
     * When false, registration clears the accelerometer instead of listening and onForeground
     * skips setup.
     */
    private boolean         shakeEnabled;
    private boolean         released;

    public ShakeMonitor(Context context)
    {
        contextRef = new WeakReference<Context>(context);
        shakeEnabled = true;
    }

    @Override
    public void finalize()
    {
        if ( !released )
            release();
    }

    public void release()
    {
        // Set first so a later finalize does not run release again.
        released = true;
        AppGlobals.getSession().getEventBus().removeListener( shakeSubscriber);
        AppGlobals.getSession().getEventBus().removeListener( appSubscriber );
        updateSensorRegistration( false );

        contextRef = null;
    }

    /**
     * With doRegister true it fetches the sensor manager and accelerometer if the context is still
     * alive; if not, earlier values (possibly null) are kept.
     */
    public void setupShakeMonitor(boolean doRegister) {

        Logger2.debug("ShakerMonitor", "+++++++ SetupShakeMonitor, doRegister:"+doRegister);

        if(doRegister){
            lastShakeTime = System.currentTimeMillis();

            Context context = contextRef == null ? null : contextRef.get();
            if (context != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            else
            {
                Logger2.debug("ShakerMonitor", "!!! setupShakeMonitor, mContext == null");
            }
        }

        updateSensorRegistration( doRegister );
    }

    private void updateSensorRegistration( boolean doRegister )
    {
        if (doRegister && sensorManager != null) {
            if(accelerometer != null)
            {
                Logger2.debug("ShakerMonitor", "+++ registerShakeListener");
                // Unregistering first keeps repeated foreground calls from adding a second
                // registration.
                sensorManager.unregisterListener(this);
                if ( shakeEnabled )
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                else
                    accelerometer = null;
            }
        } else
        {
            // accelerometer is only assigned right after sensorManager, so a non-null
            // accelerometer means sensorManager is non-null here.
            if(accelerometer != null)
            {
                Logger2.debug("ShakerMonitor", "+++ unregisterShakeListener");
                sensorManager.unregisterListener(this);
            }
            accelerometer = null;
        }
    }

    /**
     * Converts each axis from m/s² to g and takes the vector length; e.g. readings (20, 20, 10)
     * give about (2.04, 2.04, 1.02) g and a magnitude near 3.06, above 2.7, while a device at rest
     * reads about 1 g.
     */
    private boolean isShake(SensorEvent event)
    {
        final float SHAKE_TRESHOLD= 2.7F;
        final int MIN_TIME_BETWEEN_SHAKING_MILLIS = 500;

        boolean isShaked = false;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float gX = x/SensorManager.GRAVITY_EARTH;
        float gY = y/SensorManager.GRAVITY_EARTH;
        float gZ = z/SensorManager.GRAVITY_EARTH;

        double GForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (GForce > SHAKE_TRESHOLD) {
            long now = System.currentTimeMillis();

            // A shake 300 ms after the last accepted one is dropped and lastShakeTime is left
            // unchanged, so the next one must still be 500 ms after the earlier shake.
            if (now - lastShakeTime < MIN_TIME_BETWEEN_SHAKING_MILLIS) {
                // too soon after the previous shake
            }
            else
            {
                lastShakeTime = now;
                isShaked = true;
            }
        }
        return isShaked;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Synchronized so isShake's read and update of lastShakeTime are not interleaved.
        synchronized (this)
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if(isShake(event))
                {
                    Logger2.debug("ShakerMonitor", "++++=== DATA MODEL onSensorChanged, isShaked==true, mIsAppInBackground:"+inBackground);

                    // Requires the global background flag and this monitor's own flag both to be
                    // false, plus the session setting.
                    if(!AppGlobals.isInBackground() && AppGlobals.getSession().isShakeActionEnabled() && !inBackground) {
                        postShakeEvent();
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    void postShakeEvent()
    {
        AppGlobals.getSession().getEventBus().dispatchEvent( new HideEvent() );
    }

    @Override
    public void onForeground() {
        inBackground = false;
        if ( shakeEnabled )
            setupShakeMonitor( true );
    }

    @Override
    public void onBackground() {
        // Set before unregistering so any sensor event still delivered is rejected by the
        // inBackground check.
        inBackground = true;
        setupShakeMonitor( false );
    }
}
