/*
 * Timer task that calls refresh(true) on the activity passed to its constructor rather than on the
 * shared static instance.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class RefreshTimerTask extends TimerTask {

	final ActivityMain activity;
	public RefreshTimerTask( ActivityMain inActivity ) {
		activity = inActivity;
	}
	@Override
	public void run() {
		activity.refresh( true );
	}

}
