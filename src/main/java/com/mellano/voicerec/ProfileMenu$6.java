/*
 * Adds up the pending counts of the parent's primary, secondary and tertiary queues and speaks
 * variant 3 of this mode's ChangeEvernoteUsername response with &itemcount replaced by the total.
 */
package com.mellano.voicerec;

class ProfileMenu$6 implements Runnable {
	final ProfileMenu owner;

	ProfileMenu$6(ProfileMenu owner) {
	  this.owner = owner;
	}

	public void run() {
		int delta = owner.parent.primaryQueue.pendingCount();
		delta += owner.parent.secondaryQueue.pendingCount();
		delta += owner.parent.tertiaryQueue.pendingCount();
    
		// A total of zero speaks nothing. For example, counts of 2, 0 and 1 speak the message with
		// 3.
		if (delta > 0) {
            String replyMessage = owner.getResponse(owner.modeName+"/ChangeEvernoteUsername", 3);
            replyMessage = replyMessage.replace("&itemcount", Integer.toString(delta));
            owner.parent.queueSpeech(replyMessage, 0, 1);
		}
	}
}
