package com.mellano.voicerec;

import java.util.TimerTask;

// Updates the remaining recording time shown on screen
public class EmailCountdownTask extends TimerTask
{
	final EmailMode owner;
	
	// Constructor
	public EmailCountdownTask(final EmailMode p_owner)
	{
		super();
		owner = p_owner;
	}
	
	// Counts down one second and refreshes the recording message
	@Override
	public void run() 
	{
		// A negative value means the index is not known yet, so the last list item is taken as the
		// message to update.
		if (owner.recordingProgress < 0)
			owner.recordingProgress = owner.parent.getListItemCount() - 1;
			
		owner.parent.setProcessing(false);
		owner.parent.refreshTab("REQUESTS", true);
		
		// Never counts below zero. The message stays at 0 until the recording is stopped.
		if (owner.recordingSeconds > 0)
			owner.recordingSeconds--;
		
		owner.parent.updateListItem(owner.recordingProgress, "<center><br><big><big><b><i><FONT COLOR=\"#038F20\">RECORDING..." + Integer.toString(owner.recordingSeconds) + "<br>TAP WHEN DONE&nbsp;&nbsp;</FONT></i></b></big></big><br>");
	}
}
