/*
 * Raises the alarm volume by 0.05 every 1.5 seconds while the alarm is playing. Starting from
 * 0.05, the 19th step reaches 1.0, about 28.5 seconds in, and rescheduling stops there because 1.0
 * is not below 0.96.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class VolumeRampTask extends TimerTask {
	final AlarmPlayer owner;

	public VolumeRampTask(AlarmPlayer alarmPlayer) {
		super();
		this.owner = alarmPlayer;
	}

	@Override
	public void run() {
		if (owner.playing && owner.player != null) {
			owner.volume += 0.05f;
			owner.player.setVolume(owner.volume, owner.volume);
			if (owner.volume < .96f) {
				owner.scheduleVolumeRamp();
			}
		}
	}

}
