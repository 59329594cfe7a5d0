/*
 * Timer task run every second by MemoMode while a voice memo records, redrawing the recording
 * banner with the seconds left. On its first run it fixes which display line that banner occupies.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class MemoCountdownTask extends TimerTask {
	final MemoMode memoMode;
	
	public MemoCountdownTask(MemoMode memoMode) {
		super();
		this.memoMode = memoMode;
	}

	@Override
	public void run() {	
		// MemoMode sets messageSlot to -1 before recording, so the slot is read from the line
		// count only on the first tick and reused after that.
		if (memoMode.messageSlot < 0) {
			memoMode.messageSlot = (memoMode.parent.getLineCount() - 1);
		}
							
		memoMode.parent.setInputVisible(false);					
		memoMode.parent.showView("REQUESTS", true);
		
		// The count stops at zero rather than going negative if the timeout task fires late.
		if (memoMode.secondsLeft > 0) {
			memoMode.secondsLeft--;
		}

		memoMode.parent.updateOption(memoMode.messageSlot, "<center><br><big><big><b><i><FONT COLOR=\"#038F20\">RECORDING..." + Integer.toString(memoMode.secondsLeft) + "<br>TAP WHEN DONE&nbsp;&nbsp;</FONT></i></b></big></big><br>");
	}
}
