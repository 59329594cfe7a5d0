/*
 * Timer task that stops listening, refreshes the REQUESTS section, counts maxRetries down and
 * rewrites one list item with a green "RECORDING..." countdown banner.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class RecordingTickTask extends TimerTask {
	final GlobalState owner;

	public RecordingTickTask(GlobalState owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// A negative pendingCount means no row has been chosen yet, so the last list row is used
		// and kept for later ticks.
		if (owner.pendingCount < 0) {
			owner.pendingCount = owner.parent.getListItemCount() - 1;
		}
		
		owner.parent.setListening(false);
		owner.parent.refreshSection("REQUESTS", true);
		
		// maxRetries stops at zero. For example, 3 shows "RECORDING...2", and 0 stays 0 on every
		// later tick.
		if (owner.maxRetries > 0) {
			owner.maxRetries--;
		}
		
		owner.parent.updateListItem(owner.pendingCount, "<center><br><big><big><b><i>"+
				   "<FONT COLOR=\"#038F20\">"+
				   "RECORDING..."+Integer.toString(owner.maxRetries)+"<br>TAP WHEN DONE&nbsp;&nbsp;</FONT></i></b></big></big><br>");
	}
}
