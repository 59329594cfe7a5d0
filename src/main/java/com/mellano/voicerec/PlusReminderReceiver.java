package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A BroadcastReceiver that submits a birthday announcement job for each birthday found.
 * 
 */
public class PlusReminderReceiver extends BroadcastReceiver{
    Context context;
    Intent intent;
    BulletProofDatabase settings;
    boolean debugEnabled=false;

    /**
     * Constructs a new receiver
     */
    public PlusReminderReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
    	this.context=context;
    	this.intent=intent;
    	settings=new BulletProofDatabase(context);
    	debugEnabled=settings.loadDebugFlag();
    	
    	
    	//Start a new thread to do extra work or prevent blocking the UI
    	new Thread(new Runnable(){
			public void run() {
				submitBirthdayJob();
			}	
    	}).start();
    }


	/**
	 * If the service fields are null this waits with no upper bound, then submits one job per
	 * birthday. Null or "No" for PlusBirthdayAnnounce means nothing is submitted.
	 */
	final void submitBirthdayJob(){
		//Reconnect services if necessary
		if((BackgroundService.serviceHandler == null)||(BackgroundService.reminderManager==null)){
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
			try{
				Thread.sleep(5000);
			}
			catch (Exception e) {}
			// The loop polls every five seconds until both fields are set, with no retry limit.
			while((BackgroundService.serviceHandler == null)||(BackgroundService.reminderManager==null)){
				try{
					Thread.sleep(5000);
				}
				catch (Exception e) {}
			}
		}
		
		//Check if announcements are enabled
		String setting=settings.getState("PlusBirthdayAnnounce");
		// A missing setting counts as disabled. Any value other than "No" enables announcements.
		if((setting==null)||(setting.equals("No"))){
			return;
		}
		
		//Check for birthdays
		ProfileRepository pr = new ProfileRepository(context);
		ArrayList birthdays=pr.getBirthdays();
		if(birthdays.size() == 0){
			return;
		}
		
		//Loop and submit a job for each birthday
		int tries=0;
		// This polls jobManager once a second, up to 100 times, which is about 100 seconds. All
		// birthdays are submitted in a single pass and then the loop exits.
		while(tries++<100){
	        //Check if the job manager thread is running
	        if(BackgroundService.jobManager==null){
	        	try{
	        		Thread.sleep(1000);
	        	}
	        	catch (Exception e){}
	        	continue;
	        }
	        
	        //Submit the job for execution
			for(Object obj:birthdays){
				// Each entry is a String array. Element 1 becomes the job name, and the whole
				// array is copied into the bundle as "birthdays".
				String[] bday=(String[])obj;
				Bundle data=new Bundle();
				data.putString("queue", "PLUS:BDAY");
				data.putString("jobName", bday[1]);
				
				ArrayList<String> readableList=new ArrayList<String>();
				for(String str:bday){
					readableList.add(str);
				}
				data.putStringArrayList("birthdays", readableList);
				
				BackgroundService.jobManager.submitJob(data.getString("queue"), data.getString("jobName"), "PLUS:BDAY", data);
			}
			break;
		}
		if(tries >= 100){
			logError("Failed to submit birthday message job");
		}
	}
	
    /**
     * Starts the background service first if needed, so reminderManager has a chance to exist
     * before logging.
     */
    private void logError(String conditionString) {
    	if((BackgroundService.serviceHandler == null)||(BackgroundService.reminderManager==null)){
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
			try{
				Thread.sleep(5000);
			}
			catch (Exception e) {}
		}
    	// The message is logged only when the debug flag was set at receive time. Otherwise it is
    	// dropped.
    	if((debugEnabled)&&(BackgroundService.reminderManager!=null)){
    		BackgroundService.reminderManager.log("PlusRec>"+conditionString);
    	}
		
	}  
    
   
}
