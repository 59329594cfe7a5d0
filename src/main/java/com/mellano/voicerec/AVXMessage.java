package com.mellano.voicerec;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;

public class AVXMessage {
	// AVXMessage handles messages that are sent to Job Queue events. The Job Queue subsystem
	// is single-threaded and therefore this object needs to inform the queue that it is done so the
	// next job can be started.
	
	AVXSubsystemMgr subsystemManager; // Reference to the subsystem manager (parent)
	AVXJob job; // Job that is running
	AVXQuery query; // Database query object
	String type; // Type of message sent
	Timer timer; // Timer for managing message timeouts
	
	// Constructor
	public AVXMessage(AVXSubsystemMgr subsystemManager, AVXJob job, String type, String objectParms) {
		try {
			// Initialize
			this.subsystemManager = subsystemManager;
			this.job = job;
			this.type = type;
			// The job is given this object first, so the message handlers called below can reach
			// it through the job.
			job.setResult(this);
			job.transitionStatus(4);

			// Get passed parameters for this message
			job.appendOutput("AVXMessage started on " + (new Date()).toString());
			Bundle extras = TextUtil.stringToBundle(objectParms);

			// Handle processing for this type of task
			if (type.startsWith("REQUEST")) {
				// Request text lines
				ArrayList<String> lines = extras.getStringArrayList("matches");
				BackgroundService.smsMode.joinLines(lines);
				// The lines have been run: nothing else finishes the job
				finish();
			} else if (type.startsWith("AUTOREQUEST")) {
				// Autorequest text lines
				ArrayList<String> lines = extras.getStringArrayList("matches");
				BackgroundService.smsMode.splitMessages(lines, true);
				finish();
			} else if (type.equals("MESSAGECHECKSUMMARY")) {
				// Checking for new messages
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.messageSummaryMode == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				// MESSAGECHECKSUMMARY waits an extra 5 seconds after the mode is ready and not
				// busy; MESSAGESUMMARY does not.
				pause(5000);
				MessageSummaryMode messageSummaryMode = (MessageSummaryMode) BackgroundService.appDatabase.messageSummaryMode;
				messageSummaryMode.handleRequest(this, extras);
			} else if (type.equals("MESSAGESUMMARY")) {
				// Printing a list of messages
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.messageSummaryMode == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				MessageSummaryMode messageSummaryMode = (MessageSummaryMode) BackgroundService.appDatabase.messageSummaryMode;
				messageSummaryMode.handleRequest(this, extras);
			} else if (type.startsWith("MESSAGES")) {
				// General message handler
				ArrayList<String> textItems = extras.getStringArrayList("textItems");
				ArrayList<String> textType = extras.getStringArrayList("textType");
				ArrayList<String> textColor = extras.getStringArrayList("textColor");
				int i = 0;
				boolean needsFinish = false;
				// textItems, textType and textColor are read in step by index i, so textType and
				// textColor must have at least as many entries as textItems. A missing list or an
				// unparsable color throws and is caught below.
				for (Iterator<String> iter = textItems.iterator(); iter.hasNext();) {
					String item = iter.next();
					String itemType = textType.get(i);
					int color = Integer.parseInt(textColor.get(i));
					i++;
					if (itemType.equals("PRINTLN")) {
						BackgroundService.smsMode.printLine(item, color);
					} else if (itemType.equals("SENDMSG")) {
						BackgroundService.smsMode.sendLine(item, color, null);
						needsFinish = true;
					}
				}
				// SENDMSG lines leave finishing to whoever handles the send. With only PRINTLN
				// lines, or with no lines at all, nothing else finishes the job, so it is ended
				// here.
				if (! needsFinish)
					finish();
			} else if (type.startsWith("REMINDER")) {
				// Reminder handler, launch the main activity with the reminder details
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				extras.putInt("JobNumber", job.getJobNumber());
				// The busy flag is set before the activity starts, so other message types wait
				// until the reminder is dealt with.
				BackgroundService.smsMode.setBusy(true);
				String classPath = BackgroundService.smsMode.getPackageName() + ".ActivityMain";
				Intent launch = new Intent(Intent.ACTION_MAIN);
				launch.setComponent(new ComponentName(BackgroundService.smsMode.getPackageName(), classPath));
				launch.putExtras(extras);
				// NEW_TASK is required because the activity is started from a non-activity
				// context. SINGLE_TOP with CLEAR_TOP reuses a running ActivityMain instead of
				// stacking a new copy.
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BackgroundService.smsMode.startActivity(launch);
			} else if (type.equals("SMS")) {
				// SMS handler
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.smsMode == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				// The busy flag is set before handing off, so the next message waiting in the
				// loops above stays blocked until the handler clears it.
				BackgroundService.smsMode.setBusy(true);
				SmsMode smsMode = (SmsMode) BackgroundService.appDatabase.smsMode;
				smsMode.queueMessage(this, extras);
			} else if (type.equals("EMAIL")) {
				// E-mail handler
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.emailReadMode == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				BackgroundService.smsMode.setBusy(true);
				EmailReadMode emailReadMode = (EmailReadMode) BackgroundService.appDatabase.emailReadMode;
				emailReadMode.queueMessage(this, extras);
			} else if (type.equals("XMPP")) {
				// XMPP messages
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.xmppMode == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				BackgroundService.smsMode.setBusy(true);
				XmppMode xmppMode = (XmppMode) BackgroundService.appDatabase.xmppMode;
				xmppMode.enqueue(this, extras);
			} else if (type.equals("PLUS:FEED")) {
				// Plus feed messages
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.plusFeedHandler == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				BackgroundService.smsMode.setBusy(true);
				PlusFeedHandler plusFeedHandler = (PlusFeedHandler) BackgroundService.appDatabase.plusFeedHandler;
				plusFeedHandler.enqueueMessage(this, extras);
			} else if (type.equals("PLUS:BDAY")) {
				// Plus birthday messages
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.plusFeedHandler == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				BackgroundService.smsMode.setBusy(true);
				PlusFeedHandler plusFeedHandler = (PlusFeedHandler) BackgroundService.appDatabase.plusFeedHandler;
				plusFeedHandler.enqueueBirthdays(this, extras);
			} else if (type.equals("FACEBOOK:FEED")) {
				// Facebook feed messages
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.facebookMode2 == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				BackgroundService.smsMode.setBusy(true);
				FacebookMode2 facebookMode2 = (FacebookMode2) BackgroundService.appDatabase.facebookMode2;
				facebookMode2.onFeedMessage(this, extras);
			} else if (type.equals("FACEBOOK:BDAY")) {
				// Facebook birth day messages
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.facebookMode2 == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				BackgroundService.smsMode.setBusy(true);
				FacebookMode2 facebookMode2 = (FacebookMode2) BackgroundService.appDatabase.facebookMode2;
				facebookMode2.onBirthdays(this, extras);
			} else if (type.equals("TWITTER:FEED")) {
				// Twitter feed messages
				while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.twitterFeedMode == null
						|| BackgroundService.smsMode.isBusy())
					pause(5000);
				BackgroundService.smsMode.setBusy(true);
				TwitterFeedMode twitterFeedMode = (TwitterFeedMode) BackgroundService.appDatabase.twitterFeedMode;
				twitterFeedMode.enqueue(this, extras);
			}
		} catch (Exception e2) {
			// Report what happened and end the job so the queue can run the next one
			job.logException(e2);
			finish();
		}
	}
	
	private void pause(long nMills) {
		// Pause the thread momentarily
		try { Thread.sleep(nMills); } catch (Exception ex) { }
	}

	/**
	 * This does nothing when the job has no active job.
	 */
	public void finish() {
		// Finish the message and mark the job as finished so the queue can run the next job
		if (job.activeJob != null) {
			job.activeJob.stop(true);
		}
	}

	public void scheduleTimeout(int timeoutSeconds) {
		// Request a callback after the given timeout
		try {
			// Any earlier timer is cancelled first, so only one timeout is pending at a time.
			cancelTimer();
			timer = new Timer();
			MessageTimeoutTask tt = new MessageTimeoutTask(this);
			// The timeout is given in seconds. For example, 30 becomes 30000 ms.
			timer.schedule(tt, timeoutSeconds * 1000);
		} catch (Exception ex) {
		}
	}

	public void cancelTimer() {
		// Cancel the timer
		if (timer != null)
			timer.cancel();
	}

	// The names the message handlers use for finish, scheduleTimeout and cancelTimer
	public void complete() { finish(); }
	public void extendTimeout(int timeoutSeconds) { scheduleTimeout(timeoutSeconds); }
	public void delay(int timeoutSeconds) { scheduleTimeout(timeoutSeconds); }
	public void cancelTimeout() { cancelTimer(); }
	public void keepOpen() { cancelTimer(); }

	/**
	 * Called when the job of this message completes, however it is completed. The message types
	 * that set the busy flag before handing off clear it, so the next waiting message can go on.
	 */
	void release() {
		cancelTimer();
		if (!type.startsWith("REQUEST") && !type.startsWith("AUTOREQUEST") && !type.startsWith("MESSAGE")
				&& BackgroundService.smsMode != null)
			BackgroundService.smsMode.setBusy(false);
	}
}
