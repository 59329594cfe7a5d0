/*
 * Hands each broadcast to a FacebookCheckRunner on a new thread, so onReceive returns at once.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FacebookCheckReceiver extends BroadcastReceiver 
{
 	
	public void onReceive(Context context, Intent intent) 
	{			
		Thread thread = new Thread(new FacebookCheckRunner(this, context));
		
		thread.start();		
	}		
}
