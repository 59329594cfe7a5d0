/*
 * Keeps a screen on/off flag that EVAWidgetFlashLoop polls, and asks the widget to redraw when the
 * screen turns on or the configuration changes.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EVAWidget$ScreenCheckReceiver extends BroadcastReceiver 
{
	/**
	 * Starts true, so a flash loop started before any screen broadcast arrives keeps running.
	 */
	private boolean screenOn = true;
			
	public boolean isScreenOn() {
		return screenOn;
	}

	final EVAWidget widget;
	

	public EVAWidget$ScreenCheckReceiver( EVAWidget widget) {
		this.widget = widget;
	}

	@Override
    public void onReceive(Context context, Intent intent) 
	{
         if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
         {
             screenOn = false;	             
         } 
         else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
         {
             screenOn = true;
             // Null arguments make onUpdate reuse the context, manager and ids that EVAWidget last
             // stored in its static fields.
             widget.onUpdate(null,null,null);
         }
         else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) 
         {
        	 widget.onUpdate(null,null,null);
         }
    }
}
