/*
 * Reads alarm rows from an alarm app's content provider, opens that app's set-alarm screen, and
 * reads or writes named settings and log lines through whichever host built the helper. Both
 * constructors set context. The activity constructor also keeps activity, and the host constructor
 * keeps service. getSetting, putSetting and logMessage choose their store by which of these is
 * non-null. queryAlarms copies each cursor row, as text, into a String array sized to the cursor's
 * own column count.
 */
package com.mellano.voicerec;

import android.content.ComponentName;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.AlarmClock;

import java.util.ArrayList;

public class AlarmClockHelper {
	/**
	 * Provider used when queryAlarms gets a null URI; queryAlarmById relies on this default.
	 */
	public static final Uri dockAlarmUri = Uri
			.parse("content://com.vp.alarmClockPlusDock/alarm");
	public static final Uri htcAlarmUri = Uri
			.parse("content://com.htc.android.alarmclock/alarm");


	ActivityMain activity = null;
	Context context = null;
	BackgroundService service = null;
	ArrayList rows;

	public AlarmClockHelper(VoiceHost host) {
		this.service = host.service;
		this.context = host.service;
	}

	public AlarmClockHelper(ActivityMain activity) {
		this.activity = activity;
		this.context = activity;
	}

	public String getDefaultAlarmId() {
		return getSetting("defaultAlarmID");
	}

	/**
	 * Returns an empty list, never null, when the query throws, for example when the provider is
	 * not installed. The failure and each where argument are logged instead. Each row array holds
	 * every cursor column in the cursor's order.
	 */
	public ArrayList queryAlarms(Uri contentUri, String[] projection,
			String whereClause, String[] whereArgs, String sortBy) {
		if (null == projection) {
			projection = new String[] { "_id", "hour", "minutes", "daysofweek",
					"vibrate", "message", "alert", "enabled" };
		}

		if (contentUri == null) {
			contentUri = AlarmClockHelper.dockAlarmUri;
		}

		ArrayList rows = new ArrayList();
		try {

			Cursor cursor = context.getContentResolver().query(contentUri,
					null, whereClause, whereArgs, sortBy);

			int columnCount = projection.length;
			int totalColumnCount = cursor.getColumnCount();

			if (cursor.moveToFirst()) {
				do {
					String columns[] = new String[totalColumnCount];
					for (int i = 0; i < totalColumnCount; i++) {
						columns[i] = cursor.getString(i);
					}
					rows.add(columns);

				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			logMessage("Exception occured trying to get alarm data for whereClause:"
					+ whereClause);
			if (whereArgs != null) {
				int len = whereArgs.length;
				for (int i = 0; i < len; i++) {
					logMessage("arg:" + whereArgs[i]);
				}
			}
		}
		return rows;
	}

	/**
	 * Looks up one alarm by _id in the default provider, so expect zero or one row.
	 */
	public ArrayList queryAlarmById(String recordId) {
		return queryAlarms(null, null, "_id = ?", new String[] { recordId }, null);
	}

	/**
	 * Hands the intent to activity.launchIntent and always returns null.
	 */
	public ContentProviderResult[] createAlarm(String hour, String minutes) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("com.vp.alarmClockPlusDock",
				"com.vp.alarmClockPlusDock.HandleSetAlarm"));
		intent.putExtra(AlarmClock.EXTRA_HOUR, 20);
		intent.putExtra(AlarmClock.EXTRA_MINUTES, 20);

		intent.putExtra(AlarmClock.EXTRA_MESSAGE, "Created by EVA");
		activity.launchIntent(intent);

		return null;
	}

	/**
	 * The activity's database wins when both hosts are set; returns null when neither is set.
	 */
	public String getSetting(String settingName) {
		if (activity != null) {
			return activity.db.getState(settingName);
		} else if (service != null) {
			return BackgroundService.database.getState(settingName);
		}
		return null;
	}

	/**
	 * Unlike getSetting, this writes to both stores when both hosts are set.
	 */
	public void putSetting(String settingName, String value) {
		if (activity != null) {
			activity.db.saveState(settingName, value);
		}
		if (service != null) {
			BackgroundService.database.saveState(settingName, value);
		}
	}

	public void logMessage(String message) {
		if (activity != null) {
			activity.log(message);
		}
		if (service != null) {
			service.log(message);
		}
	}
}
