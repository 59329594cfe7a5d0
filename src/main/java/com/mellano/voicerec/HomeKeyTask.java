/*
 * Timer task that sets homeKeyTaskRan and reads the HomeKeyAction setting through a new database
 * handle.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class HomeKeyTask extends TimerTask {
	final ActivityMain activity;

	public HomeKeyTask(ActivityMain activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.homeKeyTaskRan = true;
		BulletProofDatabase db = new BulletProofDatabase(ActivityMain.instance);
		String action = db.getState("HomeKeyAction");
		// "Single Tap" starts the delayed HomeKeySingleTap thread. "Double Tap" and a null setting
		// go straight to executeAction. Any other value does nothing.
		if (action != null && !action.equals("Double Tap")) {
			if (action == null || action.equals("Single Tap")) {
				new Thread(new HomeKeySingleTap(this, action)).start();
			}
		} else {
			activity.executeAction(action);
		}
	}
}
