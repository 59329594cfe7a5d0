/*
 * One-shot timer task that runs when a voice memo's time limit runs out. It removes the two
 * recording option lines and stops the recording, discarding it only when the after-timeout
 * setting is "Cancel Memo".
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class MemoTimeoutTask extends TimerTask {
	final MemoMode memoMode;
	
	public MemoTimeoutTask(MemoMode memoMode) {
		super();
		this.memoMode = memoMode;
	}

	@Override
	public void run() {						
		
		int focusAt = memoMode.parent.getLineCount();

		// Removes the last two lines, where the banner and cancel option were shown.
		memoMode.parent.removeLine(focusAt);
		memoMode.parent.removeLine(focusAt - 1);
	
		String msg = memoMode.parent.db.getSetting("MemoVoiceMsgAfterTimeout");
		// Any other value, or no setting, uploads the recording.
		if (msg != null && msg.equals("Cancel Memo")) {
			memoMode.stopRecording(false);
		}
		else {
			memoMode.stopRecording(true);
		}
	}
}
