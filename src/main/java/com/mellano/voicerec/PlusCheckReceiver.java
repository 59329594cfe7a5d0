/*
 * On each broadcast, a worker thread starts the background service if its handler or reminder
 * manager is unset, waits for the plus checker to appear, then runs its check. The thread waits at
 * most about ten seconds.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver for checking to ensure the Plus components are running correctly.
 * 
 */
public class PlusCheckReceiver extends BroadcastReceiver{

    /**
     * Constructs a new receiver
     */
    public PlusCheckReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
    	// The sleeps run on a separate thread so that onReceive returns at once.
    	new Thread(new Runnable(){
			public void run() {
				//Startup/Reconnect services if necessary
				if((BackgroundService.serviceHandler == null)||(BackgroundService.reminderManager==null)){
					context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
					try{
						Thread.sleep(5000);
					}
					catch (Exception e) {}
				}
				// The second five-second pause gives a service started above time to set
				// plusChecker.
				if(BackgroundService.plusChecker == null){
					try{
						Thread.sleep(5000);
					}catch(Exception e){}
				}
				
				if(BackgroundService.plusChecker!=null){
					BackgroundService.plusChecker.check();
				}
				
			}
    		
    	}).start();
    }    
}
