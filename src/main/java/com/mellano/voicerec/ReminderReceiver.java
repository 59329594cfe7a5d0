package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A BroadcastReceiver for a calendar reminder or alarm that is due again (AlarmPlayer schedules it
 * after a snooze). It submits a REMINDER job carrying the reminder's record number; the job engine
 * then brings up ActivityMain with those extras, which rings the reminder.
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Constructs a new receiver
     */
    public ReminderReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
    	final Bundle data = (intent.getExtras() == null) ? new Bundle() : new Bundle(intent.getExtras());

    	//Start a new thread so the wait for the service does not block the UI
    	new Thread(new Runnable(){
			public void run() {
				submitReminderJob(context, data);
			}
    	}).start();
    }

	/**
	 * The job name is the reminder's record number (int extra reminderRecNum, or the string extra
	 * reminderRecNumString for long calendar ids). Waits up to about 100 seconds for the job
	 * manager; if it never appears the reminder is dropped.
	 */
	final void submitReminderJob(Context context, Bundle data) {
		//Reconnect services if necessary
		if (BackgroundService.jobManager == null) {
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
		}

		String recNum = data.getString("reminderRecNumString");
		if (recNum == null) recNum = Integer.toString(data.getInt("reminderRecNum"));
		data.putString("queue", "REMINDERS:CAL");
		data.putString("jobName", recNum);

		int tries = 0;
		while (tries++ < 100) {
			if (BackgroundService.jobManager == null) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
				continue;
			}

			BackgroundService.jobManager.submitJob(data.getString("queue"), data.getString("jobName"), "REMINDER", data);
			break;
		}
	}
}
