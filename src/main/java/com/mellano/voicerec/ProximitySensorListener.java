/*
 * Watches the proximity sensor and, depending on settings, either silences the ringer when the
 * phone is turned over or stops voice monitoring when something moves away from the sensor in car
 * mode. setActive(true) registers the proximity listener. On the first near reading with the
 * flip-over option, startFlipCheck registers the orientation sensor, takes a partial wake lock and
 * schedules a ProximityCheckTask for five seconds later. Orientation events feed the
 * package-private fields that the task reads, and the task may set ringerSilenced, then
 * unregisters orientation and releases the lock. The next proximity reading restores a silenced
 * ringer.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Timer;

public class ProximitySensorListener implements SensorEventListener {
	private boolean wasNear;
	/**
	 * -1 marks that no reading has arrived yet. A reading counts as near only when it equals the
	 * lowest seen and is below the highest, so the first reading never counts; with readings 5
	 * then 0, the 0 is near and a later 5 is far.
	 */
	private float minDistance = -1, maxDistance = 0f;
	public BackgroundService service;
	private SensorManager sensorManager;
	Sensor proximitySensor;
	Sensor orientationSensor;
	Timer flipTimer;
	int sampleCount = 0;
	/**
	 * accelSum sums absolute pitch over sampleCount events, and ProximityCheckTask divides the two
	 * to get the average pitch it compares with 160.
	 */
	float accelSum = 0f, lastZ = 0f;
	/**
	 * ProximityCheckTask post-increments this on each failed check and deactivates once the old
	 * value exceeds 3, so on the fifth failure; setActive(true) resets it.
	 */
	int checkCount = 0;
	/**
	 * While true, setActive(false) keeps the proximity listener registered, so the next reading
	 * can reach restoreRinger.
	 */
	boolean ringerSilenced = false;
	PowerManager.WakeLock wakeLock = null;
	
	public ProximitySensorListener(BackgroundService backgroundService) {
    	super();
    	service = backgroundService;
    	sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);

    }
    
    public void setActive(boolean active) {
    	//if enabled and listening
    	if (isProximityEnabled() && active == true) {
    		checkCount = 0;
    		wasNear = false;
    		if (proximitySensor == null) 
        		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    	} else {//if not enabled or paused listening
        	cancelTimer();
    		stopOrientation();
    		if (wakeLock != null) {
    			if (wakeLock.isHeld())
    				wakeLock.release();
    			wakeLock = null;
    		}

    		//keep listening while the ringer is silenced so it can be restored
    		if (!ringerSilenced) {
    			if (proximitySensor != null) {
    				try {
    					sensorManager.unregisterListener(this, proximitySensor);
    				} catch (Exception e) {
    				}
    				proximitySensor = null;
    			}
    		}
    	}
    }

	public boolean isProximityEnabled() {
		String value = BackgroundService.settings.getSetting("ProximityEnabled", true);
		return (value != null && value.equals("On") && (isInCarModeProximity() || isFlipOverProximity()));
	}

	public boolean isInCarModeProximity() {
		String settingCar = BackgroundService.settings.getSetting("InCarModeProximity", true);
		if (settingCar != null && (settingCar.equals("On") || settingCar.equals("Two Step"))) {
			String settingCarMode = BackgroundService.settings.getSetting("InCarMode", true);
			return (settingCarMode != null && settingCarMode.equals("On"));
		}
		return false;
	}

	public boolean isFlipOverProximity() {
		String setting = BackgroundService.settings.getSetting("FlipOverProximity", true);
		// Flip-over needs InCarMode off or unset, while car mode proximity needs it "On", so at
		// most one of the two checks is true at a time.
		if (setting != null && !setting.equals("Off")) {
			String settingCar = BackgroundService.settings.getSetting("InCarMode", true);
			return (settingCar == null || settingCar.equals("Off"));
		}
		return false;
	}

	public void startFlipCheck() {
		try {
			sampleCount = 0;
			accelSum = 0f;
			// Runs only when no orientation check is pending, so a repeated call does not start a
			// second timer or wake lock.
			if (orientationSensor==null) {
				orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
				//stop any previous timer
				cancelTimer();
				//start a wake lock so we can handle this
				if (wakeLock == null) {
					PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
					if (pm != null)
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
					if (wakeLock != null)
						wakeLock.acquire();
				}
				//check the orientation after 5 seconds
				flipTimer = new Timer();
				ProximityCheckTask timerTask = new ProximityCheckTask(this);
				// The task runs on the Timer's own thread 5000 ms later, not on the thread that
				// delivers sensor callbacks.
				flipTimer.schedule(timerTask, 5000);				
			}
		} catch (Exception e2) {
		}
	}

	public void cancelTimer() {
		if (flipTimer != null) {
			flipTimer.cancel();
			flipTimer = null;
		}
	}

	public void stopOrientation() {
		if (orientationSensor!= null) {
			try {
				sensorManager.unregisterListener(this, orientationSensor);
			} catch (Exception ex) {
			}
			orientationSensor = null;
		}
	}

	@Override
	/**
	 * Not used
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			// For TYPE_ORIENTATION, values[1] is pitch in degrees and values[2] is roll.
			if (orientationSensor!=null && (event.sensor == orientationSensor)) {
				//Pitch
				accelSum += Math.abs(event.values[1]);
				//Roll
				lastZ = event.values[2];
				sampleCount++;
				
			} else if (proximitySensor !=null && (event.sensor == proximitySensor)) {
				float distance = event.values[0];
				if (distance < minDistance || minDistance == -1)
					minDistance = distance;
				if (distance > maxDistance) 
					maxDistance = distance;
				//restore ringer if it was silenced
				restoreRinger();
				if (distance == minDistance && minDistance < maxDistance) {
					//really near
					if (!wasNear) {
						//ensure we're still enabled
						if (isProximityEnabled()) {
							wasNear = true;
							if (isFlipOverProximity()) {
								//if ring option is on
								startFlipCheck();
							}
						} else {
							//disable just in case
							setActive(false);
						}
					}
				} else {
					//if turned off from near 
					if (wasNear && isInCarModeProximity()) {
						//turn off voice command listening
						service.setMonitoring(false);
						ArrayList display = new ArrayList();
						String inCarMode = BackgroundService.settings.getSetting("InCarModeProximity", true);
						// "On" passes a null list to notifyInCarMode, while "Two Step" passes an
						// empty one.
						if (inCarMode != null && inCarMode.equals("On")) {
							display = null;
						} 
						service.notifyInCarMode(display);
					}
					wasNear = false;
				}
			}
		} catch (Exception e) {
			//leave app running
		}
	}

	private void restoreRinger() {
		if (ringerSilenced) {
			//restore sound for ringer
    		service.audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		ringerSilenced = false;    							
		}
	}

	public void deactivate() {
		//disable sensor listening
		setActive(false);
	}
}
