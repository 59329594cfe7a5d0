/*
 * Starts the background service when its static instance or manager is missing, then waits. It
 * waits up to two 5-second pauses for the email checker, then runs checkEmail for the intent's
 * TimerIndex, wrapped in serviceManager.beginTask and endTask. If the checker is still null,
 * nothing runs.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.content.Intent;

class EmailCheckRunner
 implements Runnable
{
 final EmailCheckReceiver receiver;
 
 EmailCheckRunner(EmailCheckReceiver receiver, Context context, Intent intent)
 {
	 this.receiver = receiver;
	 this.context = context;
	 this.intent = intent;
 }
 
 private final Context context;
 private final Intent intent;
 
 
 public void run()
 {			
		if (BackgroundService.serviceInstance == null || BackgroundService.serviceManager == null)
		{
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
			
			try{Thread.sleep(5000);}catch(Exception e){}
		}
			
		// The intent must carry extras; getInt gives 0 when TimerIndex is absent.
		int timerIndex = intent.getExtras().getInt("TimerIndex");
		
		if (BackgroundService.emailChecker == null)
		{
			try{Thread.sleep(5000);}catch(Exception e){}						
		}
		
		if (BackgroundService.emailChecker != null)
		{
			BackgroundService.serviceManager.beginTask();
			BackgroundService.emailChecker.checkEmail(timerIndex);		    	
			BackgroundService.serviceManager.endTask();			    		    
		}
	};
}
