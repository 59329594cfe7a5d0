/*
 * Keeps a screen-on flag in step with the screen broadcasts and switches the controller's sensors
 * to match. The flag starts from the power manager's interactive state.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Follows the screen for a ProximitySensorController: screen off releases the motion sensors,
 * screen on and user present register them again.
 */
public class ScreenReceiver extends BroadcastReceiver {

	final ProximitySensorController controller;
	/**
	 * Stays true when neither a context nor a power manager is available.
	 */
	private boolean screenOn = true;

	public ScreenReceiver(ProximitySensorController controller) {
		this.controller = controller;
		Context context = controller.activity != null ? controller.activity : controller.service;
		if (context != null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				screenOn = pm.isInteractive();
			}
		}
	}

	public boolean isScreenOn() {
		return screenOn;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			screenOn = false;
			controller.unregisterSensors();
		} else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
			screenOn = true;
			controller.registerSensors();
		}
	}
}
