package com.mellano.voicerec;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

/**
 * This class provides functionality to a {ActivityMain} or {BackgroundService}
 * object when it is paired with it, which allows it to react to proximity and
 * orientation changes.
 */

public class ProximitySensorController extends PhoneStateListener implements SensorEventListener  {

    /**
     * References the sensor manager
     */
    private SensorManager sensorManager;

    /**
     * References the proximity sensor manager
     */
    Sensor proximitySensor;

    /**
     * References the accelerometer
     */
    Sensor accelerometer = null;

    /**
     * References the orientation sensor
     */
    Sensor orientationSensor = null;

    /**
     * The display manager
     */
    Display display;

    /**
     * Telephony manager reference
     */
    TelephonyManager telephonyManager;

    /**
     * Receives screen on, screen off and user present broadcasts
     */
    private static ScreenReceiver screenReceiver;

    /**
     * The current x value of the accelerometer
     */
    private float currentX;

    /**
     * The current y value of the accelerometer
     */
    private float currentY;

    /**
     * The current z value of the accelerometer
     */
    private float currentZ;

    /**
     * The previous x value of the accelerometer
     */
    private float previousX;

    /**
     * The previous y value of the accelerometer
     */
    private float previousY;

    /**
     * The previous z value of the accelerometer
     */
    private float previousZ;

    /**
     * The remembered shake count
     */
    private static int shakeCount = 0;

    /**
     * The shake accumulation window
     */
    private static long shakeWindowStart = -1;

    /**
     * When the last shake action occurred
     */
    private static long lastActionTime = -1;

    /**
     * When the last accelerometer sample was accepted
     */
    private static long lastSampleTime = -1;

    /**
     * Motion scale (sensitivity)
     */
    private static int motionScale = 10;

    /**
     * The extra threshold that can be set for sensitivity purposes
     */
    private static int extraThreshold = 0;

    /**
     * Remembered last rotation value
     */
    private static int lastOrientation = -1;

    /**
     * Distance value handed to the activity when the proximity sensor is uncovered
     */
    public float distanceReading;

    /**
     * The activity this controller is paired with
     */
    public ActivityMain activity;

    /**
     * Set whether screen is active
     */
    private static boolean screenAllowed = true;

    /**
     * Set whether user has the app enabled
     */
    private static boolean userEnabled = true;

    /**
     * Remember whether screen was idle
     */
    private static boolean screenIdle = true;

    /**
     * Current pitch value
     */
    private static float pitch;

    /**
     * Whether a call is off hook
     */
    public static boolean inCall;

    /**
     * Whether proximity sensor was covered
     */
    private boolean proximityCovered;

    /**
     * Whether listening to sensors or not
     */
    private boolean listening = false;

    /**
     * Minimum proximity
     */
    private float minProximity = -1;

    /**
     * Maximum proximity
     */
    private float maxProximity = -1;

    /**
     * Background voice service
     */
    public BackgroundService service;

    /**
     * Sensitivity level
     */
    private static int sensitivityLevel = 5;

    /**
     * Initialize proximity
     * @param ac
     */
    public ProximitySensorController(ActivityMain ac) {
        // The activity constructor also registers the proximity and orientation sensors on
        // creation; the service constructor leaves both null, so a service-paired controller never
        // receives orientation events and pitch keeps its last static value.
        activity = ac;
        sensorManager = (SensorManager) ac.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.initProximitySensor();
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        display = activity.getWindowManager().getDefaultDisplay();
        lastOrientation = display.getOrientation();
        // Both timestamps start at construction, so the activity path ignores shakes for the first
        // 2000 ms and the service path for the first 5000 ms.
        lastSampleTime = System.currentTimeMillis();
        lastActionTime = System.currentTimeMillis();
        // These fields are static, so this overwrites the scale and threshold for every controller
        // instance, including one paired with the service.
        motionScale = 8;
        extraThreshold = 0;

        //Register to listen to call changes
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen (this, PhoneStateListener.LISTEN_CALL_STATE);
        registerScreenReceiver();
    }

    /**
     * Initialize proximity
     * @param ac
     */
    public ProximitySensorController(BackgroundService ac) {
        // Only the service constructor leaves motionScale at its static value, which is 10 unless
        // an activity controller was created first and set it to 8.
        service = ac;
        sensorManager = (SensorManager) ac.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        display = ((WindowManager) ac.getSystemService(service.WINDOW_SERVICE)).getDefaultDisplay();
        lastOrientation = display.getOrientation();
        lastSampleTime = System.currentTimeMillis();
        lastActionTime = System.currentTimeMillis();

        //Register to listen to call changes
        telephonyManager = (TelephonyManager) ac.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen (this, PhoneStateListener.LISTEN_CALL_STATE);
        registerScreenReceiver();
    }


    public void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // The receiver field is static, so a second controller replaces the first controller's
        // receiver and the first can no longer unregister its own.
        screenReceiver = new ScreenReceiver(this);
        if (service != null) {
            service.registerReceiver(screenReceiver, intentFilter);
        }
        if (activity != null) {
            activity.getApplicationContext().registerReceiver(screenReceiver, intentFilter);
        }
    }

    /**
     * Set the sensitivity value
     */
    public void setSensitivity(int newVal) {
        sensitivityLevel = newVal;
    }

    /**
     * Notifies the user that something happened
     */
    public void notifyUser(String msg) {
        // Now let user know
        if (activity != null) {
            activity.showMessage(msg);
        }
        if (service != null) {
            service.showMessage(msg);
        }
    }

    /**
     * Registration happens only when the setting is exactly "On" and transient_register is true;
     * any other case releases the sensor and clears the reference, so a later isProximityCovered
     * call from the service can re-register it.
     */
    public void updateProximitySensor(boolean transient_register) {
        // Determine whether we need to listen to proximity
        String proximity = getProximitySetting();
        if (proximity != null && proximity.equals("On") && transient_register) {
            if (proximitySensor == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            // Listen to proximity sensor (approach does nothing if screen off)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            if (proximitySensor != null) {
                // Unregister to listen to proximity sensor
                try {
                    // Failures here are swallowed so the reference is still cleared even if the
                    // listener was never registered.
                    sensorManager.unregisterListener(this, proximitySensor);
                } catch(Exception me) {
                }
                proximitySensor = null;
            }
        }
    }

    /**
     * Initialize the sensor
     */
    public void initProximitySensor() {
        // Determine whether we need to listen to proximity
        String proximity = getProximitySetting();
        if (proximity != null && proximity.equals("On")) {
            if (proximitySensor == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            // Listen to proximity sensor (approach does nothing if screen off)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            if (proximitySensor != null) {
                // Unregister to listen to proximity sensor
                try {
                    sensorManager.unregisterListener(this, proximitySensor);
                } catch(Exception me) {
                }
                proximitySensor = null;
            }
        }
    }

    /**
     * Set whether screen is allowed to be enabled
     * @param value
     */
    public void setScreenPolicy(boolean value) {
        // Turning the screen policy off runs the same unregister path as a user disable, because
        // setUserEnabled checks screenAllowed too.
        screenAllowed = value;
        // Adjust whether we are listening to accelerometer and orientation sensors
        setUserEnabled(screenAllowed);
    }

    /**
     * Register all sensors
     */
    protected void registerSensors()
    {
        // Proximity and orientation are registered for the activity every time, whatever the user
        // and screen flags say; only the accelerometer is gated.
        if (activity != null && proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (activity != null && orientationSensor != null) {
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Only the transition from idle registers the accelerometer, so a second call while the
        // screen is active does nothing more; the timestamps are reset to suppress a shake right
        // after wake-up.
        if (userEnabled && screenAllowed && screenIdle) {
            lastSampleTime = System.currentTimeMillis();
            lastActionTime = System.currentTimeMillis();
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            // Now listen to orientation changes
            if (orientationSensor != null) {
                sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            // Listen to proximity sensor (approach does nothing if screen off)
            if (activity != null) {
                this.initProximitySensor();
            }
            listening = true;
        }
        // Now assume screen is on
        screenIdle = false;
    }

    /**
     * Set whether user is enabled or not
     * @param value
     */
    public void setUserEnabled(boolean value) {
        // A disable only takes effect if listening is true; an enable registers nothing while
        // isScreenOn reports the screen as off.
        userEnabled = value;
        if (userEnabled && screenAllowed) {
            // Nothing to do unless the screen is on.
            if (!listening) {
                if (isScreenOn()) {
                    lastSampleTime = System.currentTimeMillis();
                    lastActionTime = System.currentTimeMillis();
                    // Register to listen to events coming in from the sensor manager
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    // Listen to proximity sensor (approach does nothing if screen off)
                    if (proximitySensor != null) {
                        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    // Now listen to orientation changes
                    if (orientationSensor != null) {
                        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    listening = true;
                }
            }
        } else {
            // Unregister if we are listening to sensors
            if (listening) {
                // Unregister to listen to accelerometer
                try {
                    sensorManager.unregisterListener(this, accelerometer);
                } catch(Exception me) {
                }
                // Unregister to listen to orientation sensor
                try {
                    if (orientationSensor != null) {
                        sensorManager.unregisterListener(this, orientationSensor);
                    }
                } catch(Exception me) {
                }
                // Unregister to listen to proximity sensor
                try {
                    if (proximitySensor != null) {
                        sensorManager.unregisterListener(this, proximitySensor);
                    }
                } catch(Exception me) {
                }
                listening = false;
            }
        }
    }

    /**
     * Unregisters all sensors
     */
    protected void unregisterSensors()
    {
        try {
            // Unregister to listen to proximity sensor
            if (activity != null && proximitySensor != null) {
                sensorManager.unregisterListener(this, proximitySensor);
            }
        } catch(Exception me) {
        }
        try {
            // Unregister to listen to orientation sensor
            if (activity != null && orientationSensor != null) {
                sensorManager.unregisterListener(this, orientationSensor);
            }
        } catch(Exception me) {
        }
        // The accelerometer is released only when enabled and not yet idle; in other states it was
        // never registered by registerSensors.
        if (userEnabled && screenAllowed) {
            if (!screenIdle) {
                // Unregister to listen to accelerometer
                try {
                    sensorManager.unregisterListener(this, accelerometer);
                } catch(Exception me) {
                }
                // Unregister to listen to orientation sensor
                try {
                    if (orientationSensor != null) {
                        sensorManager.unregisterListener(this, orientationSensor);
                    }
                } catch(Exception me) {
                }
                listening = false;
            }
        }
        // Now assume we don't need to listen to accelerometer
        screenIdle = true;
    }

    /**
     * Sets whether proximity sensor is covered
     */
    public void setProximityCovered(boolean value) {
        this.proximityCovered = value;
    }

    // The names the voice modes use for isProximityCovered (phone held to the ear) and
    // setProximityCovered
    public boolean isNear() { return isProximityCovered(); }
    public boolean isActive() { return isProximityCovered(); }
    public boolean isEnabled() { return isProximityCovered(); }
    public boolean useFullGain() { return isProximityCovered(); }
    public void setNear(boolean value) { setProximityCovered(value); }
    public void setActive(boolean value) { setProximityCovered(value); }
    public void setProximity(boolean value) { setProximityCovered(value); }

    /**
     * Unregisters from receiving broadcasts when main activity is being
     * stopped.
     */
    public void unregisterScreenReceiver() {
        // Whichever host registered the receiver is the one that unregisters it; exceptions from a
        // receiver that was not registered are ignored.
        if (screenReceiver != null) {
            try {
                if (activity != null) {
                    activity.getApplicationContext().unregisterReceiver(screenReceiver);
                }
                if (service != null) {
                    service.unregisterReceiver(screenReceiver);
                }
            } catch (Exception ex) {
            }
            screenReceiver = null;
        }
    }

    /**
     * Returns whether the screen is considered idle
     */
    public boolean isScreenIdle() {
        return screenIdle;
    }

    /**
     * Indicates whether phone is pointed up
     * @return
     */
    public boolean isTiltedInRange() {
        // Pitch comes from the orientation sensor in degrees; values strictly between 30 and 150
        // are treated as pointing up, which suppresses both proximity and shake handling.
        return (pitch > 30 && pitch < 150);
    }

    /**
     * Indicates whether there is proximity between screen and phone
     * @return
     */
    public boolean isProximityCovered() {
        // For the service, a proximity sensor that was released is registered again on demand
        // before the cached state is read.
        if (service != null && proximitySensor == null) {
            // Re-register the proximity sensor if it was released
            updateProximitySensor(true);
        }
        return proximityCovered;
    }

    /**
     * Indicates whether a call is in progress
     * @return
     */
    public boolean isInCall() {
        int callState = telephonyManager.getCallState();
        // Ringing is not treated as in a call, but the inCall flag set by onCallStateChanged still
        // forces true while off hook.
        return (callState != TelephonyManager.CALL_STATE_IDLE &&
                callState != TelephonyManager.CALL_STATE_RINGING) || inCall;
    }

    /**
     * Indicates whether the phone is ringing or in a call
     * @return
     */
    public boolean isCallActive() {
        return (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Returns proximity setting
     */
    public String getProximitySetting() {
        String proximitySetting = null;
        // When both hosts are set, the service setting wins because it is read last; null means
        // neither host is set or the setting is absent.
        if (activity != null) {
            proximitySetting = activity.db.getSetting("ProximityEnabled");
        }
        if (service != null) {
            proximitySetting = BackgroundService.settingsDb.getSetting("ProximityEnabled");
        }
        return proximitySetting;
    }

    /**
     * Called when a new shake action occured
     */
    public void handleShake() {
        // Ignore shakes when in a call
        if (isInCall()) {
            return;
        }
        if (lastOrientation != display.getOrientation()) {
            lastOrientation = display.getOrientation();
        }
        long now = System.currentTimeMillis();
        // Shakes are counted inside a 1500 ms window; the first shake after the window expires
        // starts a new window with count zero.
        if (now - shakeWindowStart > 1500) {
            shakeWindowStart = now;
            shakeCount = 0;
        }
        // The comparison uses the count before increment. With extraThreshold 0 and sensitivity 5,
        // (11-5)/2 = 3, so the fourth shake in the window fires; sensitivity 10 gives 0 and the
        // first shake fires.
        if (shakeCount++ >= (extraThreshold + (11 - sensitivityLevel)/2)) {
            shakeCount = 0;
            // Setting the window start to 0 forces the next shake to open a fresh window instead
            // of continuing the old count.
            shakeWindowStart = 0;
            if (activity != null) {
                // Prevent spurious shake activation
                if (now - lastActionTime < 2000) {
                    return;
                }
                lastActionTime = now;
                // A shake acts only when no listening, speaking, dialog or command is active, and
                // the device is in car mode by neither the app setting nor the UI mode.
                if (!ActivityMain.listeningActive && !ActivityMain.speakingActive && !ActivityMain.dialogActive && !ActivityMain.commandActive) {
                    if (!activity.isInCarMode() && activity.uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
                        // Not in car mode, so act on the shake
                        activity.onShakeDetected();
                    }
                }
            } else if (service != null) {
                // Prevent spurious shake activation
                if (now - lastActionTime < 5000) {
                    return;
                }
                lastActionTime = now;
                // Determine whether we are in car mode
                String inCarSetting;
                // When the user has disabled the app, the shake is consumed here and the action
                // timer is still updated.
                if (userEnabled) {
                    inCarSetting = BackgroundService.settingsDb.getSetting("InCarMode");
                    if (inCarSetting != null && inCarSetting.equals("On")) {
                        // Determine whether we are in car mode
                        if (service.uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
                            // Stop listening to motion while in car mode
                            this.setScreenPolicy(false);
                        } else {
                            service.onShakeDetected();
                        }
                    } else {
                        service.onShakeDetected();
                    }
                }
            }
        }
    }

    /**
     * Return current orientation
     */
    public int getOrientation() {
        return  display.getOrientation();
    }

    /**
     * Return true when screen is on
     */
    public boolean isScreenOn() {
        if (screenReceiver != null) {
            // Without a receiver, the screen is assumed on so sensor registration is not blocked.
            return screenReceiver.isScreenOn();
        }
        return true; // Screen on is the default state
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
     * .Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Listen to call state events originated on the application level.
     * @see android.telephony.PhoneStateListener#onCallStateChanged(int, java.lang.String)
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Only off hook counts as in a call; ringing and idle both clear the flag.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                inCall = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                inCall = true;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                inCall = false;
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware
     * .SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any exception from sensor processing is swallowed so a bad event cannot stop later
        // events.
        try {
            /**
             * Track the orientation sensor.
             */
            if (orientationSensor != null && event.sensor == orientationSensor) {
                // Remember the pitch (used to see if pointing up)
                pitch = event.values[1];
                return;
            }

            /**
             * Adjust the proximity listener.
             */
            if (proximitySensor != null && event.sensor == proximitySensor) {
                // Don't listen to proximity if device is tilted up
                if (isTiltedInRange()) {
                    return;
                }
                // Ignore the event if the activity blocks sensor input
                if (activity != null && activity.isSensorInputBlocked()) {
                    return;
                }
                // Ignore the event if sensor input is not enabled
                if (activity != null && !ActivityMain.sensorInputEnabled) {
                    return;
                }

                // Reuses currentX as scratch for the proximity distance, which overwrites the
                // accelerometer value that the next shake delta uses.
                currentX = event.values[0];
                distanceReading = currentX;
                // -1 marks "no reading yet"; the first event sets both min and max, so no covered
                // state is possible until a larger reading has been seen.
                if (currentX < minProximity || minProximity == -1) {
                    // Update the minimum value (which should be the closest approach).
                    // Actually this is NOT an approach value but an absolute distance
                    // measurement to the closest object we may be encountering.
                    minProximity = currentX;
                }
                if (currentX > maxProximity) {
                    // Update the maximum value (which should be the sensor's upper limit).
                    maxProximity = currentX;
                }
                // Covered means the reading equals the smallest distance seen and a larger one has
                // been seen too; both host branches test the same thing, so the effect is to
                // require a paired host.
                if (currentX == minProximity && (
                        (activity != null && minProximity < maxProximity) ||
                        (service != null && minProximity < maxProximity)))  {
                    if (!proximityCovered) {
                        String proxType = getProximitySetting();
                        // A missing setting is treated the same as "On" here.
                        if (proxType == null || proxType.equals("On")) {
                            // Remember that the sensor is covered
                            proximityCovered = true;
                            if (activity != null && ActivityMain.activityRunning) {
                                if (screenIdle) {
                                    // proximityCovered stays true while the screen is idle, so
                                    // releasing later still runs the reset path.
                                    return;
                                }
                                // In car mode, proximity may start a press and hold
                                if (activity.isInCarMode()) {
                                    String proximityEnabled = activity.db.getSetting("InCarModeProximity");
                                    if (proximityEnabled != null && (proximityEnabled.equals("On") || proximityEnabled.equals("Two Step"))) {
                                        activity.startProximityPress();
                                        return;
                                    }
                                }
                                // Activate by proximity if enabled
                                String proximityEnabled = activity.db.getSetting("ProximityActivation");
                                if (proximityEnabled != null && proximityEnabled.equals("On")) {
                                    activity.activateByProximity();
                                }
                            }
                        }
                    }
                } else {
                    // Now we detect the absence of approach (second phase of proximity detection)
                    if (proximityCovered) {
                        // distanceReading is the reading that uncovered the sensor; zero skips the
                        // release callback but the reset still runs.
                        if (distanceReading != 0) {
                            if (activity != null && ActivityMain.activityRunning && !screenIdle) {
                                activity.onProximityReleased(distanceReading);
                            }
                        }
                        // Let the activity know the sensor is no longer covered
                        if (activity != null) {
                            activity.resetProximityState();
                        }
                    }
                    proximityCovered = false;
                }
                return;
            }

            /**
             * Adjust the accelerometer listener.
             */
            if (event.sensor == accelerometer) {
                // Check if screen might be off
                if (activity != null && screenIdle) {
                    return;
                }
                // Don't listen to sensors if the activity is not running
                if (activity != null && !ActivityMain.activityRunning) {
                    return;
                }
                // Don't listen to proximity if device is tilted up
                if (isTiltedInRange()) {
                    return;
                }
                // Ignore the event if the activity blocks sensor input
                if (activity != null && activity.isSensorInputBlocked()) {
                    return;
                }
                // Ignore the event if sensor input is not enabled
                if (activity != null && !ActivityMain.sensorInputEnabled) {
                    return;
                }
                // Get values for later use
                float[] values = event.values;
                long curTime = System.currentTimeMillis();
                // Samples closer than 70 ms to the last accepted one are dropped; timeDiff is
                // therefore always above 70, so the division cannot be by zero.
                if (curTime - lastSampleTime > 70) {			// At least 70 ms since last sample accepted
                    long timeDiff = curTime - lastSampleTime;
                    lastSampleTime = curTime;
                    currentX = values[0];
                    currentY = values[1];
                    currentZ = values[2];
                    // Check "shake" aspect
                    float delta = currentX + currentY + currentZ - previousX - previousY - previousZ;
                    // Force is the summed axis change per millisecond scaled by 10000. For example
                    // a delta of 2 over 100 ms gives 200.
                    float force = Math.abs(delta) / timeDiff * 10000;
                    // With sensitivity 5 and scale 8 the threshold is 6*80-50 = 430; sensitivity
                    // 10 with scale 10 gives 50.
                    if (force > ((11 - sensitivityLevel)*(motionScale*10) - 50)) {
                        handleShake();
                    }
                    previousX = currentX;
                    previousY = currentY;
                    previousZ = currentZ;
                }
                return;
            }

        } catch (Exception ex) {
        }
    }

}
