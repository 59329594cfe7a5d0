/*
 * Timer task that ends a call timeout: it clears the activity's timer and timeout flag, then
 * refreshes listening state.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class CallTimeoutTask extends TimerTask{
	final ActivityMain activity;
	public CallTimeoutTask(ActivityMain activityMain) {
		super();
		activity = activityMain;
	}

	@Override
	public void run() {
		activity.timeoutTimer = null;
		ActivityMain.timeoutActive = false;
		activity.updateListeningState(true);
	}

}
