/*
 * Timer task that watches alarm state. While the activity is closing, paused, prompting or
 * ringing, it only restarts the monitor. Otherwise, with no music playing it clears alarmNotice
 * and schedules another check in 15 seconds. With music playing and a notice pending, it clears
 * the alarm flags and posts StopAlarmPrompt to the UI thread.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class AlarmMonitorTask extends TimerTask {
	final ActivityMain activity;

	public AlarmMonitorTask(ActivityMain activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.closing || ActivityMain.alarmCheckPaused || ActivityMain.alarmPromptShown) {
			activity.restartAlarmMonitor();
		} else {
			if (ActivityMain.alarmRinging) {
				activity.restartAlarmMonitor();
			} else {

				if (!activity.isPlayingMusic()) {
					activity.alarmNotice = null;
					activity.scheduleCheck(15 * 1000L);
				} else {
					if (activity.alarmNotice != null) {
						activity.alarmNotice = null;
						ActivityMain.alarmRinging = false;
						activity.alarmShowing = false;
						// ask them to stop the alarm
						activity.runOnUiThread(new StopAlarmPrompt(this));
					}
				}
			}
		}
	}
}
