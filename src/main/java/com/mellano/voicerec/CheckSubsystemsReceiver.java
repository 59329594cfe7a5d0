package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the five-minute alarm of AVXSubsystemMgr.scheduleAlarm. Each time it fires the job
 * engine writes its job records, starts the jobs that can run and sets the next alarm; without a
 * running engine the background service is started, which creates one.
 */
public class CheckSubsystemsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final AVXSubsystemMgr manager = AVXSubsystemMgr.getInstance();
		if (manager == null) {
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
			return;
		}
		// cleanupJobs works on the database, so it runs off the main thread
		new Thread(new Runnable() {
			public void run() {
				manager.restart();
				manager.scheduleAlarm(false);
			}
		}).start();
	}
}
