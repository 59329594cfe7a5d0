package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that asks the background service to refresh its reminders.
 * 
 */
public class RefreshRemindersReceiver extends BroadcastReceiver{

    /**
     * Constructs a new receiver
     */
    public RefreshRemindersReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
    	// Runs on a separate thread. If reminderManager does not exist, the broadcast is dropped
    	// and the service is not started.
    	new Thread(new Runnable(){
			public void run() {
				if(BackgroundService.reminderManager!=null){
					BackgroundService.reminderManager.refreshReminders();
				}
				
			}
    		
    	}).start();
    }    
}
