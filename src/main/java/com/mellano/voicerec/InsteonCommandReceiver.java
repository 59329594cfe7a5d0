/*
 * Broadcast receiver that reads a controller id, a device id and a command from the intent extras.
 * It runs the command through DeviceDatabase.requestDefault on a new thread instead of the
 * delivering thread. An empty-string result counts as success and is silent. A null or non-empty
 * result is reported through reportStatus, which uses the message service when one exists.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class InsteonCommandReceiver extends BroadcastReceiver {

    /**
     * Used to report status, will use BackgroundService.messageService if available,
     * otherwise logs it
     * @param status
     */
    public void reportStatus(String status)
    {
    	// Service messages get an "INST:" prefix; the log fallback writes the bare status under
    	// the tag "bullet".
    	if (BackgroundService.messageService != null)
    	{
    		BackgroundService.messageService.sendMessage("INST:" + status);
    	}
    	else
    	{
    		Log.d("bullet", status);
    	}
    }
    
	@Override
	public void onReceive(final Context context, Intent intent) 
	{	
		Bundle extras = intent.getExtras();
		// These are final so the anonymous Runnable can capture them.
		final String uid = extras.getString("controller");
		final String devUid = extras.getString("dev");
		final String command = extras.getString("command");
		
		Thread t = new Thread(new Runnable() 
		{
			public void run()
			{
				// The database is created inside the thread with the receiver's context, keeping
				// the request off the caller.
				DeviceDatabase db = new DeviceDatabase(context);
	    		
	    		String result = db.requestDefault(uid, devUid, command);
	    		if (result == null)
	    		{
	    			reportStatus("Result was null executing: " + command + " on device: " + devUid + " at address: " + uid);
	    		}
	    		else if (result.equals("")) {
	    			//request success, ignore
	    		}
	    		else
	    		{
	    			reportStatus("Result: " + result + "\nexecuting: " + command + " on device: " + devUid + " at address: " + uid);
	    		}
			}
		});
		
		// onReceive returns right after starting the thread, which is never joined.
		t.start();
		
		
	}

}
