package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Timer;

/*
 * Handles alarm playback
 */
public class AlarmPlayer {
	/**
	 * Message codes handled by AlarmPlayerHandler.
	 */
	private static final int MSG_START_PLAYBACK = 1001;
	private static final int MSG_ALARM_TICK = 1000;
	/**
	 * 300 seconds, used when the AlarmTimeout setting is missing or can't be parsed.
	 */
	final static int defaultTimeoutSeconds = 300;
	final static int defaultSnoozeSeconds = 5 * 60;
	/**
	 * Vibrates 500 ms, then pauses 500 ms; with repeat index 0 it repeats until cancelled.
	 */
	private static final long[] VIBRATE_PATTERN = { 500, 500 };

	private Handler handler = new AlarmPlayerHandler(this);
	private Vibrator vibrator;
	MediaPlayer player;
	float volume = 0;
	TickListener listener;
	boolean playing = false;
	ActivityMain activity = null;
	CalendarEvent reminder = null;
	int ticks = 0;

	public AlarmPlayer(ActivityMain activity, CalendarEvent reminder) {
		this.activity = activity;
		this.reminder = reminder;
		this.vibrator = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Only reminders without an externalId are deleted from the calendar; the pending entry and
	 * sequence number are always reset.
	 */
	private void clearReminder() {
		// clear the reminder
		if (reminder.externalId == null || reminder.externalId.equals("")) {
			activity.calendarHelper.deleteEvent(reminder, "_id = ?",
					new String[] { reminder.id });
		}
		// set the reminder record to 0
		ActivityMain.pendingReminders.remove(reminder.id);
		ActivityMain.instance.currentReminder = null;
		ActivityMain.instance.db.setInt("lastReminderSeqNum", 0);
	}

	private void setRawSource(Resources resources, MediaPlayer player, int id)
			throws IOException {
		// A missing resource leaves the player without a data source, so prepare fails.
		AssetFileDescriptor afd = resources.openRawResourceFd(id);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
		}
	}

	private void startPlayback(MediaPlayer player, Uri musicUri, String mp3,
			boolean fallbackOnly) throws IOException {
		// Order of preference is the ringtone URI, then the MP3 path, then the built-in alarm
		// sound.
		if (musicUri == null) {
			if (mp3 == null || mp3.equals("")) {
				// just as a failsafe, play a default sound
				setRawSource(activity.getResources(), player,
						SoundResources.alarmSound);
			} else {
				// set the MP3
				player.setDataSource(mp3);
			}
		} else {
			player.setDataSource(activity, musicUri);
		}

		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		// Fallback playback does not loop, so the quiet in-call sound ends by itself.
		if (fallbackOnly != true) {
			player.setLooping(true);
		}
		player.prepare();
		player.start();
	}

	/**
	 * Setting values look like "<number> <unit>", read as minutes; "10 minutes" gives 600 seconds.
	 * A value with no space fails to parse and keeps the default.
	 */
	private void scheduleTimeout() {
		// get the timeout alarm time
		String retString = activity.db.getState("AlarmTimeout");
		int timeout = defaultTimeoutSeconds;
		if (retString != null) {
			try {
				retString = retString.substring(0, retString.indexOf(" "));
				timeout = Integer.parseInt(retString);
				timeout *= 60; // get the # of seconds
			} catch (Exception e) {
			}
		}
		// this causes the alarm to auto-timeout, by default in 5 minutes
		handler.sendMessageDelayed(handler.obtainMessage(MSG_ALARM_TICK),
				timeout * 1000);
	}

	private void cancelTimeout() {
		handler.removeMessages(MSG_ALARM_TICK);
	}

	/**
	 * Each step raises the volume and reschedules itself until it reaches full volume.
	 */
	final void scheduleVolumeRamp() {
		// raise the volume again in 1.5 seconds
		Timer timer = new Timer();
		timer.schedule(new VolumeRampTask(this), 1500);
	}

	/**
	 * Starts the alarm sound; the timeout is scheduled and playing is set even when playback
	 * fails.
	 */
	public void play(Context context, int delay) {
		Uri musicUri = null;
		// if there was a previous alarm, stop it (stop releases its player)
		if (playing) {
			stop(context, false);
		}
		if (player == null) {
			player = new MediaPlayer();
		}

		try {
			TelephonyManager manager = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);

			// start ramping up the volume at 5%
			final String requiresVolumeRamp = activity.db
					.getState("AlarmIncreasingVolume");
			// get the mp3 or ringtone if one is set
			final String alarmRingTone = activity.db
					.getState("defaultAlarmRingTone");
			final String alarmMp3 = activity.db.getState("defaultAlarmMusic");
			if (alarmRingTone != null && !alarmRingTone.equals("")) {
				musicUri = Uri.parse(alarmRingTone);
			}

			// if they are on the phone, don't play the MP3
			if (manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				player.setVolume(.125f, .125f);
				// play something at a very low volume, that way the alarm
				// will still eventually get stopped
				startPlayback(player, null, null, true);
			} else {
				// The volume ramp is on unless the setting is stored as something other than "On".
				if (requiresVolumeRamp == null
						|| requiresVolumeRamp.equals("On")) {
					volume = .05f;
					player.setVolume(volume, volume);
					scheduleVolumeRamp();
				}
				startPlayback(player, musicUri, alarmMp3, false);

				// see if vibrate is supposed to be on
				String vibrate = activity.db.getState("AlarmVibrate");
				// Vibration is on unless the setting is stored as something other than "On".
				if (vibrate == null || vibrate.equals("On")) {
					vibrator.vibrate(VIBRATE_PATTERN, 0);
				} else {
					vibrator.cancel();
				}
			}
		} catch (Exception e) {
			activity.log("Failed to play alarm");
		}

		scheduleTimeout();

		playing = true;
	}

	/**
	 * Starts the alarm, or dismisses it (stops it without a snooze).
	 */
	public void setPlaying(Context context, boolean play) {
		if (play) play(context, 0);
		else stop(context, false);
	}

	public void setListener(TickListener listener) {
		this.listener = listener;
	}

	/**
	 * An id shorter than 10 characters is sent as an int and longer ids as a string, which keeps
	 * Integer.parseInt from overflowing.
	 */
	public boolean scheduleAlarm(long time) {

		Intent intent = new Intent(activity, ReminderReceiver.class);
		Bundle bundle = new Bundle();
		if (reminder.id.length() < 10) {
			bundle.putInt("reminderRecNum", Integer.parseInt(reminder.id));
		} else {
			bundle.putString("reminderRecNumString", reminder.id);
		}

		intent.putExtras(bundle);
		// Request code 13002 with FLAG_UPDATE_CURRENT means each new schedule replaces the
		// previous pending alarm.
		PendingIntent sender = PendingIntent.getBroadcast(activity, 13002,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);

		am.set(AlarmManager.RTC_WAKEUP, time, sender);
		return true;
	}

	/**
	 * Returns true only when an alarm was playing. A snooze reschedules the reminder; otherwise
	 * the reminder is cleared.
	 */
	public boolean stop(Context context, boolean snooze) {
		int alarmSeq = 0;
		if (playing) {
			// here we will stop it
			playing = false;

			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
			// stop the vibrator command
			vibrator.cancel();

			activity.releaseScreen();

			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			activity.setPanelVisible("REQUESTS", false);
			activity.refreshDisplay();
			if (snooze) {
				int snoozeTime = defaultSnoozeSeconds;
				String retString = activity.db.getState("AlarmSnoozeTime");
				if (retString != null) {
					try {
						// Parsed like AlarmTimeout: "10 minutes" gives 600 seconds; the default is
						// 300.
						retString = retString.substring(0,
								retString.indexOf(" "));
						snoozeTime = Integer.parseInt(retString);
						snoozeTime *= 60; // get the # of seconds

					} catch (Exception e) {
					}
				}

				// get a new reminder sequence
				alarmSeq = activity.nextReminderSequence();
				activity.saveReminderSequence(alarmSeq);

				// set the reminder record to 0
				ActivityMain.pendingReminders.remove(reminder.id);
				ActivityMain.instance.db.setInt("lastReminderSeqNum", 0);

				// schedule the alarm again after the snooze time
				scheduleAlarm(System.currentTimeMillis()
						+ (snoozeTime * 1000));
			} else {
				clearReminder();
			}
		} else {
			// clear the alarm anyways to make sure nothing is left dangling
			clearReminder();
			cancelTimeout();
			return false;
		}
		cancelTimeout();
		return true;
	}

}
