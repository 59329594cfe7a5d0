/*
 * Timer task that clears effectReleaseTask and releases the effect player.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class ReleaseMediaTask extends TimerTask {
	final ActivityMain activity;

	public ReleaseMediaTask(ActivityMain activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.effectReleaseTask = null;
		try {
			if (activity.effectPlayer != null) {
				activity.effectPlayer.release();
			}
		} catch (Exception e) {
		}
		// The field is nulled even when release throws, so it never keeps pointing at a released
		// or broken player.
		activity.effectPlayer = null;
	}
}
