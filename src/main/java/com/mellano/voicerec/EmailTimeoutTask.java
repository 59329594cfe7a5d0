package com.mellano.voicerec;

import java.util.TimerTask;

// Triggers if a user does not save audio within a certain time frame
public class EmailTimeoutTask extends TimerTask
{
	final EmailMode owner;
	
	// Constructor
	public EmailTimeoutTask(final EmailMode p_owner)
	{
		super();
		owner = p_owner;
	}
	
	// Stops the recording, then saves or discards it depending on the setting
	@Override
	public void run() 
	{
		// Removes the last two list items, assumed to be the recording and cancel items. Unless
		// the EmailVoiceMsgAfterTimeout setting says "Cancel Message", the recording is kept.
		int id = owner.parent.getListItemCount(); 
		owner.parent.removeListItem(id);
		owner.parent.removeListItem(id - 1);

		// Check what should happen after the timeout
		String timeoutMode = owner.parent.db.getSetting("EmailVoiceMsgAfterTimeout");
		if (timeoutMode != null && timeoutMode.equals("Cancel Message"))
			owner.stopVoiceRecording(false);
		else
			owner.stopVoiceRecording(true);
	}
}
