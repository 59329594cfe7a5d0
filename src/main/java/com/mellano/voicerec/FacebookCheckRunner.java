/*
 * Starts the background service when its static instance or manager is missing, then waits. It
 * waits up to two 5-second pauses for the Facebook checker and calls checkFacebook once the
 * checker exists; otherwise it does nothing.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.content.Intent;

class FacebookCheckRunner
 implements Runnable
{
 final FacebookCheckReceiver receiver;
 
 FacebookCheckRunner(FacebookCheckReceiver receiver, Context context)
 {
	 this.receiver = receiver;
	 this.context = context;
 }
 
 private final Context context;
 
 
 public void run()
 {			
		if (BackgroundService.serviceInstance == null || BackgroundService.serviceManager == null)
		{
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
			
			try{Thread.sleep(5000);}catch(Exception e){}
		}
									
		if (BackgroundService.facebookChecker == null)
		{
			try{Thread.sleep(5000);}catch(Exception e){}						
		}
		
		if (BackgroundService.facebookChecker != null)
		{
			BackgroundService.facebookChecker.checkFacebook();		    	
		}
	};
}
