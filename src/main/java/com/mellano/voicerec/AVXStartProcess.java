package com.mellano.voicerec;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import java.util.Date;

/**
 *   The job object of the background receiver processes started by
 *   AVXSubsystemMgr.startDefaultSubsystems on queue QRECEIVERS. It stands for one receiver of
 *   this app: the receiver's component is switched on so its alarms and broadcasts are
 *   delivered, and the job stays active while the receiver runs. A process name without a
 *   receiver in this app ends the job as failed.<br><br>
 *   The process names are those of the job engine; the receivers of this app carry these
 *   names: EmailReceiver = EmailCheckReceiver, FacebookReceiver = FacebookCheckReceiver,
 *   FacebookBirthdayReceiver = FacebookReminderReceiver, PlusReceiver = PlusCheckReceiver,
 *   PlusBirthdayReceiver = PlusReminderReceiver, LocationReceiver = LocationCheckReceiver,
 *   TwitterReceiver = TwitterStreamReceiver, RemindersReceiver = ReminderReceiver.
 */
public class AVXStartProcess {
	AVXSubsystemMgr subsystemManager; // Reference to the subsystem manager (parent)
	AVXJob job; // Job that is running
	String processName; // Name of the process (receiver) this job stands for
	ComponentName component; // The receiver, null when this app has none of that name

	static final String[][] RECEIVER_NAMES = {
		{ "EmailReceiver", "EmailCheckReceiver" },
		{ "FacebookReceiver", "FacebookCheckReceiver" },
		{ "FacebookBirthdayReceiver", "FacebookReminderReceiver" },
		{ "PlusReceiver", "PlusCheckReceiver" },
		{ "PlusBirthdayReceiver", "PlusReminderReceiver" },
		{ "LocationReceiver", "LocationCheckReceiver" },
		{ "TwitterReceiver", "TwitterStreamReceiver" },
		{ "RemindersReceiver", "ReminderReceiver" }
	};

	public AVXStartProcess(AVXSubsystemMgr subsystemManager, AVXJob job, String processName) {
		this.subsystemManager = subsystemManager;
		this.job = job;
		this.processName = processName;
		job.setResult(this);
		job.transitionStatus(4);
		job.appendOutput("AVXStartProcess " + processName + " started on " + (new Date()).toString());

		boolean started = false;
		try {
			String className = receiverClassName(processName);
			// Only a broadcast receiver of this app can be started
			Class receiverClass = Class.forName(className);
			if (android.content.BroadcastReceiver.class.isAssignableFrom(receiverClass)) {
				component = new ComponentName(subsystemManager.service, className);
				subsystemManager.service.getPackageManager().setComponentEnabledSetting(component,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				job.appendOutput("Receiver " + className + " enabled");
				started = true;
			} else {
				job.appendOutput(className + " is not a receiver");
			}
		} catch (ClassNotFoundException e) {
			job.appendOutput("No receiver for process " + processName);
		} catch (Exception e) {
			job.logException(e);
		}

		// A process that could not be started does not stay active
		if (!started && job.getActiveJob() != null)
			job.getActiveJob().completeJob(false);
	}

	// The class name of the receiver a process name stands for
	static String receiverClassName(String processName) {
		String name = processName;
		for (String[] pair : RECEIVER_NAMES) {
			if (pair[0].equals(processName))
				name = pair[1];
		}
		return AVXStartProcess.class.getPackage().getName() + "." + name;
	}
}
