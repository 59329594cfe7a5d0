package com.mellano.voicerec;

import java.util.TimerTask;

// Triggers if a user does not save audio within a certain time frame. One class serves both
// recorders: a journal entry (VoiceDiaryMode) and a voice text message (GlobalState), each built
// with its own constructor; run() branches on which owner it has.
public class RecordingTimeoutTask extends TimerTask {
    final VoiceDiaryMode owner;
    final GlobalState smsOwner;

    // Constructor
    public RecordingTimeoutTask(final VoiceDiaryMode p_owner) {
        super();
        owner = p_owner;
        smsOwner = null;
    }

	public RecordingTimeoutTask(GlobalState owner) {
		this.owner = null;
		this.smsOwner = owner;
	}

    // Stops the recording, then saves or discards it depending on the setting
    @Override
    public void run() {
        if (smsOwner != null) {
            runForMessage(smsOwner);
            return;
        }

        // Removes the last two list items, assumed to be the recording and cancel items, before
        // stopping. The DiaryVoiceMsgAfterTimeout setting decides whether to save or discard; when
        // it is unset, the recording is saved.
        int id = owner.parent.getListItemCount();
        owner.parent.removeListItem(id);
        owner.parent.removeListItem(id - 1);

        // Check what should happen after the timeout
        String timeoutMode = owner.parent.db.getSetting("DiaryVoiceMsgAfterTimeout");
        if (timeoutMode != null && timeoutMode.equals("Cancel Journal Entry")) {
            owner.stopRecording(false);
        }
        else {
            owner.stopRecording(true);
        }
    }

	/**
	 * The voice text message runs too long: it clears the two trailing list rows and sends the
	 * message.
	 */
	private void runForMessage(final GlobalState owner) {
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
