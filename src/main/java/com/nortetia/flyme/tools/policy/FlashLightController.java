/*
 * Drives a blinking flash through a FlashLight from FlashLightFactory, with every step scheduled
 * on the caller's Handler. startFlashing posts turnOnRunnable, which lights the flash and posts
 * turnOffRunnable. That step darkens the flash and then either posts the next on-step after
 * flashIntervalMs or ends with turnOff. currentRunnable holds the pending step and also marks that
 * a cycle is running; startFlashing and cancelFlashing both check it. In pocket mode a proximity
 * listener feeds sensorValue, which gates each on-step.
 */
package com.nortetia.flyme.tools.policy;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

public class FlashLightController implements SensorEventListener {
    private static FlashLightController instance;

    private Context context;

    /**
     * Remaining blinks after the current one; startFlashing sets it and turnOffRunnable counts it
     * down.
     */
    private int flashCount;
    private int flashIntervalMs;
    /**
     * Each blink keeps the flash on for flashOnMs. The gap before the next blink is
     * flashIntervalMs.
     */
    private int flashOnMs = 100;
    private boolean pocketMode;
    /**
     * Guards against registering or unregistering the proximity listener twice.
     */
    private boolean registered;
    private Handler handler;
    private PowerManager powerManager;
    /**
     * Last proximity reading. Registration resets it to 0, so with pocket mode on the flash stays
     * dark until a positive reading arrives.
     */
    private float sensorValue;

    private FlashLight flashLight;

    private Runnable turnOnRunnable;
    private Runnable turnOffRunnable;
    /**
     * The step currently posted to the handler, or null when no cycle is running.
     */
    private Runnable currentRunnable;

    private static String TAG = "FlashLightController";

    {
        flashIntervalMs = 800;
        pocketMode = true;
    }

    private FlashLightController(Context context, Handler callerHandler) {
        this.context = context;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        flashLight = FlashLightFactory.getInstance(context, callerHandler);
        handler = callerHandler;
        turnOnRunnable = new Runnable() {
            public void run() {
                processOnFlash();
                currentRunnable = null;
                handler.postDelayed(turnOffRunnable, flashOnMs);
                currentRunnable = turnOffRunnable;
            }
        };
        turnOffRunnable = new Runnable() {
            public void run() {
                processOffFlash();
                currentRunnable = null;
                // a negative count means flashing repeats until stopped
                if (flashCount != 0) {
                    if (flashCount > 0) {
                        --flashCount;
                    }
                    handler.postDelayed(turnOnRunnable, flashIntervalMs);
                    currentRunnable = turnOnRunnable;
                } else {
                    // The count is used up, so the final turnOff follows the last blink's
                    // turnOffFlash.
                    turnOff();
                }
            }
        };
    }

    private void registerSensor() {
        if (!registered) {
            registered = true;
            sensorValue = 0;
            Log.d(TAG, "registerListener");
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Each reading is stored by onSensorChanged and read by the next on-step.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterSensor() {
        if (registered) {
            registered = false;
            Log.d(TAG, "unRegisterSensorListener");
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        }
    }

    private void initFlashLight() {
        flashLight.init(context, handler);
    }

    private void processOffFlash() {
        Log.d(TAG, "processOffFlash: mSensorValue=" + sensorValue + ",mPocketMode=" + pocketMode);
        flashLight.turnOffFlash();
    }

    /**
     * Only the first call builds the controller; the context and handler passed on later calls are
     * ignored.
     */
    public static FlashLightController getInstance(Context context, Handler callerHandler) {
        synchronized (FlashLightController.class) {
            if (instance == null) {
                instance = new FlashLightController(context, callerHandler);
            }
            return instance;
        }
    }

    private void processOnFlash() {
        Log.d(TAG, "processOnFlash: mSensorValue=" + sensorValue + ",mPocketMode=" + pocketMode);
        // in pocket mode the flash only turns on when the proximity sensor is not covered
        if (sensorValue > 0 || !pocketMode) {
            flashLight.turnOn();
        }
    }

    public void turnOff() {
        flashLight.turnOff();
    }

    /**
     * The pending step is removed, and the flash is forced dark with turnOffFlash, only if a cycle
     * was running. When off is true, turnOff is also called. startFlashing passes false and
     * stopFlashing passes true.
     */
    protected void cancelFlashing(boolean off) {
        if (currentRunnable != null) {
            handler.removeCallbacks(currentRunnable);
            currentRunnable = null;
            processOffFlash();
        }
        if (off) {
            turnOff();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first value is used; for a proximity sensor this is the distance reading.
        sensorValue = event.values[0];
        Log.d(TAG, "onSensorChanged=" + sensorValue);
    }

    public void stopFlashing() {
        cancelFlashing(true);
    }

    public void setFlashIntervalMs(int flashIntervalMs) {
        this.flashIntervalMs = flashIntervalMs;
    }

    /**
     * Starts a cycle unless one is already running. Without cancelPrevious, a call made during an
     * existing cycle is ignored.
     */
    public void startFlashing(int startDelay, int flashCount, boolean cancelPrevious) {
        if (handler == null) {
            return;
        }
        if (cancelPrevious) {
            cancelFlashing(false);
        }
        Log.d(TAG, "currentRunnable=" + currentRunnable);
        if (currentRunnable != null) {
            return;
        }
        // The backend is initialized again before every cycle, on top of the init done by the
        // factory.
        initFlashLight();
        // Example: a flashCount of 3 stores 2. The off-steps count 2 down to 1 and then 1 down to
        // 0; the third off-step sees 0 and calls turnOff, giving three blinks. Zero or a negative
        // count becomes -1, so blinking goes on until it is stopped.
        this.flashCount = ((flashCount > 0) ? (flashCount - 1) : -1);
        currentRunnable = turnOnRunnable;
        // The start delay is raised to at least 2 ms, so zero or negative values still post a
        // delayed step.
        handler.postDelayed(turnOnRunnable, (startDelay < 2) ? 2 : startDelay);
    }

    /**
     * Enabling pocket mode registers the proximity listener. Disabling it removes the listener and
     * lets every on-step light the flash.
     */
    public void setPocketMode(boolean pocketMode) {
        this.pocketMode = pocketMode;
        if (this.pocketMode) {
            registerSensor();
        } else {
            unregisterSensor();
        }
    }
}
