/*
 * Lets the user seek within the music player using a seek bar. Touching the bar pauses playback.
 * Releasing it seeks to the chosen point and resumes playback.
 */
package com.mellano.voicerec;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ActivityMain activity;

	SeekBarListener(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Removing the progress runnable first keeps scheduled progress updates from moving the
		// bar while the user drags it.
		activity.handler.removeCallbacks(activity.progressRunnable);
		if (activity.musicPlayer != null && activity.musicPlayer.isPlaying()) {
			activity.musicPlayer.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.handler.removeCallbacks(activity.progressRunnable);
		if (activity.musicPlayer != null) {
			try {
				// TextUtil.progressToPosition maps the bar position onto the track's duration to
				// get the seek offset. An exception, for example from a player in an unsuitable
				// state, is logged and playback is not resumed.
				int duration = (int) activity.musicPlayer.getDuration();
				int currentProgress = TextUtil
						.progressToPosition(seekBar.getProgress(), duration);

				activity.musicPlayer.seekTo(currentProgress);
				activity.musicPlayer.start();
				activity.updateProgress();
			} catch (Exception e) {
				activity.logException(e);
			}
		}
	}
}
