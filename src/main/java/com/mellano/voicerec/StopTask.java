/*
 * Timer task that ends a recognition session, unless the activity is closing. A hard stop restores
 * the system volume, marks the activity as not listening and drops the stop task and timer
 * references. If checkAfterStop is set, it also schedules a check in 5 seconds. A soft stop posts
 * RecognizerStopRequest to the UI thread. Any exception is logged.
 */
package com.mellano.voicerec;

import android.media.AudioManager;
import android.os.Build;

import java.util.TimerTask;

public class StopTask extends TimerTask {
	final ActivityMain activity;

	boolean hardStop = false;

	public StopTask(ActivityMain activity, boolean hard) {
		super();
		this.activity = activity;
		this.hardStop = hard;
	}

	@Override
	public void run() {
		try {
			if (!activity.closing) {
				if (hardStop) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// restore the saved system stream volume
						if ((!ActivityMain.keepStreamVolume || activity.recognizerRequestCode == 9997)
								&& activity.savedSystemVolume > 0) {
							// Restores the volume only on Jelly Bean or later, only when a
							// positive value was saved, and only when keepStreamVolume is off or
							// the request code is 9997.
							activity.audioManager.setStreamVolume(
									AudioManager.STREAM_SYSTEM, activity.savedSystemVolume, 0);
						}
					}

					activity.setListening(false);
					activity.recognizerStopTask = null;
					activity.recognizerStopTimer = null;
					if (ActivityMain.checkAfterStop) {
						activity.scheduleCheck(5000L);
					}

				} else {
					activity.runOnUiThread(new RecognizerStopRequest(this));
				}
			}
		} catch (Exception e) {
			activity.logException(e);
		}
	}
}
