package com.mellano.voicerec;

import java.util.TimerTask;

/*
 * Restarts the recognizer on the UI thread if it is no longer listening.
 */
public class PeriodicCheckTask extends TimerTask {
	/**
	 * Timer thread; the check itself runs on the UI thread.
	 */
	final ActivityMain activity;

	public PeriodicCheckTask(ActivityMain activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new RecognizerRestartCheck(this));
	}
}
