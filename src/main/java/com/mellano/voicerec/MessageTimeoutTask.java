package com.mellano.voicerec;

import java.util.Date;
import java.util.TimerTask;

/**
 * Fires when a message job was not finished within the time set by AVXMessage.scheduleTimeout:
 * the message is finished, so its queue can run the next job.
 */
public class MessageTimeoutTask extends TimerTask {

	final AVXMessage message;

	public MessageTimeoutTask(AVXMessage message) {
		this.message = message;
	}

	@Override
	public void run() {
		message.job.appendOutput("Message timed out on " + (new Date()).toString());
		message.finish();
	}
}
