/*
 * Speaks how many items are pending across the parent's three queues, using response variants of
 * this mode's ChangeEvernoteUsername entry with &itemcount filled in.
 */
package com.mellano.voicerec;

class ProfileMenu$11 implements Runnable {
	final ProfileMenu owner;

	ProfileMenu$11(ProfileMenu owner) {
	  this.owner = owner;
	}

	public void run() {
	    int delta = owner.parent.primaryQueue.pendingCount();
		// A negative primary count speaks variant 4 with that negative number and returns at once.
		// For example, primary -2 speaks "-2", while primary 1, secondary 2 and tertiary 0 speaks
		// variant 3 with 3.
		if (delta < 0) {
	        String replyMessage = owner.getResponse(owner.modeName+"/ChangeEvernoteUsername", 4);
	        replyMessage = replyMessage.replace("&itemcount", Integer.toString(delta));
	        owner.parent.queueSpeech(replyMessage, 0, 1);
	        return;
	    }
		delta += owner.parent.secondaryQueue.pendingCount();
		delta += owner.parent.tertiaryQueue.pendingCount();

        if (delta > 0) {
            String replyMessage = owner.getResponse(owner.modeName+"/ChangeEvernoteUsername", 3);
            replyMessage = replyMessage.replace("&itemcount", Integer.toString(delta));
            owner.parent.queueSpeech(replyMessage, 0, 1);
        }
	}
}
