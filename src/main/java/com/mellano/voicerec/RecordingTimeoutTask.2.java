package com.mellano.voicerec;

import java.util.TimerTask;

/**
 * Timer callback fired when a recording runs too long; it clears the two trailing list rows and
 * sends the message.
 */
public class RecordingTimeoutTask extends TimerTask {
	final GlobalState owner;

	public RecordingTimeoutTask(GlobalState owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Both the count and count-1 are removed, so the last two list positions are dropped in
		// that order.
		final int origVoicemailId = owner.parent.getListItemCount();
		owner.parent.removeListItem(origVoicemailId);
		owner.parent.removeListItem(origVoicemailId-1);
		
		// Sending is the default; only the exact setting "Cancel Message" turns it off, and a
		// missing setting keeps the default.
		boolean timeoutPref = true; 
		
		String prefString = owner.parent.db.getSetting("VoiceMsgAfterTimeout");
		if ((prefString != null) && prefString.equals("Cancel Message")) {
			timeoutPref = false;
		}
		owner.sendMms(timeoutPref);
	}
}
