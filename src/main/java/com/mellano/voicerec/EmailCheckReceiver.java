/*
 * Hands each broadcast to an EmailCheckRunner on a new thread, so onReceive returns at once.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmailCheckReceiver  extends BroadcastReceiver 
{
 	
	public void onReceive(Context context, Intent intent) 
	{			
		new Thread(new EmailCheckRunner(this, context, intent)).start();		
	}		
}
