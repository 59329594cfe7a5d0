package com.mellano.voicerec;

import android.media.AudioManager;

import java.util.TimerTask;

/**
 * Runs once, 5 seconds after startFlipCheck. It silences the ringer if the phone lies face down,
 * then always stops the orientation sensor and releases the wake lock.
 */
public class ProximityCheckTask extends TimerTask {

	final ProximitySensorListener proximitySensorListener;
	
	public ProximityCheckTask(ProximitySensorListener psl) {
		proximitySensorListener = psl;
	}

	@Override
	public void run() {

		// if average pitch of more than 160 degrees and roll of less than 10 degrees
		if (proximitySensorListener.accelSum / proximitySensorListener.sampleCount > 160f
				&& Math.abs(proximitySensorListener.lastZ) < 10f) {
			// only when the ringer is on normal
			if (proximitySensorListener.service.audioManager
					.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				String proximitySetting = BackgroundService.settings
						.getSetting("FlipOverProximity", true);
				if (proximitySetting != null
						&& proximitySetting.endsWith("/Notify")) {
					// if /Notify use ringer adjust for silent setting
					proximitySensorListener.service.notifyUser("silent", -2, null);

				} else {
						proximitySensorListener.service.notifyUser("Silent mode activated", 5);
				}
				try {
					// Leaves 5 seconds for the notice to be seen before the ringer mode changes.
					Thread.sleep(5000);
				} catch (Exception ex) {

				}
				// proximitySetting is non-null here, because the FlipOverProximity check in
				// isFlipOverProximity already passed; a value starting with "Mute" means silent,
				// anything else vibrate.
				if (proximitySetting.startsWith("Mute")) {
					proximitySensorListener.service.audioManager
							.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				} else {
					proximitySensorListener.service.audioManager
							.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				}
				// Marks the ringer as changed so the proximity listener stays registered and
				// restoreRinger can undo it.
				proximitySensorListener.ringerSilenced = true;
			}
		} else {
			// give up after repeated failed checks
			if (proximitySensorListener.checkCount++ > 3) {
				// disable sensor listening for car mode and ring silence since
				// we did our best to check
				proximitySensorListener.setActive(false);
			}
		}
		// Restore to normal settings
		proximitySensorListener.stopOrientation();
		if (proximitySensorListener.wakeLock != null) {
			try {
				proximitySensorListener.wakeLock.release();
			} catch (Exception ex) {

			}
			proximitySensorListener.wakeLock = null;
		}
	}	
}
