/*
 * onReceive stores the context and intent, opens the settings store and reads the debug flag. It
 * then runs sendBirthdayAnnouncement on a new thread through BirthdayAnnouncementRunner. That
 * method queues one FACEBOOK:BDAY job per birthday that FriendData returns, once the service's job
 * queue exists.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class FacebookReminderReceiver extends BroadcastReceiver
{
	boolean debugEnabled = false;
	Intent intent;
	Context context;
	BulletProofDatabase settings;	
	
	/**
	 * Runs on the runner thread and relies on the context and settings that onReceive set before
	 * starting it.
	 */
	final void sendBirthdayAnnouncement() 
	{
		if (BackgroundService.serviceInstance == null || BackgroundService.serviceManager == null)
		{
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
			
			try {Thread.sleep(5000);} catch(Exception e){}
		}				
		
		// Announcing is off when the setting is absent or "No"; any other value turns it on.
		String bdayAnnounceSetting = settings.getState("FacebookBirthdayAnnounce");
		
		if (bdayAnnounceSetting == null || bdayAnnounceSetting.equals("No"))
			return;
		
		FriendData friendData = new FriendData(context);
		
		ArrayList<String[]> result = friendData.getBirthdays();
		
		// No birthdays means no jobs and no wait for the queue.
		if (result.size() == 0)
			return;		
		
		// Wait up to 100 seconds for the job queue to become available
		int count = 0;
		// Up to 100 one-second polls; if the queue never appears, the loop exits with count at 101
		// and the error is logged.
		while (count++ < 100)
		{
			if (BackgroundService.jobQueue == null)
			{
				try {Thread.sleep(1000);} catch(Exception e){}
				continue;
			}
			
			for (String friend[] : result)
			{
				Bundle queueData = new Bundle();
				queueData.putString("queue", "FACEBOOK:BDAY");		    		
				// Element 1 of each entry names the job; the whole entry is also copied into the
				// "birthdays" list.
				queueData.putString("jobName", friend[1]);		    		
				
				ArrayList<String> out = new ArrayList<String>();
				for (String inString : friend)	
					out.add(inString);			

				queueData.putStringArrayList("birthdays", out);		    			    						
				
				// "FACEBOOK:BDAY" is used as both the queue name and the job type.
				BackgroundService.jobQueue.addJob(queueData.getString("queue"), 
						queueData.getString("jobName"), 
						"FACEBOOK:BDAY",
						queueData);			    						    				
			}
			break;
		}		
				
		if (count >= 100)
			logError("Failed to submit birthday message job");			
	}

	private void logError(String errorEvent)
	{
		if (BackgroundService.serviceInstance == null || BackgroundService.serviceManager == null)
		{
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
			
			try{Thread.sleep(5000);}catch(Exception e){}
		}
		
		// Logging happens only with the debug flag on and a service manager present.
		if (debugEnabled && BackgroundService.serviceManager != null)
			BackgroundService.serviceManager.log("FacebookRec>"+errorEvent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		this.intent = intent;
						
		// Created here, before the thread starts, because sendBirthdayAnnouncement reads it.
		this.settings = new BulletProofDatabase(context);
		debugEnabled = settings.loadDebugFlag();
		
		Thread thread = new Thread(new BirthdayAnnouncementRunner(this));
		
		thread.start();
	}
}
