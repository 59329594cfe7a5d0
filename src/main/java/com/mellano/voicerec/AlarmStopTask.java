/*
 * Timer task that calls stopPlayback on its AlarmMode, ending the current preview when it fires.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class AlarmStopTask extends TimerTask 
{
	final AlarmMode owner;
	
	public AlarmStopTask(AlarmMode rManager)
	{
		owner = rManager;
	}
	
    @Override
    public void run()
    {
		owner.stopPlayback();
    }
}
